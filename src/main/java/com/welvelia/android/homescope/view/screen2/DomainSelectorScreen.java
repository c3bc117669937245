/*
 * Drives a wheel of home domains and a content area below it that shows the panel for the chosen
 * domain: alerts, history, recordings, system status, cameras, comfort sensors, automation or
 * security. Picking a domain, whether by hand or through selectItem, passes its HomeDomain to the
 * item listener, which then calls one of the show or bind methods here. Each of those sets the
 * title and gives a panel to showContent, which swaps it in as the content animator's single
 * child. Most panels are freshly inflated; the comfort and automation ones are cached. Panel
 * clicks go through listener fields that are read at click time, so release silences panels
 * already on screen.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.welvelia.wheel.WheelView;
import com.welvelia.android.adapter.TwoDimensionsAdapterView;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.AlertConfig.AlarmMode;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.model.Scenario;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.adapter.WheelAdapter;
import com.welvelia.android.homescope.view.screen.control.DeviceListener;
import com.welvelia.android.homescope.view.widget.AutomationSensorItemView;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView;
import com.welvelia.android.homescope.view.widget.DomainAlertView;
import com.welvelia.android.homescope.view.widget.DomainCameraView;
import com.welvelia.android.homescope.view.widget.DomainHistoryView;
import com.welvelia.android.homescope.view.widget.DomainLoadingView;
import com.welvelia.android.homescope.view.widget.DomainRecordingView;
import com.welvelia.android.homescope.view.widget.DomainSecurityView;
import com.welvelia.android.homescope.view.widget.DomainSystemView;
import com.welvelia.android.theme.widget.SFRViewAnimator;

import java.util.List;
import java.util.Locale;

import pt.meo.android.smarthome.R;

public class DomainSelectorScreen extends HomeScreen implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        WheelView.OnItemUnselectedListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainSelectorScreen.class);

    /**
     * Receives the domain behind each wheel selection. It is null until setListener is called and
     * is reset to null by release.
     */
    protected OnDomainItemListener itemListener = null;

    private DomainCameraView cameraView;

    /**
     * Read at click time, so camera clicks go to the listener from the latest showCameras call.
     */
    private DeviceListener cameraListener;

    /**
     * Implemented by the caller to learn which domain the wheel picked.
     */
    public interface OnDomainItemListener {
        void onItemChosen(HomeDomain domain);
    }

    private final TextView titleView;
    private final WheelView wheel;
    private final WheelAdapter wheelAdapter;
    private final SFRViewAnimator contentAnimator;
    /**
     * Ambiances given at construction. They are passed along only when the automation panel is
     * first built.
     */
    private final List<Ambiance> items;

    public DomainSelectorScreen(Activity activity, LayoutInflater inflater, ViewGroup parent, List<Ambiance> items) {
        super(activity, inflater, parent, R.layout.wheel_selector);


        titleView = (TextView) view.findViewById(R.id.title);
        wheel = (WheelView) view.findViewById(R.id.sfr_wheel);

        // The screen acts as its own selection, unselection and click listener, and release
        // removes all three.
        wheel.setOnItemSelectedListener(this);
        wheel.setOnItemUnselectedListener(this);
        wheel.setOnItemClickListener(this);

        wheelAdapter = new WheelAdapter();
        wheel.setAdapter(wheelAdapter);

        contentAnimator = (SFRViewAnimator) view.findViewById(R.id.wheel_content);

        this.items = items;
    }

    /**
     * Used for loading states and for the system error. It sets the title and shows a loading
     * panel with the given message; showSystemError, for example, passes error_no_sensor as the
     * message.
     */
    private void showLoading(int titleResId, int msgResId) {
        titleView.setText(titleResId);
        DomainLoadingView v = (DomainLoadingView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.domain_loading_view, contentAnimator, false);
        v.setLoadingText(msgResId);
        showContent(v);
    }

    private void showContent(View c) {
        // Example: with one old child at index 0, oldIndex is 1. The new view is added at index 1
        // and displayed. Removing one view from index 0 then leaves it as the only child, now at
        // index 0.
        final int oldIndex = contentAnimator.getChildCount();

        contentAnimator.setModeAnim(5);
        // A view that already has a parent is left alone. This covers a cached comfort or
        // automation view that is still the current child. Once another panel has replaced it, it
        // was removed, its parent is null again, and it is added back.
        if (c.getParent() == null) {
            contentAnimator.addView(c);
            contentAnimator.setDisplayedChild(oldIndex);
            contentAnimator.removeViews(0, oldIndex);
        }
    }

    @Override
    public void onItemUnselected(AdapterView<?> parent, View view, int position, long id) {
        // Clears the selected state of the view the wheel reports as unselected, then hands it to
        // attachView as the other wheel callbacks do.
        view.setSelected(false);
        ((WheelView) parent).attachView(view);
    }

    @Override
    public void bindLastAlert(Announcement announcement, View.OnClickListener listener) {
        titleView.setText(R.string.domain_alert_title);

        // Alert
        final DomainAlertView c = (DomainAlertView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.alert_view, contentAnimator, false);
        // A null announcement shows the empty state; showAlertsError relies on this by passing
        // null for both arguments.
        if (announcement != null) {
            c.showAlert(announcement, listener);
        } else {
            c.showNoAlert();
        }

        showContent(c);

    }

    public void selectItem(HomeDomain domain) {
        // indexOfItem returns -1 for a domain that is not in the adapter, and then nothing
        // changes.
        int position = wheelAdapter.indexOfItem(domain);

        if (position != -1) {
            wheel.selectPosition(position, false);
            View view = wheel.getSelectedView();

            // Dispatch an event
            if (view != null && wheel.getOnItemSelectedListener() != null) {
                // The selection listener is called directly, with the position also used as the
                // id. This makes a programmatic pick run the same path as a user one: the view is
                // marked selected and itemListener gets the domain. Nothing is dispatched if the
                // wheel has no view at that position or has no listener, as after release.
                wheel.getOnItemSelectedListener().onItemSelected(wheel, view, position, position);
            }
        }
    }

    @Override
    public void bindLastHistory(Home sensorHome, View.OnClickListener listener) {
        titleView.setText(R.string.domain_history_title);
        final DomainHistoryView c = (DomainHistoryView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.history_view, contentAnimator, false);
        // A null home shows the empty history state. The image loader comes from the application
        // object, cast to HomescopeApplication.
        if (sensorHome != null) {
            c.bindHistory(sensorHome, listener, ((HomescopeApplication)activity.getApplication()).getImageLoader());
        } else {
            c.showNoHistory();
        }

        showContent(c);
    }

    @Override
    public void bindLastRecording(Recording recording, View.OnClickListener listener) {
        titleView.setText(R.string.domain_record_title);
        // Recording
        final DomainRecordingView c = (DomainRecordingView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recording_view, contentAnimator, false);
        // A null recording, as sent by showRecordingsError, shows the no-records state.
        if (recording != null) {
            c.bindRecording(recording, listener);
        } else {
            c.showNoRecords();
        }

        showContent(c);
    }

    public void setListener(OnDomainItemListener listener) {
        itemListener = listener;
    }

    @Override
    public void showSystemStatus(List<Device2> sensors, AlertConfig alertConfig) {
        titleView.setText(R.string.domain_system_title);
        // System
        final DomainSystemView systemView =
                (DomainSystemView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.system_view, contentAnimator, false);
        systemView.setSensorsStatus(sensors);
        systemView.setGatewayStatus(alertConfig);

        // The first listener is edit and the second is delete, going by what each calls on
        // gatewayListener.
        systemView.setStatusClickListeners(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // gatewayListener is read at click time. After release it is null, and clicks do
                // nothing.
                if (gatewayListener != null) {
                    gatewayListener.onEditClicked();
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gatewayListener != null) {
                    gatewayListener.onDeleteClicked();
                }
            }
        });

        showContent(systemView);
    }

    @Override
    public void showCameras(List<Camera2> cameraList, DeviceListener cameraListener, boolean showTechnicalCameras) {
        titleView.setText(R.string.domain_video_title);

        this.cameraListener = cameraListener;

        // Cameras
        cameraView = (DomainCameraView)((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.camera_view, contentAnimator, false);
        cameraView.setCameras(activity, cameraList, showTechnicalCameras, new TwoDimensionsAdapterView.OnItemClickedListener() {
                    @Override
                    public void onItemClicked(TwoDimensionsAdapterView<?> twoDimensionsAdapterView, View view, int position, int cellIndex) {
                        // Each camera cell's tag must hold its Camera2. The click is reported as a
                        // user action before the listener check, so it is reported even when no
                        // listener is set.
                        Camera2 camera = (Camera2) view.getTag();
                        AppReporter.logUserAction(activity.getApplication(), "select_live_cam", null);
                        if (DomainSelectorScreen.this.cameraListener != null) {
                            DomainSelectorScreen.this.cameraListener.onDeviceSelected(camera);
                        }
                    }
                },
                activity.getResources().getDimensionPixelSize(R.dimen.camera_wall_h));

        showContent(cameraView);
    }

    @Override
    public void showComfortSensors(List<Station> stations, ComfortSensorItemView.OnSensorClickListener listener) {
        titleView.setText(R.string.domain_comfort_title);
        // Comfort
        if (sectionAdapter == null) {
            sectionAdapter = new ComfortSlideHolder(activity);
            sectionAdapter.setItems(stations, listener);
        } else {
            sectionAdapter.updateItems(stations);
        }
        showContent(sectionAdapter.getView());

    }

    @Override
    public void showAutomationList(List<Device> sensors, List<Scenario> scenarios, List<Ambiance> ambiances, int sensorTypeId, DomainSlideView.OnScenarioListener scenarioListener, AutomationSensorItemView.SensorActionListener sensorListener) {
        titleView.setText(R.string.domain_automation_title);
        // The slide view is built once. Items, listeners and the scroll to sensorTypeId apply only
        // on the first call; later calls update only sensors, scenarios and ambiances, and their
        // sensorTypeId and listeners are not used.
        if (presenter == null) {
            presenter = new DomainSlideView(activity);
            presenter.setItems(sensors, scenarios, ambiances, items, scenarioListener, sensorListener);
            presenter.scrollToSensor(sensorTypeId);
        } else {
            presenter.updateItems(sensors, scenarios, ambiances);
        }

        showContent(presenter.getView());
    }

    @Override
    public void showSecurity(boolean customized, AlertConfig alertConfig, List<Device2> sensors) {
        titleView.setText(R.string.domain_security_title);
        // Security
        final DomainSecurityView securityView = (DomainSecurityView) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.security_view, contentAnimator, false);
        // Both sections show only when the configuration is not customized.
        securityView.setCustomizedVisible(!customized);
        securityView.setActiveSensorsVisible(!customized);
        // sensors is read only in this branch, so it may be null when customized is true.
        if (!customized) {
            securityView.setNbActiveSensors(sensors.size());
            securityView.setActiveSensorsBtnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gatewayListener != null) {
                        gatewayListener.onAddClicked();
                    }
                }
            });
        }
        // Without an alert config, the panel keeps its own default alarm mode.
        if (alertConfig != null) {
            securityView.setAlarmMode(alertConfig.getAlarmMode());
        }

        securityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmMode mode = null;

                // Only the three detection ids map to a mode. Any other view id returns before
                // anything is logged or sent.
                switch (v.getId()) {
                case R.id.detection_disabled:
                    mode = AlarmMode.OFF;
                    break;
                case R.id.detection_customized:
                    mode = AlarmMode.CUSTOM;
                    break;
                case R.id.detection_enabled:
                    mode = AlarmMode.ON;
                    break;
                default:
                    return;
                }


                // Mode names are lowercased with a fixed locale for the report, so CUSTOM gives
                // "custom" whatever the device language.
                AppReporter.logUserAction(activity.getApplication(), "change_detection_mode", mode.name().toLowerCase(Locale.US));

                if (gatewayListener != null) {
                    gatewayListener.onAlarmModeSelected(mode);
                }
            }
        });

        showContent(securityView);
    }

    public void setItems(List<HomeDomain> domainList) {
        // Notifying right after setItems lets the wheel pick up the new list.
        wheelAdapter.setItems(domainList);
        wheelAdapter.notifyDataSetChanged();
    }

    @Override
    public void showCamerasLoading() {
        showLoading(R.string.domain_video_title, R.string.domain_camera_loading);
    }

    @Override
    public void showSystemLoading() {
        showLoading(R.string.domain_system_title, R.string.domain_system_loading);
    }

    @Override
    public void showHistoryLoading() {
        showLoading(R.string.domain_history_title, R.string.domain_history_loading);
    }

    @Override
    public void showRecordingsLoading() {
        showLoading(R.string.domain_record_title, R.string.domain_record_loading);
    }

    @Override
    public void showComfortLoading() {
        showLoading(R.string.domain_comfort_title, R.string.domain_comfort_loading);
    }

    @Override
    public void showAutomationLoading() {
        showLoading(R.string.domain_automation_title, R.string.domain_automation_loading);
    }

    @Override
    public void showAlertsLoading() {
        showLoading(R.string.domain_alert_title, R.string.domain_alert_loading);
    }

    @Override
    public void refreshCameraThumbnails() {
        // Skipped when no camera panel has been built yet, or when the last one is not on screen,
        // for example after another domain's panel replaced it.
        if (cameraView != null && cameraView.isShown()) {
            cameraView.refreshCameras();
        }
    }

    @Override
    public void showSystemError() {
        showLoading(R.string.domain_system_title, R.string.error_no_sensor);
    }

    @Override
    public void showAlertsError() {
        // The alert, recording and history errors reuse the bind methods with null arguments,
        // which show each panel's empty state.
        bindLastAlert(null, null);
    }

    @Override
    public void showRecordingsError() {
        bindLastRecording(null, null);
    }

    @Override
    public void showHistoryError() {
        bindLastHistory(null, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click marks the item selected and makes it the wheel's selection view. It does not
        // notify itemListener itself.
        view.setSelected(true);
        ((WheelView) parent).attachView(view);
        ((WheelView) parent).setSelectionView(view);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        view.setSelected(true);
        ((WheelView) parent).attachView(view);

        // Relies on the adapter tagging each item view with its HomeDomain; any other tag makes
        // the cast fail.
        final HomeDomain dom = (HomeDomain) view.getTag();
        if (null != itemListener) {
            itemListener.onItemChosen(dom);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Wheel listeners and the adapter are detached. With gatewayListener cleared, handlers on content
     * views that were already built ignore later clicks.
     */
    @Override
    public void release() {
        super.release();

        wheel.setOnItemSelectedListener(null);
        wheel.setOnItemUnselectedListener(null);
        wheel.setOnItemClickListener(null);
        wheel.setAdapter(null);

        itemListener = null;
        gatewayListener = null;
    }
}
