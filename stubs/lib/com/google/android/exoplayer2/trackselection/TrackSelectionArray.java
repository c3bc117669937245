// Stand-in for ExoPlayer 2.x (the registry serves no version with the API this app calls): a media engine is not
// rebuilt here; this plain stand-in lets the app's player code run.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {

    private final TrackSelection[] selections;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections;
    }

    public TrackSelection[] getAll() {
        return selections.clone();
    }
}
