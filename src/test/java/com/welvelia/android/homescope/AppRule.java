package com.welvelia.android.homescope;

import android.content.Intent;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

import stubs.StandIns;

/**
 * The app and its stand-ins around each test, as {@code @Rule public final AppRule appRule = new AppRule();}: starts
 * the stand-ins ({@link StandIns#start()}) before the test's {@code @Before} methods, launches Domwatch (and goes past
 * the start, signs in) when the test asks through it, and after the test's {@code @After} methods closes the app it
 * launched last ({@link AppDriver#close()}) and stops the stand-ins. An app launched with {@link AppDriver#launch()}
 * directly is not closed by the rule.
 */
public final class AppRule implements TestRule {

    /**
     * Overwritten by every launch helper, so an app launched earlier in the same test is no longer
     * held here and finish() does not close it.
     */
    private AppDriver driver;
    private boolean startStandIns = true;
    private boolean quietTimers;

    /**
     * The test starts the stand-ins itself (each its own home, {@link StandIns#start(java.io.File)}): the rule starts
     * none before it, and still closes the app and stops the stand-ins after it.
     */
    public AppRule standInsStartedByTheTest() {
        startStandIns = false;
        return this;
    }

    /**
     * After the stand-ins have stopped, lets leftover "Timer-" threads of the ended app (a home page's snapshot timer,
     * HomescopeBasePresenter) end quietly: failing against the next test's app, whose crash handler ends the JVM,
     * they would end the run.
     */
    public AppRule quietLeftoverTimers() {
        quietTimers = true;
        return this;
    }

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                try {
                    if (startStandIns) {
                        StandIns.start();
                    }
                    // Runs the @Before methods, the test and the @After methods, since a @Rule
                    // statement wraps all of them.
                    base.evaluate();
                } finally {
                    finish();
                }
            }
        };
    }

    private void finish() {
        try {
            if (driver != null) {
                driver.close();
            }
        } finally {
            driver = null;
            StandIns.stop();
            if (quietTimers) {
                // Covers only threads alive at this moment; each matching thread gets a handler
                // that swallows whatever it throws later.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("Timer-")) {
                        thread.setUncaughtExceptionHandler((t, e) -> { });
                    }
                }
            }
        }
    }

    /** The stand-ins running now (those the rule started, or those a test restarted with another home). */
    public StandIns standIns() {
        return StandIns.current();
    }

    /** The app launched last through the rule (null before). */
    public AppDriver driver() {
        return driver;
    }

    /** {@link AppDriver#launch()}; the rule closes the app after the test. */
    public AppDriver launch() {
        // Replaces any earlier driver without closing it.
        driver = AppDriver.launch();
        return driver;
    }

    /** {@link AppDriver#launchWith(Intent)}; the rule closes the app after the test. */
    public AppDriver launchWith(Intent intent) {
        driver = AppDriver.launchWith(intent);
        return driver;
    }

    /** Launches, then plays the user's part through the start flow ({@link AppDriver#pastStart()}). */
    public AppDriver launchPastStart() {
        launch().pastStart();
        return driver;
    }

    /** Launches and signs in ({@link AppDriver#signIn()}, which goes past the start itself when it must). */
    public AppDriver launchAndSignIn() {
        launch().signIn();
        return driver;
    }

    /** Launches, goes past the start, then signs in. */
    public AppDriver launchPastStartAndSignIn() {
        launchPastStart().signIn();
        return driver;
    }

    /**
     * Launches, goes past the start and signs in, then waits (at most 15 s, failing after) until the gateway's
     * settings (its sensor list) have reached the app.
     */
    public AppDriver launchSignedInWithSettings() {
        // The receiver call runs first, so driver::hasGatewaySettings is bound to the driver that
        // call just launched, not to null or an earlier one.
        launchPastStartAndSignIn().awaitShown("the gateway's settings", driver::hasGatewaySettings);
        return driver;
    }
}
