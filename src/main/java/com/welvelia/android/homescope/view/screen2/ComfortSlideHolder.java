/*
 * Inflates a sliding row of comfort sensor items and shows an empty-state text only while the
 * adapter holds no items. setItems creates the adapter with a click listener; updateItems and
 * clearItems then work on that existing adapter, so setItems must be called first. Item width and
 * the number of items shown are passed straight to the slide view.
 */
package com.welvelia.android.homescope.view.screen2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.adapter.ComfortSensorAdapter;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView;
import com.welvelia.android.homescope.view.widget.SensorSlideView;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pt.meo.android.smarthome.R;

public class ComfortSlideHolder {

    private static final Logger LOG = LoggerFactory.getLogger(ComfortSlideHolder.class);

    private final View rootView;
    private final SensorSlideView slideView;
    private final View emptyView;

    public ComfortSlideHolder(Context context) {
        this(context, null);
    }

    public ComfortSlideHolder(Context context, ViewGroup root) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching to root, so the caller adds getView to its own hierarchy.
        rootView = inflater.inflate(R.layout.domain_slide_view, root, false);
        slideView = (SensorSlideView) rootView.findViewById(R.id.domain_automation_slide);

        TextView emptyTxt = (TextView) rootView.findViewById(R.id.empty_view);
        emptyTxt.setText(R.string.domain_comfort_no_accessories);
        emptyView = emptyTxt;
    }

    public View getView() {
        return rootView;
    }

    public void setShownCount(int count) {
        slideView.setNbEltShown(count);
    }

    /**
     * Reuses the adapter installed by setItems and casts it, so it needs setItems to have run; the
     * empty text follows the new item count.
     */
    public void updateItems(List<Station> stations) {
        ComfortSensorAdapter adapter = (ComfortSensorAdapter) slideView.getAdapter();
        adapter.setItems(stations);
        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        slideView.getAdapter().notifyDataSetChanged();
    }

    public void setItems(List<Station> stations, ComfortSensorItemView.OnSensorClickListener listener) {
        ComfortSensorAdapter adapter = new ComfortSensorAdapter(slideView.getContext(), stations, listener);
        slideView.setAdapter(adapter);
        emptyView.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Sets the item width to 0 and refreshes, leaving the adapter's data and the empty text
     * unchanged.
     */
    public void clearItems() {
        slideView.setWidth(0);
        slideView.getAdapter().notifyDataSetChanged();
    }

    public void setItemWidth(int w) {
        slideView.setWidth(w);
    }
}
