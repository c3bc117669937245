/*
 * Spinner adapter over a flat list in which climate-sensor stations alternate with their comfort
 * indicators, each station followed by its indicator sub-items. Stations act as group headers that
 * cannot be chosen, and indicators are the rows that can be selected. findSensorAt walks back from
 * a position to the station that owns it. getEnabledPosition turns the n-th selectable row into a
 * list position, and findSubsensorPosition finds the indicator of a given type under a given
 * station. The closed spinner shows an indicator as a station-plus-indicator label, while the
 * dropdown shows the indicator name alone.
 */
package com.welvelia.android.homescope.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvelia.android.homescope.model.ComfortIndicator;
import com.welvelia.android.homescope.model.SensorValueType;
import com.welvelia.android.homescope.model.Station;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class SensorSpinnerAdapter extends BaseAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(SensorSpinnerAdapter.class);

    private final List<Object> items = new ArrayList<Object>();


    public int getEnabledPosition(int pos) {
        // Counts only enabled rows, meaning indicators, from zero and returns the list index of
        // the pos-th one, or -1 if there are fewer. For [S1, T, H, S2, T] the enabled indexes are
        // 1, 2 and 4, so pos 2 gives 4.
        int res = -1;
        int count = 0;

        for(int i = 0 ; i < items.size() && res == -1 ; ++i) {
            if(isEnabled(i)) {
                if(count == pos) {
                    res = i;
                } else {
                    ++count;
                }
            }
        }

        return res;
    }

    public int findSubsensorPosition(int stationId, SensorValueType type) {
        int res = -1;

        // Returns the first indicator whose type equals the given type and whose owning station
        // has deviceId equal to stationId, or -1 if none matches.
        for(int i = 0 ; i < items.size() && res == -1 ; ++i) {

            Object item = getItem(i);
            if(item instanceof ComfortIndicator) {
                if(((ComfortIndicator) item).getType().equals(type)) {
                    Station sensor = findSensorAt(i);
                    if(null != sensor && sensor.deviceId == stationId) {
                        res = i;
                    }
                }
            }

        }

        return res;
    }

    public View getSpinnerView(int position, View view, ViewGroup parent, boolean dropdown) {

        // get the view holder
        Context ctx = parent.getContext();

        SensorViewHolder holder;

        // Both row kinds share one layout with three text views, and each bind makes exactly one
        // of them visible, so any recycled view can be rebound as either kind.
        if(null == view) {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            view = inflater.inflate(R.layout.sensor_spinner_item_sensor_dropdown, parent, false);

            holder = new SensorViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (SensorViewHolder) view.getTag();
        }

        // get the content to display depending on the type
        Integer type = getItemType(position);
        // getItemType throws for any item that is neither a station nor an indicator, so only 0
        // and 1 reach this switch.
        switch (type) {
            case 0:     // sensor station
                Station sensor = (Station) getItem(position);

                holder.sensorName.setText(sensor.getDisplayName());

                holder.sensorName.setVisibility(View.VISIBLE);
                holder.selectedSubsensorName.setVisibility(View.GONE);
                holder.dropdownSubsensorName.setVisibility(View.GONE);

                break;

            case 1:     // sub sensor
                ComfortIndicator subsensor = (ComfortIndicator) getItem(position);
                // The indicator's display name comes from the label resource of its type.
                String subsensorName = ctx.getString(subsensor.getType().getLabelRes());

                if(dropdown) {
                    holder.dropdownSubsensorName.setText(subsensorName);

                    holder.sensorName.setVisibility(View.GONE);
                    holder.selectedSubsensorName.setVisibility(View.GONE);
                    holder.dropdownSubsensorName.setVisibility(View.VISIBLE);
                } else {
                    // The collapsed label formats the owning station's name together with the
                    // indicator name. If no station precedes the row, an empty station name is
                    // used.
                    Station sensorStation = findSensorAt(position);
                    subsensorName = ctx.getString(R.string.actionbar_sensor_spinner,
                            sensorStation != null ? sensorStation.getDisplayName() : "",
                            subsensorName);
                    holder.selectedSubsensorName.setText(subsensorName);

                    holder.sensorName.setVisibility(View.GONE);
                    holder.selectedSubsensorName.setVisibility(View.VISIBLE);
                    holder.dropdownSubsensorName.setVisibility(View.GONE);
                }

                break;

            default:
                break;
        }

        return view;
    }

    public void setSensors(List<Station> sensors) {
        this.items.clear();

        // Keeps only stations that have a climate sensor, each followed at once by all its
        // sub-items, which is the order that findSensorAt's backward search depends on. For
        // example, [A with T and H, B without climate] gives [A, T, H].
        for (Station sensor : sensors) {
            if (sensor.hasClimateSensor()) {
                items.add(sensor);
                for (ComfortIndicator subitem : sensor.listSubItems()) {
                    items.add(subitem);
                }
            }
        }

        // Observers are notified here, so callers do not need to refresh the view after
        // setSensors.
        super.notifyDataSetChanged();
    }


    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes list views check isEnabled for each row, and that check is how
        // station headers become unselectable.
        return false;
    }


    public ComfortIndicator getSubsensorAt(int position) {
        ComfortIndicator res = null;

        // A negative position gives null, and a position past the end throws from getItem.
        if(position >= 0) {
            Object item = getItem(position);
            if(item instanceof ComfortIndicator) {
                res = (ComfortIndicator) item;
            }
        }

        return res;
    }

    public Station findSensorAt(int position) {
        Station res = null;

        // Walks backwards to the nearest Station. For an indicator that is its owning header, and
        // a station position returns the station itself. If no station is found before index 0,
        // the result is null.
        while(position >= 0) {
            Object item = getItem(position);
            if(item instanceof Station) {
                res = (Station) item;
                break;
            }
            --position;
        }

        return res;
    }

    public int getItemType(int position) {
        int res = -1;

        Object item = getItem(position);

        // Returns 0 for a station and 1 for an indicator, and these are the codes getSpinnerView
        // and isEnabled switch on.
        if(item instanceof Station) {
            res = 0;
        } else if(item instanceof ComfortIndicator) {
            res = 1;
        } else {
            throw new IllegalStateException("type of item " + position + " (" + item.getClass().getSimpleName() + ") is unhandled by this SensorSpinnerAdapter");
        }

        return res;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {
        return getSpinnerView(position, view, parent, true);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return getSpinnerView(position, view, parent, false);
    }

    @Override
    public int getViewTypeCount() {
        // A single view type is enough because both row kinds share one layout and switch
        // visibility.
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {

        int res = getItemType(position);
        // Only type 1 (indicators) is enabled. getItemType throws before the default branch could
        // apply.
        switch(res) {
            case 0:
                res = 0;
                break;

            case 1:
                res = 1;
                break;

            default:
                res = -1;
                break;
        }

        return res == 1;
    }


    /**
     * Caches the three text views of the shared layout for reuse across binds.
     */
    class SensorViewHolder {

        // dropdown item
        public final TextView sensorName;
        public final TextView selectedSubsensorName;
        public final TextView dropdownSubsensorName;

        public SensorViewHolder(View view) {
            sensorName = (TextView) view.findViewById(R.id.sensor_dropdown_name);
            selectedSubsensorName = (TextView) view.findViewById(R.id.subsensor_type_selected_name);
            dropdownSubsensorName = (TextView) view.findViewById(R.id.subsensor_type_dropdown_name);
        }
    }
}
