// Stand-in for ExoPlayer 2.x (the registry serves no version with the API this app calls): a media engine is not
// rebuilt here. This plain stand-in opens the source to see that it answers, then reports READY (or a source
// error) to its listeners on the main looper; it decodes and renders nothing.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int state = STATE_IDLE;
    private boolean playWhenReady;
    private long basePosition;
    private long startedAt = -1;
    private Thread opener;

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only stores the flag; ExoPlayer also reports the change to listeners through
     * onPlayerStateChanged.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * The surface is ignored, so nothing is drawn, unlike ExoPlayer.
     */
    public void setVideoSurface(Surface surface) {
    }

    /**
     * Unlike ExoPlayer, no media is loaded. READY follows a single 2xx HTTP probe, a stop before
     * the reply leaves the player IDLE, and non-http(s) URIs fail as source errors.
     */
    public void prepare(final ExtractorMediaSource source) {
        setState(STATE_BUFFERING);
        opener = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    open(source);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == STATE_BUFFERING) {
                                startedAt = SystemClock.elapsedRealtime();
                                setState(STATE_READY);
                            }
                        }
                    });
                } catch (final IOException e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            state = STATE_IDLE;
                            for (EventListener l : listeners) {
                                l.onPlayerError(ExoPlaybackException.createForSource(e));
                            }
                        }
                    });
                }
            }
        });
        opener.start();
    }

    private static void open(ExtractorMediaSource source) throws IOException {
        String scheme = source.uri.getScheme();
        if (!"http".equals(scheme) && !"https".equals(scheme)) {
            throw new IOException("Unsupported source: " + source.uri);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(source.uri.toString()).openConnection();
        try {
            connection.setRequestProperty("User-Agent", source.dataSourceFactory.userAgent);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + source.uri);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void setState(int newState) {
        state = newState;
        for (EventListener l : listeners) {
            l.onPlayerStateChanged(playWhenReady, newState);
        }
    }

    public int getPlaybackState() {
        return state;
    }

    public void seekTo(long positionMs) {
        basePosition = positionMs;
        if (startedAt >= 0) {
            startedAt = SystemClock.elapsedRealtime();
        }
    }

    public long getCurrentPosition() {
        if (state == STATE_READY && playWhenReady && startedAt >= 0) {
            return basePosition + SystemClock.elapsedRealtime() - startedAt;
        }
        return basePosition;
    }

    /** The stand-in does not parse the media, so the duration stays unknown (0). */
    public long getDuration() {
        // ExoPlayer reports an unknown duration as C.TIME_UNSET, not 0.
        return 0;
    }

    public int getBufferedPercentage() {
        // A fixed 100 or 0, not a measured value as in ExoPlayer.
        return state == STATE_READY ? 100 : 0;
    }

    public void stop() {
        basePosition = getCurrentPosition();
        startedAt = -1;
        setState(STATE_IDLE);
    }

    public void release() {
        if (opener != null) {
            opener.interrupt();
        }
        listeners.clear();
        state = STATE_IDLE;
    }
}
