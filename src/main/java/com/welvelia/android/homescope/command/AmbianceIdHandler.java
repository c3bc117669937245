/*
 * Reuses the colour-list parsing and reads the id of the first colour parsed.
 */
package com.welvelia.android.homescope.command;

import java.util.List;

import com.welvelia.android.homescope.model.Ambiance;

/**
 * SAX handler for the reply of the HUCA request (custom colour creation), which gives the id the
 * server chose: {@code <customcolor><id>N</id></customcolor>}.
 */
public class AmbianceIdHandler extends AmbianceListHandler {

    /**
     * -1, the id of an unset Ambiance, until the reply gives one.
     */
    public long getAmbianceId() {
        final List<Ambiance> reply = getAmbiances();
        // The first entry's id is itself -1 when its id text did not parse.
        return reply == null || reply.isEmpty() ? -1L : reply.get(0).getAmbianceId();
    }
}
