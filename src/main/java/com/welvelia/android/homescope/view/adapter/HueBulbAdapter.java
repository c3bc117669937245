/*
 * Spinner adapter for picking a Hue bulb. A default entry sits at position 0, followed by the
 * devices, so every device position is one higher than its index in the list. The closed spinner
 * and the dropdown share the same layout and binding.
 */
package com.welvelia.android.homescope.view.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Device;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class HueBulbAdapter extends BaseAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(HueBulbAdapter.class);

    /**
     * Starts empty, so getCount is 1 (the default entry alone) before setItems is called.
     */
    private List<Device> items = new ArrayList<Device>();
    private final Context context;

    public HueBulbAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Device> items) {
        // Keeps the caller's list by reference. The list must not be null, because getCount reads
        // its size.
        this.items = items;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        // Adds one row for the default entry. With two devices the count is 3, and positions 1 and
        // 2 map to list indexes 0 and 1.
        return this.items.size() + 1;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getView(position, view, parent);
    }

    @Override
    public Object getItem(int position) {
        // Position 0 yields null, which getView draws as the default label. Any other position
        // maps to index position - 1.
        return position == 0 ? null : items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (null == view) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            view = inflater.inflate(R.layout.hue_bulb_spinner_item, parent, false);
        }

        TextView nameView = (TextView) view.findViewById(R.id.hue_bulb_name);
        Device device = (Device) getItem(position);
        if(null == device) {
            // The default label string is parsed as HTML, so markup in that resource is shown as
            // styled text.
            nameView.setText(Html.fromHtml(context.getString(R.string.domain_automation_ambiance_edit_hue_selector_default)));
        } else {
            nameView.setText(device.getDisplayName());
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

}
