package com.welvelia.android.manager;

import android.content.Context;

import com.welvelia.android.http.HttpClient;
import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.module.event.ModuleListener;
import com.welvelia.android.module.event.ModuleProvider;
import com.welvelia.android.applicationmanager.init.ModuleStatus;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.sea.service.ServiceHandler;
import com.welvelia.android.sea.session.SessionListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * The main Application Manager<br/>
 * <br/>
 * This class runs the registered modules in sequence and reports the progress.
 */
public class ApplicationManager extends Thread {

    /* ***************************** LOGGER ********************************** */
    /** Standard logger */
    private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationManager.class);

    /** Default value restored for waiting after each module */
    private static boolean defaultAutoStart = true;

    /* ***************************** ATTRIBUTS ********************************** */
    private final Object lock = new Object();

    /**
     * Returned by getContext.
     */
    private final Context context;

    private final ServiceHandler settings;

    private final ModuleProvider moduleRegistry;

    private final HttpClient bootConfig;

    private final SessionListener tracker;

    /** Tunnel for all events */
    private ModuleListener listener = null;

    /**
     * registerModule and run lock this list while reading or changing it.
     */
    private final List<Module> modules;

    /**
     * Written to preferences at the end of run only on first launch.
     */
    private ModuleStatus launchConfig = null;

    private boolean firstLaunch = false;

    private boolean checkOnly = false;

    private boolean backgroundMode = false;

    /**
     * -1 until run starts.
     */
    private long startTime = -1;

    /**
     * Once set, getModule throws and postModuleEvent does nothing.
     */
    private boolean destroyed = false;

    /**
     * When true after a module runs, run blocks until proceed is called.
     */
    private volatile boolean waitForUser = false;

    /**
     * While set, run skips every module before the one whose class matches resumeModule, and
     * skipped modules add nothing to progress.
     */
    private boolean resuming = false;

    private Class<? extends Module> resumeModule;

    /* ***************************** CONSTRUCTOR ********************************** */
    /**
     * Constructor with context
     *
     * @param context the Android context
     * @param moduleProvider provider of modules
     * @param bootConfig the client for config
     * @param tracker the tracker
     * @param settings the service handler
     */
    public ApplicationManager(Context context, ModuleProvider moduleProvider, HttpClient bootConfig, SessionListener tracker, ServiceHandler settings) {
        super();

        // The creation time keeps names distinct between instances.
        this.setName("ApplicationManager_" + System.currentTimeMillis());

        this.context = context;
        this.settings = settings;
        this.moduleRegistry = moduleProvider;
        this.bootConfig = bootConfig;
        this.tracker = tracker;

        // Registers modules
        this.modules = new ArrayList<Module>(1);
        // A null list registers no modules; duplicates are dropped in registerModule.
        List<Module> list = moduleProvider.listModules(this);
        if (list != null) {
            for (Module module : list) {
                this.registerModule(module);
            }
        }
    }

    /**
     * Registers a new module into the Application Manager
     *
     * @param module the module
     */
    private void registerModule(Module module) {
        // setManager is called even for a module already in the list.
        module.setManager(this);
        synchronized (this.modules) {
            if (!this.modules.contains(module)) {
                this.modules.add(module);
            }
        }
    }

    /**
     * Stops the current thread to handle user interaction
     */
    private void waitForUser() {
        // An interrupt ends the wait without any report.
        synchronized (this.lock) {
            try {
                while (this.waitForUser) {
                    this.lock.wait();
                }
            } catch (InterruptedException e) {

            }
        }
    }

    /**
     * Wakes up the waiting thread
     */
    private void wakeUp() {
        synchronized (this.lock) {
            this.lock.notifyAll();
        }
    }

    /* ***************************** METHODS ******************************* */
    /**
     * Returns a module by its class, if registered
     *
     * @param moduleClass the module class
     * @return the module
     * @throws NoClassDefFoundError
     * @throws ModuleException
     */
    public Module getModule(Class<? extends Module> moduleClass) throws NoClassDefFoundError, ModuleException {
        // Matches by canonical name, so a subclass of moduleClass does not match; a missing module
        // raises NoClassDefFoundError, an Error.
        if (this.destroyed) {
            throw new ModuleException("ApplicationManager isDestroyed=" + this.destroyed);
        }
        for (Module module : this.modules) {
            if (module.getClass().getCanonicalName().equals(moduleClass.getCanonicalName())) {
                return module;
            }
        }
        throw new NoClassDefFoundError("No module named : " + moduleClass.getCanonicalName());
    }

    /**
     * Clears registered modules and set destroyed to true
     */
    public void destroy() {
        this.modules.clear();
        this.destroyed = true;
    }

    /**
     * Notifies the progress.
     *
     * @param current current progress
     * @param max max current
     * @param module module type
     * @param message information message
     */
    public void notifyProgress(int current, int max, Module.ModuleId module, String message) {
        // Integer division happens before rounding, e.g. 1 of 3 gives 33; max must not be 0.
        int percent = Math.round((current * 100) / max);
        if (this.listener != null) {
            this.listener.onModuleProgress(percent, module, message);
        }
    }

    /**
     * Set the configuration from this device
     *
     * @param status the configuration
     */
    public void setLaunchConfig(ModuleStatus status) {
        this.launchConfig = status;
    }

    /**
     * Setup the Event Handler
     *
     * @param listener
     */
    public void setEventListener(ModuleListener listener) {
        this.listener = listener;
    }

    /**
     * Posts an event to the first module declaring it
     *
     * @param event the event
     * @param args user arguments
     */
    public void postModuleEvent(final CheckEvent event, final Object... args) {
        // Delivered 5 ms later on a new Timer thread to the first module with a public CheckEvent
        // field equal to event, and only to that one.
        if (!this.destroyed) {
            final Timer timer = new Timer("OuterModuleEvent_" + event.getValue());
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    for (Module module : ApplicationManager.this.modules) {
                        for (Field check : module.getClass().getFields()) {
                            if (check.getType() == CheckEvent.class)
                                try {
                                    // get(null) reads the field as a static; fields that cannot be
                                    // read are skipped.
                                    if (check.get(null).equals(event)) {
                                        module.handleEvent(event, args);
                                        return;
                                    }
                                } catch (IllegalArgumentException | IllegalAccessException e) {}
                        }
                    }
                }
            };
            timer.schedule(timerTask, 5L);
        }
    }

    /**
     * Configure background mode
     *
     * @param status true if background mode is activated
     */
    public void setBackgroundMode(boolean status) {
        this.backgroundMode = status;
        if (this.listener != null) {
            this.listener.onConnectionChanged(status);
        }
    }

    /**
     * Restore auto wait boolean.
     */
    public void restoreAutoWait() {
        // Resets waitForUser to defaultAutoStart, which is true.
        this.waitForUser = defaultAutoStart;
    }

    /**
     * Configure the first launch mode
     *
     * @param status true if first launch
     */
    public void setFirstLaunch(boolean status) {
        this.firstLaunch = status;
    }

    /**
     * Stops waiting and wakes up the thread
     */
    public void proceed() {
        // The flag is cleared before waking so later modules do not pause until restoreAutoWait.
        this.waitForUser = false;
        wakeUp();
    }

    /**
     * Configure the check only mode
     *
     * @param status true if it's check only
     */
    public void setCheckOnly(boolean status) {
        this.checkOnly = status;
    }

    /**
     * Get the start time
     *
     * @return the startTime
     */
    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Returns the boot config.
     *
     * @return boot config
     */
    public HttpClient getBootConfig() {
        return this.bootConfig;
    }

    /**
     * Returns the Service Handler.
     *
     * @return The Service Handler.
     */
    public ServiceHandler getSettings() {
        return this.settings;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Returns the tracker
     *
     * @return the tracker
     */
    public SessionListener getTracker() {
        return this.tracker;
    }

    /**
     * Returns the context
     *
     * @return the context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * Returns the registry of modules
     *
     * @return the registry
     */
    public ModuleProvider getModuleRegistry() {
        return this.moduleRegistry;
    }

    /**
     * Notifies the listener that the launch is finished
     */
    public void fireFinished() {
        if (this.listener != null) {
            this.listener.onReady();
        }
    }

    /**
     * Returns the launch configuration
     *
     * @return status
     */
    public ModuleStatus getLaunchConfig() {
        return this.launchConfig;
    }

    /**
     * Returns the firstLaunch
     *
     * @return the firstLaunch
     */
    public boolean isFirstLaunch() {
        return this.firstLaunch;
    }

    /**
     * Is backgroundMode activated.
     *
     * @return the backgroundMode status
     */
    public boolean isBackgroundMode() {
        return this.backgroundMode;
    }

    /**
     * Is checkOnly.
     *
     * @return the checkOnly status
     */
    public boolean isCheckOnly() {
        return this.checkOnly;
    }

	@Override
	public String toString() {
		return "";
	}

    /**
     * The modules lock is held for the whole sequence, including any wait for proceed.
     */
    @Override
    public void run() {
        this.startTime = System.currentTimeMillis();

        synchronized (this.modules) {
            Module[] modules = this.modules.toArray(new Module[this.modules.size()]);

            // 2 plus the sum of orders, e.g. orders 3 and 5 give 10, reported as 0%, 40%, 90% and
            // 100%.
            int maxProgression = 2;
            // Calculate max progression
            for (Module module : modules) {
                maxProgression += module.getOrder();
            }

            this.notifyProgress(0, maxProgression, Module.ModuleId.APP_MANAGER_INITIAL_CHECK_MODULE, "Initialisation ...");

            // Starting at 1 keeps the last module one step below max, leaving the final step to
            // the closing notify.
            int progression = 1;
            for (Module module : modules) {
                boolean run;

                // Should resume
                if (this.resuming) {
                    if (module.getClass().getCanonicalName().equals(this.resumeModule.getCanonicalName())) {
                        this.resuming = false;
                        run = true;
                    } else {
                        run = false;
                    }
                } else {
                    // Always run
                    run = true;
                }

                if (run) {
                    // Increment progression
                    progression += module.getOrder();

                    this.notifyProgress(progression, maxProgression, module.getType(), module.getLabel());

                    module.run();

                    if (this.waitForUser) {
                        this.waitForUser();
                    }
                }
            }

            this.notifyProgress(maxProgression, maxProgression, Module.ModuleId.APP_MANAGER_FINAL_CHECK_MODULE, "...");
        }

        if (this.resuming) {
        }

        // Logged whenever the loop completes.
        this.tracker.logEvent("app_mgr", "app_mgr_exit_status", "END_OK");

        // Save first launch preferences
        if (this.isFirstLaunch()) {
            // Saving happens before fireFinished, so listeners see the launch config already
            // stored.
            ManagerPreferences.saveLaunchConfig(this.context, this.getLaunchConfig());
        }

        // Notify launch is completed
        this.fireFinished();
    }
}
