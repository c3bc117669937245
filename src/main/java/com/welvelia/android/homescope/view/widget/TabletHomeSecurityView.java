/*
 * The security area of the tablet home screen. It embeds a DomainSecurityView, exposed through a
 * getter, and an alert area. The alert area shows either the last alert or a "no alert" view. Both
 * show methods hide the loading view, and nothing in this class shows it again.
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

/**
 * Securite View in Tablet Home
 */
public class TabletHomeSecurityView extends RelativeLayout {

    private static final Logger log = LoggerFactory.getLogger(TabletHomeSecurityView.class);

    private DomainSecurityView securityView;

    private TextView lastAlertName;
    private TextView lastAlertTime;
    private View lastAlertPanel;

    private View noAlertView;
    private View loadingView;

    public TabletHomeSecurityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();


        securityView = (DomainSecurityView) findViewById(R.id.home_tablet_security_view);
        lastAlertPanel = findViewById(R.id.last_alert_tablet_home);

        lastAlertName = (TextView) findViewById(R.id.last_alert_name_tablet_home);
        lastAlertTime = (TextView) findViewById(R.id.last_alert_time_tablet_home);

        noAlertView = findViewById(R.id.no_alert);
        loadingView = findViewById(R.id.alert_loading);

    }

    public void showNoAlert() {
        lastAlertPanel.setVisibility(View.GONE);
        noAlertView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * The announcement must be non-null. The whole panel becomes clickable through the given
     * listener.
     */
    public void showLastAlert(Announcement lastAnnouncement, OnClickListener clickListener) {
        lastAlertPanel.setOnClickListener(clickListener);
        lastAlertName.setText(lastAnnouncement.getDescription());
        lastAlertTime.setText(lastAnnouncement.getDate());
        lastAlertPanel.setVisibility(View.VISIBLE);
        noAlertView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
    }


    /**
     * Callers configure the embedded security view directly.
     */
    public DomainSecurityView getSecurityView() {
        return securityView;

    }
}
