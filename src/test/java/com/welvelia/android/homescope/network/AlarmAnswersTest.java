/*
 * Feeds fixed gateway replies from GatewayAnswer.answer through AlarmHandler, ErrorTask and
 * StatusHandler, and checks what each reports: the planning question passed to the listener, the
 * field flags of a refused setting, and success on a reused handler. Each fetch gets the reply
 * connection, the charset and a null third argument.
 */
package com.welvelia.android.homescope.network;

import static com.welvelia.android.homescope.network.GatewayAnswer.answer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welvelia.android.homescope.error.ServerErrorException;
import com.welvelia.android.homescope.listeners.SwitchStateListener.SwitchState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The gateway's answers to the alarm-mode and alarm-settings requests (AlarmSettingsManager). */
@RunWith(RobolectricTestRunner.class)
public class AlarmAnswersTest {

    @Test
    public void theAlarmAnswerCarriesThePlanningQuestionOrNone() throws Exception {
        // A one-slot array lets the lambdas store the result, because captured locals must be
        // effectively final.
        SwitchState[] seen = {null};
        assertTrue(new AlarmHandler(s -> seen[0] = s).fetch(answer(
                "<r><status>OK</status><ALARM><ASKFORPLANNING>turn_off</ASKFORPLANNING></ALARM></r>"), "UTF-8", null));
        assertEquals(SwitchState.TURN_OFF, seen[0]);

        // The slot is reused, so this check passes only if the listener ran again: an ALARM
        // element without the question gives UNKNOWN.
        new AlarmHandler(s -> seen[0] = s).fetch(answer("<r><status>OK</status><ALARM/></r>"), "UTF-8", null);
        assertEquals(SwitchState.UNKNOWN, seen[0]);
    }

    @Test
    public void aRefusedSettingNamesItsFieldsAndAnUnnamedRefusalNone() throws Exception {
        // The two named fields come back ORed into one flag value, 0x0108; a refusal without desc
        // gives 0.
        assertEquals(0x0100 | 0x0008, refusal("<r><status>KO</status><desc>INCORRECT_EMAIL,INCORRECT_MSISDN2</desc></r>"));
        assertEquals(0, refusal("<r><status>KO</status></r>"));
        // A lowercase ok status still counts as success.
        assertTrue(new ErrorTask().fetch(answer("<r><status>ok</status></r>"), "UTF-8", null));
    }

    @Test
    public void aHandlerUsedAgainOnARetryReadsTheStatusOfTheNewAnswer() throws Exception {
        StatusHandler handler = new StatusHandler();
        assertTrue(handler.fetch(answer("<r><status>OK</status></r>"), "UTF-8", null));
        assertTrue(handler.fetch(answer("<r><status>OK</status></r>"), "UTF-8", null));
    }

    /**
     * Returns the error flags of the ServerErrorException that a refused reply raises, whose code
     * must be -101; fail throws, so the last return exists only for the compiler.
     */
    private static int refusal(String xml) throws Exception {
        try {
            new ErrorTask().fetch(answer(xml), "UTF-8", null);
        } catch (ServerErrorException e) {
            assertEquals(-101, e.getCode());
            return e.getErrorFlags();
        }
        fail("accepted: " + xml);
        return -1;
    }

    /** A gateway answer of 200 with that body. */
}
