/*
 * Supplies HomeDomain items to an AdapterView as image cells. Each cell shows the item's wheel
 * icon over a shared wheel background, with one fixed tint, and carries the item as its tag.
 * setItems replaces the backing list and tells the view to refresh. A null list counts as empty.
 */
package com.welvelia.android.homescope.view.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welvelia.android.homescope.model.HomeDomain;
import com.welvelia.android.theme.widget.SFRImageView;

import java.util.ArrayList;
import java.util.List;

import pt.meo.android.smarthome.R;

public class WheelAdapter extends BaseAdapter {

    private List<HomeDomain> items = new ArrayList<>();

    public int indexOfItem (HomeDomain domain) {
        return items.indexOf(domain);
    }

    public HomeDomain itemAt(int position) {
        // Returns null for any position at or past getCount; for example, position 3 with three
        // items gives null.
        return position < getCount() ? items.get(position) : null;
    }

    public void setItems(List<HomeDomain> items) {
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return itemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        SFRImageView imageView;
        if (convertView != null) {
            imageView = (SFRImageView) convertView;
            // A recycled cell may still be selected from the item it showed before, so the flag is
            // cleared before reuse.
            imageView.setSelected(false);
        } else {
            // Background and scale type are set only when a cell is first made; recycled cells
            // keep them.
            imageView = new SFRImageView(context);
            imageView.setBackgroundResource(R.drawable.wheels);
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        }
        imageView.setColorFilter(ContextCompat.getColor(context, R.color.home_selectable_wheel_icon));
        imageView.setImageResource(items.get(position).getWheelIcon());
        // Code holding only the view can read back its HomeDomain through this tag.
        imageView.setTag(items.get(position));

        return imageView;
    }
}
