/*
 * Lets the user pick one of three alarm modes (off, customized, on) and shows how many sensors are
 * active. onFinishInflate finds the three mode views, places their icons by the parent's
 * orientation, tags each view with its AlarmMode and attaches a shared listener that selects the
 * tapped mode. setAlarmMode marks the matching view selected and bolds its label. The public
 * methods touch views found during inflation, so none may run before onFinishInflate.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.AlertConfig;

import pt.meo.android.smarthome.R;

public class DomainSecurityView extends RelativeLayout {
    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainSecurityView.class);

    private View detectionDisabledView;
    private View detectionCustomizedView;
    private View detectionEnabledView;

    private TextView disabledText;
    private TextView customizedText;
    private TextView enabledText;

    private TextView activeSensorsButton;

    public DomainSecurityView(Context context) {
        super(context);
    }

    public DomainSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button gives up its layout space.
     */
    public void setActiveSensorsVisible(boolean visible) {
        activeSensorsButton.setVisibility(visible? VISIBLE : GONE);
    }

    public void setCustomizedVisible(boolean visible) {
        if (visible) {
            detectionCustomizedView.setVisibility(VISIBLE);
        } else {
            detectionCustomizedView.setVisibility(GONE);
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        detectionDisabledView = findViewById(R.id.detection_disabled);
        detectionCustomizedView = findViewById(R.id.detection_customized);
        detectionEnabledView = findViewById(R.id.detection_enabled);

        disabledText = (TextView) findViewById(R.id.detection_disabled_tv);
        customizedText = (TextView) findViewById(R.id.detection_customized_tv);
        enabledText = (TextView) findViewById(R.id.detection_enabled_tv);

        // A parent that is not a LinearLayout makes the cast below throw ClassCastException,
        // leaving this vertical default.
        boolean verticalLayout = true;
        try {
            verticalLayout = (((LinearLayout) detectionDisabledView.getParent()).getOrientation() == LinearLayout.VERTICAL);
        } catch (ClassCastException e) {
            // Too bad, default to vertical layout
        }

        // Vertical stacking puts each mode icon left of its label; horizontal stacking puts it
        // above, since the second argument is the top drawable.
        if (verticalLayout) {
            disabledText.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_desactive), null, null, null);
            customizedText.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_partiel), null, null, null);
            enabledText.setCompoundDrawablesWithIntrinsicBounds(android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_active), null, null, null);
        } else {
            disabledText.setCompoundDrawablesWithIntrinsicBounds(null, android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_desactive), null, null);
            customizedText.setCompoundDrawablesWithIntrinsicBounds(null, android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_partiel), null, null);
            enabledText.setCompoundDrawablesWithIntrinsicBounds(null, android.support.v7.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_mode_active), null, null);
        }

        activeSensorsButton = (TextView) findViewById(R.id.active_sensors_btn);

        // Each tag holds the mode its view stands for; clickListener reads it back to learn which
        // mode was tapped.
        detectionDisabledView.setTag(AlertConfig.AlarmMode.OFF);
        detectionDisabledView.setOnClickListener(clickListener);
        detectionCustomizedView.setTag(AlertConfig.AlarmMode.CUSTOM);
        detectionCustomizedView.setOnClickListener(clickListener);
        detectionEnabledView.setTag(AlertConfig.AlarmMode.ON);
        detectionEnabledView.setOnClickListener(clickListener);
    }

    public void setActiveSensorsBtnClickListener(OnClickListener onClickListener) {
        activeSensorsButton.setOnClickListener(onClickListener);
    }

    public void setAlarmMode(AlertConfig.AlarmMode alarmMode) {
        // Equality checks leave at most one view selected; a null mode deselects all three and
        // sets every label to normal weight.
        detectionDisabledView.setSelected(alarmMode == AlertConfig.AlarmMode.OFF);
        detectionCustomizedView.setSelected(alarmMode == AlertConfig.AlarmMode.CUSTOM);
        detectionEnabledView.setSelected(alarmMode == AlertConfig.AlarmMode.ON);

        // Typeface.create keeps the label's current family and changes only its style, so just the
        // weight switches.
        disabledText.setTypeface(Typeface.create(disabledText.getTypeface(), detectionDisabledView.isSelected()? Typeface.BOLD : Typeface.NORMAL));
        customizedText.setTypeface(Typeface.create(customizedText.getTypeface(), detectionCustomizedView.isSelected()? Typeface.BOLD : Typeface.NORMAL));
        enabledText.setTypeface(Typeface.create(enabledText.getTypeface(), detectionEnabledView.isSelected()? Typeface.BOLD : Typeface.NORMAL));
    }

    public void setNbActiveSensors(int nbActiveSensors) {
        // The count picks the plural form and also fills the format argument, e.g. 3 gives the
        // three-sensor text.
        activeSensorsButton.setText(getResources().getQuantityString(
                R.plurals.domain_security_active_sensors, nbActiveSensors, nbActiveSensors));
        // A count of zero disables the button so it cannot be tapped.
        activeSensorsButton.setEnabled(nbActiveSensors != 0);
    }

    /**
     * Field initializers run during construction, so this listener exists before onFinishInflate
     * attaches it to the mode views.
     */
    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setAlarmMode((AlertConfig.AlarmMode) v.getTag());
        }
    };

    /**
     * Replaces the internal clickListener on all three mode views, so later taps run setAlarmMode
     * only if the given listener does; the container itself gets no listener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        detectionDisabledView.setOnClickListener(listener);
        detectionEnabledView.setOnClickListener(listener);
        detectionCustomizedView.setOnClickListener(listener);
    }
}
