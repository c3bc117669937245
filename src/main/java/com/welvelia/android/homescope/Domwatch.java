/*
 * Main activity that hosts the app's pages through a DomwatchHelper and passes lifecycle, key,
 * menu, activity-result and permission events on to it. onCreate sets up the helper, a view router
 * used as the fallback page factory, a toolbar that starts hidden, and the splash config and
 * module provider, then registers the splash and task-listener pages. onPostCreate runs the
 * helper's onCreate and fills the splash router. When onReset fires, the activity marks itself
 * ready, shows the action bar, stores any deep-link path and sends the user to login or to the
 * home screen. Messages and errors go to a dialog presenter that is created on first use.
 */
package com.welvelia.android.homescope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.welvelia.android.app.PageHost;
import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.manager.alerting.AlertingPreferences;
import com.welvelia.android.module.event.ModuleProvider;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.homescope.startup.HomescopeModuleProvider;
import com.welvelia.android.homescope.command.SettingsStore;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.error.ServerErrorException;
import com.welvelia.android.homescope.enabler.alerting.HomeAlertService;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.view.menu.HomeMenuPresenter;
import com.welvelia.android.homescope.view.screen.BaseScreen;
import com.welvelia.android.homescope.view.screen.TaskListenerPage;
import com.welvelia.android.navigation.ExtendedViewRouter;
import com.welvelia.android.navigation.SplashScreenConfig;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.PageCallback;
import com.welvelia.android.theme.common.view.controller.StartFlow;
import com.welvelia.android.theme.dialog.ThemeDialogDelegate;
import com.welvelia.android.theme.ui.ThemeContextWrapper;
import com.welvelia.android.theme.helper.ThemeActivityHelper;
import com.welvelia.android.theme.helper.CrashReporter;
import com.welvelia.android.theme.helper.DomwatchHelper;
import com.welvelia.android.theme.helper.ThemeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class Domwatch extends AppCompatActivity implements ThemeHost, PageCallback {
	
	private static final Logger LOG = LoggerFactory.getLogger(Domwatch.class);
	
	// Attributes
	private HomescopeApplication app;
	/**
	 * Created in onCreate and used by almost every callback after it, so the lifecycle forwards
	 * depend on onCreate having reached its creation.
	 */
	private DomwatchHelper themeHelper;
	/**
	 * Stays null until the first message or error, and is then reused for every later dialog.
	 */
	private ErrorDialogPresenter errorDialogs = null;
	/**
	 * Set in onCreateOptionsMenu; until then hideMenuItem and showMenuItem do nothing.
	 */
	Menu optionsMenu = null;
	/**
	 * Installed as the first step of onCreate and uninstalled near the end of onDestroy; filter
	 * replaces two pieces of package text with "S" and "H" in what it reports.
	 */
	private final CrashReporter exceptionReporter = new CrashReporter(){
		@Override
		protected String filter(String in) {
			return in.replaceAll("com.freenet.android", "S").replaceAll ("homescope", "H");
		}
	};
	
	/**
	 * Built with the tablet-or-TV flag and given to the helper as its fallback factory.
	 */
	private ExtendedViewRouter viewRouter = null;

    /**
     * Points at the splash config from onCreate and is cleared in onDestroy, so it holds no page
     * after the activity ends.
     */
    private ThemeDialogDelegate dialogDelegate = new ThemeDialogDelegate();

    private final HomeMenuPresenter viewModel = new HomeMenuPresenter();
    /**
     * True from onReset until onDestroy; onNewIntent ignores intents while it is false.
     */
    private boolean ready = false;

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showMessageId(int errorId) {
        showMessage(errorId, null, null);
    }

    @Override
    public void showMessage(int errorId, String dialogTitle, String fallbackMessage) {

        // Lazy creation means a message can be shown before any error has been handled.
        if( errorDialogs == null ){
            errorDialogs = new ErrorDialogPresenter(this);
        }
        errorDialogs.showErrorCode(errorId, dialogTitle, fallbackMessage);
    }

	@Override
	public void showError(SfrException e) {

        if( errorDialogs == null ){
            errorDialogs = new ErrorDialogPresenter(this);
        }
		
		// The first matching instanceof wins, so an exception that matches several of these types
		// gets the earliest branch; any other SfrException goes to showAlertError.
		if( e instanceof CodedException ){
            errorDialogs.showCodedError((CodedException) e);
        } else if( e instanceof HomeCommandException){
            errorDialogs.showServiceError((HomeCommandException) e);
        } else if( e instanceof ServerErrorException ){
            errorDialogs.showSettingsError((ServerErrorException) e);
        } else{
            errorDialogs.showAlertError(e);
        }
	}

    public void applyOrientation(PageHost host, String path){
        // Only BaseScreen hosts choose an orientation for a path; other hosts leave the current
        // one unchanged.
        if( host instanceof BaseScreen ){
            BaseScreen thisHost = (BaseScreen) host;
            setRequestedOrientation(thisHost.getScreenMode(path));
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ThemeContextWrapper.wrap(newBase));
    }

    public void applyTitle(PageHost host, String path)
	{
		if( host instanceof BaseScreen ){
			BaseScreen thisHost = (BaseScreen) host;
			int titleResId = thisHost.getTitleRes(path);
			// A resource id of 0 or below means the page has no title of its own, so the app name
			// is shown instead.
			if( titleResId > 0 ) {
				setTitle(titleResId);
			} else {
				setTitle(R.string.activity_name);
			}

            ActionBar supportActionBar = getSupportActionBar();
            if( supportActionBar != null) {
                if( thisHost.isTablet() ){
                }
                // Passing 0 removes any icon from the action bar.
                supportActionBar.setIcon(0);
            }


            // Runs each time a page title is applied, so the prefs item follows the current login
            // state.
            updateHelpMenu();

		}
	}

	public void setActionBarVisible(boolean visible) {
        ActionBar supportActionBar = getSupportActionBar();
        if( supportActionBar != null ) {
            if( visible ) {
                supportActionBar.show();
            } else {
                supportActionBar.hide();
            }
        }
	}

	public void hideMenuItem(int itemId) {
		if( optionsMenu != null ){
			MenuItem item = optionsMenu.findItem(itemId);
			if( item != null ){
				item.setVisible(false);
			}
		}
	}
	
	public void setUnusedFlag(boolean unused) {
	}

	public void showMenuItem(int itemId) {
		if( optionsMenu != null ){
			MenuItem item = optionsMenu.findItem(itemId);
			if( item != null ){
				item.setVisible(true);
			}
		}
	}

    @Override
	public void setEnabled(boolean enabled) {
	}

    @Override
    public void onReset() {
        // Set before navigation starts, so deep links that arrive during the steps below are
        // handled.
        ready = true;

        // Switches the helper to the INNER layout before the first page is chosen.
        themeHelper.notifyModeChange(PageHost.PageLayout.INNER);

        // Setup navigation flow
        ActionBar supportActionBar = getSupportActionBar();
        if( supportActionBar != null) {
            supportActionBar.show();
        }
        setTitle("");

        // Handle deep linking intent
        Intent intent = getIntent();
        // Only the URI path is stored under "redirect_url"; scheme, host and query are dropped. A
        // link whose path is "/alerts/12" stores "/alerts/12", and onDestroy clears it.
        Uri startUri = intent.getData();
        if (startUri != null) {
            PrefsHelper.setPrefString(this, "redirect_url", startUri.getPath());
        }

        SettingsStore settings = app.getSettingsStore();
        // Login starts only when no session is connecting and the user isn't logged in; otherwise
        // tablets and TVs go to "/tablet/home" and phones go to "/wheel".
        if( !app.getHomeSessionManager().isConnecting() && ! settings.isLogged() ){
            // Start login mgmt
            app.getWebLauncher().launch();
        } else {
            // Start main screen
            if (ThemeUtils.isTablet(app) || ThemeUtils.isGoogleTv(app)) {
                app.getNavigator().navigate("/tablet/home");
            } else {
                app.getNavigator().navigate("/wheel");
            }
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    public void updateHelpMenu(){
        // Shows or hides the prefs item by login state, and does nothing before the menu has been
        // created.
        SettingsStore settings = app.getSettingsStore();
        if (settings.isLogged()) {
            showMenuItem(R.id.menu_help_home_prefs);
        } else {
            hideMenuItem(R.id.menu_help_home_prefs);
        }
    }

    @Override
    public ThemeActivityHelper getHelper() {
        return themeHelper;
    }

    public HomeMenuPresenter getViewModel(){
        return viewModel;
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go only to the helper, which hands them to its pages.
		themeHelper.dispatchActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		themeHelper.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Installed before super.onCreate so that failures inside the setup are reported. The
			// catch blocks below report both Exceptions and OutOfMemoryError instead of letting
			// them propagate.
			exceptionReporter.install(this);

			super.onCreate(savedInstanceState);

			app = (HomescopeApplication) getApplication();
			// Starts the scheduler that the application creates in its own onCreate.
			app.getTaskScheduler().start();

			// The helper is created before setContentView and is given R.id.main as its page
			// container.
			themeHelper = DomwatchHelper.create(this, savedInstanceState, R.id.main, false);

			viewRouter = new ExtendedViewRouter(this,
					ThemeUtils.isTablet(app) || ThemeUtils.isGoogleTv(app));
			themeHelper.setFallbackFactory(viewRouter);

			setContentView(R.layout.main);

			// Setup action bar
            Toolbar toolbar = (Toolbar) findViewById(R.id.theme_toolbar);
            // The toolbar becomes the support action bar and stays hidden until onReset shows it.
            setSupportActionBar(toolbar);
            ActionBar supportActionBar = getSupportActionBar();
            if( supportActionBar != null ) {
                supportActionBar.hide();
            }

			android.support.design.widget.WindowBackgroundHelper.get(this).setWindow(getWindow());
			
			// The same splash config is used by the dialog delegate, registered as a page, and
			// handed to the app together with the module provider.
			SplashScreenConfig splashConfig = new SplashScreenConfig(this, null, true, false);
            dialogDelegate.setDelegate(splashConfig);

			ModuleProvider moduleProvider = new HomescopeModuleProvider(app, dialogDelegate);
			
			themeHelper.registerScreens(new PageHost[] {splashConfig});
			app.registerListener(moduleProvider, splashConfig);

			app.onActivityTransition(this, true);

			StorePreferencesHelper sessionStore = SessionStore.getInstance();
			// Passes one of two fixed codes to the session store, depending on whether alerting is
			// enabled.
			sessionStore.savePushSettings(app, AlertingPreferences.isAlertingEnabled(this) ? "7" : "0");

			// Pending alerts are cleared each time this activity is created.
			HomeAlertService.clearAlerts(this);

			themeHelper.registerScreens(new PageHost[] { new TaskListenerPage(this, null) });
		} catch( Exception e ){
			exceptionReporter.reportException(e);
		} catch( OutOfMemoryError oome ){
			exceptionReporter.reportException(oome);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = new MenuInflater(this);
	    inflater.inflate(R.menu.homescope_menu, menu);
	    // The apps item's title is filled in with the brand name, and the item is then hidden
	    // right away.
	    final MenuItem appItem = menu.findItem(R.id.theme_help_home_apps);
	    appItem.setTitle(getString(R.string.theme_help_home_apps, getString(R.string.theme_brand_name)));
	    // Kept so that show/hide calls made later by pages can reach the menu items.
	    optionsMenu = menu;

        // Ensure item initially hidden
        menu.findItem(R.id.theme_help_home_apps).setVisible(false);

        String url = "";
        if( TextUtils.isEmpty(url) ) {
            menu.findItem(R.id.menu_help_home_demo).setVisible(false);
        }

	    return true;
	}
	
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View view = super.onCreateView(parent, name, context, attrs);
		// Each inflated view is passed through the font wrapper after the framework creates it.
		return ThemeContextWrapper.createViewWithFont(this, parent, view, name, context, attrs);
	}
	
	@Override
	protected void onDestroy() {
		// Teardown clears the stored deep link, cancels the session, destroys the pages, then
		// empties the shared task queue before telling the app.
		PrefsHelper.setPrefString(app, "redirect_url", null);
		app.getHomeSessionManager().cancel();
		themeHelper.destroyAll();
		
		// - Clean common thread pool
		app.getTaskScheduler().clearQueue();
		
		app.onActivityDestroyed(this);

		ready = false;
		
		exceptionReporter.uninstall();
		// Passing nulls drops the app's references to this activity's module provider and splash
		// config.
		app.registerListener(null, null);
		this.dialogDelegate.setDelegate(null);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// The helper sees each key first; the framework gets the key only if the helper does not
		// consume it.
		if( themeHelper.onKeyDown(keyCode, msg) ){
			return true;
		}
		return super.onKeyDown(keyCode, msg);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if( themeHelper.onKeyUp(keyCode, msg) ){
			return true;
		}
		return super.onKeyUp(keyCode, msg);
	}
	
	@Override
	public void onNewIntent(Intent intent) {

        // Run event only if activity is ready
        if( !ready ){
            return;
        }

		// Intents without data are ignored. Otherwise setIntent makes getIntent return this
		// intent, and its path is opened with the intent's extras.
		Bundle bundle = intent.getExtras();
		Uri data = intent.getData();
		if (data != null) {
			setIntent(intent);
            app.getNavigator().navigate(data.getPath(), bundle);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The helper gets the first chance at each item; the Up button returns the result of
		// goBack.
		if( themeHelper.onOptionsItemSelected(item) ){
			return true;
		}

        String suffix = "";

		boolean usedLauncher = false;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
			return themeHelper.goBack();
		} else if (itemId == R.id.menu_help_home_demo) {
			usedLauncher = true;
			// Each menu page switches the helper to the OUTER layout before navigating.
			themeHelper.notifyModeChange(PageHost.PageLayout.OUTER);
			Bundle bundle = new Bundle();
			bundle.putBoolean("hvlh_bkb_fsv", true);
            app.getNavigator().navigate("/video/demo", bundle);
		} else if (itemId == R.id.menu_help_home_about) {

            Bundle bundle = new Bundle();
            bundle.putBoolean("bkb_su", false);

			usedLauncher = true;
			themeHelper.notifyModeChange(PageHost.PageLayout.OUTER);
            app.getNavigator().navigate("/theme/version", bundle);
		} else if (itemId == R.id.menu_help_home_help) {
            usedLauncher = true;
			themeHelper.notifyModeChange(PageHost.PageLayout.OUTER);
            app.getNavigator().navigate("/help" + suffix);
		} else if (itemId == R.id.menu_help_home_prefs) {
            usedLauncher = true;
            themeHelper.notifyModeChange(PageHost.PageLayout.OUTER);
            app.getNavigator().navigate("/theme/prefs" + suffix);
        } else if (itemId == R.id.theme_help_home_apps) {
            usedLauncher = true;

            themeHelper.notifyModeChange(PageHost.PageLayout.OUTER);

            app.getNavigator().navigate("/theme/applis" + suffix);
        }

		// Items not matched above return false, so the framework goes on handling them.
		return usedLauncher;
	}
	
	@Override
	protected void onPause() {
		// Pages pause before the app is told, and super runs last; onResume does the same steps in
		// reverse order.
		themeHelper.pauseAll();
		app.onActivityPaused(this);
		super.onPause();
	}
	
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The helper must run onCreate before the lookup below. The cast assumes the
		// "/theme/start" page is a StartFlow.
		themeHelper.onCreate(savedInstanceState);

		StartFlow<?> splashScreen = (StartFlow<?>) themeHelper.findScreen("/theme/start");
		splashScreen.fillSplashRouter(savedInstanceState);
		super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results reach the helper after the framework has handled them.
        themeHelper.dispatchPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
	protected void onResume() {
		super.onResume();
		app.onActivityResumed(this);
		themeHelper.resumeAll();
	}
	
	@Override
	protected void onStart() {
		// Host start and stop map to the helper's onResume and onPause. Host resume and pause map
		// to resumeAll and pauseAll.
		themeHelper.onResume();
		app.onActivityStarted(this);
		
		// Refresh user authentication
		SettingsStore settings = app.getSettingsStore();
		// Auto-login needs a non-empty login, a non-empty password and auto-connect enabled. For
		// example, a login with an empty password and no current login does not authenticate.
		boolean validSession = false;
		if(!TextUtils.isEmpty(settings.getLogin())
				&& !TextUtils.isEmpty(settings.getPassword())
				&& settings.isAutoConnect() ){
			validSession = true;
		}

		if( validSession || settings.isLogged() ){
			app.getHomeSessionManager().authenticate();
		}
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		// Helper onPause then app notification, then super last.
		themeHelper.onPause();
		app.onActivityStopped(this);
		super.onStop();
	}
	
    @Override
	public void setTitle(int titleId) {
        // Only the action bar title changes; with no action bar nothing happens, because super is
        // not called.
        ActionBar supportActionBar = getSupportActionBar();
        if( supportActionBar != null) {
            supportActionBar.setTitle(titleId);
        }
	}
	
    @Override
    public void setTitle(CharSequence title) {
        ActionBar supportActionBar = getSupportActionBar();
        if( supportActionBar != null) {
            supportActionBar.setTitle(title);
        }
    }
	
}
