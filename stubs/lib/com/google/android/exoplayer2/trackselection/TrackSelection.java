// Stand-in for ExoPlayer 2.x (the registry serves no version with the API this app calls): a media engine is not
// rebuilt here; this plain stand-in lets the app's player code run.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public final class TrackSelection {

    private final Format format;

    public TrackSelection(Format format) {
        this.format = format;
    }

    public Format getSelectedFormat() {
        return format;
    }
}
