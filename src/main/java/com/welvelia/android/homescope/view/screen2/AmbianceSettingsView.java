/*
 * Shows the ambiances in a list backed by an AmbianceAdapter, with a separate empty view and an
 * add button, and forwards user actions to one AmbianceListener. Row taps call onAmbianceSelected
 * with the row's Ambiance, and the add button calls onAddAmbianceClicked. The same listener is
 * also handed to the adapter for its own click callbacks. setAmbiances replaces the adapter's
 * items and refreshes the list.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvelia.android.homescope.model.Ambiance;
import com.welvelia.android.homescope.view.adapter.AmbianceAdapter;
import com.welvelia.android.theme.common.view.screen.BaseScreen;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class AmbianceSettingsView extends BaseScreen {

    private static final Logger logger = LoggerFactory.getLogger(AmbianceSettingsView.class);

    /**
     * Extends the adapter's click interface, so one object serves the list, the add button and the
     * adapter's rows.
     */
    public interface AmbianceListener extends AmbianceAdapter.AmbianceClickListener {
        void onAmbianceSelected(Ambiance ambiance);

        void onAddAmbianceClicked();
    }

    private final ListView ambianceList;

    private final View addButton;
    private final AmbianceAdapter adapter;

    private AmbianceListener listener;

    public AmbianceSettingsView(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager toolbar) {
        super(activity, inflater, container, R.layout.settings_ambiance_screen, toolbar);

        ambianceList = (ListView) view.findViewById(R.id.ambiance_list);
        addButton = view.findViewById(R.id.ambiance_btn_add);

        adapter = new AmbianceAdapter(this.activity);

        ambianceList.setAdapter(adapter);
        View pl = view.findViewById(R.id.ambiance_list_empty);
        // The ListView shows this view in place of rows whenever the adapter reports no items.
        ambianceList.setEmptyView(pl);
        ambianceList.setDivider(null);
        ambianceList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The listener is read at click time, so taps before setListener are
                        // ignored; the item is taken from the adapter at the tapped position.
                        if (listener != null) {
                            Ambiance ambiance = (Ambiance) parent.getAdapter().getItem(position);
                            listener.onAmbianceSelected(ambiance);
                        }
                    }
                });


        addButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAddAmbianceClicked();
                        }
                    }
                });
    }

    public void setListener(AmbianceListener listener) {
        this.listener = listener;
        adapter.setListener(listener);
    }

    public void setAmbiances(List<Ambiance> ambiances) {
        adapter.setItems(ambiances);
        // Tells the ListView to redraw its rows and to recheck whether the empty view should show.
        adapter.notifyDataSetChanged();
    }
}
