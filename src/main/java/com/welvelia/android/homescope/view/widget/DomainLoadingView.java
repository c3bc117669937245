/*
 * Displays a loading message chosen by string resource; the text view is looked up once inflation
 * finishes.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.meo.android.smarthome.R;

public class DomainLoadingView extends RelativeLayout {
    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainLoadingView.class);

    private TextView loadingText = null;

    public DomainLoadingView(Context context) {
        super(context);
    }

    public DomainLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        loadingText = (TextView) findViewById(R.id.domain_loading);
    }

    /**
     * Takes a string resource id; a call before onFinishInflate fails because loadingText is still
     * null.
     */
    public void setLoadingText(int res) {
        loadingText.setText(res);
    }
}
