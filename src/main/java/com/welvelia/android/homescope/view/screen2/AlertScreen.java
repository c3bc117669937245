/*
 * Shows the details of one alert: its picture, description and date, then its recipients and
 * attached videos, each inflated as rows into a LinearLayout. setAlert fills all of these and
 * makes the content block visible. Until it is called the block stays hidden and the delete button
 * reports nothing. The back and delete buttons are handled by this screen's onClick and forwarded
 * to listeners set from outside, while each video row gets its own listener that reports its
 * VideoInfo. setBackClickListener also shows the back button and the tablet title. release removes
 * every click listener and drops the listener references.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.command.LoadingImageTarget;
import com.welvelia.android.homescope.model.ActionItem;
import com.welvelia.android.homescope.model.AlertConfig;
import com.welvelia.android.homescope.model.Announcement;
import com.welvelia.android.homescope.model.VideoInfo;
import com.welvelia.android.imageloader.ImageLoaderFactory;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.util.ArrayList;

import pt.meo.android.smarthome.R;

public class AlertScreen extends BaseScreen implements View.OnClickListener {

    /** Logger. */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(AlertScreen.class);

    /** Application. */
    private final HomescopeApplication app;

    /** Content layout. */
    private final View alertBlock;

    /** Image View. */
    private final LoadingImageTarget alertItem;
    /** Name. */
    private final TextView alertName;
    /** Time. */
    private final TextView alertTime;

    /** Recipient list. */
    private final View recipientsBlock;
    /**
     * Recipient rows are inflated into this container by setAlert; recipientsBlock wraps it and is
     * hidden when the alert has no options.
     */
    private final LinearLayout recipientsList;

    /** Videos list. */
    private final View videosBlock;
    /**
     * Video rows are inflated into this container by setAlert; release walks its children to
     * remove their click listeners.
     */
    private final LinearLayout videosList;
    /**
     * Each setAlert call appends the image target of every video row it builds. The list is
     * cleared only in release, so calling setAlert twice leaves the targets from both calls in it.
     */
    private final ArrayList<LoadingImageTarget> recordItems = new ArrayList<LoadingImageTarget>();

    /** Delete button. */
    private final Button deleteButton;

    /** Back button. */
    private final ImageView backButton;

    /** Tablet title. */
    private final View titleTablet;

    /** The alert. */
    private Announcement alert = null;

    /**
     * Stays null until setBackClickListener is called, and while it is null back clicks are
     * ignored.
     */
    private OnBackClickListener backClickListener = null;

    /** Click listener on records. */
    private OnRecordClickListener recordClickListener;

    /** Listener on delete alert click. */
    private OnAlertDeleteListener deleteClickListener = null;

    // ---------------------------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------------------------

    public AlertScreen(Activity activity, LayoutInflater inflater, ViewGroup frame) {
        // BaseScreen inflates alert_screen into this.view, which every lookup below searches.
        super(activity, inflater, frame, R.layout.alert_screen);


        // Find and configure views.
        // ----------------------------

        app = (HomescopeApplication) activity.getApplication();

        alertBlock = this.view.findViewById(R.id.alert_block);
        // The content stays hidden until setAlert has data to show.
        alertBlock.setVisibility(View.GONE);

        View alertImageLayout = this.view.findViewById(R.id.alert_item);
        // The image target wraps the image_layout found inside the alert_item view, not the whole
        // screen.
        alertItem = new LoadingImageTarget(alertImageLayout.findViewById(R.id.image_layout));

        alertName = (TextView) this.view.findViewById(R.id.alert_name);
        alertTime = (TextView) this.view.findViewById(R.id.alert_time);

        recipientsBlock = this.view.findViewById(R.id.alert_recipients);
        recipientsList = (LinearLayout) this.view.findViewById(R.id.alert_recipients_list);

        videosBlock = this.view.findViewById(R.id.alert_videos);
        videosList = (LinearLayout) this.view.findViewById(R.id.alert_videos_list);

        deleteButton = (Button) this.view.findViewById(R.id.delete_btn);
        // Both buttons send their clicks to this screen's onClick, which tells them apart by view
        // id.
        deleteButton.setOnClickListener(this);

        backButton  = (ImageView) this.view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);

        titleTablet = this.view.findViewById(R.id.domain_content_title_tablet);
        // The title TextView is looked up inside the tablet title view, so it is the title of that
        // header.
        final TextView title = (TextView) titleTablet.findViewById(R.id.title);
        title.setText(R.string.domain_alert_title_details);
    }


    // ---------------------------------------------------------------------------------------------------------------
    // Setters
    // ---------------------------------------------------------------------------------------------------------------

    public void setAlert(Announcement alert) {

        // The alert is kept so that a later delete click can pass it to the listener.
        this.alert = alert;
        this.alertBlock.setVisibility(View.VISIBLE);

        alertName.setText(alert.getDescription());
        alertTime.setText(alert.getDate());
        final String imageUrl = alert.getPicture();
        // An empty or null URL skips the load.
        if (!TextUtils.isEmpty(imageUrl)) {
            alertItem.imageUrl = imageUrl;
            // The picture is resized to the alert_item_image_w and alert_item_image_h dimensions,
            // read in pixels.
            ImageLoaderFactory.getInstance( activity)
                    .load(imageUrl)
                    .resize(app.getResources().getDimensionPixelSize(R.dimen.alert_item_image_w),
                            app.getResources().getDimensionPixelSize(R.dimen.alert_item_image_h))
                    .into(alertItem);
        } else {
            // INVISIBLE rather than GONE keeps the image's space in the layout.
            alertItem.imageView.setVisibility(View.INVISIBLE);
        }


        // The inflater is fetched from the activity so the rows are inflated against the activity
        // context.
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Recipients
        // -----------------------------------
        final int nbRecipients = alert.getOptions().size();
        if (nbRecipients > 0) {
            // Rows from a previously shown alert are removed before the new ones are added.
            recipientsList.removeAllViews();
            View lastSeparator = null;
            for (ActionItem option : alert.getOptions()) {
                // The parent is passed so the row gets layout params from the list, but
                // attachToRoot is false because addView attaches it below.
                View rowView = inflater.inflate(R.layout.recipient_item, this.recipientsList, false);
                ((TextView) rowView.findViewById(R.id.recipient_type)).setText(AlertConfig.MsisdnType.getMsisdnTypeRes( option.getActionType()));
                ((TextView) rowView.findViewById(R.id.recipient_value)).setText(option.getValue());
                // After the loop this holds only the separator of the last row.
                lastSeparator = rowView.findViewById(R.id.separateur);
                recipientsList.addView(rowView);
            }
            // Hiding the last separator avoids a trailing divider; with three options, rows one
            // and two keep theirs and row three's is hidden.
            if ( lastSeparator != null) lastSeparator.setVisibility(View.GONE);
            recipientsBlock.setVisibility(View.VISIBLE);
        } else {
            recipientsBlock.setVisibility(View.GONE);
        }


        // Videos
        // -----------------------------------

        final int nbVideos = alert.getDetails().size();
        if (nbVideos > 0) {

            // Focus moving down from the back button is directed to the view with id
            // recording_item_layout; this is only set when there are videos.
            backButton.setNextFocusDownId(R.id.recording_item_layout);

            videosList.removeAllViews();

            // The headers are built once per setAlert and shared by every thumbnail request below.
            com.bumptech.glide.load.model.Headers headers = app.getApiService().buildHeaders();

            boolean firstItem = true;
            for (final VideoInfo video : alert.getDetails()) {
                View rowView = inflater.inflate(R.layout.record_item, this.videosList, false);

                LoadingImageTarget imgItem = new LoadingImageTarget(rowView.findViewById(R.id.image_layout));
                // Rows are made focusable so key navigation can reach them.
                rowView.setFocusable(true);

                ((TextView) rowView.findViewById(R.id.record_name)).setText(video.getName());
                ((TextView) rowView.findViewById(R.id.record_time)).setText(video.getDate());

                final String videoImageUrl = video.getPictureUrl();
                if (!TextUtils.isEmpty(videoImageUrl)) {
                    imgItem.imageUrl = videoImageUrl;
                    // Wrapping the URL in a GlideUrl with the headers makes the thumbnail request
                    // send those headers.
                    com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(videoImageUrl, headers);
                    ImageLoaderFactory.getInstance( activity)
                            .load(glideUrl)
                            .resize(app.getResources().getDimensionPixelSize(R.dimen.video_item_image_w),
                                    app.getResources().getDimensionPixelSize(R.dimen.video_item_image_h))
                            .into(imgItem);
                } else {
                    imgItem.imageView.setVisibility(View.INVISIBLE);
                }
                recordItems.add(imgItem);

                // The first row gets the theme_link_panel background and moves focus up to the
                // back button; later rows get the follower background, so three videos give panel,
                // follower, follower.
                if (firstItem) {
                    rowView.setBackgroundResource(R.drawable.theme_link_panel);
                    rowView.setNextFocusUpId(R.id.back_btn);
                    firstItem = false;
                } else {
                    rowView.setBackgroundResource(R.drawable.theme_link_panel_follower);
                }

                // The listener captures its row's video and reads recordClickListener at click
                // time, so a listener set after setAlert still gets clicks.
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (recordClickListener != null) recordClickListener.onRecordClick(video);
                    }
                });

                videosList.addView(rowView);
            }
            videosBlock.setVisibility(View.VISIBLE);
        } else {
            videosBlock.setVisibility(View.GONE);
        }
    }

    /**
     * Sets who receives delete clicks; null turns delete reporting off.
     */
    public void setListener(OnAlertDeleteListener listener) {
        this.deleteClickListener = listener;
    }

    public void setBackClickListener( OnBackClickListener listener) {
        backClickListener = listener;
        // Setting a back listener also makes the back button and the tablet title visible.
        backButton.setVisibility(View.VISIBLE);
        titleTablet.setVisibility(View.VISIBLE);
    }

    public void setRecordClickListener( OnRecordClickListener listener) {
        recordClickListener = listener;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Interface View.OnClickListener
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Only the back and delete buttons are registered with this listener; any other id falls
        // through the switch.
        switch (v.getId()) {
            case R.id.back_btn:
                if ( backClickListener != null) backClickListener.onBackClick();
                break;
            case R.id.delete_btn:
                // alert stays null until setAlert runs, so a delete click before then is dropped.
                if ( deleteClickListener != null && alert != null) deleteClickListener.onDeleteClick(alert);
                break;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Release
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public void release() {
        super.release();
        int nb = videosList.getChildCount();
        // Each video row's anonymous listener refers back to this screen, so the listeners are
        // removed one by one.
        for (int i=0 ; i<nb ; i++) videosList.getChildAt(i).setOnClickListener(null);
        backButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        recordItems.clear();
        backClickListener = null;
        recordClickListener = null;
        deleteClickListener = null;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Inner classes
    // ---------------------------------------------------------------------------------------------------------------

    public interface OnAlertDeleteListener {
        /**
         * Receives the alert currently shown when delete is clicked.
         */
        void onDeleteClick(Announcement alert);
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    public interface OnRecordClickListener {
        /**
         * Receives the VideoInfo of the clicked video row.
         */
        void onRecordClick(VideoInfo video);
    }

}
