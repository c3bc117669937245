/*
 * A list-style item that shows one Station: its name as the title, a main icon with optional text,
 * an optional subtitle and up to a caller-chosen number of sub-sensor views. bind clears the
 * sub-values, then fills views according to the station type and tags each clickable part with its
 * SensorValueType under R.id.SensorSliderItemView_subsensor. One click listener on the whole item
 * reports the station; a shared listener on the sub-views reads the tag back and reports the
 * station together with that type. Child views are found in onFinishInflate, so bind must come
 * after inflation.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.ComfortIndicator;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.imageloader.ImageLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class ComfortSensorItemView extends LinearLayout
// ***************************************************
{
    private static final Logger LOG = LoggerFactory.getLogger( ComfortSensorItemView.class );

    /**
     * The last station passed to bind; only a non-null station replaces it.
     */
    private Station sensor;
    private TextView titleView, subtitleView, iconTextView;
    private LoadableImageView iconView;
    private SubSensorView temperatureView, humidityView, co2View, pressureView, noiseView;

    public ComfortSensorItemView(Context context) {
        super(context);
    }

    public ComfortSensorItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Puts every sub-value view back to GONE so nothing from an earlier bind remains; the title
     * and the icon are not reset here.
     */
    private void hideSubValues()
    // *****************************
    {
        this.subtitleView.setVisibility( GONE );
        this.iconTextView.setVisibility( GONE );
        this.temperatureView.setVisibility( GONE );
        this.humidityView.setVisibility( GONE );
        this.co2View.setVisibility( GONE );
        this.pressureView.setVisibility( GONE );
        this.noiseView.setVisibility( GONE );
    }

    /**
     * Shows the sub-sensor only when the indicator exists and its position does not exceed maxCount.
     */
    private static void bindSubSensor( SubSensorView subSensorView, ComfortIndicator ct, View.OnClickListener clickListener, ImageLoader imageLoader, int count, int maxCount )
    // ***************************************************************************************************************************************************************
    {
        // count is this indicator's slot number. With maxCount 2, slots 1 and 2 show; with
        // maxCount 1, only slot 1; with 0, none. A skipped view keeps the GONE set by
        // hideSubValues.
        if ( ( ct != null ) && ( count <= maxCount ) )
        {
            subSensorView.setIndicator( ct, imageLoader );
            subSensorView.setVisibility( VISIBLE );
            subSensorView.setOnClickListener( clickListener );
            // The tag stores the indicator's own type, which the sub-value click listener passes
            // back.
            subSensorView.setTag( R.id.SensorSliderItemView_subsensor, ct.getType() );
        }
    }

    /**
     * Displays at most 2 sub-values.
     * @param station       station whose data is being displayed
     */
    public void bind( final Station station, final ComfortSensorItemView.OnSensorClickListener listener, ImageLoader imageLoader )
    // ******************************************************************************************
    {
        // A cap of two covers every slot the full bind uses, since no branch there goes past slot
        // 2.
        bind( station, listener, imageLoader, 2 );
    }

    /**
     * @param station       station whose data is being displayed
     * @param maxCount      maximum number of sub-values to display
     */
    public void bind( final Station station, final OnSensorClickListener listener, ImageLoader imageLoader, int maxCount )
    // ***********************************************************************************************
    {
        // ***********************
        // DATA (Null check)
        // ***********************
        if ( station != null )
        {
            // ***********************
            //    CLEAR SUB VALUES
            // ***********************
            this.hideSubValues();

            // Reached only for a non-null station; a null one leaves the previous contents and
            // listeners in place.
            this.sensor = station;
            this.titleView.setText( station.getName() );

            // Set onClick for the sensor view.
            this.setOnClickListener( new OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    // The listener is captured at bind time and may be null. Each bind replaces
                    // this click listener, so it always reports the latest station.
                    if ( listener != null )
                    {
                        listener.onSensorClicked( ComfortSensorItemView.this, station );
                    }
                }
            } );

            // Set onClick for all sub values views.
            OnClickListener subValueClickListener = new OnClickListener()
            {
                @Override
                public void onClick( View view )
                {

                    if ( listener != null )
                    {
                        // The type read here comes from the tag set by bindSubSensor, or set
                        // directly on the icon, icon text or subtitle below.
                        listener.onSubSensorClicked( station, (SensorValueType) view.getTag( R.id.SensorSliderItemView_subsensor ) );
                    }
                }
            };

            // ***********************
            //     SENSOR VALUES
            // ***********************

            // Different ways of showing the subvalues according to the type of sensor.
            switch ( station.getType() )
            {
                // Station types without a case here get only the title, with every sub-value
                // hidden.
                case NETATMO:
                case TEMP_HUM:

                    // For these types humidity takes slot 1 and temperature goes into the main
                    // icon and its text instead of a sub-view, so maxCount 0 hides humidity but
                    // not temperature.
                    bindSubSensor( this.humidityView, station.getSubItem( SensorValueType.HUMIDITY ), subValueClickListener, imageLoader, 1, maxCount );
                    final ComfortIndicator temperature = station.getSubItem( SensorValueType.TEMPERATURE );
                    if ( temperature != null )
                    {
                        SubSensorView.bind( this.getContext(), this.iconView, this.iconTextView, temperature, imageLoader );
                        this.iconView.setVisibility( VISIBLE );
                        this.iconView.setOnClickListener( subValueClickListener );
                        this.iconView.setTag( R.id.SensorSliderItemView_subsensor, temperature.getType() );
                        this.iconTextView.setVisibility( VISIBLE );
                        this.iconTextView.setOnClickListener( subValueClickListener );
                        this.iconTextView.setTag( R.id.SensorSliderItemView_subsensor, temperature.getType() );
                    }
                    else
                    {
                        // INVISIBLE rather than GONE keeps the icon's space in the layout;
                        // iconTextView stays GONE from hideSubValues.
                        this.iconView.setVisibility( INVISIBLE );
                    }
                    break;

                // Weather puts the city in the subtitle and the weather view in the icon, then
                // temperature in slot 1 and humidity in slot 2, so the default maxCount of 2 shows
                // both.
                case WEATHER:

                    // City.
                    final ComfortIndicator city = station.getSubItem( SensorValueType.WEATHER_CITY );
                    if ( city != null )
                    {
                        // The city text is taken from the indicator's unit field.
                        this.subtitleView.setText( city.getUnit() );
                        this.subtitleView.setVisibility( VISIBLE );
                        this.subtitleView.setOnClickListener( subValueClickListener );
                        this.subtitleView.setTag( R.id.SensorSliderItemView_subsensor, SensorValueType.WEATHER_CITY );
                    }
                    else
                    {
                        this.subtitleView.setVisibility( INVISIBLE );
                    }

                    // Weather View.
                    final ComfortIndicator weatherView = station.getSubItem( SensorValueType.WEATHER_VIEW );
                    if ( weatherView != null )
                    {
                        // Passing null for the text view binds only the icon; the icon's
                        // visibility is not set in this branch.
                        SubSensorView.bind( this.getContext(), this.iconView, null, weatherView, imageLoader );
                        this.iconView.setOnClickListener( subValueClickListener );
                        this.iconView.setTag( R.id.SensorSliderItemView_subsensor, SensorValueType.WEATHER_VIEW );
                    }
                    else
                    {
                        this.iconView.setVisibility( INVISIBLE );
                    }

                    // Temperature
                    bindSubSensor( this.temperatureView, station.getSubItem( SensorValueType.TEMPERATURE ), subValueClickListener, imageLoader, 1, maxCount );

                    // Humidity
                    bindSubSensor( this.humidityView, station.getSubItem( SensorValueType.HUMIDITY ), subValueClickListener, imageLoader, 2, maxCount );
                    break;
            }
        } // END Null check
    }

    public Station getSensor()
    // ***********************************
    {
        return this.sensor;
    }

    @Override
    public void onFinishInflate()
    // ***************************
    {
        super.onFinishInflate();
        this.titleView = (TextView) this.findViewById( R.id.sensor_slider_item_comfort_title );
        this.subtitleView = (TextView) this.findViewById( R.id.sensor_slider_item_comfort_subtitle );
        this.iconView = (LoadableImageView) this.findViewById( R.id.sensor_slider_item_comfort_icon );
        this.iconTextView = (TextView) this.findViewById( R.id.sensor_slider_item_comfort_icon_text );
        // The sub-values container is needed only to force it visible, so it is not kept in a
        // field.
        LinearLayout values = (LinearLayout) this.findViewById( R.id.sensor_slider_item_comfort_subvalues );
        this.temperatureView = (SubSensorView) this.findViewById( R.id.comfort_sensor_subvalue_temperature );
        this.humidityView = (SubSensorView) this.findViewById( R.id.comfort_sensor_subvalue_humidity );
        this.co2View = (SubSensorView) this.findViewById( R.id.comfort_sensor_subvalue_co2 );
        this.pressureView = (SubSensorView) this.findViewById( R.id.comfort_sensor_subvalue_pressure );
        this.noiseView = (SubSensorView) this.findViewById( R.id.comfort_sensor_subvalue_noise );

        // Make sure the title, sub-values container and icon are visible.
        this.titleView.setVisibility( VISIBLE );
        values.setVisibility( VISIBLE );
        this.iconView.setVisibility( VISIBLE );
    }

    public interface OnSensorClickListener {
        /**
         * onSensorClicked fires for taps on the item itself, and onSubSensorClicked for taps on a
         * tagged sub-view, the icon or the subtitle.
         */
        void onSensorClicked( ComfortSensorItemView view, Station sensor );
        void onSubSensorClicked( Station sensor, SensorValueType subValue );
    }

}
