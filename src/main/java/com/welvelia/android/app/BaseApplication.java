/*
 * Base Application that counts started activities and turns the first start and the last stop into
 * app-session start and stop. Subclasses supply the application id, key, version, HTTP client,
 * task scheduler and URL prefix. The constructor exposes these through an AppInfo adapter, which
 * is passed to the managers that StaticStoreFactory creates lazily. On the first start,
 * onActivityStarted records usage, consumes any pending alert extra and starts the session with a
 * trigger method. Resume, pause and destroy of the entry activity drive the ApplicationManager.
 * onCreate fills the static usage and preference helpers that these paths dereference.
 */
package com.welvelia.android.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.welvelia.android.alerting.ip.AlertPayload;
import com.welvelia.android.b.c.navigation.NavigationStack;
import com.welvelia.android.b.c.navigation.Navigator;
import com.welvelia.android.proxy.NetworkDelegate;
import com.welvelia.android.http.HttpClient;
import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.manager.alerting.AlertingBaseNotifier;
import com.welvelia.android.manager.alerting.AlertingPreferences;
import com.welvelia.android.module.event.ModuleListener;
import com.welvelia.android.module.event.ModuleProvider;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.service.ServiceHandler;
import com.welvelia.android.sea.appinfo.AppInfo;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.usage.UseAppManager;
import com.welvelia.android.task.host.TaskSchedulerProvider;
import com.welvelia.android.task.TaskSchedulerApi;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApplication extends Application implements TaskSchedulerProvider {
    private static final Logger logger = LoggerFactory.getLogger(BaseApplication.class);
    /**
     * Set in onCreate; onActivityStarted dereferences it on the first activity start.
     */
    private static UseAppManager useAppManager;
    /**
     * Set in onCreate; handleAlertIntent dereferences it.
     */
    private static StorePreferencesHelper storePreferences;
    @Deprecated
    private boolean legacyFlag = false;
    protected Navigator navigator = new Navigator(this);
    protected NavigationStack navigationStack = new NavigationStack();
    /**
     * Acts both as the event listener and as the delegate holder for the ApplicationManager;
     * registerListener swaps the delegates it forwards to.
     */
    private final NetworkDelegate listenerRegistry = new NetworkDelegate();
    private AppInfo appInfoProvider;

    protected ApplicationManager activeSession = null;
    private ServiceHandler initAppManager = null;
    private UpdateAppManager updateAppManager = null;
    private UseAppManager downloadManager = null;
    private SessionListener sessionManager = null;

    // Number of started activities; 0 means the application is in background.
    private AtomicInteger foregroundCount = new AtomicInteger(0);
    /**
     * Class of the activity being created while no activity was started; resume, pause and destroy
     * act on the session only for this class.
     */
    private Class resumedActivityClass = null;

    /**
     * Field initializers run before this body, so navigationStack is already set here.
     */
    public BaseApplication() {
        if (navigator != null) {
            navigator.setStack(navigationStack);
        }
        // Each getter forwards to the subclass at call time, so subclass fields need not be ready
        // while this constructor runs.
        appInfoProvider = new AppInfo() {
            @Override
            public String getApplicationId() {
                return BaseApplication.this.getApplicationId();
            }

            @Override
            public String getApplicationKey() {
                return BaseApplication.this.getApplicationKey();
            }

            @Override
            public String getVersionName() {
                return BaseApplication.this.getVersionName();
            }

            @Override
            public int getVersionCode() {
                return BaseApplication.this.getVersionCode();
            }
        };
    }

    /**
     * Runs on the first activity start. It stores push setting 7 or 0 depending on whether
     * alerting is enabled. If the launching intent carries alert data with a push id, it cancels
     * the notification and reports that id to the settings handler. It then starts the session.
     */
    private void handleAlertIntent(Activity currentActivity) {
        AlertPayload alert;
        // Clearing the field first makes getAppSession build a new ApplicationManager on each
        // first start instead of reusing the previous one.
        this.activeSession = null;
        this.activeSession = getAppSession();
        if (this.activeSession != null) {
            // Replaces any handler created lazily by getInitAppManager with the one owned by the
            // new session.
            this.initAppManager = this.activeSession.getSettings();

            storePreferences.savePushSettings(this, AlertingPreferences.isAlertingEnabled(this) ? "7" : "0");

            Intent intent = currentActivity.getIntent();
            Bundle b = intent.getBundleExtra("com.welvelia.android.applicationmanager.alert.data");
            // A missing extra is fine here, because the constructor substitutes an empty Bundle
            // and getPushId then returns null.
            alert = new AlertPayload(b);
            if (alert.getPushId() != null) {
                AlertingBaseNotifier.cancelNotification(currentActivity);
                this.initAppManager.onMessage(alert.getPushId());
                // Removing the extra keeps a later first start of the same activity from reporting
                // the push again.
                intent.removeExtra("com.welvelia.android.applicationmanager.alert.data");
            }
            this.activeSession.start();
        }
    }

    public Navigator getNavigator() {
        return this.navigator;
    }

    /**
     * Remembers the activity class being created while no activity is started; a negative counter
     * is reset to 0 here, as in the other callbacks.
     */
    public void onActivityTransition(Context context, boolean create) {
        int count = this.foregroundCount.get();
        if (count == 0 && (context instanceof Activity) && create) {
            this.resumedActivityClass = context.getClass();
        }
        if (count < 0) {
            this.foregroundCount.set(0);
        }
    }

    public final void registerListener(ModuleProvider provider, ModuleListener listener) {
        this.listenerRegistry.setDelegates(listener, provider);
    }

    public abstract void onAppReady(boolean ready);

    public boolean hasSkipExtra(Context context) {
        return (context instanceof Activity) && ((Activity) context).getIntent().getStringExtra("com.welvelia.android.applicationmanager.trigger.method.skip") != null;
    }

    public boolean shouldHandleAlert(String action, Bundle extras) {
        return true;
    }

    public NavigationStack getNavigationStack() {
        return this.navigationStack;
    }

    /**
     * getAndIncrement returns the previous value, so 0 marks the first start. The counter still
     * rises when the skip extra suppresses the session. A non-Activity context starts the session
     * as auto, without usage tracking or alert handling.
     */
    public void onActivityStarted(Context context) {
        int foreground = this.foregroundCount.getAndIncrement();
        if (foreground == 0 && !hasSkipExtra(context)) {
            String method = "auto";
            if (context instanceof Activity) {
                useAppManager.trackUsage(getHttpClient(), getApplicationId(), getVersionName());
                handleAlertIntent((Activity) context);
                method = getTriggerMethod(context);
            }
            getSessionManager().startSession(method);
        }
    }

    /**
     * Checks the extras in a fixed priority, from_resume, from_alert, from_xref, then skip; an
     * intent with none of them yields manual.
     */
    private static String getTriggerMethod(Context c) {
        if (c instanceof Activity) {
            Intent intent = ((Activity) c).getIntent();
            if (intent.getStringExtra("com.welvelia.android.applicationmanager.trigger.method.from_resume") != null) {
                return "resume";
            }
            if (intent.getStringExtra("com.welvelia.android.applicationmanager.trigger.method.from_alert") != null) {
                return "alerting";
            }
            if (intent.getStringExtra("com.welvelia.android.applicationmanager.trigger.method.from_xref") != null) {
                return "crossref";
            }
            if (intent.getStringExtra("com.welvelia.android.applicationmanager.trigger.method.skip") != null) {
                return "toskip";
            }

        }
        return "manual";
    }

    public abstract String getUrlPrefix();

    public void onActivityResumed(Context context) {
        // Acts only for the entry activity and only once a session exists.
        if ((context instanceof Activity) && context.getClass() == this.resumedActivityClass && this.activeSession != null) {
            this.activeSession.proceed();
        }
    }

    public abstract HttpClient getHttpClient();

    public void onActivityPaused(Context context) {
        if ((context instanceof Activity) && context.getClass() == this.resumedActivityClass && this.activeSession != null) {
            this.activeSession.restoreAutoWait();
        }
    }

    public abstract TaskSchedulerApi getTaskScheduler();

    /**
     * When the last started activity stops, the session is stopped and reset. A count below 0,
     * from more stops than starts, is reset to 0.
     */
    public void onActivityStopped(Context context) {
        int count = this.foregroundCount.decrementAndGet();
        if (count == 0) {
            getSessionManager().stop();
            getSessionManager().reset();

            // The next start of this activity is reported as a resume.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.getIntent().putExtra("com.welvelia.android.applicationmanager.trigger.method.from_resume", "yes");
            }
        }
        if (count < 0) {
            this.foregroundCount.set(0);
        }
    }

    public abstract String getApplicationId();

    public void onActivityDestroyed(Context context) {
        int count = this.foregroundCount.get();
        // The session is destroyed only when nothing is started and the destroyed activity is the
        // entry class; clearing the class lets the next create record a new entry activity.
        if (count == 0 && (context instanceof Activity) && context.getClass() == this.resumedActivityClass && this.activeSession != null) {
            this.resumedActivityClass = null;
            this.activeSession.destroy();
        }
        if (count < 0) {
            this.foregroundCount.set(0);
        }
    }

    public abstract String getApplicationKey();

    public abstract String getVersionName();

    public abstract int getVersionCode();

    /**
     * Built on first use with a fresh HttpClient; the same listenerRegistry is passed in and also
     * set as the event listener.
     */
    public ApplicationManager getAppSession() {
        if (this.activeSession == null) {
            ServiceHandler settings = getInitAppManager();
            this.activeSession = new ApplicationManager(this, listenerRegistry, new HttpClient(this), getSessionManager(), settings);
            this.activeSession.setEventListener(listenerRegistry);
        }
        return this.activeSession;
    }

    /**
     * Created lazily, but handleAlertIntent later overwrites it with the settings of the active
     * session.
     */
    public ServiceHandler getInitAppManager() {
        if (this.initAppManager == null) {
            this.initAppManager = StaticStoreFactory.getInstance().getInitAppManager(this, appInfoProvider);
        }
        return this.initAppManager;
    }

    public UpdateAppManager getUpdateAppManager() {
        if (this.updateAppManager == null) {
            this.updateAppManager = StaticStoreFactory.getInstance().getUpdateAppManager(this, appInfoProvider);
        }
        return this.updateAppManager;
    }

    public SessionListener getSessionManager() {
        if (this.sessionManager == null) {
            this.sessionManager = StaticStoreFactory.getInstance().getSessionManager(this, appInfoProvider);
        }
        return this.sessionManager;
    }

    public boolean isInForeground() {
        return this.foregroundCount.get() > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // These static helpers are set here, so any activity start before onCreate would find them
        // null.
        useAppManager = StaticStoreFactory.getInstance().getUseAppManager(this, appInfoProvider);
        storePreferences = StaticStoreFactory.getInstance().getStorePreferencesHelper();
    }

    @Override
    @TargetApi(11)
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory cursorFactory, DatabaseErrorHandler handler2) {
        return openOrCreateDatabase(name, mode, cursorFactory);
    }
}
