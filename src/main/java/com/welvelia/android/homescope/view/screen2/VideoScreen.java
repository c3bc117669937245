/*
 * Plays a video stream on a surface view and shows a buffering label with animated dots until
 * playback progress arrives. play needs a created surface; if called earlier, the request is
 * stored in pendingAction and replayed by surfaceCreated. The player is held through a soft
 * reference and rebuilt on demand. Each play builds a new media controller, held weakly, which
 * resumePlayback enables and wires to toggle on taps. The bufferingDone flag is shared between the
 * UI thread and a background thread that animates the dots. surfaceDestroyed and release both stop
 * and drop the player, after which play creates a new one.
 */
package com.welvelia.android.homescope.view.screen2;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelia.android.drawing.DisplayUtils;
import com.welvelia.android.homescope.enabler.media.ExoVideoPlayer;
import com.welvelia.android.homescope.enabler.media.MediaControllerView;
import com.welvelia.android.homescope.enabler.media.VideoPlayer;
import com.welvelia.android.homescope.view.widget.SFRSurfaceView;
import com.welvelia.android.theme.common.view.screen.BaseScreen;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

import pt.meo.android.smarthome.R;

public class VideoScreen extends BaseScreen implements SurfaceHolder.Callback, VideoPlayer.ProgressListener {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(VideoScreen.class);

    /**
     * Set by play while the surface is missing. It is cleared when it runs, on surfaceDestroyed
     * and on release.
     */
    Runnable pendingAction = null;

    private VideoPlayer.PlayerListener playerListener;

    /**
     * The garbage collector may clear this. Every use checks get() for null, and play builds a new
     * player in that case.
     */
    protected SoftReference<VideoPlayer> player;
    private WeakReference<MediaControllerView> controlsRef;

    SFRSurfaceView surfaceView;

    final TextView bufferingText;
    /**
     * surfaceReady is true from surfaceCreated until surfaceDestroyed or release. bufferingDone
     * turns true on the first positive progress report and is reset by showBufferingIndicator.
     */
    private boolean surfaceReady = false;
    private boolean bufferingDone = false;

    public VideoScreen(Activity activity, LayoutInflater inflater, ViewGroup parent) {
        super(activity, inflater, parent, R.layout.video_screen);

        // Inflated once without attaching it. showBufferingIndicator adds it to the root and
        // hideBufferingIndicator removes it.
        bufferingText = (TextView) inflater.inflate(R.layout.video_buffering, (ViewGroup) view, false);

        setupSurface();
    }

    /**
     * Puts the two-line buffering text before s in portrait and the one-line text otherwise; s is
     * the dot pattern, such as ".. ".
     */
    private String bufferingLabel(String s) {
        if (DisplayUtils.isPortrait(activity)) {
            return activity.getText(R.string.buffering_2lines) + s;
        } else {
            return activity.getText(R.string.buffering) + s;
        }
    }

    private void setupSurface() {
        surfaceView = (SFRSurfaceView) view.findViewById(R.id.surface);
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(false);

        final SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }

    @Override
    public void onProgress(int progress) {
        // Zero and negative progress are ignored. The update is posted to the UI thread because it
        // touches the label and the flag shared with the dot animation.
        if (progress > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first positive report ends the dot animation. Its text is shown unless
                    // the value is already 100, so a stream that starts fully buffered never shows
                    // "...100%". Later reports always update the label; 40, for example, gives the
                    // buffering text followed by "...40%".
                    boolean firstTime = !bufferingDone;
                    if (firstTime) {
                        bufferingDone = true;
                    }
                    if (!firstTime || progress != 100) {
                        bufferingText.setText(bufferingMessage(progress));
                    }
                }
            });
        }
    }

    public void setSurfaceSize(int width, int height) {
        // A zero width or height is ignored, and the surface keeps its previous size.
        if (surfaceView != null && width != 0 && height != 0) {
            surfaceView.setVideoSize(width, height);
            surfaceView.getHolder().setFixedSize(width, height);
        }
    }

    public void setPlayerListener(VideoPlayer.PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    public void play(final String url) {
        if (surfaceReady) {
            VideoPlayer player = null;
            // A new ExoVideoPlayer is built on the first call, after release or surface
            // destruction, or once the soft reference has been cleared; otherwise the existing
            // player is reused.
            if (this.player == null || this.player.get() == null) {
                final SurfaceHolder holder = surfaceView.getHolder();
                player = new ExoVideoPlayer(holder, playerListener, activity.getApplication());
                player.setProgressListener(this);

                this.player = new SoftReference<VideoPlayer>(player);
            } else {
                if (this.player != null) {
                    player = this.player.get();
                }
            }

            // Each call makes a new controller that is kept only weakly and stays disabled until
            // resumePlayback enables it.
            final MediaControllerView controls = new MediaControllerView(activity);
            controlsRef = new WeakReference<MediaControllerView>(controls);

            controls.setAnchorView(view);
            controls.setEnabled(false);

            // The label goes up, and the dot animation restarts, before the source is set.
            showBufferingIndicator();

            if (player != null) {
                controls.setMediaPlayer(player);
                player.setSource(url);
            }
        } else {
            // Deferred until the surface has been created
            pendingAction = new Runnable() {
                                @Override
                                public void run() {
                                    // Clearing the field first means the request runs once; play
                                    // stores a new one if the surface is missing again.
                                    pendingAction = null;
                                    VideoScreen.this.play(url);
                                }
                            };
        }
    }

    /**
     * A progress of -1 gives the bare buffering text. Any other value adds dots and a percent, so
     * 75 gives the text plus "...75%".
     */
    public String bufferingMessage(int progress) {
        String msg;
        if (DisplayUtils.isPortrait(activity)) {
            msg = activity.getText(R.string.buffering_2lines).toString();
        } else {
            msg = activity.getText(R.string.buffering).toString();
        }
        if (progress != -1) {
            msg += "..." + progress + "%";
        }
        return msg;
    }

    void showBufferingIndicator() {
        // The label is added only when it is not already attached, so repeated play calls do not
        // add it twice.
        if (bufferingText.getParent() == null) {
            // Supposedly FrameLayout
            ((FrameLayout) view).addView(bufferingText);
        }

        bufferingDone = false;

        bufferingText.setText(bufferingLabel("..."));

        // The thread runs while bufferingDone is false and the label is still attached under the
        // activity window. A positive progress report or removing the label ends it within about a
        // second.
        new Thread() {
            private boolean isActive() {
                return !bufferingDone &&
                        bufferingText.getRootView() == activity.getWindow().getDecorView();
            }

            @Override
            public void run() {
                int l = 0;
                while (isActive()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // Ignore
                    }

                    final String s;
                    // Cycles through four dot patterns, one per second: l values 0, 1, 2 and 3
                    // give "   ", ".  ", ".. " and "...", and the cycle repeats at 4.
                    switch (l % 4) {
                        case 0:
                            s = "   ";
                            break;
                        case 1:
                            s = ".  ";
                            break;
                        case 2:
                            s = ".. ";
                            break;
                        default:
                            s = "...";
                            break;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the UI thread, so a tick that lands after buffering
                            // has ended does not overwrite the progress text.
                            if (isActive()) {
                                bufferingText.setText(bufferingLabel(s));
                            }
                        }
                    });
                    l++;
                }
            }
        }.start();
    }

    void hideBufferingIndicator() {
        // Removes the label only when the root is its parent, so calling this twice, or before the
        // label was shown, does nothing.
        if (bufferingText.getParent() == view) {
            ((FrameLayout) view).removeView(bufferingText);
        }
    }

    public void resumePlayback() {
        // Does nothing before the surface exists. Otherwise it removes the label, enables and
        // shows the controls if they have not been collected, and makes taps on the root toggle
        // the controls.
        if (surfaceReady) {
            hideBufferingIndicator();
            MediaControllerView controls = null;
            if (controlsRef != null) {
                controls = controlsRef.get();
            }
            if (controls != null) {
                controls.setEnabled(true);
                controls.showDefault();
            }

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    MediaControllerView controls = null;

                    if (controlsRef != null) {
                        controls = controlsRef.get();
                    }
                    if (controls != null) {
                        if (controls.isShowing()) {
                            controls.hide();
                        } else {
                            controls.showDefault();
                        }
                    }
                    // Returning false leaves the touch unconsumed.
                    return false;
                }
            });
        }
    }

    public void pausePlayback() {
        VideoPlayer player = null;
        if (this.player != null) {
            player = this.player.get();
        }

        if (player != null) {
            // Pausing releases the player asynchronously. The player stays in the soft reference,
            // so startPlayback can still reach it.
            player.releaseAsync();
        }
    }

    public void startPlayback() {
        VideoPlayer player = null;
        if (this.player != null) {
            player = this.player.get();
        }

        if (player != null) {
            player.start();
        }
    }

    public void suspendPlayback() {
        VideoPlayer player = null;
        if (this.player != null) {
            player = this.player.get();
        }

        // Acts only while playing. The controls are hidden if visible and then shown in their
        // default state.
        if (player != null && player.isPlaying()) {
            MediaControllerView controls = null;
            if (controlsRef != null) {
                controls = controlsRef.get();
            }
            if (controls != null) {
                if (controls.isShowing()) {
                    controls.hide();
                }
                controls.showDefault();
            }
        }
    }

    @Override
    public void release() {
        super.release();

        view.setOnTouchListener(null);
        surfaceView.getHolder().removeCallback(this);


        VideoPlayer player = null;
        if (this.player != null) {
            player = this.player.get();
        }

        if (player != null) {
            // Stopping the player and dropping the reference makes a later play build a new
            // player. Clearing surfaceReady and pendingAction afterwards keeps any deferred play
            // from running.
            player.stop();
            this.player = null;
        }

        surfaceReady = false;
        pendingAction = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        VideoPlayer player = null;
        if (this.player != null) {
            player = this.player.get();
        }
        // A player that still exists is pointed at the new holder before any deferred play runs.
        if (player != null) {
            player.setDisplay(holder);
        }
        // The flag must be set before pendingAction runs; otherwise play would defer the request
        // again.
        surfaceReady = true;
        if (pendingAction != null) {
            pendingAction.run();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        pendingAction = null;

        VideoPlayer player = null;
        if (this.player != null) {
            player = this.player.get();
        }
        if (player != null) {
            // The player is detached from the surface, stopped, and then dropped.
            player.detach();
            player.stop();
            this.player = null;
        }

        surfaceReady = false;
    }
}
