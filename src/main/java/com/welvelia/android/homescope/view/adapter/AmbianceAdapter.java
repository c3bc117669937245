/*
 * List adapter that shows ambiances as rows with a label, a brightness percentage and a colour
 * swatch, and passes taps on a row's delete button to an AmbianceClickListener. An unset ambiance
 * is drawn as the manual entry with no brightness, no swatch and no delete action. setItems
 * replaces the whole list, and the first row gets a different background from the rows after it.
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

public class AmbianceAdapter extends BaseAdapter {

    private static final Logger LOG = LoggerFactory.getLogger(AmbianceAdapter.class);

    private final Context context;

    /**
     * Starts empty so that getCount returns 0 before setItems is called.
     */
    private List<Ambiance> items = new ArrayList<Ambiance>();

    private AmbianceClickListener listener;

    public AmbianceAdapter(Context context) {
        this.context = context;
    }

    public void setListener(AmbianceClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<Ambiance> items) {
        // Keeps the caller's list itself, not a copy. No notifyDataSetChanged is issued here, so
        // callers refresh the view themselves.
        this.items = items;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getCount() {
        return this.items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are rebound in place, and each branch below resets the label, the
        // visibility of both extras and the delete listener. No state from the ambiance a row
        // showed before stays on it.
        if (null == convertView) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.ambiance_list_item, parent, false);
        }

        final Ambiance ambiance = (Ambiance) getItem(position);
        View btnDelete = convertView.findViewById(R.id.ambiance_btn_delete);
        TextView labelView = (TextView) convertView.findViewById(R.id.ambiance_label);
        TextView brightnessView = (TextView) convertView.findViewById(R.id.ambiance_brightness);
        View colorView = convertView.findViewById(R.id.ambiance_color);

        if(ambiance.isUnset()) {
            labelView.setText(convertView.getContext().getString(R.string.domain_automation_ambiance_label_manual));
            brightnessView.setVisibility(View.GONE);
            colorView.setVisibility(View.GONE);
            // Clearing the listener stops a recycled row from still deleting the ambiance it
            // showed before.
            btnDelete.setOnClickListener(null);
        } else {
            labelView.setText(ambiance.getLabel());
            // Brightness is on a 0 to 255 scale, and multiplying before dividing keeps integer
            // precision. For example, 128 gives 12800 / 255 = 50%, and 255 gives 100%.
            brightnessView.setText((100 * ambiance.getBrightness())/255 + "%");

            int color = ambiance.getColor();
            GradientDrawable colorDrawable = (GradientDrawable) colorView.getBackground();
            // ORing with 0xFF000000 forces full alpha, so 0x3366CC is drawn as opaque 0xFF3366CC.
            // The cast requires the swatch's background to be a GradientDrawable.
            colorDrawable.setColor(color | 0xFF000000);

            brightnessView.setVisibility(View.VISIBLE);
            colorView.setVisibility(View.VISIBLE);
            // The delete button reports the ambiance through onDeleteAmbianceClicked. The listener is
            // read at click time, so setListener after binding still applies.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onDeleteAmbianceClicked(ambiance);
                    }
                }
            });
        }

        // The background is set on every bind because a recycled view can move between the first
        // position and the later ones.
        if (position == 0) {
            convertView.setBackgroundResource(R.drawable.theme_link_panel);
        } else {
            convertView.setBackgroundResource(R.drawable.theme_link_panel_follower);
        }

        return convertView;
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
     * The host implements this to react to delete taps. It receives the ambiance bound to the
     * tapped row.
     */
    public interface AmbianceClickListener {
        void onDeleteAmbianceClicked(Ambiance ambiance);
    }
}
