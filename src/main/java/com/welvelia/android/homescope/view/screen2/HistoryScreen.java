/*
 * Shows a vertical list of Home history entries in a RecyclerView backed by one adapter created in
 * the constructor. showHistory replaces the adapter's items and triggers a full refresh, and
 * release detaches the adapter from the list.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Home;
import com.welvelia.android.homescope.view.list.HistoryAdapter;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class HistoryScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(HistoryScreen.class);

    private final RecyclerView historyList;
    private final HistoryAdapter historyAdapter;

    public HistoryScreen(Activity activity, LayoutInflater inflater, ViewGroup root) {
        super(activity, inflater, root, R.layout.history_screen);

        TextView title = (TextView) view.findViewById(R.id.title);
        // The title view is optional in the layout, so it is set only when present.
        if (title != null) {
            title.setText(R.string.domain_history_title);
        }

        historyList = (RecyclerView) view.findViewById(R.id.history_list);
        historyList.setLayoutManager(new LinearLayoutManager(activity));
        historyAdapter = new HistoryAdapter();
        historyList.setAdapter(historyAdapter);
    }

    public void showHistory(List<Home> history) {
        historyAdapter.setItems(history);
        // Refreshes the whole list, since the items are replaced wholesale.
        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void release() {
        super.release();
        // Detaching the adapter lets the list stop referencing the history data after the screen
        // is released.
        historyList.setAdapter(null);
    }
}
