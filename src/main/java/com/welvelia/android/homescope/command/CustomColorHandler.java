/*
 * Reuses the colour-list parsing and returns the first colour parsed.
 */
package com.welvelia.android.homescope.command;

import java.util.List;

import com.welvelia.android.homescope.model.Ambiance;

/**
 * SAX handler for the reply of the HUS request (colour set on a bulb), which gives the colour the
 * bulb now has: {@code <customcolor><id/><label/><color/><brightness/></customcolor>}.
 */
public class CustomColorHandler extends AmbianceListHandler {

    /**
     * The reply's colour, or an unset Ambiance when the reply has none.
     */
    public Ambiance getResult() {
        final List<Ambiance> reply = getAmbiances();
        // Never returns null: without a customcolor, the caller gets a fresh Ambiance with its
        // default fields.
        return reply == null || reply.isEmpty() ? new Ambiance() : reply.get(0);
    }
}
