package com.welvelia.android.homescope;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the host's part for RunApp and the tests: launches Domwatch, idles the loopers, reads and drives the screen. */
public final class AppDriver {

    public final ActivityController<Domwatch> controller;

    private AppDriver(ActivityController<Domwatch> controller) {
        this.controller = controller;
    }

    /** Launches Domwatch with the launcher intent of the manifest, as the home screen would. */
    public static AppDriver launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppDriver driver = new AppDriver(Robolectric.buildActivity(Domwatch.class, launcher).setup());
        driver.idle();
        return driver;
    }

    public Domwatch activity() {
        return controller.get();
    }

    /**
     * Runs the main looper until nothing is left, moving the clock on to tasks due within two seconds (a splash or a
     * dialog delay) and giving background threads (network, tasks) real time to post back.
     */
    public void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0, round = 0; quiet < 4 && round < 200; round++) {
            looper.idle();
            Duration next = looper.getNextScheduledTaskTime().minus(Duration.ofMillis(SystemClock.uptimeMillis()));
            if (!looper.getNextScheduledTaskTime().isZero() && next.compareTo(Duration.ofSeconds(2)) <= 0) {
                looper.idleFor(next.isNegative() ? Duration.ZERO : next);
                quiet = 0;
                continue;
            }
            quiet++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The paths of the pages the page host shows now. */
    public List<String> pagePaths() {
        return activity().getHelper().getActiveKeys();
    }

    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public View find(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
        View view = id == 0 ? null : activity().getWindow().getDecorView().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view with id " + idName + " on this page");
        }
        return view;
    }

    public void tap(String idName) {
        find(idName).performClick();
        idle();
    }

    /** Taps the shown view whose text is the string resource of that name (list items carry no id). */
    public void tapString(String stringName) {
        String text = activity().getString(activity().getResources().getIdentifier(stringName, "string", activity().getPackageName()));
        ArrayList<View> found = new ArrayList<>();
        activity().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("No view shows " + text + " on this page");
    }

    /** Delivers a deep link (VIEW examplehome://app<path>) to the running Domwatch, as Android would. */
    public void openLink(String path) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("examplehome://app" + path)));
        idle();
    }

    /**
     * Runs an action that ends the app with System.exit (a reset, a crash) without ending this JVM: the exit is
     * refused where it is called, and the code it was called with is returned (null when it was not called).
     */
    @SuppressWarnings("removal")
    public static Integer runUntilExit(Runnable action) {
        final Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkPermission(java.security.Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            if (status[0] == null) {
                throw e;
            }
        } finally {
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /** Taps the list item (the nearest clickable view) that shows the string resource of that name. */
    public void tapItem(String stringName) {
        String text = activity().getString(activity().getResources().getIdentifier(stringName, "string", activity().getPackageName()));
        ArrayList<View> found = new ArrayList<>();
        activity().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && text.contentEquals(((TextView) view).getText())) {
                while (!view.isClickable() && view.getParent() instanceof View) {
                    view = (View) view.getParent();
                }
                view.performClick();
                idle();
                return;
            }
        }
        throw new IllegalArgumentException("No item shows " + text + " on this page");
    }

    public void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        idle();
    }

    public void back() {
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    public void menu(String idName) {
        int id = activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
        shadowOf(activity()).clickMenuItem(id);
        idle();
    }

    public void screenshot(File file) throws IOException {
        View root = activity().getWindow().getDecorView();
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
