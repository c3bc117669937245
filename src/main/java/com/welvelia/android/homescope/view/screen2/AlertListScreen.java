/*
 * Shows a vertical list of alerts. The constructor inflates alert_list_screen through BaseScreen
 * and gives the RecyclerView a linear layout manager and a new AlertAdapter, and every later call
 * works through that adapter. setAlerts replaces all items and removeAlert drops one by key, and
 * each ends with a full notifyDataSetChanged. release detaches the adapter, clears its click
 * listener and nulls the field, so setAlerts and removeAlert must only be called before it, since
 * they use the adapter without a null check.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.view.list.AlertAdapter;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import pt.meo.android.smarthome.R;

public class AlertListScreen extends BaseScreen {

    /** Logger. */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AlertListScreen.class);

    /** Alert list view. */
    private final RecyclerView alertList;

    /** Adapter for the list. */
    private AlertAdapter adapter;


    // ---------------------------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------------------------

    public AlertListScreen(Activity activity, LayoutInflater inflater, ViewGroup frame) {
        super(activity, inflater, frame, R.layout.alert_list_screen);

        // Find and configure views.
        // ----------------------------

        final TextView title = (TextView) this.view.findViewById(R.id.title);
        // The title view may be missing from the layout, in which case no text is set.
        if (title != null) title.setText(R.string.domain_alert_title);

        alertList = (RecyclerView) this.view.findViewById(R.id.alert_list);
        // A RecyclerView lays out no rows until it has a layout manager; a LinearLayoutManager
        // built this way stacks rows vertically.
        alertList.setLayoutManager( new LinearLayoutManager(activity));

        adapter = new AlertAdapter();
        alertList.setAdapter( adapter);
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Utility methods
    // ---------------------------------------------------------------------------------------------------------------

    /**
     * Supprimer l'alerte identifiée par la clef.
     */
    public void removeAlert( long alertKey) {
        // The list is only refreshed when the adapter reports that it removed an entry, so an
        // unknown key causes no redraw.
        if ( adapter.removeAlert( alertKey)) adapter.notifyDataSetChanged();
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Setters
    // ---------------------------------------------------------------------------------------------------------------

    public void setItemClickListener(AlertAdapter.OnAlertClickListener listener) {
        // The null check matters because release sets the adapter to null; after release this call
        // does nothing.
        if ( adapter != null) adapter.setClickListener( listener);
    }


    /**
     * Définir les alertes.
     * @param alertList Liste des alertes.
     */
    public void setAlerts( List<Announcement> alertList) {
        // The whole list is handed over and every row is rebound, with no per-item change
        // notification.
        adapter.setItems( alertList);
        adapter.notifyDataSetChanged();
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Release
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void release() {
        super.release();
        // The RecyclerView must drop its reference to the adapter before the field is nulled
        // below.
        alertList.setAdapter(null);
        adapter.setClickListener(null);
        adapter = null;
    }

}
