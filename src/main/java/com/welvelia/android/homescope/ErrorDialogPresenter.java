/*
 * Maps error codes, exceptions and settings error flags to a message string, then shows it in a
 * dialog that carries the shared error title and uses the OK string as its button label. The
 * dialog goes through the screen config looked up once in the constructor. Each show method runs
 * one switch on an integer taken from its input and picks a string resource, or in two places
 * caller or exception text. Unmatched values fall back to the generic service-unavailable message,
 * and each method ends in a single showMessage call. When the screen lookup gave null, every show
 * method returns without showing anything.
 */
package com.welvelia.android.homescope;

import android.app.Activity;
import android.text.TextUtils;

import com.welvelia.android.b.error.SfrException;
import com.welvelia.android.homescope.network.HomeCommandException;
import com.welvelia.android.homescope.error.CodedException;
import com.welvelia.android.homescope.error.ServerErrorException;
import com.welvelia.android.navigation.SplashScreenConfig;
import com.welvelia.android.theme.common.ThemeHost;
import com.welvelia.android.theme.common.view.callback.EmptyDialogListener;
import com.welvelia.android.network.NetworkUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Error dialogs display management
 */
public class ErrorDialogPresenter {

	private static final Logger log = LoggerFactory.getLogger(ErrorDialogPresenter.class);

	protected final Activity activity;
	/**
	 * Fetched by path when the presenter is built and never replaced; every show method
	 * null-checks it and does nothing when it is null.
	 */
	protected final SplashScreenConfig dialogs;

	/**
	 * Both fields come from the host at construction; the cast throws ClassCastException if the
	 * screen found at that path is not a SplashScreenConfig, so the presenter cannot be built
	 * then.
	 */
	public ErrorDialogPresenter(ThemeHost host) {
		activity = host.getActivity();
		dialogs = (SplashScreenConfig) host.getHelper().findScreen("/theme/start");
	}

	/**
	 * Displays an error for a given code. Codes without a dedicated message show errUrl, or a generic message
	 * when errUrl is null
	 * @param code Error code
	 * @param msg Unused
	 * @param errUrl Text shown for codes without a dedicated message
	 */
	public void showErrorCode(int code, String msg, String errUrl) {
		String popupMsg = "";

		if (dialogs != null) {
			// The -1 and -2 branches here are repeated in showAlertError, showServiceError and
			// showCodedError, so a change to those texts has to be made in all four methods.
			switch (code) {
				case -1:
					// For -1 the text depends on the device state at display time: with airplane
					// mode on the check-probes string is used, otherwise the generic
					// service-unavailable string.
					if (NetworkUtils.isAirplaneModeOn(activity)) {
						popupMsg = activity.getString(R.string.application_manager_event_checkprobes);
					} else {
						popupMsg = activity.getString(R.string.error_service_indisponible);
					}
					break;
				case -2:
					popupMsg = activity.getString(R.string.file_insert_sdcard);
					break;
				default:
					// Only null triggers the generic text; any other errUrl is shown verbatim,
					// including an empty string. Example: code 42 with errUrl "Timeout" shows
					// "Timeout", while code 42 with null shows the service-unavailable string.
					if(errUrl!=null){
						popupMsg = errUrl;
					}else{
						popupMsg = activity.getString(R.string.error_service_indisponible);
					}

					break;
			}

			// Every show method uses this same title, so only the body text tells the error cases
			// apart.
			String title = activity.getString(R.string.error_title);

			// The listener argument is null, so closing the dialog runs no follow-up action.
			dialogs.showMessage(title, popupMsg, R.string.theme_btn_ok, 0, null, false);
		}
	}

    /**
     * Displays a popup according to a non processed error
     * @param ex Exception to display
     */
    public void showAlertError(SfrException ex) {
        String popupMsg = "";
        if (dialogs != null) {
            // Unlike showErrorCode there is no caller-supplied text here: any code other than -1
            // and -2 shows the generic service-unavailable message.
            switch (ex.getCode()) {
                case -1:
                    if (NetworkUtils.isAirplaneModeOn(activity)) {
                        popupMsg = activity.getString(R.string.application_manager_event_checkprobes);
                    } else {
                        popupMsg = activity.getString(R.string.error_service_indisponible);
                    }
                    break;
                case -2:
                    popupMsg = activity.getString(R.string.file_insert_sdcard);
                    break;
                default:
                    popupMsg = activity.getString(R.string.error_service_indisponible);
                    break;
            }

            String title = activity.getString(R.string.error_title);

            dialogs.showMessage(title, popupMsg, R.string.theme_btn_ok, 0, null, false);
        }
    }

    /**
     * Displays a popup according to a service exception
     * @param ex Exception
     */
    public void showServiceError(HomeCommandException ex) {
        String popupMsg = "";

        if (dialogs != null) {
            // The codes in this switch share numbers with those in showCodedError but map to
            // different texts (-103 is an authentication failure here and a missing video there),
            // so the message depends on which method the caller picks, not on the number alone.
            switch (ex.getCode()) {
				case -103:
					popupMsg = activity.getString(R.string.error_authentication_failed);
					break;
				case -102:
					popupMsg = activity.getString(R.string.error_cannot_launch_authentication);
					break;
                case -105:
				case -101:
					// For these two codes the exception's own message is shown as it is;
					// TextUtils.isEmpty treats null and "" alike, so both fall back to the generic
					// message.
					popupMsg = ex.getMessage();
					if (TextUtils.isEmpty(popupMsg)) {
						popupMsg = activity.getString(R.string.error_service_indisponible);
					}
					break;
                case -133:
                    popupMsg = activity.getString(R.string.error_failed_to_record);
                    break;
				case -128:
					popupMsg = activity.getString(R.string.error_scenario_playing);
					break;
                case -129:
                    popupMsg = activity.getString(R.string.error_scenario_inactive_playing);
                    break;
                case -137:
                    popupMsg = activity.getString(R.string.error_camera_unreachable);
                    break;
                case -114:
                    popupMsg = activity.getString(R.string.error_central_unreachable);
                    break;
                case -115:
                    popupMsg = activity.getString(R.string.error_no_alarm_system);
                    break;
				case -112:
                    popupMsg = activity.getString(R.string.error_no_sensor);
                    break;
                case -113:
                    popupMsg = activity.getString(R.string.error_no_custom_mode_sensor);
                    break;
				case -125:
					popupMsg = activity.getString(R.string.error_usb_legrand_not_detected);
					break;
                case -1:
                    if (NetworkUtils.isAirplaneModeOn(activity)) {
                        popupMsg = activity.getString(R.string.application_manager_event_checkprobes);
                    } else {
                        popupMsg = activity.getString(R.string.error_service_indisponible);
                    }
                    break;
                case -2:
                    popupMsg = activity.getString(R.string.file_insert_sdcard);
                    break;
                // Three codes fall through to one shared unreachable-plug message; inserting
                // another case between them would change that grouping.
                case -124:
				case -123:
				case -122:
                    popupMsg = activity.getString(R.string.error_unreachable_plug);
                    break;
                case -139:
                    popupMsg = activity.getString(R.string.error_cannot_reach_hue);
                    break;
                case -117:
                    popupMsg = activity.getString(R.string.error_cannot_delete_today_24);
                    break;
                case -118:
                    popupMsg = activity.getString(R.string.error_alert_read_already_set);
                    break;
                // Unlisted codes, including positive ones and zero, show the generic
                // service-unavailable text.
                default:
                    popupMsg = activity.getString(R.string.error_service_indisponible);
                    break;
            }

            String title = activity.getString(R.string.error_title);

            dialogs.showMessage(title, popupMsg, R.string.theme_btn_ok, 0, null, false);
        }
    }

    /**
     * Displays a dialog according to error code
     * @param ex Error
     */
    public void showCodedError(CodedException ex) {
        String popupMsg = "";
        // Stays null for every code except -105 and -106, which attach an action to the positive
        // button.
        EmptyDialogListener adapter = null;

        if (dialogs != null) {
            switch (ex.getCode()) {
				case -101:
					popupMsg = activity.getString(R.string.error_login_error_empty_login);
					break;
				case -102:
					popupMsg = activity.getString(R.string.error_login_error_empty_password);
					break;
				case -103:
					popupMsg = activity.getString(R.string.error_video_not_found);
					break;
				case -104:
					popupMsg = activity.getString(R.string.error_save_snapshot_failed);
					break;
                case -105:
                    popupMsg = activity.getString(R.string.error_alert_not_found);
                    // Pressing OK here queues a new download of the full alert list at priority 1
                    // with no delay and no callback, so the list is re-fetched after the user
                    // acknowledges the message; super.onDialogPositive runs first.
                    adapter = new EmptyDialogListener(){
                        @Override
                        public void onDialogPositive() {
                            super.onDialogPositive();
                            // The cast throws ClassCastException if the activity's Application is
                            // not a HomescopeApplication.
                            final HomescopeApplication app = (HomescopeApplication) activity.getApplication();
                            app.getAlertWebService().queueListAlerts(1, 0, null);
                        }
                    };
                    break;
                case -106:
                    popupMsg = activity.getString(R.string.error_playing_video_failed);
                    // Same refresh action as for -105: acknowledging this message also re-requests
                    // the alert list.
                    adapter = new EmptyDialogListener(){
                        @Override
                        public void onDialogPositive() {
                            super.onDialogPositive();
                            final HomescopeApplication app = (HomescopeApplication) activity.getApplication();
                            app.getAlertWebService().queueListAlerts(1, 0, null);
                        }
                    };
                    break;
				case -109:
                    popupMsg = activity.getString(R.string.error_telephony_call);
                    break;
				case -107:
					// The message resource takes two format arguments, both filled from other
					// string resources at display time.
					popupMsg = activity.getString(R.string.error_login_no_module, activity.getString(R.string.long_name), activity.getString(R.string.url_service));
					break;
				case -1:
                    if (NetworkUtils.isAirplaneModeOn(activity)) {
                        popupMsg = activity.getString(R.string.application_manager_event_checkprobes);
                    } else {
                        popupMsg = activity.getString(R.string.error_service_indisponible);
                    }
                    break;
                case -2:
                    popupMsg = activity.getString(R.string.file_insert_sdcard);
                    break;
                // -108, which queueAlertLookup throws when no alert is cached and dispatch fails,
                // has no case here and would show the generic text.
                default:
                    popupMsg = activity.getString(R.string.error_service_indisponible);
                    break;
            }

            String title = activity.getString(R.string.error_title);

            // Unlike the other show methods, this one passes the listener built in the switch, so
            // the list refresh above only happens through this method.
            dialogs.showMessage(title, popupMsg, R.string.theme_btn_ok, 0, adapter, false);
        }
    }

	/**
	 * Displays a dialog according to the error flags of a settings service exception
	 * @param ex Exception
	 */
	public void showSettingsError(ServerErrorException ex) {
		String popupMsg = "";

		if (dialogs != null) {
			// The flags are compared as exact values, not tested bit by bit: a value with two bits
			// set, such as 4 | 16 = 20, matches no case and shows the generic text.
			switch (ex.getErrorFlags()) {
				case 1:
					popupMsg = activity.getString(R.string.error_settings_parameter);
					break;
				case 2:
					popupMsg = activity.getString(R.string.error_settings_not_sfr);
					break;
				case 4:
				// Each pair of adjacent powers of two shares one message, e.g. 4 and 8 both show
				// the incorrect-MSISDN text.
				case 8:
					popupMsg = activity.getString(R.string.error_settings_incorrect_msisdn);
					break;
				case 16:
				case 32:
					popupMsg = activity.getString(R.string.error_settings_not_allowed_msisdn);
					break;
				case 64:
				case 128:
					popupMsg = activity.getString(R.string.error_settings_incorrect_msisdn_type);
					break;
				case 256:
				case 512:
					popupMsg = activity.getString(R.string.error_settings_incorrect_email);
					break;
				case 1024:
					popupMsg = activity.getString(R.string.error_settings_sensor_list);
					break;
				default:
					// Reached by 0, negative values and any combination of flags.
					popupMsg = activity.getString(R.string.error_service_indisponible);
					break;
			}

			String title = activity.getString(R.string.error_title);

			dialogs.showMessage(title, popupMsg, R.string.theme_btn_ok, 0, null, false);
		}
	}
}
