/*
 * Tracks one login request at a time and the session state around it, acting as that request's own
 * response callback. start and authenticate launch a request through the API service; when a call
 * object comes back they store it, so isLoginRunning turns true. Later, onSuccess or onError
 * clears the call and records the outcome, while cancel and cancelLogin end a running call from
 * the caller's side. State fields are guarded by this object's lock. In the callbacks, the store
 * update, the data refresh and the code-1 notification run after the lock is released.
 */
package com.welvelia.android.homescope.data.network;

import com.welvelia.android.common.error.AppException;
import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ResponseCallback;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.task.TaskTypes.Lifecycle;

/**
 * Keeps the login of the application: runs the login request with the stored credentials,
 * remembers whether one is running, whether the user must sign in again, and the last error.
 * Every change of the login stage is posted to the Notifier under code 1.
 */
public class SessionManager implements ResponseCallback {

    private final HomescopeApplication application;
    /**
     * Non-null exactly while a call started here has neither answered nor been cancelled;
     * isConnecting and isLoginRunning both report this same test.
     */
    private Lifecycle loginCall = null;
    private boolean loginRequired = false;
    private AppException lastError = null;

    public SessionManager(HomescopeApplication application) {
        this.application = application;
    }

    /**
     * First login after the credentials were given (sign-in page): local data of a previous
     * account is wiped by the request.
     */
    public synchronized void start() {
        // Clears any running call first, so the new request replaces it instead of being refused
        // as it would be in authenticate.
        cancel();
        final SettingsStore credentials = application.getSettingsStore();
        onStarted(application.getApiService().loginWithCredentials(credentials.getLogin(), credentials.getPassword(), 2, this));
    }

    /**
     * Login again with the stored credentials, unless one is already running.
     */
    public synchronized void authenticate() {
        // Guards against a second concurrent login: while loginCall is set, this call does nothing
        // and posts nothing.
        if (loginCall == null) {
            onStarted(application.getApiService().loginSavedCredentials(2, this));
        }
    }

    private void onStarted(Lifecycle call) {
        // A null call means the request failed at once and onError has already run.
        if (call != null) {
            loginCall = call;
            loginRequired = false;
            Notifier.getInstance().postChanged(1);
        }
    }

    public synchronized boolean isConnecting() {
        return loginCall != null;
    }

    public synchronized boolean isLoginRunning() {
        return loginCall != null;
    }

    public synchronized boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * Stops a running login; the session stays as it was.
     */
    public synchronized void cancel() {
        if (loginCall != null) {
            loginCall.onStart();
            loginCall = null;
        }
    }

    /**
     * Stops a running login because the user gave up: the user has to sign in again.
     */
    public synchronized void cancelLogin() {
        cancel();
        // Unlike cancel, marks the session as needing a fresh sign-in and notifies listeners, even
        // when no call was running.
        loginRequired = true;
        application.getSettingsStore().setLogged(false);
        Notifier.getInstance().postChanged(1);
    }

    public synchronized AppException getLastError() {
        return lastError;
    }

    public synchronized void clearLastError() {
        lastError = null;
    }

    @Override
    public void onSuccess(Object result, Object... args) {
        synchronized (this) {
            loginCall = null;
            loginRequired = false;
            lastError = null;
        }
        application.getSettingsStore().setLogged(true);
        // The refresh runs only after a successful login, once the stored flag already says the
        // user is logged in.
        application.refreshAllData();
        Notifier.getInstance().postChanged(1);
    }

    @Override
    public void onError(ServiceException error, Object... args) {
        synchronized (this) {
            loginCall = null;
            lastError = error;
            // Without network (-1) the stored session is kept; any other failure needs a new
            // sign-in.
            loginRequired = error == null || error.getCode() != -1;
        }
        // A null error also counts as requiring sign-in, so the stored flag is cleared then too; a
        // -1 failure leaves it untouched.
        if (loginRequired) {
            application.getSettingsStore().setLogged(false);
        }
        Notifier.getInstance().postChanged(1);
    }
}
