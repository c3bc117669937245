/*
 * A themed dialog whose custom content offers two optional actions, "view" and "delete". The
 * constructor inflates the content at once, so both setters can find their text views right after
 * construction. Each setter shows or hides its row depending on whether a message resource is
 * given, then attaches the listener. clearButtonListeners detaches these two listeners as well as
 * the base dialog's.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.welvelia.android.theme.widget.ThemeDialog;

import pt.meo.android.smarthome.R;

/**
 * HomeView deletion dialog box with additional view button
 */
public class HomeViewDeleteDialog extends ThemeDialog {

    public HomeViewDeleteDialog(Context context) {
        // Falls back to the default dialog style.
        this(context, R.style.Theme_SFR_Dialog);
    }

    public HomeViewDeleteDialog(Context context, int themeResId) {
        super(context, themeResId);

        inflateContent(context);
    }

    @Override
    public void clearButtonListeners() {
        super.clearButtonListeners();

        findViewById(R.id.home_view_delete_dialog_view).setOnClickListener(null);
        findViewById(R.id.home_view_delete_dialog_delete).setOnClickListener(null);
    }

    public void inflateContent(Context context) {


        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the content panel for its layout params but not attached. setCustomView
        // places it.
        View contentView = li.inflate(R.layout.home_view_delete_dialog, getContentPanel(), false);


        setCustomView(contentView);
    }

    public void setViewMessage(int viewMsgResId, View.OnClickListener viewClickListener) {

        TextView viewText = (TextView) findViewById(R.id.home_view_delete_dialog_view);

        // A resource id of 0 means no view action: the row and its separator are hidden. The
        // listener is attached in both cases.
        if (viewMsgResId != 0) {
            viewText.setText(viewMsgResId);
            viewText.setVisibility(View.VISIBLE);
            findViewById(R.id.home_view_delete_dialog_separator).setVisibility(View.VISIBLE);
        } else {
            viewText.setVisibility(View.GONE);
            findViewById(R.id.home_view_delete_dialog_separator).setVisibility(View.GONE);
        }

        viewText.setOnClickListener(viewClickListener);
    }

    public void setDeleteButton(int deleteMsgResId, View.OnClickListener deleteClickListener) {

        TextView deleteText = (TextView) findViewById(R.id.home_view_delete_dialog_delete);

        // Same rule as the view row: 0 hides the delete row. This row has no separator to toggle.
        if (deleteMsgResId != 0) {
            deleteText.setText(deleteMsgResId);
            deleteText.setVisibility(View.VISIBLE);
        } else {
            deleteText.setVisibility(View.GONE);
        }

        deleteText.setOnClickListener(deleteClickListener);
    }

}
