/*
 * Shows the details of one device: icon, brand logo, status text, name, signal and battery rows,
 * plus a name editor and a camera settings panel. setSensor and setSensorWithCamera both start
 * with bindSensor. bindSensor hides both panels, resets the editor and fills the common fields.
 * Each caller then shows only the panels it needs. Icons are loaded through the shared ImageLoader
 * with a resource as fallback, and listeners go straight to the editor and camera widgets rather
 * than being stored here.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelia.android.homescope.command.AutomationIconHolder;
import com.welvelia.android.homescope.command.LoadingImageTarget;
import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.view.widget.CameraSettingsView;
import com.welvelia.android.homescope.view.widget.LoadableImageView;
import com.welvelia.android.homescope.view.widget.NameEditorView;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

/**
 * Detail screen for one device. The same instance can be rebound, with setSensor for a plain
 * sensor or setSensorWithCamera for one linked to a camera.
 */
public class SensorDetailsView extends BaseScreen {

    private static final Logger logger = LoggerFactory.getLogger(SensorDetailsView.class);

    public interface SensorNameListener extends NameEditorView.SensorNameChangedListener{

    }

    public interface CameraSettingsListener extends CameraSettingsView.CameraSettingsListener, NameEditorView.CameraNameChangedListener{

    }

    private final TextView statusView;
    /**
     * Captured in the constructor before any status is bound, so bindSensor can restore the
     * layout's own colors after a red status.
     */
    private final ColorStateList defaultStatusColors;
    private final LoadableImageView imageView;
    private final TextView nameView;
    private final LoadableImageView brandImageView;
    private final TextView powerSupplyValueView;
    private final View connectivityRow;
    private final View powerSupplyRow;
    private final TextView connectivityValueView;
    private final ImageView connectivityImageView;
    private final ImageView powerSupplyImageView;
    private final NameEditorView nameEditor;
    private final CameraSettingsView cameraSettings;

    private final ImageLoader imageLoader;

    public SensorDetailsView(Activity activity, LayoutInflater inflater, ViewGroup container) {
        super(activity, inflater, container, R.layout.sensor_details_screen);

        statusView = (TextView) view.findViewById(R.id.sensor_status_value);
        defaultStatusColors = statusView.getTextColors();
        imageView = (LoadableImageView) view.findViewById(R.id.sensor_image);
        nameView = (TextView) view.findViewById(R.id.sensor_name);
        brandImageView = (LoadableImageView) view.findViewById(R.id.sensor_brand_image);
        powerSupplyValueView = (TextView) view.findViewById(R.id.sensor_power_supply_value);
        connectivityRow = view.findViewById(R.id.sensor_connectivity_row);
        powerSupplyRow = view.findViewById(R.id.sensor_power_supply_row);
        connectivityValueView = (TextView) view.findViewById(R.id.sensor_connectivity_value);
        powerSupplyImageView = (ImageView) view.findViewById(R.id.sensor_power_supply_image);
        connectivityImageView = (ImageView) view.findViewById(R.id.sensor_connectivity_image);
        nameEditor = (NameEditorView) view.findViewById(R.id.name_editor);
        cameraSettings = (CameraSettingsView) view.findViewById(R.id.camera_settings);

        imageLoader = ImageLoaderFactory.getInstance(this.activity.getApplicationContext());
    }

    /**
     * Hiding the panels first means that rebinding with setSensor also hides camera settings left
     * over from an earlier setSensorWithCamera call.
     */
    private void bindSensor(Device2 sensor){
        // Hide under views
        hideSettingsPanels();

        // Bind data
        nameEditor.reset();

        // Bind icon
        String iconSystem = sensor.getLocalizedIconSystem(activity);
        int iconFallback = DeviceType.iconFor(sensor);
        AutomationIconHolder iconHolder = new AutomationIconHolder(imageView);
        iconHolder.setAlertIcon(DeviceType.hasError(sensor));
        iconHolder.setEmptyVisibility(View.GONE);
        iconHolder.addTarget(R.id.automation_foreground_layer, iconSystem, iconFallback);
        iconHolder.loadImages(imageLoader);

        String iconBrand = sensor.getLocalizedIconBrand(activity);
        // The fallback logo is looked up even for an empty brand, since it is then the only image
        // shown.
        int iconBrandFallback = SensorIcons.getLogoRes(iconBrand);
        // A non-empty brand is loaded through the ImageLoader with the fallback as placeholder and
        // emptyVisibility GONE. Otherwise the fallback resource is set directly and nothing is
        // loaded.
        if (!TextUtils.isEmpty(iconBrand)) {
            LoadingImageTarget loadingTarget = new LoadingImageTarget(brandImageView);
            loadingTarget.imageUrl = iconBrand;
            loadingTarget.placeholderResId = iconBrandFallback;
            loadingTarget.emptyVisibility = View.GONE;
            imageLoader.load(iconBrand).into(loadingTarget);
        }else{
            brandImageView.getImageView().setImageResource(iconBrandFallback);
        }

        // A zero resource id is skipped, so the status view then keeps its previous text.
        int statusStemId = SensorIcons.getStatusTextRes(sensor.getStatus());
        if ( statusStemId != 0) {
            statusView.setText(statusStemId);
        }
        // Any status other than OK is painted in the red theme color. OK restores the colors saved
        // in the constructor, which a rebound instance needs so that it does not keep the red.
        if ( sensor.getStatus() != DeviceStatus.OK) {
            statusView.setTextColor(ContextCompat.getColor(activity, R.color.theme_color_sfr_red));
        } else {
            statusView.setTextColor(defaultStatusColors);
        }

        nameView.setText(sensor.getDisplayName());

        // The row is hidden for the values -1 and -2 and shown for any other reading. Within it,
        // the bar icon appears only when toBarLevel returns zero or more, so a negative level
        // shows the percentage without an icon.
        if ((sensor.getSignal() != -1) && (sensor.getSignal() != -2)) {
            connectivityRow.setVisibility(View.VISIBLE);
            connectivityValueView.setText(SensorIcons.formatPercent(sensor.getSignal()));

            int signalLevel = SensorIcons.toBarLevel(sensor.getSignal());
            connectivityImageView.setVisibility(signalLevel >= 0 ? View.VISIBLE : View.GONE);
            if (signalLevel >= 0) {
                Drawable icon = SensorIcons.getNetworkIcon(activity, signalLevel);
                connectivityImageView.setImageDrawable(icon);
            }
        }else{
            connectivityRow.setVisibility(View.GONE);
        }


        // The battery row follows the same rule: -1 and -2 hide it, and a negative toSignalLevel
        // result hides only the icon while the getBatteryLevelText text stays.
        if ((sensor.getBattery() != -1) && (sensor.getBattery() != -2)) {
            powerSupplyRow.setVisibility(View.VISIBLE);
            powerSupplyValueView.setText(SensorIcons.getBatteryLevelText(activity, sensor.getBattery()));

            int batteryLevel = SensorIcons.toSignalLevel(sensor.getBattery());
            powerSupplyImageView.setVisibility(batteryLevel >= 0 ? View.VISIBLE : View.GONE);
            if (batteryLevel >= 0) {
                Drawable icon = SensorIcons.getBatteryIcon(activity, batteryLevel);
                powerSupplyImageView.setImageDrawable(icon);
            }
        }else{
            powerSupplyRow.setVisibility(View.GONE);
        }
    }

    private void hideSettingsPanels() {
        nameEditor.setVisibility(View.GONE);
        cameraSettings.setVisibility(View.GONE);
    }

    /**
     * The name editor appears only for nameable devices, and the camera panel stays hidden because
     * bindSensor has just hidden it.
     */
    public void setSensor(Device2 sensor) {
        bindSensor(sensor);
        if (sensor.isNameable()) {
            nameEditor.setSensor(sensor);
            nameEditor.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One listener serves both camera name changes in the editor and the camera settings widget,
     * so it can be set once for either binding mode.
     */
    public void setListener(CameraSettingsListener listener){
        nameEditor.setOnCameraNameChangedListener(listener);
        cameraSettings.setOnCameraSettingsChangedListener(listener);
    }

    public void setSensorNameListener(SensorNameListener listener){
        nameEditor.setOnSensorNameChangedListener(listener);
    }

    /**
     * Unlike setSensor, this gives the editor the camera as well. The camera settings panel is
     * shown on every call, with cameraConfigVisible passed on to bindSettings.
     */
    public void setSensorWithCamera(boolean cameraConfigVisible, Device2 sensor, Camera2 camera) {
        bindSensor(sensor);
        if (sensor.isNameable()) {
            nameEditor.setCamera(sensor, camera);
            nameEditor.setVisibility(View.VISIBLE);
        }

        cameraSettings.bindSettings(cameraConfigVisible, camera);
        cameraSettings.setVisibility(View.VISIBLE);
    }
}
