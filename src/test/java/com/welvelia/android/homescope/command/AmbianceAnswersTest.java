/*
 * Feeds XML gateway answers built by GatewayAnswer.answer to three handlers and reads what they
 * parsed: a list of saved colours, the id of a newly stored one, and one bulb colour. Each handler
 * is fresh, and fetch is given the answer, the charset name and null.
 */
package com.welvelia.android.homescope.command;

import static com.welvelia.android.homescope.network.GatewayAnswer.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.model.Ambiance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The gateway's answers to the ambiance (saved colour) and bulb colour requests (LuxLevelManager, AutomationLoader). */
@RunWith(RobolectricTestRunner.class)
public class AmbianceAnswersTest {

    @Test
    public void theAmbianceListKeepsEachColourWithOrWithoutItsHash() throws Exception {
        AmbianceListHandler list = new AmbianceListHandler();
        assertTrue(list.fetch(answer("<r><status>OK</status><customcolors>"
                + "<customcolor><id>301</id><label>Warm</label><color>#FFAA33</color><brightness>80</brightness></customcolor>"
                + "<customcolor><id>302</id><label>Cold</label><color>3366ff</color><brightness>60</brightness></customcolor>"
                + "</customcolors></r>"), "UTF-8", null));
        List<Ambiance> ambiances = list.getAmbiances();
        assertEquals(2, ambiances.size());
        assertEquals(301L, ambiances.get(0).getAmbianceId());
        assertEquals("Warm", ambiances.get(0).getLabel());
        // A colour given with a leading hash comes back as the integer 0xFFAA33. One without a
        // hash keeps its text as given, as getHexColor shows for 3366ff.
        assertEquals(0xFFAA33, ambiances.get(0).getColor());
        assertEquals(80, ambiances.get(0).getBrightness());
        assertEquals("3366ff", ambiances.get(1).getHexColor());

        // an answer without list erases nothing (the stored list is kept)
        AmbianceListHandler none = new AmbianceListHandler();
        // With no customcolors element, getAmbiances returns null rather than an empty list, so
        // callers must check for null.
        none.fetch(answer("<r><status>OK</status></r>"), "UTF-8", null);
        assertNull(none.getAmbiances());
    }

    @Test
    public void aNewAmbianceTakesTheIdTheGatewayGaveAndABulbItsColour() throws Exception {
        AmbianceIdHandler id = new AmbianceIdHandler();
        id.fetch(answer("<r><status>OK</status><customcolor><id>303</id></customcolor></r>"), "UTF-8", null);
        assertEquals(303L, id.getAmbianceId());

        CustomColorHandler colour = new CustomColorHandler();
        colour.fetch(answer("<r><status>OK</status><customcolor><id>-1</id><label>Bulb</label><color>#00FF00</color>"
                + "<brightness>120</brightness></customcolor></r>"), "UTF-8", null);
        // An id of -1 marks the colour as unset. Its colour and a brightness of 120 are still
        // read, with 120 kept as given.
        assertTrue(colour.getResult().isUnset());
        assertEquals(0x00FF00, colour.getResult().getColor());
        assertEquals(120, colour.getResult().getBrightness());
    }

    /** A gateway answer of 200 with that body. */
}
