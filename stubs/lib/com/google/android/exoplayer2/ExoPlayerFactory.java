// Stand-in for ExoPlayer 2.x (the registry serves no version with the API this app calls): a media engine is not
// rebuilt here; this plain stand-in lets the app's player code run.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector,
            DefaultLoadControl loadControl) {
        // Arguments are ignored; ExoPlayer builds the player from them.
        return new SimpleExoPlayer();
    }
}
