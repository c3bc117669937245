/*
 * Lets the user rename a camera or a sensor in one text field, and reports the new name to a
 * registered listener when the field loses focus or an editor action fires. setCamera or setSensor
 * records the starting name and installs focus and editor-action handlers tied to that device.
 * isNameChanged compares the current text with the recorded name, so unchanged text is never
 * reported. reset clears the name and both handlers. onFinishInflate must run before any of these,
 * since they all use the field it looks up.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Camera2;
import com.welvelia.android.homescope.model.Device2;
import com.welvelia.android.homescope.util.KeyboardUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class NameEditorView
        extends LinearLayout
{
    private static final Logger LOG = LoggerFactory.getLogger(NameEditorView.class);

    private EditText nameEditText;

    /**
     * Starting name of the bound item. While it is null nothing is bound, and isNameChanged
     * returns false whatever the text is.
     */
    private String originalName;

    private CameraNameChangedListener cameraListener;

    private SensorNameChangedListener sensorListener;

    public NameEditorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * True only when an item is bound and the text differs by exact, case-sensitive comparison.
     * For example, editing "Hall" to "hall" counts as a change.
     */
    private boolean isNameChanged()
    {
        if ((originalName != null) && !originalName.equals(nameEditText.getText().toString()))
        {
            return true;
        }
        return false;
    }

    public void reset()
    {
        originalName = null;
        // Dropping both handlers means later edits can no longer be reported against the
        // previously bound device.
        nameEditText.setOnFocusChangeListener(null);
        nameEditText.setOnEditorActionListener(null);
        nameEditText.setText("");
    }

    public void setCamera(final Device2 device, final Camera2 camera)
    {
        // This recorded name is what isNameChanged compares against. Nothing here updates it after
        // a report.
        originalName = camera.getTitle();

        nameEditText.setText(camera.getTitle());

        nameEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Reports only when focus leaves the field. The listener field is read when the
                // event happens, so it may be set after setCamera.
                if (!hasFocus && (cameraListener != null) && isNameChanged())
                {
                    cameraListener.onNameChanged(device, camera, nameEditText.getText().toString());
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Any non-null key event, such as Enter on a hardware keyboard, is treated as a
                // commit, as is the Done action. Returning true consumes it; other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null))
                {
                    KeyboardUtils.hideKeyboard(v);
                    if ((cameraListener != null) && isNameChanged())
                    {
                        cameraListener.onNameChanged(device, camera, nameEditText.getText().toString());
                    }
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void onFinishInflate()
    {
        super.onFinishInflate();

        // setCamera, setSensor and reset all dereference this field, so they must not be called
        // before inflation finishes.
        nameEditText = (EditText) findViewById(R.id.device_name_edit);
    }

    public void setOnCameraNameChangedListener(CameraNameChangedListener l)
    {
        cameraListener = l;
    }

    public void setOnSensorNameChangedListener(SensorNameChangedListener l)
    {
        sensorListener = l;
    }

    public void setSensor(final Device2 sensor)
    {
        // Mirrors setCamera using the sensor's display name and the sensor listener. Whichever of
        // the two is called last replaces the other's handlers.
        originalName = sensor.getDisplayName();
        nameEditText.setText(sensor.getDisplayName());

        nameEditText.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (!hasFocus && (sensorListener != null) && isNameChanged())
                {
                    sensorListener.onNameChanged(sensor, nameEditText.getText().toString());
                }
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null))
                {
                    KeyboardUtils.hideKeyboard(v);
                    if ((sensorListener != null) && isNameChanged())
                    {
                        sensorListener.onNameChanged(sensor, nameEditText.getText().toString());
                    }
                    return true;
                }

                return false;
            }
        });


    }

    public interface CameraNameChangedListener
    {
        void onNameChanged(Device2 device, Camera2 camera, String name);
    }

    public interface SensorNameChangedListener
    {
        void onNameChanged(Device2 device, String name);
    }
}
