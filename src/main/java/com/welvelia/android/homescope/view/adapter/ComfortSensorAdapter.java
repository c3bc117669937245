/*
 * Adapter that feeds comfort-sensor stations into ComfortSensorItemView cells. Each cell is bound
 * with the shared click listener and an image loader obtained from the application context.
 * setItems copies the given stations into the adapter's own list and moves weather stations to the
 * front.
 */
package com.welvelia.android.homescope.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welvelia.android.homescope.model.DeviceType;
import com.welvelia.android.homescope.model.Station;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView;
import com.welvelia.android.homescope.view.widget.ComfortSensorItemView.OnSensorClickListener;
import com.welvelia.android.imageloader.ImageLoader;
import com.welvelia.android.imageloader.ImageLoaderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class ComfortSensorAdapter extends BaseAdapter {


    private static final Logger LOG = LoggerFactory.getLogger(ComfortSensorAdapter.class);

    private final ImageLoader imageLoader;
    private final OnSensorClickListener listener;
    /**
     * The adapter owns this list and never reassigns it. setItems rebuilds it in place, so no
     * caller list is held.
     */
    private final List<Station> items = new ArrayList<Station>();


    public ComfortSensorAdapter(Context context, List<Station> stations, OnSensorClickListener l) {
        this.listener = l;
        // The items field is set by its initializer before the constructor body runs, so setItems
        // can fill it here.
        setItems(stations);
        this.imageLoader = ImageLoaderFactory.getInstance(context.getApplicationContext());
    }

    public void setItems(List<Station> stations) {
        items.clear();
        // A null argument leaves the list empty.
        if(stations != null) {
            for(Station station : stations) {
                // Each weather station is inserted at index 0, so weather stations come first but
                // in the reverse of their input order, while the other stations keep their order.
                // For example, [S1, W1, S2, W2] gives [W2, W1, S1, S2].
                if(station.getType() == DeviceType.WEATHER) {
                    items.add(0, station);
                }else{
                    items.add(station);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return (null != items) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing, and getView then leaves
        // the cell unbound.
        return (null != items && position < items.size()) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return (null != items) ? position : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ComfortSensorItemView cell;
        // Recycled views are cast back to ComfortSensorItemView, so the root of the comfort layout
        // must be that class.
        if (null != convertView) {
            cell = (ComfortSensorItemView) convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cell = (ComfortSensorItemView) inflater.inflate(R.layout.sensor_slider_item_comfort, parent, false);
        }

        final Object o = getItem(position);
        if (o instanceof Station) {
            cell.bind((Station) o, listener, imageLoader);
        }

        return cell;

    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
