/*
 * Home page that shows the domain selector; choosing a domain logs a page view and starts that
 * domain's load through the base presenter. createPanel serves both buildScreen and
 * restoreViewState: it builds the selector with the lux levels and its dialogs once, then runs
 * handleNavigation on every call. selectedFeature is the shared state: onItemChosen acts only when
 * it changes, isFeatureEnabled and getTimeoutSeconds read it, and navigateToLogin resets it so the
 * remembered domain is chosen again.
 */
package com.welvelia.android.homescope.view.screen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvelia.android.app.ActivityController;
import com.welvelia.android.app.ViewProvider;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.model.StateFlags;
import com.welvelia.android.homescope.view.screen2.DomainSelectorScreen;
import com.welvelia.android.homescope.view.screen2.HomeScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Home panel showing the domain selector.
 * 
 */
public class HomePanel extends HomescopeBasePresenter implements DomainSelectorScreen.OnDomainItemListener {

	/**
	 * Slf4j Logger
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(HomePanel.class);

	public HomePanel(final ActivityController controller, Bundle savedState) {
		super(controller, savedState);
	}

	/**
	 * The last-alert shortcut passes the alert id under "bki_ai", the argument AlertDetailPanel
	 * reads for the "/domain/alert" path; clicks on other views do nothing.
	 */
	@Override
	protected void onAlertClicked(View view, Announcement item) {
		switch (view.getId()) {
		case R.id.all_alerts:
			AppReporter.logUserAction(app, "show_alert_list", null);
			getNavigator().navigate("/domain/alerts");
			break;

		case R.id.last_alert:
			AppReporter.logUserAction(app, "show_alert_detail_shortcut", null);
			Bundle args = new Bundle();
			args.putLong("bki_ai", item.announcementId);
			getNavigator().navigate("/domain/alert", args);
			break;
		}
	}

	/**
	 * True only for the selected domain; while none is selected, only a null domain matches.
	 */
	@Override
	public boolean isFeatureEnabled(HomeDomain domain) {
		return selectedFeature == domain;
	}

	@Override
	public ViewProvider buildScreen(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
		return createPanel(inflater, container, pagePath, viewArgs);
	}

	/**
	 * Domain was selected, trigger loading and display
	 * 
	 * @param domain selected domain
	 * 
	 */
	@Override
	public void onItemChosen(final HomeDomain domain) {
		// Choosing the domain that is already selected does nothing, so a repeated tap reloads
		// nothing.
		if (domain != selectedFeature) {
			selectedFeature = domain;

			switch (domain) {
			case SYSTEM:
				AppReporter.logPageView(app, "panel_system", null);
				requestSystemStatus();
				break;
			case CAMERA:
				AppReporter.logPageView(app, "panel_video", null);
				loadCameras();
				break;
			case AUTOMATION:
				AppReporter.logPageView(app, "panel_automation", null);
				loadDevices(consumePendingId());
				break;
			case COMFORT:
				AppReporter.logPageView(app, "panel_comfort", null);
				showComfortSensors();
				break;
			case HISTORY:
				AppReporter.logPageView(app, "panel_log", null);
				requestHistory();
				break;
			case ALERT:
				AppReporter.logPageView(app, "panel_alerts", null);
				requestAlerts();
				break;
			case RECORDING:
				AppReporter.logPageView(app, "panel_recordings", null);
				requestRecordings();
				break;
			case SECURITY:
				AppReporter.logPageView(app, "panel_security", null);
				showSecurityState();
				break;
			}
		}
	}

	@Override
	public HomeScreen restoreViewState(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
		return createPanel(inflater, container, pagePath, viewArgs);
	}

	/**
	 * Each listed domain returns its own value, and any domain not listed falls through to 90.
	 */
	@Override
	public int getTimeoutSeconds(final String pagePath) {
		switch (selectedFeature) {
		case CAMERA:
			return 3;
		case SYSTEM:
			return 4;
		case HISTORY:
			return 5;
		case ALERT:
			return 6;
		case RECORDING:
			return 7;
		case SECURITY:
			return 8;
		case AUTOMATION:
			return 9;
		case COMFORT:
			return 10;
		default:
			return 90;
		}
	}

	/**
	 * Create wheel view if not already done
	 * 
	 */
	public DomainSelectorScreen createPanel(LayoutInflater inflater, ViewGroup container, final String pagePath, final Bundle viewArgs) {
		// The base restoreViewState runs first, then the selector is built once with the current
		// lux levels; handleNavigation runs on every call, including rebuilds.
		super.restoreViewState(inflater, container, pagePath, viewArgs);
		setFullscreen(false);

		if (screen == null) {
			screen = new DomainSelectorScreen(activity, inflater, container,
					((HomescopeApplication) app).getLuxLevelManager().getLevels());

			// Create dialogs
			createLoadingDialogs();
			createPlanningDialog();

			((DomainSelectorScreen) screen).setListener((com.welvelia.android.homescope.view.screen.control.GatewayListener) this);
		}

		handleNavigation();
		return (DomainSelectorScreen) screen;
	}
	
	/**
	 * Picks the domain to reselect: the default from the flags when none was selected, otherwise
	 * the current one with selectedFeature cleared. Clearing it lets the inequality check in
	 * onItemChosen pass if selectItem reports the choice back, so that domain loads again. It then
	 * queues loads of the controllable sensors, the cached scenarios and the lux levels with tags
	 * 8, 11 and 13.
	 */
	@Override
	protected void navigateToLogin() {
		super.navigateToLogin();
		StateFlags flags = statusProvider.getHomeData();
		HomeDomain lastDomain = selectedFeature;
		if (lastDomain == null) {
			lastDomain = HomeDomain.defaultDomain(flags);
		}
		else {
			selectedFeature = null;
		}
		((DomainSelectorScreen) screen).setItems(HomeDomain.domainsFor(flags));
		((DomainSelectorScreen) screen).setListener((DomainSelectorScreen.OnDomainItemListener) this);
		((DomainSelectorScreen) screen).selectItem(lastDomain);
		
		((HomescopeApplication) app).getAutomationLoader().fetchControllableSensorList(9, 2, this, 8);
		((HomescopeApplication) app).getScenarioService().requestCachedScenarios(9, 2, this, 11);
		((HomescopeApplication) app).getLuxLevelManager().loadLevelsAsync(9, 2, this, 13);
	}
	
	@Override
	public String[] getPermissions() {
		return new String[] { "/wheel", "/info" };
	}
	
}
