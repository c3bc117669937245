package com.welvelia.android.homescope.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welvelia.android.homescope.AppDriver;
import com.welvelia.android.homescope.AppRule;
import com.welvelia.android.homescope.HomescopeApplication;
import com.welvelia.android.homescope.database.AlertDao;
import com.welvelia.android.homescope.database.HistoryDao;
import com.welvelia.android.homescope.model.AlertConfig;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The XMPP push session (PushMessageHandler on XmppSessionManager, smack 3.2.1) against the XMPP stand-in, reached
 * through the JVM's SOCKS setting: opened after sign-in, closed when the app leaves the foreground and opened again on
 * return (which reloads the lists), opened again when it is lost, and the pushed types that change the app's own data.
 */
@RunWith(RobolectricTestRunner.class)
public class PushSessionTest {

    @Rule
    public final AppRule appRule = new AppRule();

    private AppDriver driver;
    private final HomescopeApplication app = (HomescopeApplication) RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        driver = appRule.launchPastStartAndSignIn();
    }

    /** Idles until {@code condition} holds (a push or a connection is awaited), at most 15 s. */
    private boolean await(BooleanSupplier condition) {
        driver.idleUntil(condition, 15000);
        return condition.getAsBoolean();
    }

    @Test
    public void theSessionEndsWhenTheAppLeavesAndOpensAgainOnReturn() {
        assertTrue(await(() -> appRule.standIns().xmpp().sessions() == 1));
        int logins = appRule.standIns().xmpp().logins.get();

        driver.controller.pause().stop();
        assertTrue(await(() -> appRule.standIns().xmpp().sessions() == 0));
        // what changes meanwhile reaches no session: the return reloads the lists
        appRule.standIns().gateway().addHistory("alarm", "Alarm turned on");

        driver.controller.start().resume();
        assertTrue(await(() -> appRule.standIns().xmpp().sessions() == 1));
        assertEquals(logins + 1, appRule.standIns().xmpp().logins.get());
        HistoryDao history = new HistoryDao(app.getHomeDatabase());
        assertTrue(await(() -> history.getLatest() != null && "Alarm turned on".equals(history.getLatest().getDescription())));
    }

    @Test
    public void pushedAlarmModeAndAlertDeletionChangeTheAppsData() {
        assertTrue(await(() -> appRule.standIns().xmpp().sessions() == 1));
        final AlertDao alerts = new AlertDao(app.getHomeDatabase());
        assertTrue(await(() -> alerts.hasAlert(201)));

        appRule.standIns().gateway().setAlarmMode("CUSTOM");
        assertTrue(await(() -> app.getAlarmSettingsManager().getSettingsCopy().getAlarmMode() == AlertConfig.AlarmMode.CUSTOM));

        appRule.standIns().gateway().deleteAlert(201);
        assertTrue(await(() -> !alerts.hasAlert(201)));
        assertFalse(alerts.hasAlert(201));
    }

    @Test
    public void aLostSessionIsOpenedAgain() {
        assertTrue(await(() -> appRule.standIns().xmpp().sessions() == 1));
        int logins = appRule.standIns().xmpp().logins.get();

        // smack's own reconnection (5 to 15 s) and the app's retry (10 s) race: either opens it again; when both
        // connect at once, both may sign in, and one session stays (some 20 s in all here, more on a loaded
        // machine)
        appRule.standIns().xmpp().dropConnections();
        driver.idleUntil(() -> appRule.standIns().xmpp().logins.get() > logins && appRule.standIns().xmpp().sessions() == 1, 60000);
        assertTrue(appRule.standIns().xmpp().logins.get() > logins);
        assertEquals(1, appRule.standIns().xmpp().sessions());
    }
}
