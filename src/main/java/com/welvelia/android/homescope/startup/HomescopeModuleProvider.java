/*
 * Builds a new ordered list of eight startup modules for the given ApplicationManager each time
 * listModules is called. Each module gets a label from string resources, and most get an event
 * handler bound to the shared dialog and the manager. The only inline logic is the first module's
 * adapter, which resets preferences on success and decides from firmware and applet versions
 * whether they are compatible, marking the app ready in one branch.
 */
package com.welvelia.android.homescope.startup;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleProvider;
import com.welvelia.android.applicationmanager.init.AlertModule;
import com.welvelia.android.applicationmanager.init.AlertingTask;
import com.welvelia.android.applicationmanager.init.BadTimeInitAppTask;
import com.welvelia.android.applicationmanager.init.CompatibilityTask;
import com.welvelia.android.applicationmanager.init.FinalCheckModule;
import com.welvelia.android.applicationmanager.init.InitialCheckModule;
import com.welvelia.android.applicationmanager.module.init.network.SfrNetworkModules;
import com.welvelia.android.module.event.listener.ConnectionCheckAdapter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.theme.dialog.ThemeDialog;
import com.welvelia.android.theme.dialog.module.TutorialModule;
import com.welvelia.android.theme.dialog.module.event.ConnectionErrorHandler;
import com.welvelia.android.theme.dialog.module.event.ConnectionEventHandler;
import com.welvelia.android.theme.dialog.module.event.NpsEventHandler;
import com.welvelia.android.theme.dialog.module.event.UpdateDialogHandler;
import com.welvelia.android.theme.dialog.session.ApplicationInfoProvider;
import com.welvelia.android.drawing.Version;
import com.welvelia.android.device.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HomescopeModuleProvider extends ApplicationInfoProvider implements ModuleProvider {

	private static final Logger log = LoggerFactory.getLogger(HomescopeModuleProvider.class);

	public HomescopeModuleProvider(HomescopeApplication application, ThemeDialog dialog) {
		super(application, dialog);
	}

	@Override
	public List<Module> listModules(ApplicationManager manager) {
		// The modules appear in the list in the order they are added below.
		List<Module> modules = new ArrayList<Module>();

		modules.add(
				new InitialCheckModule(application.getString(R.string.module_label_preliminary_check), false, new ConnectionCheckAdapter() {
					@Override
					public void onSuccess() {
						// Resets preferences with false; the reset with true happens only in the
						// version branch of isValid.
						PrefsHelper.resetPrefs(application, false);
					}

					@Override
					public boolean isValid(String firmwareVersion, String appletVersion) {
						final Version fw = new Version(firmwareVersion);
						final Version java = new Version(appletVersion);
						final boolean compatible;
						// Versions from 3.5 on always return true
						if (fw.major < 3 || (fw.major == 3 && fw.minor < 5)) {
							// Reached only for firmware below 3.5. Example: firmware major.minor
							// 3.2 with applet 3.4 gives 3 < 3 false but 2 < 4 true, so the app is
							// marked ready, prefs are reset with true and the result is true;
							// firmware 3.4 with applet 3.1 gives both tests false, so the result
							// is false.
							if (fw.major < java.major || fw.minor < java.minor) {
								// onAppReady(true) is called from inside the check, before isValid
								// returns.
								application.onAppReady(true);
								PrefsHelper.resetPrefs(application, true);
								compatible = true;
							} else {
								compatible = false;
							}
						} else {
							compatible = true;
						}

						return compatible;
					}
				})
		);

		modules.add(SfrNetworkModules.create(
				application.getString(R.string.module_label_sfr_network_connexion), false, false,
				new ConnectionErrorHandler(dialog, manager))
		);

		// Uses the same label resource as the CompatibilityTask that follows.
		modules.add(new BadTimeInitAppTask(
				application.getString(R.string.module_label_terminal_version_check),
				true, new UpdateDialogHandler(dialog, manager, true))
		);

		modules.add(new CompatibilityTask(
				application.getString(R.string.module_label_terminal_version_check),
				new NpsEventHandler(dialog, manager, 10000L))
		);

		modules.add(new AlertModule(
				application.getString(R.string.module_label_alert_settings),
				new ConnectionEventHandler(dialog, manager)
		)
		);
        // A second module with the alert-settings label, built without a handler argument.
        modules.add(new AlertingTask(
                application.getString(R.string.module_label_alert_settings))
        );

		// Passes null as its last argument, unlike the handlers given to the earlier modules.
		modules.add(new FinalCheckModule(
				application.getString(R.string.module_label_wifi_reconnexion),
				FinalCheckModule.CheckMode.ALWAYS,
				null)
		);

		// Added last, with an empty label.
		modules.add(new TutorialModule(""));

		return modules;
	}
}
