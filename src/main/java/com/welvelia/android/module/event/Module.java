package com.welvelia.android.module.event;

import com.welvelia.android.manager.ApplicationManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base for manager modules. run drives the precondition, init, execute and complete steps and
 * reports each stage to the listener, which may be null.
 */
public abstract class Module {

    private static final Logger LOG = LoggerFactory.getLogger(Module.class);

    /**
     * unique ID for each manager module
     */
    public static enum ModuleId {
        APP_MANAGER_INITIAL_CHECK_MODULE,
        APP_MANAGER_NETWORK_MODULE,
        APP_MANAGER_TIME_AND_SETTINGS_MODULE,
        APP_MANAGER_COMPATIBILITY_AND_VERSION_MODULE,
        APP_MANAGER_WIFI_MODULE,
        APPLICATION_MODULE,
        APP_MANAGER_ALERT_MODULE,
        APP_MANAGER_FINAL_CHECK_MODULE
    }

    /**
     * Manager states.
     */
    public static enum ModuleState {
        /**
         * waiting state : not started yet.
         */
        WAITING,
        /**
         * checking preconditions before starting action.
         */
        PRECONDITION_STATE,
        /**
         * init state.
         */
        INIT_STATE,
        /**
         * action state : task is happening here.
         */
        ACTION_STATE,
        /**
         * completed state : task finished, final actions are performed.
         */
        COMPLETED_STATE,
        /**
         * an exception was raised while running the task.
         */
        ERROR_STATE
    }

    /**
     * event listener.
     */
    protected final ModuleEventListener listener;

    /**
     * states
     */
    private ModuleState state = ModuleState.WAITING;

    /**
     * Module execution order
     */
    private int order;

    /**
     * id
     */
    private ModuleId type = ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE;

    private String label;

    private ApplicationManager manager;

    private Object waitLock = new Object();

    /**
     * protected constructor.
     *
     * @param type     task id
     * @param order    task execution order
     * @param label    task name
     * @param listener event listener
     */
    protected Module(final ModuleId type, final int order, final String label, final ModuleEventListener listener) {
        this.type = type;
        this.order = order;
        this.label = label;
        this.listener = listener;
    }

    /**
     * To dispatch an event.
     *
     * @param event event type
     * @param args  arguments
     */
    private void dispatchEvent(final EventType event, final Object... args) {
        if (null != listener) {
            listener.onEvent(this, event, args);
        }
    }

    /**
     * To notify module start.
     */
    private void notifyStart() {
        if (null != listener) {
            listener.onModuleStart(this);
        }
    }

    /**
     * To notify module end.
     */
    private void notifyEnd() {
        if (null != listener) {
            listener.onModuleEnd(this);
        }
    }

    /**
     * To notify that the precondition was not met.
     */
    private void notifyPreconditionFailed() {
        if (null != listener) {
            listener.onPreconditionFailed(this);
        }
    }

    /**
     * @return the order
     */
    public int getOrder() {
        return order;
    }

    /**
     * Blocks until wakeWaiters runs or the timeout passes. Zero waits with no limit, and a
     * negative value makes Object.wait throw. An interrupt ends the wait without reporting it.
     */
    protected void waitFor(long timeoutMs) {
        synchronized (waitLock) {
            try {
                if (timeoutMs == 0) {
                    waitLock.wait();
                } else {
                    waitLock.wait(timeoutMs);
                }
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public void setManager(ApplicationManager manager) {
        this.manager = manager;
    }

    /**
     * Dispatches on a new Timer thread 50 ms later, so listeners run after postEvent returns and
     * off the caller's thread. Each call creates its own Timer.
     */
    protected void postEvent(final EventType event, final Object... args) {
        final long now = System.currentTimeMillis();
        final Timer timer = new Timer("InnerModuleEvent_" + event.getName() + "_" + now);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                dispatchEvent(event, args);
            }
        };
        // Dispatch event in 50ms
        timer.schedule(task, 50);
    }

    /**
     * The default ignores every check event; subclasses override it to react.
     */
    public void handleEvent(final CheckEvent eventType, Object... args) {
        // Do nothing
    }


    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    public abstract boolean checkPrecondition() throws ModuleException;

    public abstract void init();

    public abstract void execute();

    public abstract void complete();

    /**
     * @return the type
     */
    public ModuleId getType() {
        return type;
    }

    /**
     * @return the manager
     */
    public ApplicationManager getManager() {
        return manager;
    }

    /**
     * Runs precondition, init, execution and completion in sequence and reports
     * the progress to the listener.
     */
    public void run() {
        // Precondition false skips init, execute and complete but still reaches notifyEnd.
        // notifyStart fires only after init succeeds, just before execute.
        try {
            state = ModuleState.PRECONDITION_STATE;
            if (checkPrecondition()) {
                state = ModuleState.INIT_STATE;
                init();
                state = ModuleState.ACTION_STATE;
                notifyStart();
                execute();
                state = ModuleState.COMPLETED_STATE;
                complete();
            } else {
                notifyPreconditionFailed();
            }
        } catch (RuntimeException re) {
            // Runtime and module exceptions end in ERROR_STATE and are not rethrown, so notifyEnd
            // still runs for them.
            state = ModuleState.ERROR_STATE;
            LOG.error("Module " + label + " failed", re);
        } catch (ModuleException me) {
            state = ModuleState.ERROR_STATE;
            LOG.error("Module " + label + " failed", me);
        }

        notifyEnd();
    }

    /**
     * Releases every thread blocked in waitFor. A call made before anyone waits is not remembered.
     */
    protected void wakeWaiters() {
        synchronized (waitLock) {
            waitLock.notifyAll();
        }
    }

    @Override
    public String toString() {
        return "";
    }
}
