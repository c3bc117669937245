/*
 * One row in a device list: a type icon with an alert marker when the status is not OK, the name,
 * a status text, and battery and signal icons. onFinishInflate caches the child views and the
 * status text's original colours. bind must run after that. bind fills every part from a Device2
 * and restores the original status colour when there is no problem, so a reused row does not stay
 * red.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.command.AutomationIconHolder;
import com.welvelia.android.homescope.ui.icons.SensorIcons;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.model.DeviceStatus;
import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.imageloader.ImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class SystemSensorListItemView extends LinearLayout {

    private static final Logger log = LoggerFactory.getLogger(SystemSensorListItemView.class);

    private TextView nameText;
    private TextView statusText;
    private ColorStateList defaultStatusColors;
    private ImageView batteryIcon;
    private ImageView signalIcon;

    public SystemSensorListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(Device2 d, ImageLoader imageLoader) {
        boolean problem = (d.getStatus() != DeviceStatus.OK);

        // The localized icon reference and the fallback resource id are both handed to the icon
        // holder for the foreground layer.
        String iconLocalization = d.getLocalizedIconSystem(getContext());
        int defaultResId = DeviceType.iconFor(d);

        // A new holder wraps the type image on every bind, and loadImages starts loading through
        // the given loader.
        AutomationIconHolder iconHolder = new AutomationIconHolder((View) this.findViewById(R.id.type_image));
        iconHolder.setAlertIcon(problem);
        iconHolder.addTarget(R.id.automation_foreground_layer, iconLocalization, defaultResId);
        iconHolder.loadImages(imageLoader);

        nameText.setText(d.getName());

        int statusResource = SensorIcons.getStatusTextRes(d.getStatus());
        // A status with no text resource (0) leaves the previous status text in place.
        if (statusResource != 0) {
            statusText.setText(statusResource);
        }

        // Problems are shown in red. Otherwise the colours saved at inflation are restored.
        if (problem) {
            statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_color_sfr_red));
        } else {
            statusText.setTextColor(defaultStatusColors);
        }

        int batteryLevel = SensorIcons.toSignalLevel(d.getBattery());
        int signalLevel = SensorIcons.toBarLevel(d.getSignal());

        // A negative level means no reading, and the icon is hidden. Otherwise the icon for that
        // level is set.
        batteryIcon.setVisibility(batteryLevel >= 0 ? View.VISIBLE : View.GONE);
        if (batteryLevel >= 0) {
            Drawable drawable = SensorIcons.getBatteryIcon(getContext(), batteryLevel);
            batteryIcon.setImageDrawable(drawable);
        }

        signalIcon.setVisibility(signalLevel >= 0 ? View.VISIBLE : View.GONE);
        if (signalLevel >= 0) {
            Drawable drawable = SensorIcons.getNetworkIcon(getContext(), signalLevel);
            signalIcon.setImageDrawable(drawable);
        }

    }


    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        nameText = (TextView) findViewById(R.id.name);
        statusText = (TextView) findViewById(R.id.status);
        // Saved before any bind changes the colour, so it holds the layout's own colours.
        defaultStatusColors = statusText.getTextColors();
        batteryIcon = (ImageView) findViewById(R.id.battery);
        signalIcon = (ImageView) findViewById(R.id.signal);
    }
}
