/*
 * List adapter for recordings. Each row shows a recording's name and date, and a thumbnail is
 * requested through an ImageViewUpdater at a size read from dimension resources. The record list
 * is held by reference and may be null, in which case the adapter is empty. removeRecord changes
 * that list in place, and clearThumbnails passes through to the loader's clear.
 */
package com.welvelia.android.homescope.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.ImageViewUpdater;
import com.welvelia.android.homescope.command.SnapshotSaver;
import com.welvelia.android.homescope.model.Recording;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

import pt.meo.android.smarthome.R;

public class RecordingAdapter extends BaseAdapter {


    private static final Logger LOG = LoggerFactory.getLogger(RecordingAdapter.class);

    private final LayoutInflater inflater;
    private final ImageViewUpdater thumbnailLoader;
    private final int thumbnailWidth;
    private final int thumbnailHeight;

    private List<Recording> records;

    public RecordingAdapter(Domwatch domwatch) {
        this.inflater = domwatch.getLayoutInflater();
        // The application's image loader must be a SnapshotSaver, or this cast throws
        // ClassCastException.
        SnapshotSaver snapshotSaver = (SnapshotSaver) ((HomescopeApplication) domwatch.getApplication()).getImageLoader();
        // The thumbnail size is read once, in pixels, and passed with every load request.
        this.thumbnailWidth = domwatch.getResources().getDimensionPixelSize(R.dimen.video_item_image_w);
        this.thumbnailHeight = domwatch.getResources().getDimensionPixelSize(R.dimen.video_item_image_h);
        thumbnailLoader = new ImageViewUpdater(snapshotSaver, 7);
    }

    public Recording getRecord(int position) {
        // Returns null when there are no records or when the position is past the end.
        return (null != records && position < records.size()) ? records.get(position) : null;
    }

    public void clearThumbnails() {
        thumbnailLoader.clear();
    }

    public void setRecords(List<Recording> recordings) {
        this.records = recordings;
    }

    public boolean removeRecord(long recordingId) {
        boolean res = false;

        if (null != records) {
            int recordIndex = -1;
            // The loop condition stops at the first match, so when ids are duplicated only the
            // first matching record is removed.
            for (int i = 0; i < records.size() && recordIndex == -1; i++) {
                if (records.get(i).recordingId == recordingId) {
                    recordIndex = i;
                }
            }

            if (recordIndex != -1) {
                // Removes by int index through List.remove(int), so the list must support removal.
                // No notifyDataSetChanged follows, so callers refresh the view themselves.
                records.remove(recordIndex);
                res = true;
            }
        }

        return res;
    }

    @Override
    public int getCount() {
        return (null != records) ? records.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.record_item, parent, false);
        }

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.recording_item_layout);

        // The background is set on every bind because recycled rows can change between the first
        // position and later ones.
        if (position == 0) {
            layout.setBackgroundResource(R.drawable.theme_link_panel);
        } else {
            layout.setBackgroundResource(R.drawable.theme_link_panel_follower);
        }

        // getView is only called for positions below getCount, so getRecord returns a non-null
        // recording here.
        Recording recording = getRecord(position);
        ((TextView) view.findViewById(R.id.record_name)).setText(recording.getName());
        ((TextView) view.findViewById(R.id.record_time)).setText(recording.getDate());

        // The row view and the thumbnail size go to the loader on every bind, recycled rows
        // included.
        thumbnailLoader.loadImage(recording.getPicture(), view, thumbnailWidth, thumbnailHeight);

        return view;
    }


}
