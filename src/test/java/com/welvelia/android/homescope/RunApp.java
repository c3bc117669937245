package com.welvelia.android.homescope;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.StandIns;

/**
 * The app's start for ./run (not a test): starts the stand-ins, launches Domwatch, and after the start and after each
 * step of -Drun.steps ("tap:id", "type:id=text", "back", "menu:id", "start": past the start flow) prints the page paths and the visible texts and
 * writes target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
    }

    @After
    public void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void run() throws Exception {
        // ./run with QUALIFIERS=sw800dp-w1280dp-h800dp-land (say) runs the app as that device, e.g. a tablet
        String qualifiers = System.getProperty("run.qualifiers", "").trim();
        // This is set before the launch below, so the app starts in that configuration; blank
        // keeps the default.
        if (!qualifiers.isEmpty()) {
            org.robolectric.RuntimeEnvironment.setQualifiers(qualifiers);
        }
        // the screens of an earlier run go, so the last one written is this run's
        File[] earlier = new File("target/screens").listFiles();
        // listFiles() returns null when the directory does not exist yet, as on a first run, so
        // that case loops over nothing.
        for (File png : earlier == null ? new File[0] : earlier) {
            png.delete();
        }
        AppDriver app = AppDriver.launch();
        // Numbers the screenshots: 00 for the start, then one for each step that completes.
        int n = 0;
        report(app, n++, "start");
        String steps = System.getProperty("run.steps", "").trim();
        // Splits on runs of whitespace after the trim, so "tap:ok  back" gives tap:ok and back. An
        // empty property gives no steps, because splitting "" would give one empty step and hit
        // the unknown-step error.
        for (String step : steps.isEmpty() ? new String[0] : steps.split("\\s+")) {
            // a step that ends the app (a reset restarts it with System.exit) ends the run
            Integer exit = AppDriver.runUntilExit(() -> {
                // The lambda cannot throw checked exceptions, so those are wrapped in
                // IllegalStateException, while unchecked ones pass through unchanged.
                try {
                    step(app, step);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // A non-null result is the exit status. The run returns at once, with no report for
            // that step and no close().
            if (exit != null) {
                System.out.println("== " + step + ": the app ended itself (exit " + exit + ")");
                return;
            }
            report(app, n++, step);
        }
        app.close();
    }

    /**
     * Steps are tested in this order and the first match wins; each prefix ends with ':', so
     * "tap:" never catches "tapstr:". A touch, row, swipe, key or type step that lacks its '@' or
     * '=' falls through to the unknown-step error.
     */
    private static void step(AppDriver app, String step) throws Exception {
        if (step.equals("back")) {
            app.back();
        } else if (step.startsWith("tap:")) {
            app.tap(step.substring(4));
        } else if (step.startsWith("tapstr:")) {
            app.tapString(step.substring(7));
        } else if (step.startsWith("link:")) {
            app.openLink(step.substring(5));
        } else if (step.startsWith("item:")) {
            app.tapItem(step.substring(5));
        } else if (step.equals("crash")) {
            for (String text : app.crash(new IllegalStateException("crash step"))) {
                System.out.println("   crash screen: " + text);
            }
        } else if (step.equals("wait")) {
            // Polls until three seconds of wall-clock time have passed.
            final long until = System.currentTimeMillis() + 3000;
            app.awaitUntil(() -> System.currentTimeMillis() > until);
        } else if (step.equals("dialog")) {
            for (String text : app.dialogTexts()) {
                System.out.println("   dialog: " + text);
            }
        } else if (step.startsWith("dialogtap:")) {
            // '_' stands for a space because steps are split on whitespace: dialogtap:Sign_out
            // taps "Sign out".
            app.tapDialogButton(step.substring(10).replace('_', ' '));
        } else if (step.equals("signin")) {
            app.signIn();
        } else if (step.startsWith("touch:") && step.contains("@")) {
            String[] xy = step.substring(step.indexOf('@') + 1).split(",");
            // touch:map@120,40.5 touches the view named map at x 120, y 40.5.
            app.touch(step.substring(6, step.indexOf('@')), Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        } else if ((step.startsWith("row:") || step.startsWith("longrow:")) && step.contains("@")) {
            // row:list@3 and longrow:list@3 both give id list and index 3, the second as a long
            // press, because the id is cut after the first ':'.
            app.tapRow(step.substring(step.indexOf(':') + 1, step.indexOf('@')),
                    Integer.parseInt(step.substring(step.indexOf('@') + 1)), step.startsWith("long"));
        } else if (step.equals("permission:granted") || step.equals("permission:refused")) {
            app.answerPermission(step.endsWith("granted"));
        } else if (step.equals("media")) {
            app.mediaDevice();
        } else if (step.equals("surfaces")) {
            app.showSurfaces();
        } else if (step.startsWith("swipe:") && step.contains("@")) {
            String[] xy = step.substring(step.indexOf('@') + 1).split(",");
            // Any number of comma-separated floats is parsed and passed on unchanged to touch().
            float[] points = new float[xy.length];
            for (int i = 0; i < xy.length; i++) {
                points[i] = Float.parseFloat(xy[i]);
            }
            app.touch(app.reachable(step.substring(6, step.indexOf('@'))), points);
            app.idle();
        } else if (step.equals("start")) {
            app.pastStart();
        } else if (step.startsWith("push:")) {
            // push:<system|popup|webview>: a pushed alert about alert 201, delivered as the push client would
            app.push("sun_push_version", "1", "type", step.substring(5), "push_id", "p-201", "title", "Alarm",
                    "body_text", "Motion detected: Hall", "default_action_url", "examplehome://alert/alert/201");
            for (String text : app.notificationTexts()) {
                System.out.println("   notification: " + text);
            }
        } else if (step.equals("notification")) {
            app.tapNotification();
        } else if (step.startsWith("text:") || step.startsWith("longtext:")) {
            // text:<start of a shown text>, '_' for a space (a list row, a dialog row or button)
            app.tapText(step.substring(step.indexOf(':') + 1).replace('_', ' '), step.startsWith("long"));
        } else if (step.startsWith("menu:")) {
            app.menu(step.substring(5));
        } else if (step.startsWith("key:") && step.contains("@")) {
            // key:<id name>@<key>, e.g. key:tablet_menu_wall@DPAD_DOWN
            app.key(step.substring(4, step.indexOf('@')),
                    android.view.KeyEvent.keyCodeFromString(step.substring(step.indexOf('@') + 1)));
        } else if (step.startsWith("type:") && step.contains("=")) {
            // Cut at the first '=', so type:note=a=b types "a=b" into the view named note.
            app.type(step.substring(5, step.indexOf('=')), step.substring(step.indexOf('=') + 1));
        } else {
            throw new IllegalArgumentException("Unknown step: " + step);
        }
    }

    private static void report(AppDriver app, int n, String step) throws Exception {
        // %02d pads to two digits, so step 3 writes 03.png; from 100 on the names grow to three
        // digits.
        File png = new File("target/screens", String.format("%02d.png", n));
        app.screenshot(png);
        System.out.println("== " + step + ": page " + app.pagePaths());
        for (String text : app.visibleTexts()) {
            System.out.println("   " + text);
        }
        System.out.println("   (" + png + ")");
    }
}
