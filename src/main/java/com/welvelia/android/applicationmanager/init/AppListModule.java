package com.welvelia.android.applicationmanager.init;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.Outcome;
import com.welvelia.android.manager.storage.BitmapUtils;
import com.welvelia.android.http.HttpException;
import com.welvelia.android.sea.service.model.AppDescriptor;
import com.welvelia.android.sea.service.model.ServiceResponse.Detail;
import com.welvelia.android.sea.common.SeaTypes;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * AppListModule loads the list of applications with their icons and posts it.
 */

public class AppListModule extends Module
{

    private static final org.slf4j.Logger LOG3 = org.slf4j.LoggerFactory.getLogger(AppListModule.class);

    // Exclude filter on app list
    private static boolean filterExcluded = true;

    //-----------------------------
    // AppListModule events
    //-----------------------------

    public static final EventType ADD_APPLICATIONS_EVENT = new EventType( "ADD_APPLICATIONS" );

    //--------------------------------------------------------
    // Internal fields
    //--------------------------------------------------------

    private SharedPreferences dataPreferences;
    private boolean initialized;
    /**
     * Set by loadIcon whenever any icon falls back to the system default. It is never cleared, so
     * once set, every later execute runs the download pass.
     */
    private boolean hasDefaultIcon; //default icon when a download fail

    /**
     * Constructor
     *
     */
    protected AppListModule() {
        super( null, 0, null, null );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setManager(ApplicationManager manager) {
        super.setManager(manager);
        // Mode 0 is MODE_PRIVATE. The file name must stay equal to the one in clearPreferences, or
        // clearing misses this data.
        dataPreferences =  getManager().getContext().getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkPrecondition() throws com.welvelia.android.module.event.ModuleException
    {
        InitAppTask initAppTask = ((InitAppTask) super.getManager().getModule(InitAppTask.class));
        // Runs only after InitAppTask finished with OK, since that task loads what execute relies
        // on.
        return (initAppTask.getResult().getResult() == Outcome.OutcomeCode.OK);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init()
    {
        // Nothing to do here
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute()
    {
        // Init application data
        // --- get  SP data ---//
        // get preferences data all was saved
        Map<String, ?> prefData = dataPreferences.getAll();
        // The cached list is posted first, then emptied. If settings fail to load or the version
        // is not INIT_APP_V3, nothing is posted again and saveAppList, which skips empty lists,
        // keeps the cache.
        ArrayList<AppDescriptor> appList = new ArrayList<AppDescriptor>();
        // get default apps list from SP
        if(!prefData.isEmpty()) {
            AppDescriptor appDescriptor;
            // Each value is a CSV line written by saveAppList; values that fail to parse or give
            // null are dropped without notice.
            for(Object lineToParse : prefData.values()) {
                try
                {
                    appDescriptor = AppDescriptor.parse(getManager().getContext(), String.valueOf(lineToParse));
                    if(appDescriptor != null) {
                        appList.add(appDescriptor);
                    }
                }
                catch ( Exception e )
                {
                    // Nothing we can do
                }
            }
            // post sp data list
            if(!appList.isEmpty()) {
                // sort apps
                Collections.sort(appList);
                // update apps
                postEvent(ADD_APPLICATIONS_EVENT, appList.toArray(new AppDescriptor[appList.size()])) ;
                //clear app list to reinit it
                appList.clear();
            }

        }
        // --- get latest services data ---//
        // load the latest settings
        boolean isLaunchSuccessful = getManager().getSettings().handleResponse(getManager().getBootConfig(), false);
        // If the settings were loaded, post ADD_APPLICATIONS
        if ( isLaunchSuccessful ) {
            // Only INIT_APP_V3 produces a fresh list; for other versions appList stays empty from
            // the clear above.
            if(getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
                List<Detail>  appsUrls = getManager().getSettings().getResponse().urlInfos;
                if(appsUrls == null) {
                    initialized = false;
                    // Do not try to download files
                } else {
                    // generates list of apps to install
                    appList = buildAppList(getManager().getContext(), appsUrls);
                }
            }
            // post apps
            if(!appList.isEmpty()) {
                // sort apps
                Collections.sort(appList);
                // update apps
                postEvent(ADD_APPLICATIONS_EVENT, appList.toArray(new AppDescriptor[appList.size()])) ;
            }
        }
        // --- Download icon ---//
        final boolean iconResolved = isLaunchSuccessful && hasDefaultIcon;
        // Icons in the fresh list were read from disk only, so a second pass with downloads runs
        // only when at least one of them was missing.
        if (iconResolved) {
            // resolve icons of the apps list
            if(getManager().getSettings().getInitVersion() == SeaTypes.InitAppVersion.INIT_APP_V3) {
                // Icon file names come from the same app URL that buildAppList uses, so downloaded
                // icons land where the next disk-only load looks for them.
                appList = resolveIcons(getManager().getContext(), appList);
            }
            // post apps
            if(appList != null && !appList.isEmpty()) {
                // sort apps
                Collections.sort(appList);
                // update apps
                postEvent(ADD_APPLICATIONS_EVENT, appList.toArray(new AppDescriptor[appList.size()])) ;
            }
        }
        // ---  save data in SP ---//
        // save datas for next app opening
        saveAppList(appList);
        initialized = true;
    }

    /**
     * {@inheritDoc}
     * <br>Nothing to clean (override because abstract)
     */
    @Override
    public void complete()
    {
        // Nothing to do
    }

    /**
     *  Load an application icon, downloading it if needed.
     *
     */
    private Drawable loadIcon(String fileName, String iconUrl) {
        Drawable icon = null;
        final String iconPath = getIconPath(fileName);
        try {
            // A path ending in default.png is never loaded as an app icon, so the shared fallback
            // file cannot stand in for a real one and the download is retried.
            final boolean fileExists =
                        !iconPath.endsWith("default.png") &&
                        new File(iconPath).exists();
            // Icons are read from disk when the file exists; with a null URL a missing file goes
            // straight to the fallback.
            if ( fileExists ) {
                // load icon resource.
                icon = BitmapUtils.loadBitmapDrawable(getManager().getContext().getResources(), iconPath);
            } else if(iconUrl != null) {
                // download application icon.
                final Bitmap bitmapDrawable = getManager().getBootConfig().loadBitmap(iconUrl, 0, 0);
                // The scaled bitmap is saved under fileName so that later runs find it on disk.
                if (bitmapDrawable != null) {
                    // Scale bitmap to DP
                    Bitmap iconDisplay = BitmapUtils.scaleBitmap(getManager().getContext().getResources(), bitmapDrawable);
                    // save bitmap for this module.
                    saveBitmap(fileName, iconDisplay);
                    // load scaled bitmap
                    icon = BitmapUtils.toDrawable(getManager().getContext().getResources(), iconDisplay);
                }
            }
        } catch ( HttpException he) {
            // Nothing to do
        } catch ( Exception e) {
            // Nothing to do
        } finally {
            // Any exception, missing file or failed download lands here; the caller always gets a
            // drawable, never null.
            if(icon == null) {
                // set default icon
                hasDefaultIcon = true;
                // used the android icon default.
                icon = getManager().getContext().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
                // determine the path.
                String defaultIconPath = getIconPath("default.png");
                // save default icon.
                boolean isDefaultExists = new File(defaultIconPath).exists();
                // default.png is written once and kept; a failed write only means it is tried
                // again next time.
                if(!isDefaultExists) {
                    Bitmap defaultBitmap;
                    defaultBitmap = BitmapFactory.decodeResource(getManager().getContext().getResources(), android.R.drawable.sym_def_app_icon);
                    try {
                        saveBitmap("default.png", defaultBitmap);
                    }
                    catch (Exception e)
                    {
                        // Ignore the exception
                    }
                }
            }
        }
        return icon;
    }

    /**
     * Extracts the file name of the icon file name.
     * This is the last part of the URL after the last 
     * simple slash (i.e. '/').<br>This operation does 
     * not strip any query parameters.
     * @param iconUrlAsStr Url of the icon.
     * @return The last part of the URL
     */
    private String getFileName(String iconUrlAsStr) {
        String fileName =
                (iconUrlAsStr == null) ?
                "default.png" : "default.png";
        if(iconUrlAsStr != null) try {
            final URL iconUrl = new URL(iconUrlAsStr);
            final String filePath = iconUrl.getFile();
            final String[] path = filePath.split("/");
            // filename should be the last part of the array.
            fileName = path[path.length-1];
        } catch ( MalformedURLException e ) {
            // Ignorer le problème
        }
        return fileName;
    }

    /**
     * Resolve all icons.
     * @param context the native content.
     * @param appList apps list
     * @return list of resolve applications icons.
     */
    private ArrayList<AppDescriptor> resolveIcons(Context context, ArrayList<AppDescriptor> appList) {
        // Null or empty input returns null, not an empty list.
        if (appList == null || appList.size() == 0) {
            appList = null;
        } else {
            AppDescriptor appDescriptor;
            for (int index=0; index < appList.size() ; ++index) {
                appDescriptor = appList.get(index);
                Drawable icon = loadIcon(getFileName(appDescriptor.getUrl()), appDescriptor.getUrl());
                appDescriptor.setIcon(icon);
            }
        }
        return appList;
    }

    /**
     *  Build application descriptor list and get resources.
     *
     */
    private ArrayList<AppDescriptor>  buildAppList(Context context, List<Detail> appsUrls) {
        // Returns null only when appsUrls is null; the caller checks that before calling.
        ArrayList<AppDescriptor> appsList = null;
        if (appsUrls != null) {
            appsList = new ArrayList<AppDescriptor>();
            final String currentAppPackageName = context.getPackageName();
            AppDescriptor appDescriptor;
            // An entry is skipped when its author equals this package name or, while
            // filterExcluded is set, when iconUrl contains "_excluded_"; iconUrl must not be null
            // for that test.
            for(Detail appInfo : appsUrls) {
                // Exclude current application and entries flagged as excluded
                if(!currentAppPackageName.equals(appInfo.author) && (!filterExcluded || !appInfo.iconUrl.contains("_excluded_"))) {
                    // resolve tracker categories
                    final String category = (appInfo.category != null) ? appInfo.category : appInfo.author;
                    // resolve the application name
                    final String appName = appInfo.author;
                    final String autorizationLevel = appInfo.license;
                    final String appVersion = appInfo.version;
                    // the icon url contain token and to remove it just subtring at the question mark.
                    final int questionMarkIndex = appInfo.iconUrl.indexOf("?");
                    appInfo.iconUrl = (questionMarkIndex != -1) ? appInfo.iconUrl.substring(0, questionMarkIndex) : appInfo.iconUrl;
                    // load icon
                    final String fileName = getFileName(appInfo.url);
                    // The file name comes from the app URL, not the icon URL, matching
                    // resolveIcons.
                    Drawable icon = null;
                    // A null URL means disk only; downloads happen in resolveIcons.
                    icon = loadIcon(fileName, null);
                    final String iconPath = getIconPath(fileName);
                    // build application descriptor.
                    appDescriptor = new AppDescriptor(
                            category,
                            appName , 
                            autorizationLevel, 
                            appVersion, 
                            icon,
                            iconPath,
                            appInfo.id, 
                            appInfo.name, 
                            appInfo.size,
                            appInfo.iconUrl,
                            appInfo.description,
                            appInfo.url );
                    // add application
                    appsList.add(appDescriptor);
                }
            }
        }
        return appsList;
    }

    /**
     *  Clear Shared Prefs.
     *
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearPreferences(Context context) {
        // clear all saved application data.
        SharedPreferences.Editor appDataEditor = context
                .getSharedPreferences("com.welvelia.android.applicationmanager.applicationdatatask", Context.MODE_PRIVATE)
                .edit();
        appDataEditor.clear();
        // commit writes synchronously, so the data is gone when this returns.
        appDataEditor.commit();
    }

    /**
     *  Save download files data.
     *
     */
    @SuppressLint("CommitPrefEdits")
	private void saveAppList(ArrayList<AppDescriptor> appList) {
        // Null or empty lists leave the stored data untouched.
        if(appList != null && appList.size() != 0) {
            // save each application as a CSV line into shared preferences.
            SharedPreferences.Editor appDataEditor = dataPreferences.edit();
            // Cleared first so apps no longer listed disappear. Keys are app names, so two apps
            // with one name keep only the last.
            appDataEditor.clear();
            AppDescriptor appDescriptor;
            for (int index=0; index < appList.size() ; ++index) {
                appDescriptor = appList.get(index);
                appDataEditor.putString(appDescriptor.getName() , appDescriptor.toCsvLine());
            }
            // apply writes in the background, unlike commit in clearPreferences.
            appDataEditor.apply();
        }
    }

    /**
     *	save a bitmap file.
     *
     */
    private boolean saveBitmap(String bitmapName, Bitmap b) throws Exception {
        // save bitmap to internal memory.
        FileOutputStream fileOutputStream = null;
        try {
            // openFileOutput writes into getFilesDir(), the directory getIconPath builds paths
            // from.
            fileOutputStream = getManager().getContext().openFileOutput(bitmapName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch(FileNotFoundException e) {
            throw e;
        } catch(Exception e) {
            throw e;
        } finally {
            // The stream is closed even when compress throws.
            if(fileOutputStream != null) try {
                fileOutputStream.close();
            } catch (IOException e) {
                // Nothing we can do here
            }
        }
        return true;
    }

    /**
     *  Get absolute file path for this module.
     *
     */
    private String getIconPath(String fileName) {
        return getManager().getContext().getFilesDir() + "/" + fileName;
    }

}
