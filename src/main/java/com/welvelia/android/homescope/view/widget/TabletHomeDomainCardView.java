/*
 * A card with a title and a body that switches between a loading view and caller-supplied content.
 * onFinishInflate finds the three children. setContent and setLoading each make one of the two
 * body views visible and hide the other.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.meo.android.smarthome.R;

/**
 * Card view with title, used in tablet home screen
 */
public class TabletHomeDomainCardView extends LinearLayout {

    private TextView titleView;
    private LinearLayout contentLayout;
    private DomainLoadingView loadingView;

    public TabletHomeDomainCardView(Context context) {
        super(context);
    }

    public TabletHomeDomainCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Callers that add views here directly do not change which body view is visible.
     */
    public ViewGroup getContentContainer() {
        return contentLayout;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView) findViewById(R.id.title);
        loadingView = (DomainLoadingView) findViewById(R.id.tablet_home_loading_view);
        contentLayout = (LinearLayout) findViewById(R.id.tablet_home_item_content);
    }


    public void setContent(View contentView) {
        // Replaces any earlier content, so the card holds at most one content view.
        contentLayout.removeAllViews();
        contentLayout.addView(contentView);
        loadingView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
    }


    /**
     * The existing content is kept but hidden, so a later setContent swaps it out.
     */
    public void setLoading(int messageRes) {
        loadingView.setLoadingText(messageRes);
        contentLayout.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void setTitle(int titleRes) {
        titleView.setText(titleRes);
    }



}
