/*
 * Grid adapter that lays out home domains as a menu and marks the selected domain as checked. The
 * list size and 1 are passed to GridAdapter at construction, and getView reads each domain by its
 * row while ignoring col. setSelectedItem moves the check mark and rebinds the grid.
 */
package com.welvelia.android.homescope.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;

import com.welvelia.android.adapter.GridAdapter;
import com.welvelia.android.homescope.model.HomeDomain;

import java.util.List;

import pt.meo.android.smarthome.R;

public class TabletMenuAdapter extends GridAdapter {

    private final List<HomeDomain> items;
    private final Context context;
    private HomeDomain selectedItem = null;

    public TabletMenuAdapter(List<HomeDomain> items, Context context) {
        super(items.size(), 1);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemId(int row, int col) {
        return 0;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int row, int col, View view, ViewGroup parent) {

        FrameLayout container;
        if (null != view) {
            container = (FrameLayout) view;
        } else {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            container = (FrameLayout) inflater.inflate(R.layout.tablet_menu_item, parent, false);
        }

        final HomeDomain item = items.get(row);
        CheckedTextView itemText = (CheckedTextView) container.findViewById(R.id.tablet_menu_item_text);
        // The menu icon goes in the top drawable slot, above the label.
        itemText.setCompoundDrawablesWithIntrinsicBounds(0, item.getMenuIcon(), 0, 0);
        itemText.setText(item.getLabelRes());

        // Selection is compared by identity, so the selected item must be the same instance as the
        // list entry, not an equal copy.
        if (item == this.selectedItem) {
            itemText.setChecked(true);
        } else {
            itemText.setChecked(false);
        }

        // The domain is stored as the view's tag, so code that holds the view can read back which
        // domain it shows.
        container.setTag(item);

        return container;
    }

    public void setSelectedItem(HomeDomain item) {
        this.selectedItem = item;
        // Rebinding every cell moves the check mark to the new item, and passing null leaves no
        // cell checked.
        notifyDataSetChanged();
    }


    @Override
    public int getViewTypeCount() {
        return 1;
    }

}
