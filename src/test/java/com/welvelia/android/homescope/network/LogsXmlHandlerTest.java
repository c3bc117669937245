/*
 * Parses one gateway log document with LogsXmlHandler.parseStream and checks the list it hands to
 * its listener, once: each LOG becomes a JSONObject whose hdate, htime, hpic and hdesc come from
 * DATE, TIMESTAMP, ICON and TEXT. The ALERTS section after LOGS uses the same child names and must
 * add nothing. A failing listener makes the parse itself throw.
 */
package com.welvelia.android.homescope.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.welvelia.android.common.error.ServiceException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The gateway's log document as the history keeps it: one entry per LOG, read only inside LOGS. */
@RunWith(RobolectricTestRunner.class)
public class LogsXmlHandlerTest {

    /**
     * The second LOG has a non-numeric TIMESTAMP and no ICON, and the ALERT after LOGS reuses
     * TEXT, DATE and TIMESTAMP to show these are ignored outside LOGS.
     */
    private static final String DOCUMENT = "<r><status>OK</status><LOGS>"
            + "<LOG><DATE>14/12/2026 18:02</DATE><TIMESTAMP>1797271320</TIMESTAMP><ICON>http://h/log_alert.png</ICON>"
            + "<TEXT>Alert: motion</TEXT></LOG>"
            + "<LOG><DATE>14/12/2026 08:00</DATE><TIMESTAMP>soon</TIMESTAMP><TEXT>Alarm turned off</TEXT></LOG>"
            + "</LOGS><ALERTS><ALERT><ID>201</ID><TEXT>Motion detected</TEXT><DATE>14/12/2026 18:02</DATE>"
            + "<TIMESTAMP>1797271320</TIMESTAMP></ALERT></ALERTS></r>";

    @Test
    public void eachLogBecomesAnEntryAndLaterSectionsLeaveTheListAlone() throws Exception {
        final List<List<JSONObject>> delivered = new ArrayList<>();
        new LogsXmlHandler(delivered::add).parseStream(stream(DOCUMENT), "UTF-8", null);

        // One delivery holding both entries; a third entry would mean the ALERT leaked in.
        assertEquals(1, delivered.size());
        List<JSONObject> logs = delivered.get(0);
        assertEquals(2, logs.size());
        assertEquals("14/12/2026 18:02", logs.get(0).getString("hdate"));
        assertEquals(1797271320L, logs.get(0).getLong("htime"));
        assertEquals("http://h/log_alert.png", logs.get(0).getString("hpic"));
        assertEquals("Alert: motion", logs.get(0).getString("hdesc"));
        // an unreadable time is kept as -1, a missing icon is absent
        assertEquals(-1L, logs.get(1).getLong("htime"));
        assertFalse(logs.get(1).has("hpic"));
        assertEquals("Alarm turned off", logs.get(1).getString("hdesc"));
    }

    @Test
    public void aHistoryThatCannotBeStoredFailsTheParse() {
        try {
            // The listener throws with code -3, yet the parse reports -1, so the caller sees the
            // handler's own code and not the listener's.
            new LogsXmlHandler(list -> {
                throw new ServiceException(-3);
            }).parseStream(stream(DOCUMENT), "UTF-8", null);
            fail("the parse went on");
        } catch (ServiceException e) {
            assertEquals(-1, e.getCode());
        }
    }

    private static ByteArrayInputStream stream(String xml) {
        return new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
    }
}
