/*
 * Installs, once per JVM, a SecurityManager whose only real check is on System.exit, since every
 * permission check it overrides passes. checkExit either records the code through the shared
 * static expected array for AppDriver.runUntilExit, or scans the calling thread's stack for app
 * frames. Robolectric calls onSetupApplicationState as each test's application state is set up.
 * The null check keeps the first manager in place for the rest of the run.
 */
package com.welvelia.android.homescope;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Plays the host's part between tests: on a device an app's threads end with its process, but in one test JVM a timer
 * or push thread of an earlier test's app can fail later, and the app's crash handler would then end the whole JVM.
 * Such an exit from the app's code is refused (the thread just ends); surefire's own exit is let through. Tests that
 * expect the app to exit use AppDriver.runUntilExit: while its action runs, any exit is refused and its code kept.
 */
public final class StrayExitGuard implements TestEnvironmentLifecyclePlugin {

    /** Set by AppDriver.runUntilExit while its action runs: the code of an exit asked for goes to its first cell. */
    static volatile Integer[] expected;

    @Override
    public void onSetupApplicationState() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkPermission(java.security.Permission perm, Object context) {
                }

                @Override
                public void checkExit(int status) {
                    // The field is read into a local once, so runUntilExit clearing it between the
                    // null check and the write cannot cause a NullPointerException.
                    Integer[] expectedExit = expected;
                    if (expectedExit != null) {
                        expectedExit[0] = status;
                        throw new SecurityException("exit " + status);
                    }
                    for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                        // The prefix test on the guard's own name also skips its anonymous
                        // subclass, such as com.welvelia.android.homescope.StrayExitGuard$1, so
                        // only frames of other classes under com.welvelia.android. refuse the
                        // exit. When there are none, the method returns normally and the exit goes
                        // ahead.
                        if (frame.getClassName().startsWith("com.welvelia.android.")
                                && !frame.getClassName().startsWith(StrayExitGuard.class.getName())) {
                            throw new SecurityException("exit " + status + " of a finished test's app refused");
                        }
                    }
                }
            });
        }
    }
}
