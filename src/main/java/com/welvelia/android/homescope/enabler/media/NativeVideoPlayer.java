/*
 * Plays video through the platform MediaPlayer behind the VideoPlayer interface. The MediaPlayer
 * is held in a static field shared by every instance, so setting a source on one instance replaces
 * and releases the player of any other. setSource configures and synchronously prepares a new
 * player, and onPrepared starts it if it is still the shared one. Completion, errors and detach
 * hand the release to a background thread that acts only if the shared player has not been
 * replaced, then reports onError.
 */
package com.welvelia.android.homescope.enabler.media;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.welvelia.android.b.app.AppReporter;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class NativeVideoPlayer implements VideoPlayer, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(NativeVideoPlayer.class);

    /**
     * Shared by every instance. swapPlayer and the release thread update it under the
     * NativeVideoPlayer class lock.
     */
    private static MediaPlayer currentPlayer = null;

    private final PlayerListener listener;
    private ProgressListener progressListener;
    private int bufferPercent;
    private SurfaceHolder display;
    private final Application context;

    public NativeVideoPlayer(SurfaceHolder display, PlayerListener listener, Application context) {
        this.display = display;
        this.listener = listener;
        this.context = context;
    }

    private static void releaseCurrent() {
        swapPlayer(null);
    }

    /**
     * The new player is installed before the previous one is released, so readers never see a
     * player that is being torn down.
     */
    private static synchronized void swapPlayer(MediaPlayer player) {
        MediaPlayer prev = currentPlayer;
        currentPlayer = player;
        // Reset, then release; exceptions from either are swallowed.
        releasePlayer(prev);
    }

    private static void releasePlayer(MediaPlayer player) {
        try {
            if (player != null) {
                player.reset();
                player.release();
            }
        } catch (Exception e) {
        }
    }

    private void attachListeners(MediaPlayer mp) {
        mp.setOnBufferingUpdateListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);

        mp.setOnInfoListener(this);
        mp.setOnVideoSizeChangedListener(this);
    }

    /**
     * Captures the shared player when constructed and releases it later only if it is still the
     * shared one. For example, if completion queues a release of player A and setSource then
     * installs B, the thread finds A != B and neither releases B nor reports onError.
     */
    private class ReleaseAndNotifyThread extends Thread {
        private final WeakReference<NativeVideoPlayer> ref;
        private final MediaPlayer target;

        private ReleaseAndNotifyThread(NativeVideoPlayer parent) {
            this.ref = new WeakReference<NativeVideoPlayer>(parent);
            this.target = currentPlayer;
        }

        @Override
        public void run() {
            NativeVideoPlayer player = ref.get();
            if (player != null) {
                try {
                    // The check and the release happen under the same class lock as swapPlayer, so
                    // no source change can slip in between them.
                    synchronized (NativeVideoPlayer.class) {
                        if (target == currentPlayer) {
                            player.releaseAndNotify();
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Called only while the player the release was asked for is still the shared one.
     */
    private void releaseAndNotify() {
        try {
            // Runs on the release thread, so listener.onError is called from that background
            // thread.
            releaseCurrent();
            if (listener != null) {
                listener.onError();
            }
        } catch (Exception e) {

        }
    }

    // PUBLIC API

    @Override
    public boolean setSource(String url) {
        boolean success = false;
        // A null URL returns false and leaves the current player untouched.
        if (url != null) {
            MediaPlayer player = new MediaPlayer();
            // The new player replaces and releases the previous one before configuration, so a
            // failure below leaves no player in place.
            swapPlayer(player);
            try {
                // URLs starting with "rtsp" or "http" (including "https") are streamed; anything
                // else is opened as a local file path.
                if (url.startsWith("rtsp") || url.startsWith("http")) {

                    player.setDataSource(url);
                } else {
                    // A missing file throws FileNotFoundException, which is an IOException and is
                    // caught below.
                    FileInputStream fis = new FileInputStream(url);
                    FileDescriptor fd = fis.getFD();
                    player.setDataSource(fd);
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.setDisplay(display);
                player.setScreenOnWhilePlaying(true);
                attachListeners(player);
                // This prepare is synchronous and blocks the calling thread until the source is
                // ready or fails.
                player.prepare();
                success = true;
            } catch (IllegalStateException ise) {
                AppReporter.logError(context, "media_player", "ise " + ise.getMessage());
            } catch (IOException ioe) {
                AppReporter.logError(context, "media_player", "ioe " + ioe.getMessage());
            }
            // On failure the shared field is cleared and the new player is released before the
            // listener hears onSourceFailed.
            if (!success) {
                currentPlayer = null;
                releasePlayer(player);
                if (listener != null) {
                    listener.onSourceFailed();
                }
            }
        }
        return success;
    }

    @Override
    public void start() {
        if (currentPlayer != null) {
            currentPlayer.start();
        }
    }

    @Override
    public void pause() {
        if ((currentPlayer != null) && (currentPlayer.isPlaying())) {
            currentPlayer.pause();
        }
    }

    @Override
    public void stop() {
        try {
            releaseCurrent();
        } catch (Exception e) {
        }
    }

    /**
     * Unlike the ExoPlayer version, detaching releases the shared player in the background, which
     * ends with onError, instead of only dropping the surface.
     */
    @Override
    public void detach() {
        releaseAsync();

        display = null;
    }

    @Override
    public void releaseAsync() {
        if (currentPlayer != null) {
            Thread t = new ReleaseAndNotifyThread(this);
            t.start();
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        this.display = holder;
        MediaPlayer player = currentPlayer;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void seekTo(int msec) {
        if (currentPlayer != null) {
            currentPlayer.seekTo(msec);
        }
    }

    @Override
    public int getDuration() {
        return (currentPlayer != null) ? currentPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return (currentPlayer != null) ? currentPlayer.getCurrentPosition() : 0;
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            playing = (currentPlayer != null) && currentPlayer.isPlaying();
        } catch (IllegalStateException ise) {
        }
        return playing;
    }

    /**
     * Returns the last value from onBufferingUpdate while a player exists.
     */
    @Override
    public int getBufferPercentage() {
        return (currentPlayer != null) ? bufferPercent : 0;
    }

    // UNSUPPORTED API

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

    // Media player listeners

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null) {
            listener.onCompletion();
        }
        releaseAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Callbacks from a player that has since been replaced are ignored. The video size is
            // reported before playback starts, and any exception is swallowed.
            if (mp == currentPlayer) {
                onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
                mp.start();
                if (listener != null) {
                    listener.onPrepared();
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A width or height of 0 means the size is unknown and is ignored, as is any size while no
        // display is attached.
        if ((width != 0) && (height != 0) && (display != null)) {
            display.setFixedSize(width, height);
            if (listener != null) {
                listener.onVideoSizeChanged(width, height);
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
        if (progressListener != null) {
            progressListener.onProgress(percent);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
        default:
            // this listener is not able to do anything relevant with this
            // information ...
            break;
        }
        // Every info event is reported as handled.
        return true;
    }

    /**
     * Logs what and extra as "what;extra", tells the listener the source failed, then queues the
     * release, which reports onError as well.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AppReporter.logError(context, "media_player", what + ";" + extra);
        if (listener != null) {
            listener.onSourceFailed();
        }
        releaseAsync();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

}
