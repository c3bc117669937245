/*
 * Shows either the most recent recording or a no-recording placeholder. Child views are found in
 * onFinishInflate, so showNoRecords and bindRecording work only after inflation. Each of the two
 * methods shows one of the records block and the placeholder and hides the other.
 */
package com.welvelia.android.homescope.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.model.Recording;

import pt.meo.android.smarthome.R;

public class DomainRecordingView extends RelativeLayout {
    /** Logger */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(DomainRecordingView.class);

    private View recordsView;
    private View lastRecordView;
    private View allRecordsView;
    private View noRecordView;
    private TextView lastRecordName;
    private TextView lastRecordTime;

    public DomainRecordingView(Context context) {
        super(context);
    }

    public DomainRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        recordsView = findViewById(R.id.records);
        lastRecordView = findViewById(R.id.last_record);
        allRecordsView = findViewById(R.id.all_records);
        noRecordView = findViewById(R.id.no_record);
        lastRecordName = (TextView) findViewById(R.id.last_record_name);
        lastRecordTime = (TextView) findViewById(R.id.last_record_time);
    }

    public void showNoRecords() {
        recordsView.setVisibility(GONE);
        noRecordView.setVisibility(VISIBLE);
    }

    /**
     * The same listener serves both the last-record row and the all-records link, so it must tell
     * them apart by the clicked view if their actions differ.
     */
    public void bindRecording(Recording recording, View.OnClickListener recordClickListener) {
        lastRecordView.setOnClickListener(recordClickListener);
        allRecordsView.setOnClickListener(recordClickListener);

        // Name and date are shown exactly as the recording returns them, with no formatting here.
        lastRecordName.setText(recording.getName());
        lastRecordTime.setText(recording.getDate());

        // Hiding the placeholder before showing the records block undoes an earlier showNoRecords
        // call.
        noRecordView.setVisibility(GONE);
        recordsView.setVisibility(VISIBLE);
    }
}
