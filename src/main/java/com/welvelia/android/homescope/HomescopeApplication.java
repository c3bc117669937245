/*
 * Application object that hands out the shared services, each created lazily on its first getter
 * call. In the process named after the package, onCreate also sets up the HTTP client, storage
 * monitoring for the database, the home database and the task scheduler. The activity start and
 * stop hooks detect foreground changes and connect or disconnect the push handler. Database paths
 * and opening go through the storage manager, which falls back to internal storage if an external
 * open fails. onAppReady stops the pool, resets the database and schedules a relaunch before it
 * exits the process, and onTerminate releases the pool, the database and storage monitoring.
 */
package com.welvelia.android.homescope;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.multidex.MultiDex;

import com.welvelia.android.app.BaseApplication;
import com.welvelia.android.http.HttpClient;
import com.welvelia.android.drawing.Version;
import com.welvelia.android.homescope.command.AlertWebService;
import com.welvelia.android.homescope.command.AlarmSettingsManager;
import com.welvelia.android.homescope.command.ApiService;
import com.welvelia.android.homescope.command.HomeService;
import com.welvelia.android.homescope.command.HomescopeCommandService;
import com.welvelia.android.homescope.command.ImageLoader;
import com.welvelia.android.homescope.command.LogCommands;
import com.welvelia.android.homescope.command.LuxLevelManager;
import com.welvelia.android.homescope.command.PushMessageHandler;
import com.welvelia.android.homescope.command.AutomationLoader;
import com.welvelia.android.homescope.command.ScenarioService;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.command.SnapshotSaver;
import com.welvelia.android.homescope.database.DatabaseHelper;
import com.welvelia.android.homescope.data.network.SessionManager;
import com.welvelia.android.homescope.network.HttpUtils.RequestOptions;
import com.welvelia.android.homescope.util.KeyResolver;
import com.welvelia.android.homescope.util.NoOpInitializer;
import com.welvelia.android.homescope.web.WebLauncher;
import com.welvelia.android.homescope.web.WebLauncherFactory;
import com.welvelia.android.homescope.notify.Notifier;
import com.welvelia.android.manager.storage.ManagerPreferences;
import com.welvelia.android.logging.LogController;
import com.welvelia.android.storage.DatabaseStorageManager;
import com.welvelia.android.storage.StorageListener;
import com.welvelia.android.task.ErrorListener;
import com.welvelia.android.task.TaskScheduler;
import com.welvelia.android.task.TaskSchedulerApi;
import com.welvelia.android.theme.helper.CrashReporter;
import com.welvelia.android.theme.helper.ProcessNameHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;

import pt.meo.android.smarthome.R;

public class HomescopeApplication extends BaseApplication implements StorageListener {

	
	private static final Logger LOG = LoggerFactory.getLogger(HomescopeApplication.class);
	
	// Shared instances
	private DatabaseHelper homeDatabase = null;
	/**
	 * Created only in the primary process; while it exists it decides database file locations.
	 */
	private DatabaseStorageManager databaseStorage = null;
	/**
	 * Null outside the primary process and after onAppReady or onTerminate has stopped it.
	 */
	private TaskScheduler threadPool = null;
	private HttpClient httpClient = null;
	private ApiService apiService = null;
	private AlarmSettingsManager alarmSettingsManager = null;
	private AutomationLoader automationLoader = null;
	private LuxLevelManager luxLevelManager = null;
	private HomeService homeService = null;
	private AlertWebService alertWebService = null;
	private LogCommands logCommands = null;
	private ScenarioService scenarioService = null;
	private ImageLoader imageLoader = null;
	private HomescopeCommandService commandService = null;
    private SettingsStore settingsStore = null;
	private PushMessageHandler pushMessageHandler = null;
    private SessionManager homeSessionManager = null;
    private WebLauncher webLauncher = null;

	// Utils
	private String userAgent = null;
	/**
	 * Built once and cached; it carries the user agent cached at that moment.
	 */
	private RequestOptions requestOptions = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Installed right after the base context is attached, before onCreate runs.
		MultiDex.install(this);
	}
	
	private void initThreadPool(){
		ErrorListener stListener = new ErrorListener() {			
			@Override
			public void onError(Throwable t) {
			}
		};
		// Started as soon as it is built, so tasks can be queued during the rest of startup.
		this.threadPool = new TaskScheduler(4, stListener);
		threadPool.start();
	}

	private void notifyStateChange(boolean b) {
	}

	@Override
	public String getUrlPrefix() {
		return "examplehome://alert";
	}

	@Override
	public HttpClient getHttpClient() {
		if( httpClient == null ){
			httpClient = new HttpClient(this);
		}
		return httpClient;
	}

	@Override
	public String getApplicationId() {
		return getPackageName();
	}

	@Override
	public String getApplicationKey() {
		return KeyResolver.resolveKey("APP_MANAGER_KEY");
	}

	@Override
	public String getVersionName() {
		String versionName;
        try {
			// The version lookup returns "" if the package info cannot be found.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}
	
	@Override
	public int getVersionCode() {
		int versionCode;
		try {
			 // Falls back to 0 when the package info cannot be found.
			 versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			 return versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return 0;
	}

	public SessionManager getHomeSessionManager(){
		if( homeSessionManager == null ){
			homeSessionManager = new SessionManager(this);
		}
		return homeSessionManager;
	}

	public WebLauncher getWebLauncher(){
		if( webLauncher == null ){
			webLauncher = WebLauncherFactory.create(this);
		}
		return webLauncher;
	}

    public String getUserAgent(){
    	if( userAgent == null ){
    		String version = "";
    		try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);				
				// The version part is "/" plus the Version string form, or stays empty if the
				// lookup fails.
				version = "/" + new Version(pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
			}
        	// Spaces become underscores only in the formatted part, because replace runs before
        	// the model and fingerprint are appended. For example, "Home App/2.1" becomes
        	// "Home_App/2.1", followed by MODEL, "/" and FINGERPRINT with their spaces kept. The
        	// result is cached.
        	userAgent = this.getString(R.string.user_agent, this.getString(R.string.activity_name), version).replace(' ', '_') + 
        			android.os.Build.MODEL + "/" + android.os.Build.FINGERPRINT;
    	}
		return userAgent;
    }

    public void refreshAllData(){
    	getPushMessageHandler().connectInBackground(1, 0, null);
    	getCommandService().enqueueFetchCameraList(1, 0, null);
    	// For homescope accounts the automation, scenario and lux requests are skipped; the other
    	// fetches are queued for every account.
    	if( !getApiService().getHomeData().isHomescopeAccount() ){
    		getAutomationLoader().sendSensorsMode(true, 1, 0, null);
    		getScenarioService().requestScenarios(1, 0, null);
        	getLuxLevelManager().fetchAllLevelsAsync(1, 0, null);
    	}
    	getHomeService().requestRecordingList(1, 0, null);
    	getAlertWebService().queueListAlerts(1, 0, null);
    	getLogCommands().queueLogFetch(1, 0, null);
    }
    
    public RequestOptions getRequestOptions(){
		if( requestOptions == null ){
			requestOptions = new RequestOptions(15000, 60000);
			requestOptions.userAgent = getUserAgent();
		}
		return requestOptions;
	}

	@Override
	public void onStorageMounted() {
	}
	
	@Override
	public void onStorageUnmounted() {
	}

	@Override
	public void onAppReady(boolean isValid) {
		
		// Release thread pool
		if( threadPool != null ){
			// The queue is cleared before stop, so pending tasks are dropped rather than run.
			this.threadPool.clearQueue();
			this.threadPool.stop();
			threadPool = null;
		}
				
		notifyStateChange(true);

		/*
		 * Launch App
		 */

		homeDatabase.getWritableDatabase().setVersion(1);

		// The helper is closed and replaced so that later users get a fresh instance after the
		// version change.
		homeDatabase.close();
		homeDatabase = new DatabaseHelper(this);

		ManagerPreferences.setEnabled(this, isValid);

		PackageManager pm = getBaseContext().getPackageManager();
		// Schedules the launch intent one second from now with FLAG_ACTIVITY_CLEAR_TOP and
		// FLAG_ACTIVITY_NEW_TASK. The exit below then ends this process, and the alarm restarts
		// the app.
		Intent mStartActivity = pm.getLaunchIntentForPackage(getBaseContext().getPackageName());
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(
			      getBaseContext(), 0, mStartActivity, mStartActivity.getFlags());
		AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);

		System.exit(2);
	}

	@Override
	public void onActivityStarted(Context activity) {
		
		// Track foreground transition
		boolean isForeGroundTransition = !isInForeground();
		
		// The flag is read before super, so it reflects the state from before the base class
		// handles this start.
		super.onActivityStarted(activity);
		
		// Handle foreground transition
		if( isForeGroundTransition ){
			
			// On entering the foreground, only logged-in users reconnect push, and non-homescope
			// accounts also resend the sensors mode.
			if( getSettingsStore().isLogged() ){
	    		getPushMessageHandler().connectInBackground(90, 0, null);
	    		
	    		if( !getApiService().getHomeData().isHomescopeAccount() ){
		    		getAutomationLoader().sendSensorsMode(true, 1, 0, null);
		    	}
	    	}
		}
	}

	@Override
	public void onActivityStopped(Context activity) {
		
		// Track foreground stop
		boolean wasInForeGround = isInForeground();
		
		// The push handler is disconnected only when this stop moves the app from foreground to
		// background.
		super.onActivityStopped(activity);
		
		// Handle foreground switch out
		if( wasInForeGround && !isInForeground()){		
    		getPushMessageHandler().disconnectInBackground(90, 0, null);
    	}
	}
	
	@Override
	public TaskSchedulerApi getTaskScheduler(){
		// May return null; see the threadPool field.
		return this.threadPool;
	}
	
	public DatabaseHelper getHomeDatabase(){
		// Recreated lazily after onTerminate has nulled it.
		if( this.homeDatabase == null ){
			this.homeDatabase = new DatabaseHelper(this);
		}
		return this.homeDatabase;
	}
	
	public ApiService getApiService(){
		if( apiService == null ){
			apiService = new ApiService(this);
		}
		return apiService;
	}
	
	@Override
	public void onCreate() {
		// Initialize error monitoring
        CrashReporter exceptionReporter = new CrashReporter();
        // Installed before anything else so that failures in the setup below are reported.
        exceptionReporter.install(this);
		
		// Ensure started only in primary process
		final String currentProcess = ProcessNameHelper.getCurrentProcessName(this);
        // Pool, storage monitoring and database are set up only in the process named after the
        // package. Other processes skip them, and getTaskScheduler returns null there.
        if (getPackageName().equals(currentProcess)) {
            
            if( httpClient == null ){
    			httpClient = new HttpClient(this);
    		}
            
    		// Monitoring starts here, and getDatabasePath and openOrCreateDatabase consult this
    		// manager from then on.
    		if( this.databaseStorage == null ){
    			databaseStorage = new DatabaseStorageManager(this, this);
    			databaseStorage.startMonitoring();
    		}
    			
    		// Init home database
    		if( this.homeDatabase == null ){
    			this.homeDatabase = new DatabaseHelper(this);
    		}
    		
	        // Called only so that the notifier singleton is created now; the result is not used.
	        Notifier.getInstance();

	        initThreadPool();
	        LogController.applyLoggingPreference(this);
	        
        }

        // All primary-process setup finishes before the base class onCreate runs.
        super.onCreate();
        NoOpInitializer.initialize(this);
	}

	@Override
	public void onTerminate()
	{
		// Each resource is released and nulled, so its getter or guard treats it as absent
		// afterwards.
		if( this.threadPool != null ){
			this.threadPool.stop();
			this.threadPool = null;
		}
		
	    if( this.homeDatabase != null ){
    		this.homeDatabase.close();
    		this.homeDatabase = null;
    	}
	    
	    if( this.databaseStorage != null ){
    		this.databaseStorage.stopMonitoring();
    		this.databaseStorage = null;
    	}
	    
		super.onTerminate();
	}

	/**
	 * SQLiteOpenHelper (the home database) opens the file named here, so the storage manager
	 * decides where it lies once it exists.
	 */
	@Override
	public File getDatabasePath(String name) {
		return (this.databaseStorage != null)? this.databaseStorage.resolveDatabaseFile(name) : super.getDatabasePath(name);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory ) {
		// External storage is used only when a storage manager exists and reports it.
		boolean useExternal = (this.databaseStorage != null && this.databaseStorage.useExternalStorage() );		
		File f = this.getDatabasePath(name);
		SQLiteDatabase toReturn;
		// If the external open throws, internal storage is forced for later calls and this call
		// falls back to the default path; the mode argument is used only on the default path.
		if( useExternal ){
			try{
				toReturn = SQLiteDatabase.openOrCreateDatabase(f, factory);
				// Database was opened properly
			} catch( Exception e ){
				// Disable external storage
				this.databaseStorage.setForceInternalStorage(true);
				// Fallback on default database resolution
				toReturn = super.openOrCreateDatabase(name, mode, factory);
			}
		} else {
			toReturn = super.openOrCreateDatabase(name, mode, factory);
		}
	    return toReturn;
	}

	/**
	 * Each getter below creates its object on first call and returns that same instance
	 * afterwards.
	 */
	public AlarmSettingsManager getAlarmSettingsManager() {
		if( alarmSettingsManager == null ){
			alarmSettingsManager = new AlarmSettingsManager(this);
		}
		return alarmSettingsManager;
	}
	
	public AutomationLoader getAutomationLoader() {
		if( automationLoader == null ){
			automationLoader = new AutomationLoader(this);
		}
		return automationLoader;
	}

	public LuxLevelManager getLuxLevelManager() {
		if( luxLevelManager == null ){
			luxLevelManager = new LuxLevelManager(this);
		}
		return luxLevelManager;
	}

	public HomeService getHomeService() {
		if( homeService == null ){
			homeService = new HomeService(this);
		}
		return homeService;
	}
	
	public AlertWebService getAlertWebService(){
		if( alertWebService == null ){
			alertWebService = new AlertWebService(this);
		}
		return alertWebService;
	}
	
	public LogCommands getLogCommands(){
		if( logCommands == null ){
			logCommands = new LogCommands(this);
		}
		return logCommands;
	}
	
	public ScenarioService getScenarioService(){
		if( scenarioService == null ){
			scenarioService = new ScenarioService(this);
		}
		return scenarioService;
	}
	
	public ImageLoader getImageLoader(){
		if( imageLoader == null ){
			// SnapshotSaver is the implementation handed out for the ImageLoader type.
			imageLoader = new SnapshotSaver(this);
		}
		return imageLoader;
	}
	
	public HomescopeCommandService getCommandService(){
		if( commandService == null ){
			commandService = new HomescopeCommandService(this);
		}
		return commandService;
	}

    public SettingsStore getSettingsStore(){
		if( settingsStore == null ){
			settingsStore = new SettingsStore(this);
		}
		return settingsStore;
	}
	
	public PushMessageHandler getPushMessageHandler(){
		if( pushMessageHandler == null ){
			pushMessageHandler = new PushMessageHandler(this);
		}
		return pushMessageHandler;
	}
}
