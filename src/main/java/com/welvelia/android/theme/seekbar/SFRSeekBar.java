/*
 * AppCompat seek bar with its own listener interface. Setting a listener wraps it in a standard
 * SeekBar listener that forwards every callback, with this instance in place of the plain SeekBar
 * argument.
 */
package com.welvelia.android.theme.seekbar;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek bar whose change listener is told about this seek bar itself.
 */
public class SFRSeekBar extends AppCompatSeekBar {

    /**
     * Same callbacks as {@link SeekBar.OnSeekBarChangeListener}, given the {@link SFRSeekBar}.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(SFRSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(SFRSeekBar seekBar);

        void onStopTrackingTouch(SFRSeekBar seekBar);
    }

    public SFRSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener removes the current one.
     */
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        // A null listener clears the one on the base class instead of being wrapped, since a
        // wrapper around null would throw on its first callback.
        if (listener == null) {
            super.setOnSeekBarChangeListener((SeekBar.OnSeekBarChangeListener) null);
            return;
        }
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The SeekBar argument is ignored; passing SFRSeekBar.this gives listeners the
                // subclass type without a cast.
                listener.onProgressChanged(SFRSeekBar.this, progress, fromUser);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(SFRSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(SFRSeekBar.this);
            }
        });
    }
}
