/*
 * Draws a bottom overlay with play/pause, rewind and forward buttons, a seek bar and time labels,
 * and drives any MediaPlayerControl given to setMediaPlayer. setAnchorView inflates the layout,
 * binds its views and inserts this view into the anchor. show makes it visible, starts a
 * self-rescheduling progress message and schedules a hide message, both handled by
 * ControllerHandler (1 hide, 2 progress). Most paths call the player without a null check, so
 * setMediaPlayer must come before show, key input or clicks once the view is anchored.
 */
package com.welvelia.android.homescope.enabler.media;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;

import com.welvelia.android.theme.seekbar.SFRSeekBar;

import java.lang.ref.SoftReference;
import java.util.Formatter;
import java.util.Locale;

import pt.meo.android.smarthome.R;

public class MediaControllerView extends FrameLayout {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(MediaControllerView.class);

    /**
     * Read by the handler, the key dispatch and every listener.
     */
    MediaController.MediaPlayerControl player;
    private final Context context;
    /**
     * Visibility as tracked by show and hide; the handler's progress loop checks this flag rather
     * than the view's visibility.
     */
    boolean showing;
    TextView timeView;
    TextView currentTimeView;
    /**
     * True from the first user-driven seek bar change until tracking stops; meanwhile
     * updateProgress leaves the views alone and the progress loop ends.
     */
    boolean dragging;
    /**
     * Created on the first show and reused after that.
     */
    private ControllerHandler handler = null;
    /**
     * Buffer behind formatter; formatTime clears it before each use.
     */
    StringBuilder formatBuilder;
    Formatter formatter;
    private View rootView;
    private SFRSeekBar progressBar;
    private ImageButton pauseButton;
    private ImageButton fastForwardButton;
    private ImageButton rewindButton;
    private final boolean showButtons;
    /**
     * When true, bindViews leaves the rewind and forward buttons at their layout visibility
     * instead of applying showButtons.
     */
    private boolean buttonsLocked;

    /**
     * Holds the view through a SoftReference, so messages that arrive after the view has been
     * collected do nothing.
     */
    private static class ControllerHandler extends Handler {
        private SoftReference<MediaControllerView> viewRef = null;

        private ControllerHandler(MediaControllerView view) {
            super();
            viewRef = new SoftReference<MediaControllerView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            MediaControllerView view = (viewRef != null) ? viewRef.get() : null;

            switch (msg.what) {
            case 1: // hide
                if (view != null) {
                    view.hide();
                }
                break;

            case 2: // progress
                if (view != null) {
                    int pos = view.updateProgress();
                    // The loop continues only while the controller is shown, not being dragged and
                    // the player is playing; the next show restarts it.
                    if (!view.dragging && view.showing && view.player.isPlaying()) {
                        msg = obtainMessage(2);
                        // Aligns the next update to the next whole second of playback: at position
                        // 12345 ms the delay is 1000 - 345 = 655 ms, so it fires near 13000 ms
                        // when the time label changes.
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                }
                break;
            }
        }
    }

    public MediaControllerView(final Context context) {
        this(context, true);
    }

    public MediaControllerView(final Context context, boolean showButtons) {
        super(context);
        this.context = context;
        this.showButtons = showButtons;
    }

    /**
     * Each view is looked up by id, and a missing one is left null and skipped here and in
     * setEnabled.
     */
    private void bindViews(final View view) {
        pauseButton = (ImageButton) view.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.requestFocus();
            pauseButton.setOnClickListener(clickListener);
        }

        fastForwardButton = (ImageButton) view.findViewById(R.id.ffwd);
        if (fastForwardButton != null) {
            fastForwardButton.setOnClickListener(forwardListener);
            if (!buttonsLocked) {
                // The rewind and forward buttons are hidden when the view was constructed with
                // showButtons false.
                fastForwardButton.setVisibility(showButtons ? VISIBLE : GONE);
            }
        }

        rewindButton = (ImageButton) view.findViewById(R.id.rew);
        if (rewindButton != null) {
            rewindButton.setOnClickListener(rewindListener);
            if (!buttonsLocked) {
                rewindButton.setVisibility(showButtons ? VISIBLE : GONE);
            }
        }

        progressBar = (SFRSeekBar) view.findViewById(R.id.mediacontroller_progress);
        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(seekListener);
            // The bar uses a 0 to 1000 scale, which updateProgress and the seek listener both
            // convert to and from milliseconds.
            progressBar.setMax(1000);
        }

        timeView = (TextView) view.findViewById(R.id.time);
        currentTimeView = (TextView) view.findViewById(R.id.time_current);
        formatBuilder = new StringBuilder();
        // The formatter writes into formatBuilder, so formatTime can empty the builder and reuse
        // it for each call.
        formatter = new Formatter(formatBuilder, Locale.getDefault());

    }

    /**
     * Inflated without a parent and bound on each call, so repeated setAnchorView calls rebind
     * fresh views to the same listeners.
     */
    protected View createView() {
        rootView =
                ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_media_controller, null);

        bindViews(rootView);

        return rootView;
    }

    /**
     * Show the controller on screen.
     *
     * @param timeout
     *            The timeout in milliseconds. Use 0 to make the controller remain visible indefinitely.
     */
    public void show(int timeout) {
        if (!showing) {
            updateProgress();
            setVisibility(VISIBLE);
            showing = true;
        }
        updatePlayPauseButton();
        Message msg;

        if (handler == null) {
            handler = new ControllerHandler(this);
        }

        // A progress update runs at once on every call, even while already showing.
        handler.sendEmptyMessage(2);
        if (timeout != 0) {
            msg = handler.obtainMessage(1);
            // Dropping the pending hide before queuing the new one restarts the countdown on each
            // interaction.
            handler.removeMessages(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Example: 3725000 ms gives 3725 s, so 1 h, 2 min and 5 s, formatted as "1:02:05"; 65000 ms
     * gives "01:05"; -1 ms truncates to 0 and gives "00:00".
     */
    String formatTime(int durationMs) {
        int totalSeconds = durationMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return (hours > 0) ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes,
                seconds).toString();
    }

    public void showDefault() {
        show(5000);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Pending progress messages are removed but a queued hide message is not. If setVisibility
     * throws IllegalArgumentException, showing is still cleared.
     */
    public void hide() {
        if (showing) {
            try {
                if (handler != null) {
                    handler.removeMessages(2);
                }
                setVisibility(GONE);
            } catch (IllegalArgumentException e) {
            }
            showing = false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        final boolean uniqueDown = (event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN);
        // Only the first key-down counts, so auto-repeats and the key-up fall through to the
        // show-and-dispatch path at the end.
        if (uniqueDown && ((keyCode == KeyEvent.KEYCODE_HEADSETHOOK) || (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                || (keyCode == KeyEvent.KEYCODE_SPACE))) {
            doPauseResume();
            show(5000);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // The stop key only pauses playback and is consumed on both down and up.
            if (player.isPlaying()) {
                player.pause();
                updatePlayPauseButton();
            }
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // Volume keys pass through without re-showing the controller.
            return super.dispatchKeyEvent(event);
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            hide();
            return true;
        }

        // Any other key re-shows the controller for 5 s before normal dispatch.
        show(5000);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns the position for the handler's delay, or 0 with no player or while dragging.
     */
    int updateProgress() {
        int position = 0;

        if ((player == null) || dragging) {
            return position;
        }

        position = player.getCurrentPosition();
        int duration = player.getDuration();
        if (progressBar != null) {
            // Example: position 30000 ms of 120000 ms gives 1000 * 30000 / 120000 = 250, a quarter
            // of the bar. An int product would overflow once position passes about 2147483 ms; a
            // duration of 0 or less leaves the bar unchanged.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = (1000L * position) / duration;
                progressBar.setProgress((int) pos);
            }
            int percent = player.getBufferPercentage();
            // The 0 to 100 buffer percentage is scaled by 10 to match the 0 to 1000 range.
            progressBar.setSecondaryProgress(percent * 10);
        }

        if (timeView != null) {
            timeView.setText(formatTime(duration));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formatTime(position));
        }

        return position;
    }

    /**
     * Does nothing before setAnchorView has inflated rootView. The icon shows the action a tap
     * will take: pause while playing, play otherwise.
     */
    void updatePlayPauseButton() {
        if (rootView == null) {
            return;
        }

        ImageButton pauseButton = (ImageButton) rootView.findViewById(R.id.pause);
        if (pauseButton == null) {
            return;
        }

        if (player.isPlaying()) {
            pauseButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            pauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    void doPauseResume() {
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.start();
        }
        updatePlayPauseButton();
    }

    /**
     * Set on this view by setAnchorView; a touch-down while showing hides it.
     */
    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN) && showing) {
                hide();
            }
            // Returning false leaves the event to onTouchEvent.
            return false;
        }
    };

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
            show(5000);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        show(5000);
        return true;
    }

    /**
     * Re-shows the controller but returns false, so the trackball event stays unconsumed.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(5000);
        return false;
    }

    /**
     * The anchor must be a ViewGroup. The new view tree replaces any old one, and touch handling
     * is set up before insertion.
     */
    public void setAnchorView(final View anchor) {
        removeAllViews();
        addView(createView());
        setOnTouchListener(touchListener);
        // Detaching from a current parent first is needed because addView rejects a child that
        // already has a parent.
        final ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(MediaControllerView.this);
        }
        // The controller spans the anchor's full width at the height of its content, aligned to
        // the bottom.
        final FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layout.gravity = Gravity.BOTTOM;
        ((ViewGroup) anchor).addView(MediaControllerView.this, layout);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (pauseButton != null) {
            pauseButton.setEnabled(enabled);
        }
        if (fastForwardButton != null) {
            fastForwardButton.setEnabled(enabled);
        }
        if (rewindButton != null) {
            rewindButton.setEnabled(enabled);
        }
        if (progressBar != null) {
            progressBar.setEnabled(enabled);
        }
        // A NullPointerException from the superclass call is swallowed after the child controls
        // have been updated.
        try {
            super.setEnabled(enabled);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Seeks on every user-driven change rather than only on release; duration is a long so
     * duration * v cannot overflow int.
     */
    private final SFRSeekBar.OnSeekBarChangeListener seekListener = new SFRSeekBar.OnSeekBarChangeListener() {
        long duration;

        @Override
        public void onStartTrackingTouch(SFRSeekBar bar) {
            // Stays up for an hour so the bar does not vanish mid-drag; onStopTrackingTouch brings
            // it back to 5 s.
            show(3600000); // one hour

            duration = player.getDuration();
        }

        @Override
        public void onStopTrackingTouch(SFRSeekBar bar) {
            dragging = false;
            updateProgress();
            updatePlayPauseButton();
            show(5000);
        }

        @Override
        public void onProgressChanged(SFRSeekBar sbar, int v, boolean fromuser) {

            if (fromuser) {
                dragging = true;
                duration = player.getDuration();

                // Maps the 0 to 1000 value to milliseconds: duration 120000 ms and v = 250 seek to
                // 30000 ms.
                long newposition = (duration * v) / 1000L;
                player.seekTo((int) newposition);
                if (currentTimeView != null) {
                    currentTimeView.setText(formatTime((int) newposition));
                }
            }
        }
    };

    /**
     * Refreshes the play/pause icon for the new player at once.
     */
    public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        this.player = player;
        updatePlayPauseButton();
    }

    private final OnClickListener rewindListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = player.getCurrentPosition();
            // Steps back 5 s; near the start the value can go below zero (3000 becomes -2000) and
            // is passed to seekTo unchanged.
            pos -= 5000; // milliseconds
            player.seekTo(pos);
            updateProgress();

            show(5000);
        }
    };

    private final OnClickListener forwardListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            int pos = player.getCurrentPosition();
            // Steps forward 15 s without checking against the duration.
            pos += 15000; // milliseconds
            player.seekTo(pos);
            updateProgress();

            show(5000);
        }
    };

}
