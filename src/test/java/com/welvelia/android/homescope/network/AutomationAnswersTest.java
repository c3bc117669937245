/*
 * Runs gateway replies for plugs and scenarios through PlugStatusHandler and ScenarioListHandler
 * and checks the JSON each hands to its listener. A plug reply becomes a JSONObject whose sid,
 * aulev and auono come from the uid attribute, LEVEL and ONOFF, and it is paired with the
 * ShutterCommand.Action read from ACTION. A KO reply instead throws a ServiceException whose code
 * depends on the desc text. The scenario list yields one JSONObject per scenario, in document
 * order.
 */
package com.welvelia.android.homescope.network;

import static com.welvelia.android.homescope.network.GatewayAnswer.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvelia.android.common.error.ServiceException;
import com.welvelia.android.homescope.command.ShutterCommand;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The gateway's answers to the plug, shutter and scenario requests (AutomationLoader, ScenarioService). */
@RunWith(RobolectricTestRunner.class)
public class AutomationAnswersTest {

    @Test
    public void aPlugAnswerGivesTheDeviceItsLevelStateAndAction() throws Exception {
        // Each listener call is kept as a pair of the plug object and its action.
        List<Object[]> seen = new ArrayList<>();
        assertTrue(new PlugStatusHandler((plug, action) -> seen.add(new Object[]{plug, action})).fetch(answer(
                "<r><status>OK</status><PLUGCONTROL uid=\"14\"><ACTION>down</ACTION><LEVEL>0</LEVEL><ONOFF>0</ONOFF></PLUGCONTROL></r>"),
                "UTF-8", null));
        JSONObject plug = (JSONObject) seen.get(0)[0];
        assertEquals(14, plug.getInt("sid"));
        assertEquals(0, plug.getInt("aulev"));
        assertEquals(0, plug.getInt("auono"));
        assertEquals(ShutterCommand.Action.DOWN, seen.get(0)[1]);

        // an answer without action is a status
        seen.clear();
        new PlugStatusHandler((p, action) -> seen.add(new Object[]{p, action})).fetch(answer(
                "<r><status>OK</status><PLUGCONTROL uid=\"13\"><LEVEL>50</LEVEL><ONOFF>1</ONOFF></PLUGCONTROL></r>"), "UTF-8", null);
        assertEquals(ShutterCommand.Action.STATUS, seen.get(0)[1]);
    }

    @Test
    public void aPlugTheGatewayCannotReachGivesItsOwnError() throws Exception {
        // Each known desc maps to its own code, -121 to -125 in the order listed here.
        assertEquals(-121, plugError("UNKNOWN_ID"));
        assertEquals(-122, plugError("BUSY"));
        assertEquals(-123, plugError("NO_REPLY"));
        assertEquals(-124, plugError("UNREACHABLE_PLUG"));
        assertEquals(-125, plugError("USB_LEGRAND_NOT_DETECTED"));
    }

    @Test
    public void theScenarioListKeepsEachScenarioWithItsDetailAndActions() throws Exception {
        List<JSONObject> loaded = new ArrayList<>();
        // The second scenario has empty detail and actions elements and must still be kept;
        // trigger_id becomes stid, name sname, detail sdet and actions sacti.
        new ScenarioListHandler(list -> loaded.addAll(list)).fetch(answer("<r><scenarios>"
                + "<scenario id=\"401\" active=\"1\" editable=\"1\" trigger_id=\"0\" name=\"Leaving home\"><detail>Lamp off</detail><actions>13:off</actions></scenario>"
                + "<scenario id=\"402\" active=\"0\" editable=\"1\" trigger_id=\"3\" name=\"Good night\"><detail/><actions/></scenario>"
                + "</scenarios></r>"), "UTF-8", null);
        assertEquals(2, loaded.size());
        assertEquals("Lamp off", loaded.get(0).getString("sdet"));
        assertEquals("13:off", loaded.get(0).getString("sacti"));
        assertEquals("Good night", loaded.get(1).getString("sname"));
        assertEquals(3, loaded.get(1).getInt("stid"));
    }

    /**
     * Returns the code of the ServiceException that a KO reply with this desc raises; the listener
     * fails the test if it is ever called, and the last return exists only for the compiler
     * because fail throws.
     */
    private static int plugError(String description) throws Exception {
        try {
            new PlugStatusHandler((p, a) -> fail("no plug in an error")).fetch(answer(
                    "<r><status>KO</status><desc>" + description + "</desc></r>"), "UTF-8", null);
        } catch (ServiceException e) {
            return e.getCode();
        }
        fail("accepted: " + description);
        return 0;
    }

    /** A gateway answer of 200 with that body. */
}
