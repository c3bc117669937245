/*
 * Shows a header message above a list of application items; the caller supplies the list adapter
 * through setAdapter, and release detaches it.
 */
package com.welvelia.android.theme.common.view.screen;

import pt.meo.android.smarthome.R;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelia.android.theme.helper.ThemeUtils;
import com.welvelia.android.theme.ui.BaseToolbarManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  {@code ApplicationScreen} extends {@link BaseScreen} and uses a
 *  {@link android.support.v7.widget.RecyclerView.Adapter}, while setting header title message, to display
 *  a list of application items.
 */
public class ApplicationScreen extends BaseScreen {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationScreen.class);

    protected final RecyclerView recyclerView;

    public ApplicationScreen(Activity activity, LayoutInflater inflater, ViewGroup container, BaseToolbarManager manager) {
        super(activity, inflater, container, R.layout.theme_application_screen, manager);

        final TextView headerTextView = (TextView) this.view.findViewById(R.id.theme_application_header);
        // The header text is a formatted string resource with the brand name string inserted as
        // its argument.
        headerTextView.setText(activity.getString(R.string.theme_help_apps_message, activity.getString(R.string.theme_brand_name)));

        this.recyclerView = (RecyclerView) this.view.findViewById(R.id.theme_application_layout);
        ThemeUtils.applyBottomNavPadding(this.recyclerView);
        // A LinearLayoutManager built from only a context lays the items out in a single vertical
        // list.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.activity));
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    public void release() {
        super.release();

        // Setting a null adapter after the base release detaches the adapter, so the list no
        // longer holds a reference to it.
        this.recyclerView.setAdapter(null);
    }
}
