/*
 * Spinner adapter for choosing an ambiance. Each view holds both a collapsed "selected" half and a
 * dropdown half, and getSpinnerView shows one and hides the other depending on which Spinner
 * callback asked. A view holder kept in the view tag avoids repeated findViewById lookups.
 * addManualAmbiance puts an unset (manual) ambiance at index 0, replacing one already there
 * instead of stacking a second in front.
 */
package com.welvelia.android.homescope.view.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Ambiance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class AmbianceSpinnerAdapter extends BaseAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(AmbianceSpinnerAdapter.class);

    private List<Ambiance> items;

    public AmbianceSpinnerAdapter(Context context, List<Ambiance> items) {
        // A null list becomes a new empty ArrayList, which supports the inserts that
        // addManualAmbiance makes.
        if(null == items) {
            setItems(new ArrayList<Ambiance>());
        } else {
            setItems(items);
        }
    }

    public View getSpinnerView(int position, View view, ViewGroup parent, boolean dropDown) {
        AmbianceItemViewHolder holder;

        // The holder is created only when a view is first inflated. Recycled views reuse the
        // holder from their tag, so every view passed back must have been inflated here.
        if(null == view) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(R.layout.ambiance_spinner_item, parent, false);

            holder = new AmbianceItemViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (AmbianceItemViewHolder) view.getTag();
        }

        Ambiance ambiance = items.get(position);

        // Both halves exist in every view, so a recycled view can serve either getView or
        // getDropDownView. Only the half that matches the call is made visible.
        holder.selectedView.setVisibility(dropDown ? View.GONE : View.VISIBLE);
        holder.dropdownView.setVisibility(dropDown ? View.VISIBLE : View.GONE);

        // Only the visible half is filled in, and the hidden half keeps whatever it was last bound
        // with.
        TextView labelView = dropDown ? holder.dropdownLabel : holder.selectedLabel;
        TextView brightnessView = dropDown ? holder.dropdownBrightness : holder.selectedBrightness;
        View colorView = dropDown? holder.dropdownColor : holder.selectedColor;

        if(ambiance.isUnset()) {
            labelView.setText(parent.getContext().getString(R.string.domain_automation_ambiance_label_manual));
            brightnessView.setVisibility(View.GONE);
            colorView.setVisibility(View.GONE);
        } else {
            labelView.setText(ambiance.getLabel());
            // Brightness on a 0 to 255 scale becomes a percentage. For example, 64 gives 6400 /
            // 255 = 25%.
            brightnessView.setText((100 * ambiance.getBrightness())/255 + "%");

            int color = ambiance.getColor();
            GradientDrawable colorDrawable = (GradientDrawable) colorView.getBackground();
            // Forces full alpha so the swatch is opaque, and the cast requires the background to
            // be a GradientDrawable.
            colorDrawable.setColor(color | 0xFF000000);

            brightnessView.setVisibility(View.VISIBLE);
            colorView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void addManualAmbiance(Ambiance manual) {
        // A null argument makes a new Ambiance with id -1 as the manual entry. A non-null argument
        // must already be unset, or an IllegalArgumentException is thrown before the list changes.
        if(null == manual) {
            manual = new Ambiance();
            manual.setAmbianceId(-1L);
        } else if(!manual.isUnset()) {
            throw new IllegalArgumentException("'manual' must be a manual ambiance");
        }

        // If the list is empty or index 0 holds a set ambiance, the manual entry is inserted in
        // front and the others shift down. Otherwise the manual entry at index 0 is replaced. For
        // example, [A, B] becomes [M, A, B], and a second call gives [M2, A, B].
        if(items.isEmpty() || !items.get(0).isUnset()) {
            items.add(0, manual);
        } else {
            items.set(0, manual);
        }

    }


    public void setItems(List<Ambiance> items) {
        // The caller's list is kept and later changed in place by addManualAmbiance, so it must
        // support add and set at index 0. Observers are not notified here.
        this.items = items;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Matches through Ambiance.equals via List.indexOf and returns -1 when the ambiance is absent.
     * Callers must check for -1 before selecting.
     */
    public int indexOfAmbiance(Ambiance ambiance) {
        return items.indexOf(ambiance);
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
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Holds the views of both halves, so one inflated layout can be rebound as either a selected
     * row or a dropdown row.
     */
    class AmbianceItemViewHolder {

        // currently selected item
        private final View selectedView;
        public final TextView selectedLabel;
        public final TextView selectedBrightness;
        public final View selectedColor;

        // dropdown item
        private final View dropdownView;
        public final TextView dropdownLabel;
        public final TextView dropdownBrightness;
        public final View dropdownColor;

        public AmbianceItemViewHolder(View view) {
            selectedView = view.findViewById(R.id.ambiance_spinner_item_selected);
            dropdownView = view.findViewById(R.id.ambiance_spinner_item_dropdown);

            selectedLabel = (TextView) view.findViewById(R.id.ambiance_spinner_item_selected_label);
            selectedBrightness = (TextView) view.findViewById(R.id.ambiance_spinner_item_selected_brightness);
            selectedColor = view.findViewById(R.id.ambiance_spinner_item_selected_color);

            dropdownLabel = (TextView) view.findViewById(R.id.ambiance_spinner_item_dropdown_label);
            dropdownBrightness = (TextView) view.findViewById(R.id.ambiance_spinner_item_dropdown_brightness);
            dropdownColor = view.findViewById(R.id.ambiance_spinner_item_dropdown_color);
        }

        @Override
        public String toString() {
            return "AmbianceItemViewHolder{" +
                    "selectedView=" + selectedView +
                    ", dropdownView=" + dropdownView +
                    ", selectedLabel=" + selectedLabel +
                    ", selectedBrightness=" + selectedBrightness +
                    ", selectedColor=" + selectedColor +
                    ", dropdownLabel=" + dropdownLabel +
                    ", dropdownBrightness=" + dropdownBrightness +
                    ", dropdownColor=" + dropdownColor +
                    '}';
        }
    }
}
