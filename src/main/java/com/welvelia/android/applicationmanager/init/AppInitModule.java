/*
 * Runs the init-app step of the module chain: execute asks the manager's settings to fetch and
 * parse the init service response, maps a v3 status into an InitResult, then posts events such as
 * communication ok/ko, configuration, upgrade, black/grey list and messages for the listener to
 * act on. When loadApps is set, the response's app details become AppDescriptors with cached or
 * downloaded icons and are stored as CSV lines in a private SharedPreferences file. When checkTime
 * is set, the server/local time offset is saved and checked. Dialog answers come back through
 * handleEvent, which blocks the app, opens the upgrade URL, stops execution or calls wakeWaiters.
 * setManager must run before storeApps because it opens prefs, and init must run before execute
 * because it creates initState.
 */
package com.welvelia.android.applicationmanager.init;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Xml;

import com.welvelia.android.http.HttpException;
import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.manager.storage.BitmapUtils;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.sea.common.SeaTypes;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.service.model.AppDescriptor;
import com.welvelia.android.sea.service.model.ItemListHolder;
import com.welvelia.android.sea.service.model.ParameterHolder;
import com.welvelia.android.sea.service.model.ServiceResponse;
import com.welvelia.android.sea.service.parser.XmlResultHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class AppInitModule extends AbstractInitAppTask {

    private static final Logger logger = LoggerFactory.getLogger(AppInitModule.class);
    /**
     * Static, so it is shared by every instance; while true, convertToAppInfos skips details whose
     * icon URL contains "_excluded_".
     */
    private static boolean filterExcluded = true;
    /**
     * Set by loadIcon whenever it falls back to the platform icon; loadAppList then calls
     * attachIcons to retry the icons with downloads.
     */
    private boolean defaultIconUsed;
    /**
     * Result of handleResponse in runInitCheck; loadAppList builds a list only when it is true.
     */
    private boolean dataAvailable;
    /**
     * Server time minus local time as reported in the response; checkServerTime saves it and
     * compares it against 600.
     */
    private long timeOffset;
    private boolean timeValid;
    private boolean initDone;
    private boolean finishPending;
    private boolean checkTime;
    /**
     * When true, execute calls loadAppList after a successful init check.
     */
    private boolean loadApps;
    private boolean forceRefresh;
    /**
     * Opened in setManager; storeApps clears it and rewrites it with one entry per app.
     */
    private SharedPreferences prefs;
    /**
     * Created by init, filled by applyInitResponse, and read by notifyStart,
     * notifyPreconditionFailed and openUpgradeUrl.
     */
    private InitResult initState;
    private StorePreferencesHelper timeProvider;
    /**
     * In background mode, onError keeps finishPending false and flags a first launch when this is
     * true.
     */
    private boolean retryOnFailure;

    /**
     * Returns the icon cached at cachePath in the files dir, or else downloads it from url, scales
     * it, saves it under cachePath and converts it. When nothing is obtained (null url, null
     * bitmap or an exception), it falls back to the platform default app icon, sets
     * defaultIconUsed and writes default.png once. The finally block also runs after the early
     * return, but icon is non-null there, so it does nothing.
     */
    private Drawable loadIcon(String cachePath, String url) {
        String path = getIconPath(cachePath);
        Drawable icon = null;
        try {
            // Load preloaded bitmap or try to fetch it
            if (path.endsWith("default.png") == false && new File(path).exists()) {
                icon = BitmapUtils.loadBitmapDrawable(getManager().getContext().getResources(), path);
            } else {
                // Download bitmap
                Bitmap bmp = null;
                // With a null url, as convertToAppInfos passes, a missing cache file leads
                // straight to the default icon.
                if (url != null) {
                    bmp = getManager().getBootConfig().loadBitmap(url, 0, 0);
                    if (bmp != null) {
                        // Resize to standard
                        bmp = BitmapUtils.scaleBitmap(getManager().getContext().getResources(), bmp);
                        // And save modified version
                        saveBitmap(cachePath, bmp);
                        // Transform it in a drawable
                        icon = BitmapUtils.toDrawable(getManager().getContext().getResources(), bmp);
                    }
                }
            }

            if (icon != null) {
                return icon;
            }

        } catch (HttpException httpError) {
            // A download failure falls back to the platform icon; default.png is written only if
            // absent, and a failure to save it is ignored.
            if (icon == null) {
                defaultIconUsed = true;
                icon = getManager().getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                String defaultPath = getIconPath("default.png");
                if (new File(defaultPath).exists() == false) {
                    Bitmap defaultBmp = BitmapFactory.decodeResource(getManager().getContext().getResources(), android.R.drawable.sym_def_app_icon);
                    try {
                        saveBitmap("default.png", defaultBmp);
                    } catch (Exception reason1) {
                    }
                }
            }
        } catch (Exception reason) {
            if (icon == null) {
                defaultIconUsed = true;
                icon = getManager().getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                String defaultPath = getIconPath("default.png");
                if (new File(defaultPath).exists() == false) {
                    Bitmap defaultBmp = BitmapFactory.decodeResource(getManager().getContext().getResources(), android.R.drawable.sym_def_app_icon);
                    try {
                        saveBitmap("default.png", defaultBmp);
                    } catch (Exception reason1) {
                    }
                }
            }
        } finally {
            // Covers the paths that end without an exception and without an icon, such as a null
            // url or a null bitmap; after either catch has set icon, this is skipped.
            if (icon == null) {
                defaultIconUsed = true;
                icon = getManager().getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                String defaultPath = getIconPath("default.png");
                if (new File(defaultPath).exists() == false) {
                    Bitmap defaultBmp = BitmapFactory.decodeResource(getManager().getContext().getResources(), android.R.drawable.sym_def_app_icon);
                    try {
                        saveBitmap("default.png", defaultBmp);
                    } catch (Exception reason) {
                    }
                }
            }
        }

        return icon;
    }

    /**
     * Extract file name from url
     *
     * @param url full url
     * @return icon name.
     */
    private String iconFileName(String url) {

        // A null url gives the shared fallback name, which loadIcon never reads from disk.
        if (url == null) {
            return "default.png";
        }

        String iconName = "default.png";
        try {
            URL wholeUrl = new URL(url);
            String[] parsed = wholeUrl.getFile().split("/");
            iconName = parsed[parsed.length - 1];
        } catch (MalformedURLException e) {
            // Silent operation;
        }
        return iconName;
    }

    /**
     * Load cached or downloaded icons
     */
    private ArrayList<AppDescriptor> attachIcons(Context context, ArrayList<AppDescriptor> info) {
        // An empty list becomes null, so storeApps leaves the stored list untouched.
        if (info == null || info.size() == 0) {
            info = null;
        } else {
            // Iterate through info list
            AppDescriptor currentInfo;
            for (int i = 0; i < info.size(); i++) {
                currentInfo = info.get(i);
                // The descriptor's url serves both as the source of the cache name and as the
                // download address, and the icon is replaced in place.
                Drawable icon = loadIcon(iconFileName(currentInfo.getUrl()), currentInfo.getUrl());
                currentInfo.setIcon(icon);
            }
        }
        return info;
    }

    /**
     * Transform List of UrlInfos in AppInfo list
     */
    private ArrayList<AppDescriptor> convertToAppInfos(Context context, List<ServiceResponse.Detail> infos) {
        ArrayList<AppDescriptor> result;
        // A null detail list gives a null result, which storeApps ignores.
        if (infos == null) {
            result = null;
        } else {
            // Transpose server informations
            result = new ArrayList<AppDescriptor>();
            AppDescriptor currentInfo;
            Drawable icon;

            String pkgName = context.getPackageName();
            for (ServiceResponse.Detail info : infos) {
                String currentPackage = info.author;
                // Don't process application that must be hidden
                if (pkgName.equals(currentPackage) || (AppInitModule.filterExcluded && info.iconUrl.contains("_excluded_"))) {
                    continue;
                }

                // Strip http query parameters from the icon url
                int uriIndex = info.iconUrl.indexOf("?");
                // Mutates the detail in place, e.g. ".../a.png?v=2" becomes ".../a.png".
                if (uriIndex != -1) {
                    info.iconUrl = info.iconUrl.substring(0, uriIndex);
                }

                // The cache file name is derived from the detail's url, not from iconUrl.
                String iconFile = iconFileName(info.url);
                // Force icon loading to be aware if default icon is used or if
                // download succeed
                icon = loadIcon(iconFile, null);
                // The category falls back to the author, which is used as the package name here.
                currentInfo = new AppDescriptor(
                    info.category != null ? info.category : currentPackage,
                    currentPackage,
                    info.license,
                    info.version,
                    icon,
                    getIconPath(iconFile),
                    info.id,
                    info.name,
                    info.size,
                    info.iconUrl,
                    info.description,
                    info.url);

                result.add(currentInfo);
            }
        }
        return result;
    }

    /**
     * Store list of apps for application manager user.
     */
    @SuppressLint("CommitPrefEdits")
    private void storeApps(ArrayList<AppDescriptor> infos) {
        // A null or empty list keeps the previously stored apps; otherwise the whole file is
        // cleared first, so apps absent from the new list disappear.
        if (infos != null && infos.size() != 0) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            AppDescriptor currentInfo;
            String line;
            for (int i = 0; i < infos.size(); i++) {
                currentInfo = infos.get(i);
                line = currentInfo.toCsvLine();
                // Entries are keyed by name, so two apps with the same name leave only the later
                // one.
                editor.putString(currentInfo.getName(), line);
            }
            // apply writes to disk asynchronously, so the in-memory values are visible
            // immediately.
            editor.apply();
        }
    }

    /**
     * Transform result in activity information.
     *
     * @param response
     */
    private boolean applyInitResponse(ServiceResponse.StatusInfo response) {
        // Each status test is independent and resets its own flag when it does not match, while
        // messages from earlier responses stay set. For example, "SHOULD_UPGRADE" gives isOk,
        // shouldWork and notCompatible false, needsUpgrade true, mustUpgrade false, upgradeUrl
        // from detail and upgradeFlag from extra.
        boolean result = false;
        // Apply result to activity specific data
        if (response.statusCode.equals("OK")) {
            initState.isOk = true;
            initState.okMessage = response.message;
        } else {
            initState.isOk = false;
        }

        if (response.statusCode.equals("SHOULD_WORK")) {
            initState.shouldWork = true;
            initState.shouldWorkMessage = response.message;
        } else {
            initState.shouldWork = false;
        }

        if (response.statusCode.equals("NOT_COMPATIBLE")) {
            initState.notCompatible = true;
            initState.notCompatibleMessage = response.message;
        } else {
            initState.notCompatible = false;
        }

        if (response.statusCode.equals("MUST_UPGRADE") || response.statusCode.equals("SHOULD_UPGRADE")) {
            initState.needsUpgrade = true;
            initState.upgradeUrl = response.detail;

            if (response.statusCode.equals("MUST_UPGRADE")) {
                initState.mustUpgrade = true;
                initState.mustUpgradeMessage = response.message;
            } else {
                initState.mustUpgrade = false;
                initState.shouldUpgradeMessage = response.message;
                initState.upgradeFlag = response.extra;
            }
        } else {
            initState.needsUpgrade = false;
        }

        // Any status, including an unknown one, counts as valid, so runInitCheck succeeds for
        // every non-null v3 status.
        result = true;
        return result;
    }

    /**
     * Save bitmap in internal app storage.
     */
    private boolean saveBitmap(String name, Bitmap image) throws Exception {
        // Writes a PNG at quality 100 to a private file in the files dir; any failure is rethrown
        // after the stream is closed, so a normal return always yields true.
        boolean success = true;
        FileOutputStream out = null;
        try {
            out = getManager().getContext().openFileOutput(name, Context.MODE_PRIVATE);
            // openFileOutput accepts only a plain file name, which is why callers pass names from
            // iconFileName rather than full paths.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            success = false;
            throw e;
        } catch (Exception e) {
            success = false;
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException x) {
                    // Silent
                }
            }
        }
        return success;
    }

    /**
     * Build the absolute path of a file in internal app storage.
     */
    private String getIconPath(String cacheName) {
        // For example, files dir "/data/.../files" and "app.png" give "/data/.../files/app.png".
        return getManager().getContext().getFilesDir() + "/" + cacheName;
    }

    @Override
    public void setManager(ApplicationManager manager) {
        super.setManager(manager);
        // prefs depends on the manager's context, so it can only be opened once the manager is
        // set.
        this.prefs = getManager().getContext().getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", Context.MODE_PRIVATE);
    }

    /**
     * Save application list in shared preferences.
     */
    private void loadAppList() {
        ArrayList<AppDescriptor> infos = null;
        // Try conversion when using new init-apps service
        if (dataAvailable && getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
            List<ServiceResponse.Detail> appInfos = getManager().getSettings().getResponse().urlInfos;
            if (appInfos != null) {
                infos = convertToAppInfos(getManager().getContext(), appInfos);
            }
        }

        // On est connecte
        if (dataAvailable) {
            // Load icons if we used default icon
            if (defaultIconUsed && getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
                infos = attachIcons(getManager().getContext(), infos);
            }
        }

        storeApps(infos);

    }

    /**
     * Search for nps data in error codes.
     */
    private void applyNpsCodes() {
        // Keeps the codes of the first two NPS errors, with zero meaning unset. For example, NPS
        // codes [5, 0, 7] give x=5, then y=0, then y=7, so (5, 7) is saved. When there are none,
        // (0, 0) is saved.
        final List<ServiceResponse.ErrorInfo> info = getManager().getSettings().getResponse().errors;
        if (info != null) {

            int x = 0;
            int y = 0;
            for (int i = 0; i < info.size(); i++) {
                if (info.get(i).error == ServiceResponse.Provider.NPS) {
                    if (x == 0) {
                        x = info.get(i).code;
                    } else {
                        if (y == 0) {
                            y = info.get(i).code;
                        }
                    }
                }
            }

            ManagerPreferences.saveNpsPosition(getManager().getContext(), x, y);

        }
    }

    /**
     * Compute the server time offset relative to local time.
     * Compare to a fixed threshold and update Event handler accordingly.
     */
    private void checkServerTime() {
        // The offset is persisted before the range check, so it is saved even when it is out of
        // range.
        final long serverTime = getManager().getSettings().getResponse().serverTime;
        timeOffset = serverTime - getManager().getSettings().getResponse().localTime;

        // Update local persistence
        getTimeProvider().saveTimeOffset(getManager().getContext(), timeOffset);

        // A server time of zero counts as valid. For example, server 1000 and local 300 give an
        // offset of 700, which is invalid, so the event carries 700 and the step waits.
        if (Math.abs(timeOffset) <= 600 || serverTime == 0) {
            timeValid = true;
        } else {
            timeValid = false;
        }

        // If time is not in correct range, store status and notify user
        if (!timeValid) {
            // Track last difference
            getManager().getTracker().logEvent("app_mgr", "bad_time", String.valueOf(timeOffset));
            postEvent(BAD_TIME_EVENT, Math.abs(timeOffset));

            waitFor(0);
        }

    }

    /**
     * Refresh init-app settings and apply the returned status.
     */
    private boolean runInitCheck() {

        // Returns true only when data is available, the version is v3 and a status is present.
        // Missing data or a non-v3 version marks initState completed, while a null v3 status
        // returns false without marking it.
        boolean result = false;

        // Run service and parse it
        dataAvailable = getManager().getSettings().handleResponse(getManager().getBootConfig(), forceRefresh);
        if (dataAvailable) {
            final SeaTypes.InitAppVersion appInitVersion = getManager().getSettings().getInitVersion();

            boolean statusValid;

            if (appInitVersion == SeaTypes.InitAppVersion.INIT_APP_V3) {
                final ServiceResponse.StatusInfo status = getManager().getSettings().getResponse().status;
                // For v3 servers, if returned status is missing, no need to go ahead
                if (status == null) {
                    return result;
                }
                statusValid = applyInitResponse(status);
            } else {
                statusValid = false;
            }

            if (statusValid) {
                result = true;
            } else {
                initState.completed = true;
            }
        } else {
            initState.completed = true;
        }

        return result;
    }

    @Override
    public void handleEvent(CheckEvent evt, Object... parameters) {
        Context activity = getManager().getContext();

        // The parent handles the event first; the branches below only add this module's reactions.
        super.handleEvent(evt, parameters);

        // Accepting an upgrade marks the app blocked before the store page opens; openUpgradeUrl
        // then posts the stop event.
        if (evt == DIALOG_UPGRADE_MANDATORY_POSITIVE || evt == DIALOG_UPGRADE_OPTIONAL_POSITIVE) {
            ManagerPreferences.setAppBlocked(activity, true);
            openUpgradeUrl();
        } else if (evt == DIALOG_UPGRADE_MANDATORY_NEGATIVE || evt == DIALOG_BLACK_LISTED_NEGATIVE) {
            ManagerPreferences.setAppBlocked(activity, true);
            notifyDone();
        } else if (evt == DIALOG_UPGRADE_OPTIONAL_NEGATIVE) {
            // Just continue
            // Increments popup count
            ManagerPreferences.setAppBlocked(activity, false);
            // Declining an optional upgrade unblocks the app and counts the popup, which feeds
            // isPopupNeeded on later runs.
            ManagerPreferences.incrementPopupCount(activity);

            postEvent(CONTINUE_EXECUTION_EVENT, (Object[]) null);
            wakeWaiters();
        } else if (evt == DIALOG_GREY_LISTED_USAGE_POSITIVE) {
            // Accepting grey-listed use goes on to the upgrade check, as for an OK status.
            getManager().setFirstLaunch(true);
            notifyPreconditionFailed();
        } else if (evt == DIALOG_GREY_LISTED_USAGE_NEGATIVE) {
            ManagerPreferences.setEnabled(activity, false);
            notifyDone();
        } else if (evt == BAD_TIME_IGNORED_DIALOG) {
            // Continue execution
            wakeWaiters();
        } else {
            // Any other event also releases waiters, the same as an ignored bad-time dialog.
            wakeWaiters();
        }
    }

    /**
     * The cause is not inspected; execute passes null for a failed check and the throwable for an
     * exception.
     */
    public void onError(Throwable cause) {
        if (getManager().getContext() instanceof Activity &&
                ((Activity) getManager().getContext()).getApplication() instanceof Application) {
            getManager().getTracker().logEvent("init_app_v3", "failure", COMMUNICATION_KO_EVENT.toString());
        }
        postEvent(COMMUNICATION_KO_EVENT, getManager().isBackgroundMode());
        // finishPending is only changed in background mode, where it makes execute wait at the end
        // unless retryOnFailure is set.
        if (getManager().isBackgroundMode()) {
            if (!retryOnFailure) {
                finishPending = true;
            } else {
                finishPending = false;
                getManager().setFirstLaunch(true);
            }
        }
    }

    @Override
    public boolean checkPrecondition() throws ModuleException {
        // No Precondition, see execute method
        return true;
    }

    @Override
    public void init() {
        this.initState = new InitResult();
    }

    @Override
    public void execute() {
        // The order matters: runInitCheck fills initState before notifyStart reads it, and the NPS
        // codes, app list and time check rely on the response it fetched.
        try {
            // Start init step and fetch data if required
            if (runInitCheck()) {
                notifyStart();

                initDone = true;
                applyNpsCodes();

                if (loadApps) {
                    loadAppList();
                }

                if (checkTime) {
                    checkServerTime();
                }
            } else {
                // Handle error while running or parsing init-app service
                onError(null);
            }
        } catch (Throwable e) {
            // Any throwable, including one from notifyStart or loadAppList, is reported as a
            // communication failure.
            onError(e);
        }

        // Set by the blocking dialogs in notifyStart and notifyPreconditionFailed or by onError,
        // so execute waits for the user's answer before returning.
        if (finishPending) {
            super.waitFor(0);
        }

    }

    @Override
    public void complete() {
        // Do nothing
    }

    /**
     * Notify start for init module.
     */
    public void notifyStart() {
        postEvent(COMMUNICATION_OK_EVENT, getManager().isBackgroundMode());

        if (getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
            final List<ServiceResponse.KeyValue> params = getManager().getSettings().getResponse().pairs;
            // An event is posted only when at least one key/value pair arrived.
            if (params.size() >= 1) {
                postEvent(CONFIGURATION_RECEIVED_EVENT, new ParameterHolder(params));
            }
        }

        // An OK status never sets needsUpgrade, so notifyPreconditionFailed takes its no-upgrade
        // path, which unblocks the app and wakes waiters.
        if (initState.isOk) {
            getManager().setFirstLaunch(true);

            notifyPreconditionFailed();
        } else if (initState.notCompatible) {
            // Manager no more compatible with current device or application version
            if (getManager().getContext() instanceof Activity) {
                getManager().getTracker().logEvent("init_app_v3", "success", BLACK_LIST_EVENT.toString());
            }
            postEvent(BLACK_LIST_EVENT, initState.notCompatibleMessage, getManager().isBackgroundMode());
            finishPending = true;
        } else {
            // Greylisted case
            if (getManager().isBackgroundMode() && initState.shouldWork) {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success", GREY_LIST_EVENT.toString());
                }
                postEvent(GREY_LIST_EVENT, initState.shouldWorkMessage, getManager().isBackgroundMode());
                finishPending = true;
            } else {
                notifyPreconditionFailed();
            }
        }

        // Fetch server messages when an address is provided
        if (getManager().getSettings().getResponse().version != null) {
            notifyEnd();
        }
    }

    /**
     * Download and publish server messages.
     */
    protected void notifyEnd() {

        String url = getManager().getSettings().getResponse().version;

        // Only http- or https-prefixed addresses are fetched.
        if (url != null && url.startsWith("http")) {
            try {
                String xmlMessage = getManager().getBootConfig().requestText(url, null, null);
                if (xmlMessage != null) {
                    XmlResultHandler xmlHandler = StaticStoreFactory.getInstance().getInitAppHandler();
                    Xml.parse(xmlMessage, xmlHandler);
                    // The parsed items replace those in the stored response before the event is
                    // posted with them.
                    getManager().getSettings().getResponse().items = xmlHandler.getResult().items;
                    postEvent(MESSAGES_RECEIVED_EVENT, new ItemListHolder(getManager().getSettings().getResponse().items));
                }
            } catch (HttpException remoteExc) {
                // Downloading content failed, don't block the app and don't tell user there is a message
            } catch (SAXException saxExc) {
                // Don't block the app and don't tell user there is a message
            }
        }
    }

    /**
     * Handle the upgrade status.
     */
    protected void notifyPreconditionFailed() {
        // A mandatory upgrade always posts its event and waits. An optional upgrade posts and
        // waits only when isPopupNeeded allows it for upgradeFlag; otherwise nothing is posted and
        // no waiter is woken here.
        if (initState.needsUpgrade) {
            if (initState.mustUpgrade) {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success", NEW_VERSION_MANDATORY_EVENT.toString());
                }
                postEvent(NEW_VERSION_MANDATORY_EVENT, initState.mustUpgradeMessage, getManager().isBackgroundMode());
                finishPending = true;
            } else {
                if (getManager().getContext() instanceof Activity) {
                    getManager().getTracker().logEvent("init_app_v3", "success", NEW_VERSION_OPTIONAL_EVENT.toString());
                }
                // This alert should only be printed when popup is needed
                // based on shared preference state
                if (ManagerPreferences.isPopupNeeded(getManager().getContext(), initState.upgradeFlag)) {
                    postEvent(NEW_VERSION_OPTIONAL_EVENT, initState.shouldUpgradeMessage, getManager().isBackgroundMode());
                    finishPending = true;
                }
            }
        } else {
            // Without a pending upgrade, the app is unblocked and execution resumes.
            ManagerPreferences.setAppBlocked(getManager().getContext(), false);
            if (getManager().getContext() instanceof Activity) {
                getManager().getTracker().logEvent("init_app_v3", "success", null);
            }
            wakeWaiters();
        }
    }

    /**
     * Attempt to start application upgrade.
     */
    void openUpgradeUrl() {
        try {
            Uri httpUrl = Uri.parse(initState.upgradeUrl);
            Intent upgradeIntent = new Intent(Intent.ACTION_VIEW, httpUrl);
            // NEW_TASK is needed because the context may not be an Activity.
            upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getManager().getContext().startActivity(upgradeIntent);
        } catch (Exception e) {
            // Silent
        }
        // The stop event is posted whether or not the store page could be opened.
        notifyDone();
    }

    /**
     * Notify for end of processing.
     */
    void notifyDone() {
        postEvent(STOP_EXECUTION_EVENT, (Object[]) null);
    }

    /**
     * Accessor for time provider.
     */
    public StorePreferencesHelper getTimeProvider() {
        return this.timeProvider;
    }

    protected AppInitModule() {
        super(null, 0, null, null);
    }

    /**
     * Mutable result of the last status, written by applyInitResponse and read while choosing
     * which event to post.
     */
    protected final static class InitResult {

        /**
         * Set when no usable response was obtained or the version is not v3.
         */
        public boolean completed = false;

        public String message = null;

        public boolean isOk = false;

        public String okMessage = null;

        // Cannot use the application
        public boolean notCompatible = false;

        public String notCompatibleMessage = null;

        public boolean shouldWork = false;

        public String shouldWorkMessage = null;

        public boolean needsUpgrade = false;

        public boolean mustUpgrade = false;

        public String mustUpgradeMessage = null;

        public String shouldUpgradeMessage = null;

        /**
         * Passed to isPopupNeeded to decide whether an optional upgrade popup is shown again.
         */
        public String upgradeFlag = null;

        /**
         * Taken from the response detail and opened by openUpgradeUrl.
         */
        public String upgradeUrl = null;

    }
}
