/*
 * Common contract of ExoVideoPlayer and NativeVideoPlayer: MediaPlayerControl for
 * MediaControllerView, plus source loading, surface changes, stop and background release, with
 * listeners for lifecycle events and buffered percentage.
 */
package com.welvelia.android.homescope.enabler.media;

import android.view.SurfaceHolder;
import android.widget.MediaController;

public interface VideoPlayer extends MediaController.MediaPlayerControl {

    interface PlayerListener {

        void onSourceFailed();

        /**
         * Both implementations also call this after a background release has finished.
         */
        void onError();

        void onCompletion();

        void onPrepared();

        void onVideoSizeChanged(int width, int height);
    }


    interface ProgressListener {
        void onProgress(int percent);
    }

    boolean setSource(String url);

    void detach();

    void stop();

    void releaseAsync();

    void setDisplay(SurfaceHolder display);

    public void setProgressListener(VideoPlayer.ProgressListener listener);
}
