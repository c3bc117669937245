package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.welvelia.android.homescope.view.widget.PanoramicScrollView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import pt.meo.android.smarthome.R;

/**
 * Single screen that shows an image that is scrolled using the device sensors
 * <p/>
 * Open with {@link #PanoramicScreen(android.app.Activity, android.view.LayoutInflater, android.view.ViewGroup)}
 * and close with {@link #release()}
 * <p/>
 * Update the image to show by calling {@link #setImage(android.graphics.Bitmap)}
 * Start sensor listeners calling {@link #startSensors()}; they are stopped by {@link #release()}
 */
public class PanoramicScreen extends BaseScreen {

    /**
     * Scrolls a panoramic image with the orientation sensor, either by tilt or by compass. The two
     * modes are chosen with mutually exclusive toggles.
     */
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(PanoramicScreen.class);

    // Dependencies
    private final SensorManager sensorManager;
    private final int screenSize;

    // Layout
    private final PanoramicScrollView scrollView;
    private final ImageView image;
    private final ToggleButton inclineToggle;
    private final ToggleButton compassToggle;

    /**
     * Open the panoramic screen
     *
     * @param activity   current activity context
     * @param inflater   current layout inflater
     * @param container  parent container
     */
    public PanoramicScreen(Activity activity, LayoutInflater inflater, ViewGroup container) {
        super(activity, inflater, container, R.layout.panoramic);

        this.sensorManager = (SensorManager) activity.getSystemService(Activity.SENSOR_SERVICE);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // Uses the shorter side so the image height is the same in portrait and landscape.
        this.screenSize = Math.min(display.getHeight(), display.getWidth());
        this.scrollView = (PanoramicScrollView) view.findViewById(R.id.pan_scroll);
        this.image = (ImageView) view.findViewById(R.id.pan_image);
        this.inclineToggle = (ToggleButton) view.findViewById(R.id.pan_incline);
        this.inclineToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSensorMode(PanoramicScrollView.ScrollMode.INCLINE);
            }
        });

        this.compassToggle = (ToggleButton) view.findViewById(R.id.pan_compass);
        this.compassToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSensorMode(PanoramicScrollView.ScrollMode.COMPASS);
            }
        });

        // Starts in tilt mode with the incline toggle checked.
        setSensorMode(PanoramicScrollView.ScrollMode.INCLINE);
    }

    /**
     * Keeps exactly one toggle checked. A ToggleButton flips itself on click, so clicking the
     * active one unchecks it, and the setChecked(true) below restores it.
     */
    private void setSensorMode(PanoramicScrollView.ScrollMode mode) {

        // Update button selection
        if(mode == PanoramicScrollView.ScrollMode.INCLINE) {
            if(compassToggle.isChecked()) {
                compassToggle.setChecked(false);
            }
            inclineToggle.setChecked(true);
        } else if(mode == PanoramicScrollView.ScrollMode.COMPASS) {
            if(inclineToggle.isChecked()) {
                inclineToggle.setChecked(false);
            }
            compassToggle.setChecked(true);
        }

        // Change sensor mode
        scrollView.setSensorType(mode);
    }

    /**
     * Change the current panoramic view
     *
     * @param bitmap reference to the image to show
     */
    public void setImage(Bitmap bitmap) {
        FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) image.getLayoutParams();
        // Scales the width by the bitmap's aspect ratio at a height of screenSize. Multiplying by
        // 1.0 keeps the division from being truncated. For example, screenSize 720 and a 2000x500
        // bitmap give a width of 2880. A bitmap with height 0 gives Infinity, which the cast turns
        // into Integer.MAX_VALUE.
        imageLayoutParams.width = (int) (screenSize * 1.0 * bitmap.getWidth() / bitmap.getHeight());
        imageLayoutParams.height = screenSize;
        image.setLayoutParams(imageLayoutParams);
        // The layout params are set before the bitmap so it is drawn at the new size.
        image.setImageBitmap(bitmap);
    }

    /**
     * Start device sensor listeners
     */
    public void startSensors() {
        // Listens at the UI rate. Calling this again registers the same listener again.
        Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        sensorManager.registerListener(scrollView, orientation, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Close the PanoramicScreen and free resources
     */
    @Override
    public void release() {
        super.release();

        inclineToggle.setOnClickListener(null);
        compassToggle.setOnClickListener(null);
        scrollView.stopTimer();
        // Unregistering removes the scroll view from every sensor it was registered for, so no
        // orientation events reach it after release.
        sensorManager.unregisterListener(scrollView);
    }
}
