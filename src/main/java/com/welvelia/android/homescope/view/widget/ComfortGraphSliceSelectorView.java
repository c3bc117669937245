/*
 * A previous/next navigator with a caption for the time slice a graph shows. The view does not
 * hold the slice: its buttons only notify the listener, and the caller must then call updateSlice
 * with the scale and the slice to refresh the caption and the next button. formatSliceText picks a
 * caption style for each TimePeriod using RelativeDateFormatter, whose formats the constructor
 * sets up from resources.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.TimePeriod;
import com.welvelia.android.homescope.util.RelativeDateFormatter;

import java.util.Calendar;
import java.util.Locale;

import pt.meo.android.smarthome.R;

public class ComfortGraphSliceSelectorView extends LinearLayout
// ***********************************************************
{

    // ======================================================================
    // INNER INTERFACES
    // ======================================================================

    public interface OnSliceChangedListener
    // *************************************
    {
        void onNextSlice();

        void onPreviousSlice();
    }

    // ======================================================================
    // INSTANCE FIELDS
    // ======================================================================

    private View previousButton;
    private TextView sliceText;
    private View nextButton;
    private OnSliceChangedListener sliceChangedListener;

    // ======================================================================
    // CONSTRUCTORS
    // ======================================================================

    public ComfortGraphSliceSelectorView( Context context, AttributeSet attrs )
    // ****************************************************************************
    {
        super( context, attrs );

        // Runs on every construction, before any caption is formatted.
        RelativeDateFormatter.initFormats( context.getResources() );
    }

    // ======================================================================
    // INSTANCE METHODS
    // ======================================================================

    private String formatSliceText( TimePeriod scale, Calendar slice )
    // ****************************************************************
    {
        String result;
        // DAY shows one formatted time with the flag true. WEEK shows a range from the slice start
        // to scale.periodEnd(slice), both ends formatted with the flag false and placed into the
        // graph_slice_text_day_range string.
        switch ( scale )
        {
            case DAY:
                result = RelativeDateFormatter.formatTimeWithDefault( slice.getTimeInMillis(), true );
                break;
            case WEEK:
                final Calendar sliceEnd = scale.periodEnd( slice );
                final String dayStartText = RelativeDateFormatter.formatTimeWithDefault( slice.getTimeInMillis(), false );
                final String dayEndText = RelativeDateFormatter.formatTimeWithDefault( sliceEnd.getTimeInMillis(), false );
                result = this.getContext().getString( R.string.graph_slice_text_day_range, dayStartText, dayEndText );
                break;
            case MONTH:
                // %tB gives the full month name in the default locale; the next line upper-cases
                // only its first character, so january becomes January.
                result = String.format( Locale.getDefault(), "%tB", slice );
                result = result.substring( 0, 1 ).toUpperCase( Locale.US ) + result.substring( 1 );
                final Calendar today = Calendar.getInstance();
                // The year is appended with %tY only when the slice falls in a different calendar
                // year from now.
                if ( today.get( Calendar.YEAR ) != slice.get( Calendar.YEAR ) )
                {
                    result += String.format( " %tY", slice );
                }
                break;
            case YEAR:
                // YEAR shows the year number alone.
                result = String.valueOf( slice.get( Calendar.YEAR ) );
                break;
            default:
                // Any other TimePeriod constant is rejected, so a new period needs a case here.
                throw new IllegalArgumentException( "the specified scale is not recognized" );
        }
        return result;
    }

    /**
     * @param scale     the current scale of the graph
     * @param slice     the current slice
     */
    public void updateSlice( TimePeriod scale, Calendar slice )
    // ********************************************************
    {
        // The next button is enabled only when scale.isPeriodPast(slice) is true; the previous
        // button is never disabled here.
        final boolean hasNext = scale.isPeriodPast( slice );
        this.setNextSliceEnabled( hasNext );
        String sliceText = formatSliceText( scale, slice );
        this.setSliceText( sliceText );
    }

    // ======================================================================
    // CALLBACKS
    // ======================================================================

    @Override
    public void onFinishInflate()
    // ***************************
    {
        super.onFinishInflate();
        this.previousButton = this.findViewById( R.id.btn_previous_slice );
        this.nextButton = this.findViewById( R.id.btn_next_slice );
        this.sliceText = (TextView) this.findViewById( R.id.slice_text );

        this.previousButton.setOnClickListener( new OnClickListener()
            // ------------------------------------------------------
        {
            @Override
            public void onClick( View v )
            // **************************
            {
                // Without a listener a click does nothing.
                if ( ComfortGraphSliceSelectorView.this.sliceChangedListener != null )
                {
                    ComfortGraphSliceSelectorView.this.sliceChangedListener.onPreviousSlice();
                }
            }
        } );

        this.nextButton.setOnClickListener( new OnClickListener()
            // ------------------------------------------------------
        {
            @Override
            public void onClick( View v )
            // **************************
            {
                if ( ComfortGraphSliceSelectorView.this.sliceChangedListener != null )
                {
                    ComfortGraphSliceSelectorView.this.sliceChangedListener.onNextSlice();
                }
            }
        } );
    }

    public void setNextSliceEnabled( boolean enabled )
    // *******************************************
    {
        // Requires onFinishInflate to have run, because nextButton is assigned there.
        this.nextButton.setEnabled( enabled );
    }

    public void setOnSliceChangedListener( OnSliceChangedListener listener )
    // *********************************************************************
    {
        this.sliceChangedListener = listener;
    }

    public void setSliceText( String text )
    // ************************************
    {
        this.sliceText.setText( text );
    }
}
