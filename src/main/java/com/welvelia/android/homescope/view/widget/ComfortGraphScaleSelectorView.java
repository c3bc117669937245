/*
 * A row of four toggle buttons, one per time period, that acts as a single-choice selector.
 * onFinishInflate registers each button found in the layout into a period-to-button map and tags
 * the button with its period. One shared click listener reads the tag back and calls
 * setSelectedScale, which checks only the matching button, then stores the period and notifies the
 * listener. The selection starts as DAY, both from the field's default value and from
 * onFinishInflate.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.welvelia.android.homescope.model.TimePeriod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import pt.meo.android.smarthome.R;

public class ComfortGraphScaleSelectorView extends LinearLayout
// ***********************************************************
{

    // ======================================================================
    // INNER INTERFACES
    // ======================================================================

    public interface OnScaleChangedListener
    // ************************************
    {
        /**
         * @param currentScale the scale now selected
         * @param newScale     the scale that was requested
         */
        void onScaleChanged( TimePeriod currentScale, TimePeriod newScale );
    }

    // ======================================================================
    // STATIC FIELDS
    // ======================================================================

    private static final Logger LOG = LoggerFactory.getLogger( ComfortGraphScaleSelectorView.class );

    // ======================================================================
    // INSTANCE FIELDS
    // ======================================================================

    private final Map<TimePeriod, ToggleButton> toggleButtons = new HashMap<TimePeriod, ToggleButton>();
    /**
     * May be null and is checked before each notification. If it is set after inflation, it does
     * not receive the DAY notification sent from onFinishInflate.
     */
    private OnScaleChangedListener scaleChangedListener;
    private TimePeriod selectedScale = TimePeriod.DAY;

    // ======================================================================
    // CONSTRUCTORS
    // ======================================================================

    public ComfortGraphScaleSelectorView( Context context, AttributeSet attrs )
    // ************************************************************************
    {
        super( context, attrs );
    }

    // ======================================================================
    // INSTANCE METHODS
    // ======================================================================

    /**
     * @param btn        button being registered
     * @param timePeriod period corresponding to this button
     */
    private void registerButton( View btn, TimePeriod timePeriod )
    // ***********************************************************
    {
        // Buttons missing from the layout are skipped, so the map holds only periods that have a
        // button; a found view that is not a ToggleButton fails the cast. clickListener is already
        // set here, because field initializers run during construction, before onFinishInflate.
        if ( btn != null )
        {
            this.toggleButtons.put( timePeriod, (ToggleButton) btn );
            btn.setTag( timePeriod );
            btn.setOnClickListener( clickListener );
        }
    }

    private void setScaleAndNotify( TimePeriod timePeriod )
    // ****************************************************
    {
        this.selectedScale = timePeriod;

        if ( this.scaleChangedListener != null )
        {
            // Both arguments are the same period here, since selectedScale was assigned just
            // above.
            this.scaleChangedListener.onScaleChanged( this.selectedScale, timePeriod );
        }
    }

    // ======================================================================
    // ACCESSORS
    // ======================================================================

    public TimePeriod getSelectedScale()
    // **************************************
    {
        return this.selectedScale;
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override
    public void onFinishInflate()
    // ***************************
    {
        super.onFinishInflate();
        registerButton( this.findViewById( R.id.btn_scale_day ), TimePeriod.DAY );
        registerButton( this.findViewById( R.id.btn_scale_week ), TimePeriod.WEEK );
        registerButton( this.findViewById( R.id.btn_scale_month ), TimePeriod.MONTH );
        registerButton( this.findViewById( R.id.btn_scale_year ), TimePeriod.YEAR );

        this.setSelectedScale( TimePeriod.DAY );
    }

    public void setOnScaleChangedListener( OnScaleChangedListener listener )
    // **********************************************************************
    {
        this.scaleChangedListener = listener;
    }

    public void setSelectedScale( TimePeriod scale )
    // **********************************************
    {
        // HashMap order is irrelevant because each button is set on its own. A scale with no
        // button unchecks every button but is still stored and reported.
        for ( TimePeriod period : this.toggleButtons.keySet() )
        {
            ToggleButton tb = this.toggleButtons.get( period );
            // A ToggleButton flips itself before its click listener runs, and this call checks the
            // clicked button again, so tapping the period already selected keeps it checked.
            tb.setChecked( period == scale );
        }

        // The listener is notified even when the scale has not changed.
        setScaleAndNotify( scale );
    }

    private final OnClickListener clickListener = new OnClickListener()
        // ---------------------------------------------------------------
    {
        @Override
        public void onClick( View v )
        // **************************
        {
            // The tag set in registerButton carries the period.
            TimePeriod timePeriod = (TimePeriod) v.getTag();
            ComfortGraphScaleSelectorView.this.setSelectedScale( timePeriod );
        }
    };
}
