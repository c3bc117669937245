/*
 * Logs the user in to the home service and keeps the resulting session (status in a shared
 * RetryState, cookies in the application's request options). Async entry points wrap blocking
 * calls in CancelableTask instances that are queued on the task scheduler and report through the
 * caller's ResponseCallback. The login path runs doLogin, then loginRequest, and the parsed
 * response reaches homeData through HomeDataCallback. The stored session cookie is later read back
 * for session URLs and image headers. Other methods handle password-reset requests and the
 * auto-connect setting, each logging a success or failure event.
 */
package com.welvelia.android.homescope.command;

import android.app.Application;
import android.text.TextUtils;

import com.bumptech.glide.load.model.LazyHeaders;
import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.database.AlertDao;
import com.welvelia.android.homescope.database.AmbianceDao;
import com.welvelia.android.homescope.database.CameraDao;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.database.HistoryDao;
import com.welvelia.android.homescope.database.ImageDao;
import com.welvelia.android.homescope.database.RecipientDao;
import com.welvelia.android.homescope.database.RecordDao;
import com.welvelia.android.homescope.database.ScenarioDao;
import com.welvelia.android.homescope.database.SensorDao;
import com.welvelia.android.homescope.database.VideoDao;
import com.welvelia.android.homescope.database.WsStatusDao;
import com.welvelia.android.homescope.listeners.ModuleListener;
import com.welvelia.android.homescope.model.PasswordRecovery;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.network.PasswordResetClient;
import com.welvelia.android.homescope.network.ChangeModeHandler;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.network.HttpConnector;
import com.welvelia.android.homescope.network.HttpUtils;
import com.welvelia.android.homescope.network.LoginXmlHandler;
import com.welvelia.android.homescope.network.RetryTask.RetryState;
import com.welvelia.android.homescope.network.SsoIdsHandler;
import com.welvelia.android.homescope.network.StatusHandler;
import com.welvelia.android.homescope.core.task.CancelableTask;
import com.welvelia.android.homescope.core.task.CancelableTask.RequestListener;
import com.welvelia.android.homescope.error.AccountException;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.http.ByteArrayRequestBody;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.device.DeviceIdException;
import com.welvelia.android.device.DeviceIds;
import com.welvelia.android.network.NetworkUtils;
import com.welvelia.android.task.TaskTypes.Lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ApiService extends BaseHttpService {
    private static final Logger log = LoggerFactory.getLogger(ApiService.class);
    /**
     * Holds the login status and also serves as the lock for every read or change of it. Status 1
     * means a live session that loginRequest reuses; -3 is set when a login is tried without a
     * user.
     */
    private final RetryState sessionState = new RetryState();
    /**
     * Replaced wholesale by HomeDataCallback whenever a login response is parsed, so it reflects
     * the last module received, not necessarily the current session.
     */
    private StateFlags homeData = new StateFlags();

    public ApiService(Application app) {
        super(app);
    }

    // Builds the form-encoded login body from the user and token.
    protected static String buildLoginBody(String user, String token) {
        // Returns null when both arguments are null or when UTF-8 encoding fails. A null token
        // stays null instead of being encoded.
        String url = null;
        if (!(user == null && token == null)) {
            try {
                String uidEnc = URLEncoder.encode(user, "UTF-8");
                String tokenEnc = token != null ? URLEncoder.encode(token, "UTF-8") : token;
                // The format string comes from KeyResolver and takes the encoded user and the
                // encoded token, in that order.
                url = String.format(KeyResolver.resolveKey("LOC"), uidEnc, tokenEnc);
            } catch (UnsupportedEncodingException e) {
            }
        }
        return url;
    }

    public Lifecycle loginSavedCredentials(int priority, ResponseCallback callback, Object... parameters) {
        SettingsStore credentials = this.application.getSettingsStore();
        // Every optional network check is switched on. When no network is allowed, the callback
        // gets HomeCommandException(-1) and no task is scheduled.
        if (NetworkUtils.isNetworkAllowed(this.application, true, true, true, true, true, true)) {
            String user = credentials.getLogin();
            if (user == null) {
                if (callback != null) {
                    // A missing stored login is reported as AccountException(-101). A missing or
                    // empty password below is reported as HomeCommandException(-102), which is the
                    // state loginRequest leaves behind after a rejected login.
                    callback.onError(new AccountException(-101), parameters);
                }
                return null;
            }
            String token = credentials.getPassword();
            if (!TextUtils.isEmpty(token)) {
                // Saved credentials log in with force false, so the local database is kept.
                return doLogin(user, token, false, priority, callback, parameters);
            }
            if (callback != null) {
                callback.onError(new HomeCommandException(-102), parameters);
            }
            return null;
        } else if (callback != null) {
            callback.onError(new HomeCommandException(-1), parameters);
            return null;
        } else {
            return null;
        }
    }

    /**
     * Checks that both values are non-empty before any task is created, reporting -101 for the
     * user and -102 for the token. Only then does it log in with force true, which wipes the local
     * home database first.
     */
    public Lifecycle loginWithCredentials(String user, String token, int priority, ResponseCallback callback, Object... parameters) {
        if (TextUtils.isEmpty(user)) {
            if (callback != null) {
                callback.onError(new AccountException(-101), parameters);
            }
            return null;
        } else if (TextUtils.isEmpty(token)) {
            if (callback != null) {
                callback.onError(new AccountException(-102), parameters);
            }
            return null;
        } else {
            return doLogin(user, token, true, priority, callback, parameters);
        }
    }

    protected Lifecycle doLogin(String user, String token, boolean force, int priority, ResponseCallback callback, Object... parameters) {
        CancelableTask task = new CancelableTask(callback, parameters) {
            @Override
            public boolean execute() throws SfrException {
                // Resetting first makes loginRequest perform a real request even if a session is
                // already live.
                ApiService.this.resetSession();
                if (force) {
                    // Clears all cached home tables so data from another account cannot survive an
                    // explicit login.
                    ApiService.this.initDatabase();
                }
                this.result = ApiService.this.loginRequest(user, token, this.listener);
                // A login that returns without error but leaves no flags set on homeData is
                // treated as an account failure (-107) and reported to the callback.
                if (ApiService.this.getHomeData().isAnyFlagSet()) {
                    return true;
                }
                throw new AccountException(-107);
            }
        };
        this.application.getTaskScheduler().schedule(task, priority, 1);
        return task;
    }

    public Lifecycle resetPasswordAsync(String login, int priority, ResponseCallback callback, Object... parameters) {
        CancelableTask task = new CancelableTask(callback, parameters) {
            @Override
            public boolean execute() throws SfrException {
                // Return value of the reset call is ignored; only an exception makes the task
                // fail.
                PasswordResetClient.resetPassword(ApiService.this.application.getHttpClient(), login);
                return true;
            }
        };
        this.application.getTaskScheduler().schedule(task, priority, 1);
        return task;
    }

    public Lifecycle changeAutoConnectAsync(boolean autoConnect, int priority, ResponseCallback callback, Object... parameters) {
        CancelableTask task = new CancelableTask(callback, parameters) {
            @Override
            public boolean execute() throws SfrException {
                // The task result is the Boolean from changeAutoConnect, so a false result still
                // completes the task without an error.
                this.result = ApiService.this.changeAutoConnect(autoConnect);
                return true;
            }
        };
        this.application.getTaskScheduler().schedule(task, priority, 1);
        return task;
    }

    /**
     * Synchronized on the service so that two callers needing a session cannot read credentials
     * and start logins at the same time. loginRequest then serializes on sessionState.
     */
    protected synchronized RetryState performLogin(RequestListener listener) throws SfrException {
        RetryState retryState;
        SettingsStore credentials = this.application.getSettingsStore();
        String user = credentials.getLogin();
        String password = credentials.getPassword();
        // Missing credentials drop the current session before throwing, so later calls will not
        // reuse it.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            resetSession();
            throw new AccountException(-102);
        }
        retryState = loginRequest(user, password, listener);
        return retryState;
    }

    protected RetryState loginRequest(String user, String password, RequestListener listener) throws SfrException {
        String[] cookies = null;
        synchronized (this.sessionState) {
            RetryState state = this.sessionState;
            // With status 1 no request is sent, and flag records that the returned state is a
            // reused session. It is set false below for a fresh login.
            if (state.status == 1) {
                // Already logged in: the current session is reused.
                state.flag = true;
            } else {
                if (user == null) {
                    state.status = -3;
                    // Clearing the cookies here means getSessionId and buildHeaders find no
                    // session afterwards.
                    this.application.getRequestOptions().cookies.set(null);
                    throw new AccountException(-101);
                }
                if (state.status == -3 && password == null) {
                    throw new HomeCommandException(-102);
                }
                state.flag = false;
                String connectUrl = KeyResolver.resolveKey("BU") + KeyResolver.resolveKey("LOU");
                String data = buildLoginBody(user, password);
                SettingsStore credentials = this.application.getSettingsStore();
                try {
                    try {
                        // The body comes from buildLoginBody and is sent as a form-encoded POST
                        // with a deviceid header.
                        ByteArrayRequestBody reqBody = new ByteArrayRequestBody(data.getBytes(), "application/x-www-form-urlencoded");
                        LoginXmlHandler handler = new LoginXmlHandler(new HomeDataCallback());
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("deviceid", DeviceIds.getDeviceId(this.application));
                        HttpURLConnection connection = HttpConnector.connect(connectUrl, reqBody, this.application.getRequestOptions(), headers);
                        // Cookies are only captured here and are stored on the request options at
                        // the end, once parsing has succeeded. A failed attempt therefore leaves
                        // the previous cookies in place.
                        List<String> list = connection.getHeaderFields().get("Set-Cookie");
                        if (list != null) {
                            cookies = list.toArray(new String[list.size()]);
                        }
                        // A non-empty accesstoken header replaces the stored password right away
                        // and is also used for the final save below. Later logins and
                        // changeAutoConnect then send this token instead of the typed password.
                        String accessToken = connection.getHeaderField("accesstoken");
                        if (!TextUtils.isEmpty(accessToken)) {
                            credentials.setPassword(accessToken);
                            password = accessToken;
                        }
                        if (listener != null) {
                            // The connection is exposed to the listener before parsing, so the
                            // listener can reach it while fetch reads the body.
                            listener.connection = connection;
                        }
                        // Parsing the XML is what triggers HomeDataCallback, so homeData and the
                        // XMPP login are updated during this call.
                        handler.fetch(connection, "UTF-8", listener);
                    } catch (HttpException e) {
                        AppReporter.logEvent(this.application, "ws_home_apilogin", "failure", null);
                        // Transport and device-id failures are both wrapped as code -1. Because
                        // they are thrown inside the outer try, they also pass through the outer
                        // HomeCommandException handler.
                        throw new HomeCommandException(-1, e);
                    } catch (DeviceIdException e2) {
                        AppReporter.logEvent(this.application, "ws_home_apilogin", "failure", null);
                        throw new HomeCommandException(-1, e2);
                    }
                    credentials.setLogin(user);
                    credentials.setPassword(password);
                    boolean ssoLogin = false;
                    StateFlags flags = getHomeData();
                    // The SSO flag picks the service entry name: "LOGIN_SFR" when set, otherwise
                    // "LOGIN".
                    if (flags != null && flags.isSsoAccount()) {
                        ssoLogin = true;
                    }
                    List<ServiceEntry> services = new ArrayList<>();
                    // Exactly one ServiceEntry is built, keyed by the user. It is saved to the
                    // SessionStore and passed to the update manager for an identity check.
                    services.add(ServiceEntry.builder(user, ssoLogin ? "LOGIN_SFR" : "LOGIN").build());
                    SessionStore.getInstance().saveUpdateStatus(this.application, services);
                    this.application.getUpdateAppManager().checkIdentities(services);
                    // The session counts as live only after every step above has succeeded.
                    state.status = 1;
                    this.application.getRequestOptions().cookies.set(cookies);
                    AppReporter.logEvent(this.application, "ws_home_apilogin", "success", null);
                } catch (HomeCommandException e) {
                    // For codes -101 and -105 the login is kept but the password and XMPP login
                    // are cleared. A later loginSavedCredentials then fails with -102 instead of
                    // retrying the rejected password.
                    if (e.getCode() == -101 || e.getCode() == -105) {
                        credentials.setLogin(user);
                        credentials.setPassword(null);
                        credentials.setXmppLogin(null);
                    }
                    AppReporter.logEvent(this.application, "ws_home_apilogin", "failure", null);
                    throw e;
                }
            }
            return state;
        }
    }

    /**
     * Resets only the status object. The cookies and homeData keep their values until the next
     * login replaces them.
     */
    protected void resetSession() {
        synchronized (this.sessionState) {
            this.sessionState.reset();
        }
    }

    public Lifecycle checkApiResetAsync(String mail, int priority, ResponseCallback callback, Object... parameters) {
        CancelableTask task = new CancelableTask(callback, parameters) {
            @Override
            public boolean execute() throws SfrException {
                this.result = ApiService.this.checkApiReset(mail);
                return true;
            }
        };
        this.application.getTaskScheduler().schedule(task, priority, 1);
        return task;
    }

    public Lifecycle validateApiResetAsync(String user, String token, int priority, ResponseCallback callback, Object... parameters) {
        CancelableTask task = new CancelableTask(callback, parameters) {
            @Override
            public boolean execute() throws SfrException {
                // The Boolean from validateApiReset becomes the task's own success value.
                return ApiService.this.validateApiReset(user, token);
            }
        };
        this.application.getTaskScheduler().schedule(task, priority, 1);
        return task;
    }

    /**
     * Not a plain getter: it runs performLogin, which reuses a live session or logs in with the
     * stored credentials, and it can throw.
     */
    public RetryState getSessionState(RequestListener listener) throws SfrException {
        return performLogin(listener);
    }

    /**
     * Returns the value of the first HC_SESSION cookie, or an empty string if there is none. For
     * example, "HC_SESSION=abc123; Path=/" gives start 10 and end 17, and so returns "abc123".
     */
    public String getSessionId() {
        String[] cookies = this.application.getRequestOptions().cookies.get();
        if (cookies != null) {
            for (String cookie : cookies) {
                if (cookie != null && cookie.startsWith("HC_SESSION")) {
                    int start = cookie.indexOf("=");
                    int end = cookie.indexOf(";");
                    if (end < 0) {
                        end = cookie.length();
                    }
                    // A cookie that ends right after "=" (such as "HC_SESSION=") is skipped,
                    // because start + 1 equals its length.
                    if (start >= 0 && start + 1 < cookie.length()) {
                        return cookie.substring(cookie.indexOf("=") + 1, end);
                    }
                }
            }
        }
        return "";
    }

    public Lifecycle buildSessionUrl(String url, int priority, ResponseCallback callback, Object... parameters) {
        CancelableTask task = new CancelableTask(callback, parameters) {
            @Override
            public boolean execute() throws SfrException {
                // Appends the current session id to the caller's URL. For example, "/live" with
                // session abc123 becomes "/live?sessionID=abc123". If there is no session cookie,
                // it becomes "/live?sessionID=".
                this.result = url + "?sessionID=" + ApiService.this.getSessionId();
                return true;
            }
        };
        this.application.getTaskScheduler().schedule(task, priority, 2);
        return task;
    }

    private boolean changeAutoConnect(boolean autoConnect) throws SfrException {
        boolean result;
        ChangeModeHandler h = new ChangeModeHandler();
        try {
            // Sends the stored password (an access token after a login that returned one), the
            // device id and 1 or 0 for the flag. Locale.US keeps the %d digits ASCII whatever the
            // device locale is.
            if (postBytes(KeyResolver.resolveKey("BU") + "/changemodeconnect", String.format(Locale.US, "access_token=%s&device_id=%s&always_connected=%d", encodeParam(this.application.getSettingsStore().getPassword()), DeviceIds.getDeviceId(this.application), autoConnect ? 1 : 0).getBytes(), h, null)) {
                AppReporter.logEvent(this.application, "ws_home_change_autoconnect", "success", null);
                result = true;
            } else {
                AppReporter.logEvent(this.application, "ws_home_change_autoconnect", "failure", null);
                result = false;
            }
            return result;
        } catch (SfrException e) {
            // SfrExceptions are rethrown unchanged, with their class name recorded in the event.
            // Device-id and encoding failures become HomeCommandException(-1).
            AppReporter.logEvent(this.application, "ws_home_change_autoconnect", "failure", e.getClass().getSimpleName());
            throw e;
        } catch (DeviceIdException e2) {
            AppReporter.logEvent(this.application, "ws_home_change_autoconnect", "failure", null);
            throw new HomeCommandException(-1, e2);
        } catch (UnsupportedEncodingException e3) {
            AppReporter.logEvent(this.application, "ws_home_change_autoconnect", "failure", null);
            throw new HomeCommandException(-1, e3);
        }
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException {
        // A null value passes through unencoded instead of throwing.
        return value != null ? URLEncoder.encode(value, "UTF-8") : value;
    }

    public StateFlags getHomeData() {
        return this.homeData;
    }

    /**
     * Passed to LoginXmlHandler by loginRequest so the parsed module reaches this service.
     */
    protected class HomeDataCallback implements ModuleListener {
        protected HomeDataCallback() {
        }

        @Override
        public void onModuleReceived(StateFlags flags) {
            ApiService.this.homeData = flags;
            // The xid is moved into the XMPP login credential and then cleared from the
            // in-memory flags.
            ApiService.this.application.getSettingsStore().setXmppLogin(flags.getXid());
            // Cleared after copying, so homeData no longer holds the xid once it is stored.
            ApiService.this.homeData.setXid(null);
        }
    }

    protected void initDatabase() throws SfrException {
        DatabaseHelper dbHelper = this.application.getHomeDatabase();
        // Throws before any deletion, so tables are either all cleared in order or left untouched.
        if (dbHelper == null) {
            throw new SfrException(-3);
        }
        // Clears all eleven home tables, one DAO each. An exception from any DAO stops the
        // sequence and leaves the later tables intact.
        new AlertDao(dbHelper).deleteAllAlerts();
        new CameraDao(dbHelper).deleteAll();
        new HistoryDao(dbHelper).deleteAll();
        new ImageDao(dbHelper).deleteAll();
        new RecipientDao(dbHelper).deleteAll();
        new RecordDao(dbHelper).clear();
        new SensorDao(dbHelper).clearAll();
        new AmbianceDao(dbHelper).deleteAllAmbiances();
        new VideoDao(dbHelper).clear();
        new ScenarioDao(dbHelper).clear();
        new WsStatusDao(dbHelper).clear();
    }

    private boolean validateApiReset(String email, String token) throws SfrException {
        boolean result;
        StatusHandler h = new StatusHandler();
        String mailEnc;
        String tokenEnc;
        try {
            mailEnc = URLEncoder.encode(email, "UTF-8");
            // The token goes through HttpUtils.urlEncode rather than URLEncoder. If either
            // encoding fails, the method returns false without sending a request.
            tokenEnc = HttpUtils.urlEncode(token, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        try {
            // Both encoded values go into the URL through the format key, and no body is posted.
            if (postBytes(KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("PARV"), mailEnc, tokenEnc), null, h, null)) {
                AppReporter.logEvent(this.application, "ws_home_apireset_valid", "success", null);
                result = true;
            } else {
                AppReporter.logEvent(this.application, "ws_home_apireset_valid", "failure", null);
                result = false;
            }
            return result;
        } catch (SfrException e) {
            AppReporter.logEvent(this.application, "ws_home_apireset_valid", "failure", e.getClass().getSimpleName());
            throw e;
        }
    }

    /**
     * Returns the recovery ids only when the request succeeds and the account is not SSO. In every
     * other non-throwing case it returns null.
     */
    private List<PasswordRecovery> checkApiReset(String mail) throws SfrException {
        SsoIdsHandler h = new SsoIdsHandler();
        List<PasswordRecovery> ids = null;
        String url = null;
        try {
            String mailEnc = URLEncoder.encode(mail, "UTF-8");
            // If encoding fails, url stays null and is still passed to postBytes.
            url = KeyResolver.resolveKey("BU") + String.format(KeyResolver.resolveKey("PARC"), mailEnc);
        } catch (UnsupportedEncodingException e) {
        }
        try {
            if (postBytes(url, null, h, null)) {
                AppReporter.logEvent(this.application, "ws_home_apireset_check", "success", null);
                if (!h.isSso()) {
                    ids = h.getIds();
                }
            } else {
                AppReporter.logEvent(this.application, "ws_home_apireset_check", "failure", null);
            }
            return ids;
        } catch (SfrException e2) {
            AppReporter.logEvent(this.application, "ws_home_apireset_check", "failure", e2.getClass().getSimpleName());
            throw e2;
        }
    }

    /**
     * Builds headers for image requests made with Glide. They carry only the HC_SESSION cookies,
     * one Cookie header each, plus the application's User-Agent, so images are fetched within the
     * current session.
     */
    public LazyHeaders buildHeaders() {
        String[] cookies = this.application.getRequestOptions().cookies.get();
        LazyHeaders.Builder builder = new LazyHeaders.Builder();
        if (cookies != null) {
            for (String cookie : cookies) {
                if (cookie.startsWith("HC_SESSION")) {
                    builder.addHeader("Cookie", cookie);
                }
            }
        }
        builder.addHeader("User-Agent", this.application.getUserAgent());
        return builder.build();
    }
}
