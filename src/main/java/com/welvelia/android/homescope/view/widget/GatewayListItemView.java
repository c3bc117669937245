/*
 * One item in the gateway status list: an icon, a name and a status line. Callers pick
 * bindIconResource or bindIconDrawable by icon source, both ending in bindText, and the child
 * views come from onFinishInflate.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pt.meo.android.smarthome.R;

public class GatewayListItemView extends LinearLayout {
    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(GatewayListItemView.class);

    private TextView nameText;
    private TextView statusText;
    private ImageView iconView;

    public GatewayListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        iconView = (ImageView) findViewById(R.id.image);
        nameText = (TextView) findViewById(R.id.name);
        statusText = (TextView) findViewById(R.id.status);
    }

    private void bindText(String name, String status, boolean alert) {
        nameText.setText(name);
        statusText.setText(status);
        // Alert only ever applies the red colour; a false alert leaves whatever colour the status
        // text already has.
        if (alert) {
            statusText.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_color_sfr_red));
        }
    }

    public void bindIconResource(int iconResid, String name, String status, boolean alert, int color) {
        // An id of 0 leaves the current icon and its tint untouched; otherwise the colour becomes
        // a filter over the new image.
        if (iconResid != 0) {
            iconView.setImageResource(iconResid);
            iconView.setColorFilter(color);
        }

        bindText(name, status, alert);
    }

    public void bindIconDrawable(Drawable iconDrawable, String name, String status, boolean alert) {
        // A null drawable keeps the current icon, and no tint is applied on this path.
        if (iconDrawable != null) {
            iconView.setImageDrawable(iconDrawable);
        }

        bindText(name, status, alert);
    }
}
