/*
 * Switches between a no-alert message and a panel with the latest alert's description and date,
 * using views found by id in onFinishInflate. showAlert fills and shows the panel and hides the
 * message, and showNoAlert does the reverse.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Announcement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class DomainAlertView extends RelativeLayout
// ***************************************************
{
    private static final Logger LOG = LoggerFactory.getLogger( DomainAlertView.class );

    private TextView lastAlertName, lastAlertTime;
    private View alertsContainer, lastAlertView, allAlertsView, noAlertView;


    public DomainAlertView(Context context) {
        super(context);
    }

    public DomainAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showNoAlert() {
        // Listeners set by an earlier showAlert stay attached to the hidden views.
        alertsContainer.setVisibility( GONE );
        noAlertView.setVisibility( VISIBLE );
    }

    /**
     * alert must be non-null. One listener serves both the last-alert and all-alerts views, so it
     * has to tell them apart by the view it receives.
     */
    public void showAlert(Announcement alert, OnClickListener onAlertActionClickListener) {
        // Both the last alert and the all alerts views use the given listener.
        lastAlertView.setOnClickListener( onAlertActionClickListener );
        allAlertsView.setOnClickListener( onAlertActionClickListener );

        // Fill last alert name and time.
        lastAlertName.setText( alert.getDescription() );
        lastAlertTime.setText( alert.getDate() );
        noAlertView.setVisibility( GONE );
        alertsContainer.setVisibility( VISIBLE );
    }

    @Override
    protected void onFinishInflate()
    // ***************************
    {
        super.onFinishInflate();
        this.alertsContainer = findViewById( R.id.alerts );
        this.lastAlertView = findViewById( R.id.last_alert );
        this.allAlertsView = findViewById( R.id.all_alerts );
        this.noAlertView = this.findViewById( R.id.no_alert );
        this.lastAlertName = (TextView) findViewById( R.id.last_alert_name );
        this.lastAlertTime = (TextView) findViewById( R.id.last_alert_time );
    }

}
