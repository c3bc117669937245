/*
 * Shows recordings in a list through a RecordingAdapter and reports taps to a RecordListener. A
 * short tap selects a record with playAlternative false, and a long press selects it with true.
 * setRecords replaces the data, and updateRecord removes one entry by id. release clears
 * thumbnails and detaches the adapter and item listeners.
 */
package com.welvelia.android.homescope.view.screen2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelia.android.homescope.Domwatch;
import com.welvelia.android.homescope.model.Recording;
import com.welvelia.android.homescope.view.adapter.RecordingAdapter;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.List;

import pt.meo.android.smarthome.R;

public class RecordScreen extends BaseScreen implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(RecordScreen.class);

    private final TextView titleView;
    private final ListView recordList;
    private RecordingAdapter adapter;

    private RecordListener listener;

    public interface RecordListener {
        public void onRecordSelected(Recording recording, boolean playAlternative);
    }

    public RecordScreen(Domwatch domwatch, LayoutInflater inflater, ViewGroup parent) {
        super(domwatch, inflater, parent, R.layout.recording_screen);
        titleView = (TextView) view.findViewById(R.id.title);
        // The title view may be absent from the layout, so it is only set when found.
        if(titleView != null) {
            titleView.setText(R.string.domain_record_title);
        }
        adapter = new RecordingAdapter(domwatch);
        recordList = (ListView) view.findViewById(R.id.list_record);
        // A null divider removes the separators between rows.
        recordList.setDivider(null);
        recordList.setAdapter(adapter);
        recordList.setOnItemClickListener(this);
        recordList.setOnItemLongClickListener(this);
    }

    public void setRecords(List<Recording> recordings) {
        adapter.setRecords(recordings);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes the record with that id from the adapter. The list is only refreshed when the
     * adapter reports that something was removed.
     */
    public void updateRecord(long recordingId) {
        boolean updated = adapter.removeRecord(recordingId);
        if(updated) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        RecordListener current = listener;
        if(current != null) {
            // The position is resolved through the adapter, which may return null; in that case
            // nothing is reported.
            Recording record = adapter.getRecord(position);
            if(record != null) {
                current.onRecordSelected(record, false);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        boolean consumed = false;
        RecordListener current = listener;
        if(current != null) {
            Recording record = adapter.getRecord(position);
            if(record != null) {
                current.onRecordSelected(record, true);
                consumed = true;
            }
        }
        // True only when a record was delivered; otherwise the list treats the long press as not
        // handled.
        return consumed;
    }

    @Override
    public void release() {
        super.release();
        if(adapter != null) {
            adapter.clearThumbnails();
        }
        // The adapter is dropped after its thumbnails are cleared, and the list's adapter is also
        // set to null so neither holds the other.
        adapter = null;
        recordList.setAdapter(null);
        recordList.setOnItemClickListener(null);
        recordList.setOnItemLongClickListener(null);
    }
}
