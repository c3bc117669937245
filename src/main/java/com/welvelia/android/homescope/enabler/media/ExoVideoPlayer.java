/*
 * Plays a video URL through ExoPlayer behind the VideoPlayer interface, building a new ExoPlayer
 * on each setSource or start and discarding it on stop, release or a restart. The position is
 * saved when a player is released and sought to when the next one is built, so start() resumes
 * where the old instance stopped. ExoPlayer events come back through the EventListener callbacks,
 * which turn buffering, ready, ended, track and error events into PlayerListener calls. A
 * handler-driven task reports the buffered percentage every 500 ms while buffering, and the same
 * handler runs the asynchronous release.
 */
package com.welvelia.android.homescope.enabler.media;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.welvelia.android.b.app.AppReporter;
import com.welvelia.android.homescope.HomescopeApplication;

import java.lang.ref.WeakReference;

import pt.meo.android.smarthome.R;

public class ExoVideoPlayer implements VideoPlayer, com.google.android.exoplayer2.ExoPlayer.EventListener {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(ExoVideoPlayer.class);

    private final PlayerListener listener;
    private final Application context;
    private SimpleExoPlayer player;
    private SurfaceHolder display;

    private ProgressListener progressListener;
    /**
     * Created on the constructing thread, so that thread needs a Looper; progress reports and the
     * asynchronous release both run on it.
     */
    private final Handler handler = new Handler();
    private Uri uri;
    /**
     * Written by releasePlayer and read by createPlayer; setSource sets it back to 0 so a new
     * source starts at the beginning.
     */
    private long lastPosition = 0;

    public ExoVideoPlayer(SurfaceHolder display, PlayerListener listener, Application context) {
        this.display = display;
        this.listener = listener;
        this.context = context;
    }

    /**
     * The thread only hands the work to the handler: the posted runnable calls releaseAndNotify on
     * the handler's thread and drops any exception it throws.
     */
    private class ReleaseAndNotifyThread extends Thread {
        private final WeakReference<ExoVideoPlayer> ref;

        private ReleaseAndNotifyThread(ExoVideoPlayer player) {
            this.ref = new WeakReference<ExoVideoPlayer>(player);
        }

        @Override
        public void run() {
            // If the reference has been cleared by the time the thread runs, nothing is posted and
            // no onError follows.
            final ExoVideoPlayer player = ref.get();
            if (player != null) {
                player.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            player.releaseAndNotify();
                        } catch (Exception e) {

                        }
                    }
                });
            }

        }
    }

    /**
     * Releases first, then reports onError. Any exception is swallowed, so a failed release never
     * escapes.
     */
    private void releaseAndNotify() {
        try {
            releasePlayer();

            if (listener != null) {
                listener.onError();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh player for the current uri with adaptive track selection and default
     * buffering. It registers this object for events, restores the saved position and attaches the
     * display surface if one is set.
     */
    private void createPlayer() {

        // Measures bandwidth during playback.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory(bandwidthMeter);
        // Selects tracks provided by the MediaSource.
        com.google.android.exoplayer2.trackselection.DefaultTrackSelector trackSelector =
                new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(videoTrackSelectionFactory);
        com.google.android.exoplayer2.DefaultLoadControl loadControl = new com.google.android.exoplayer2.DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, loadControl);

        // The context must be the HomescopeApplication, which supplies the user agent for HTTP
        // requests; any other Application fails this cast.
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, ((HomescopeApplication) context).getUserAgent());
        // Produces Extractor instances for parsing the media data.
        com.google.android.exoplayer2.extractor.DefaultExtractorsFactory extractorsFactory =
                new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory();

        // The media source is given no event handler or listener, so load failures reach this
        // class only through onPlayerError.
        com.google.android.exoplayer2.source.ExtractorMediaSource videoSource =
                new com.google.android.exoplayer2.source.ExtractorMediaSource(uri,
                        dataSourceFactory, extractorsFactory, null, null);

        // Playback begins as soon as the player is ready, so no separate start call is needed
        // after prepare.
        player.setPlayWhenReady(true);
        player.prepare(videoSource);

        player.addListener(this);

        // Resumes at the position saved by the last release, for example 42000 ms after a start()
        // that rebuilt the player; 0 means play from the beginning.
        if (lastPosition > 0) {
            player.seekTo(lastPosition);
        }
        // The display is null after detach; setDisplay attaches a surface to the running player
        // later.
        if (this.display != null) {
            player.setVideoSurface(display.getSurface());
        }
    }

    /**
     * The position is saved before release so the next createPlayer can seek back to it. The
     * listener is removed first so the discarded player no longer calls into this object.
     */
    private void releasePlayer() {
        if (player != null) {
            lastPosition = player.getCurrentPosition();
            player.removeListener(this);
            player.release();
            player = null;

        }

    }

    /**
     * Removing any pending run before posting keeps a single chain of progress reports when
     * buffering is entered repeatedly.
     */
    private void scheduleProgress() {

        handler.removeCallbacks(progressTask);
        handler.post(progressTask);

    }

    private void reportProgress() {
        if ((player != null) && (progressListener != null)) {
            progressListener.onProgress(player.getBufferedPercentage());
        }
    }

    /**
     * Reports once, then re-posts itself every 500 ms while the state stays at 2. The chain ends
     * when playback leaves that state or the player is released.
     */
    private Runnable progressTask = new Runnable() {

        @Override
        public void run() {
            reportProgress();
            // keep reporting while buffering
            if ((player != null) && (player.getPlaybackState() == 2)) {
                handler.postDelayed(progressTask, 500);
            }


        }
    };

    @Override
    public boolean setSource(String url) {
        uri = Uri.parse(url);
        // Releasing saves the old source's position, which the next line discards.
        releasePlayer();
        lastPosition = 0;
        if (uri != null) {
            // Create the ExoPlayer instance to use.

            createPlayer();
        }


        // Reports success even if the source later fails; such failures arrive through
        // onPlayerError.
        return true;
    }

    /**
     * Rebuilds rather than resumes: the release saves the position and createPlayer seeks back to
     * it. This is also how playback continues after pause.
     */
    @Override
    public void start() {
        releasePlayer();
        createPlayer();
    }

    /**
     * Only acts in state 3. The stopped player keeps its instance until start() releases it and
     * builds a new one at the saved position.
     */
    @Override
    public void pause() {
        if (isPlaying()) {
            player.stop();
        }
    }

    @Override
    public void stop() {
        try {
            releasePlayer();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 with no player; the millisecond value is narrowed from long to int.
     */
    @Override
    public int getDuration() {
        return  (player != null)? (int) player.getDuration(): -1;
    }

    @Override
    public int getCurrentPosition() {
        return (player != null)? (int) player.getCurrentPosition(): 0;
    }

    @Override
    public void seekTo(int i) {
        if(player != null){
            player.seekTo(i);
        }

    }

    /**
     * Playing means state 3 (ready), whatever the play-when-ready flag; an IllegalStateException
     * counts as not playing.
     */
    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            playing = (player != null) && (player.getPlaybackState() == 3);
        } catch (IllegalStateException ise) {
        }
        return playing;
    }

    @Override
    public int getBufferPercentage() {

        return (player != null)? player.getBufferedPercentage(): 0;
    }

    /**
     * These three flags always return false; MediaControllerView never reads them.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Only the surface is dropped; the player keeps running without video output until setDisplay
     * attaches a new holder.
     */
    @Override
    public void detach() {
        if (player != null) {
            player.setVideoSurface((Surface) null);
        }
        display = null;
    }

    @Override
    public void releaseAsync() {
        // A new thread posts the release and the following onError call to the handler's thread,
        // so they run in order with the other callbacks that use the instance.
        if (player != null) {

            // With no player nothing is started, so no onError follows.
            Thread t = new ReleaseAndNotifyThread(this);
            t.start();

        }
    }

    /**
     * The holder must be non-null whenever a player exists, because its surface is read without a
     * check.
     */
    @Override
    public void setDisplay(SurfaceHolder display) {
        this.display = display;
        if (player != null) {
            player.setVideoSurface(display.getSurface());

        }
    }

    @Override
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Types 0, 1 and 2 each read their matching cause accessor for the message; any other type
     * logs an empty message.
     */
    @Override
    public void onPlayerError(com.google.android.exoplayer2.ExoPlaybackException error) {
        String msg = "";
        switch (error.type) {
            case 0:
                msg = context.getString(R.string.error_exo_media_player, error.type, error.getSourceException().getMessage());
                break;
            case 1:
                msg = context.getString(R.string.error_exo_media_player, error.type, error.getRendererException().getMessage());
                break;
            case 2:
                msg = context.getString(R.string.error_exo_media_player, error.type, error.getUnexpectedException().getMessage());

                break;
        }

        // The failing player is not released here; the listener decides whether to stop or retry.
        AppReporter.logError(context, "media_player", msg);

        if (listener != null) {

            listener.onSourceFailed();
        }
    }

    @Override
    public void onLoadingChanged(boolean b) {
    }

    /**
     * Ready state 3 can be reached again after each rebuffer or seek, so onPrepared may fire more
     * than once for one source. State 1 is ignored.
     */
    @Override
    public void onPlayerStateChanged(boolean b, int i) {
        // 2: buffering, 3: ready, 4: ended
        switch (i) {

            case 2:
               scheduleProgress();
                break;
            case 3:
                if (listener != null) {
                    listener.onPrepared();
                }
                break;
            case 4:
                if (listener != null) {
                    listener.onCompletion();
                }
                break;
        }
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelections) {
        if (listener != null) {
            // Reports the first selection with positive width and height. If none qualifies, the last
            // entry's format is passed as is, and an empty array reports nothing.
            final com.google.android.exoplayer2.trackselection.TrackSelection[] arr = trackSelections.getAll();
            Format fmt = null;
            for (final com.google.android.exoplayer2.trackselection.TrackSelection tr : arr) {
                // Null entries are skipped without changing the format found so far.
                if (tr == null) {
                    continue;
                }
                fmt = tr.getSelectedFormat();

                if ((fmt != null) && (fmt.width > 0) && (fmt.height > 0)) {
                    // Take first with both width and height are valuated
                    break;
                }
            }

            if (fmt != null) {
                listener.onVideoSizeChanged(fmt.width, fmt.height);
            }
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifes) {

    }
}
