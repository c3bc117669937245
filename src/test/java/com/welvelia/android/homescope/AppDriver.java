/*
 * Drives a Robolectric-built Domwatch activity as a device and a person would. Every action that
 * changes the screen ends with idle(). idle() alternates three steps: running the main looper,
 * moving the virtual clock on to tasks due within two seconds, and real sleeps so background
 * threads can post back. The await methods repeat idle() until a condition holds or 15 s pass.
 * Lookups walk the decor view of the window or of the latest dialog, and most keep only views that
 * are shown and have a size. All reads go through the one controller held here. Push and
 * notification helpers rebuild the services per call and read started services and activities from
 * the application's shadow, clearing those queues first.
 */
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

    /**
     * Public so callers can hand intents to the running activity or pause and stop it; activity()
     * always reads from it.
     */
    public final ActivityController<Domwatch> controller;

    private AppDriver(ActivityController<Domwatch> controller) {
        this.controller = controller;
    }

    /** Launches Domwatch with the launcher intent of the manifest, as the home screen would. */
    public static AppDriver launch() {
        // Built from the manifest's launcher entry, so the same activity and categories as a
        // home-screen launch are used; setup() then brings the activity to a resumed, visible
        // state.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        AppDriver driver = new AppDriver(Robolectric.buildActivity(Domwatch.class, launcher).setup());
        // Idled once so the first posted work, such as splash delays and startup tasks, has run
        // before the caller looks at the screen.
        driver.idle();
        return driver;
    }

    /** Launches Domwatch with the given intent, as Android would for a link or a notification that starts the app. */
    public static AppDriver launchWith(Intent intent) {
        AppDriver driver = new AppDriver(Robolectric.buildActivity(Domwatch.class, intent).setup());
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
        // Ends after four quiet rounds in a row (about 200 ms of real sleep with nothing due soon)
        // or after 200 rounds, so a page that keeps rescheduling itself cannot hang the caller.
        for (int quiet = 0, round = 0; quiet < 4 && round < 200; round++) {
            looper.idle();
            // Time from now to the next queued task on the virtual clock; an overdue task gives a
            // negative value, clamped to zero below.
            Duration next = looper.getNextScheduledTaskTime().minus(Duration.ofMillis(SystemClock.uptimeMillis()));
            // A zero next time is taken as an empty queue. Example: a task due in 1500 ms is
            // reached by moving the clock on 1.5 s, and the quiet count restarts. A task due in 5
            // s is left queued, and the round counts as quiet.
            if (!looper.getNextScheduledTaskTime().isZero() && next.compareTo(Duration.ofSeconds(2)) <= 0) {
                looper.idleFor(next.isNegative() ? Duration.ZERO : next);
                quiet = 0;
                continue;
            }
            quiet++;
            // Real sleep, because running the looper does not run other threads: network and task
            // threads need wall time to finish and post back.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops idling, so the caller's own wait can see
                // the interruption.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The paths of the pages the page host shows now. */
    public List<String> pagePaths() {
        return activity().getHelper().getActiveKeys();
    }

    /**
     * Texts of all shown TextViews in the activity's window, trimmed, depth-first in child order;
     * a dialog has its own window and is not included.
     */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view is dropped with its whole subtree; isShown also checks ancestors, so a
        // child of a hidden parent never counts.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are skipped and the rest trimmed, so padding does not affect contains
            // checks.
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

    /** The resource id of that name (0 when there is none). */
    private int id(String idName) {
        // getIdentifier gives 0 for an unknown name; callers treat 0 as no view rather than
        // searching for it.
        return activity().getResources().getIdentifier(idName, "id", activity().getPackageName());
    }

    public View find(String idName) {
        int id = id(idName);
        // Searches the whole window, hidden views included, unlike reachable(); an unknown name
        // and an absent view end in the same exception.
        View view = id == 0 ? null : activity().getWindow().getDecorView().findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("No view with id " + idName + " on this page");
        }
        return view;
    }

    /** Taps the view of that id that a person can reach (shown, with a size), as a finger would. */
    public void tap(String idName) {
        reachable(idName).performClick();
        idle();
    }

    /** The view of that id on the page that is shown and has a size; fails naming the id when none is. */
    public View reachable(String idName) {
        int id = id(idName);
        // A depth-first search that prunes hidden or zero-size branches. Of two views sharing an
        // id, such as a hidden page and the shown one, the first reachable one is returned.
        View view = id == 0 ? null : reachable(activity().getWindow().getDecorView(), id);
        if (view == null) {
            throw new IllegalArgumentException("No view with id " + idName + " shows on this page");
        }
        return view;
    }

    private static View reachable(View view, int id) {
        // Checked before the id, so a matching view that is hidden or has no size is skipped, and
        // so are its children.
        if (!reachable(view)) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        // The instanceof test sits in the loop condition, so a leaf falls straight through to
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = reachable(((ViewGroup) view).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The colour of the view's background in its present state, which a screenshot shows behind its word or picture. */
    public static int backgroundColour(View view) {
        // getCurrent() picks the drawable for the view's present state out of a state-list
        // background. Anything but a ColorDrawable fails with ClassCastException, and a view with
        // no background fails with NullPointerException.
        return ((android.graphics.drawable.ColorDrawable) view.getBackground().getCurrent()).getColor();
    }

    /** Whether a finger can reach the view: it is shown and has a size. */
    private static boolean reachable(View view) {
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0;
    }

    /** Taps the shown view whose text is the string resource of that name (list items carry no id). */
    public void tapString(String stringName) {
        // An unknown resource name gives id 0, and getString(0) throws Resources.NotFoundException
        // before any tap.
        tapText(activity().getString(activity().getResources().getIdentifier(stringName, "string", activity().getPackageName())));
    }

    /** Taps the shown view whose text is {@code text} (views made at run time, such as radio choices, carry no id). */
    public void tapText(String text) {
        // The third argument is the start of the failure message, so a missing "Save" fails with
        // "No view shows Save".
        shownWithText(activity().getWindow().getDecorView(), text, "No view shows ").performClick();
        idle();
    }

    /** The view below {@code root} that is shown, has a size and whose text is {@code text}; the message, with the text, when there is none. */
    private static View shownWithText(View root, String text, String missing) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by case-insensitive containment, so "Open all" is also found
        // for "Open"; the exact, case-sensitive contentEquals check keeps only whole matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (reachable(view) && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        // Thrown rather than returning null, so the failure names the missing text instead of
        // failing later on a null tap.
        throw new IllegalArgumentException(missing + text);
    }

    /** Presses a key (KeyEvent.KEYCODE_...) on a view, which takes the focus first, leaving touch mode as a D-pad does. */
    public void key(String idName, int code) {
        View view = find(idName);
        // Focus is taken first, but the key events below go straight to this view through
        // dispatchKeyEvent either way.
        view.requestFocusFromTouch();
        // A down then an up with the same code and no repeat, the pair a single press delivers;
        // views that act on key up need both.
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        idle();
        // Sixty 16 ms frames, about a second on the virtual clock, so a view that animates while
        // drawn can finish its move.
        drawFrames(view, 60);
    }

    /** Delivers a deep link (VIEW examplehome://app<path>) to the running Domwatch, as Android would. */
    public void openLink(String path) {
        // The path is appended to the scheme and host, so it should start with a slash; newIntent
        // reaches the running activity as a link would.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("examplehome://app" + path)));
        idle();
    }

    /**
     * Runs an action that ends the app with System.exit (a reset, a crash) without ending this JVM: the exit is
     * refused where it is called, and the code it was called with is returned (null when it was not called).
     */
    public static Integer runUntilExit(Runnable action) {
        // Shared with StrayExitGuard through its static field; status[0] decides the fate of a
        // SecurityException below and is the result.
        final Integer[] status = {null};
        StrayExitGuard.expected = status;
        try {
            action.run();
        } catch (SecurityException e) {
            // A SecurityException with no exit code recorded did not come from an exit, so it is a
            // real failure and is rethrown.
            if (status[0] == null) {
                throw e;
            }
        } finally {
            // Cleared in finally, on failure too, so an exit attempted later is not taken as this
            // one.
            StrayExitGuard.expected = null;
        }
        return status[0];
    }

    /** Taps the list item (the nearest clickable view) that shows the string resource of that name. */
    public void tapItem(String stringName) {
        String text = activity().getString(activity().getResources().getIdentifier(stringName, "string", activity().getPackageName()));
        View view = shownWithText(activity().getWindow().getDecorView(), text, "No item shows ");
        // Climbs to the first clickable ancestor, stopping at the top view, whose parent is not a
        // View; if none is clickable, the top view is clicked.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    /**
     * Hands an uncaught exception to the default handler, as the runtime would (the app's exit is refused), then opens
     * the activity it started and returns the texts of the dialog that activity shows.
     */
    @SuppressWarnings("unchecked")
    public List<String> crash(final Throwable error) throws ClassNotFoundException {
        // Read before the run, so the handler the app installed is the one called; its exit
        // attempt comes back through runUntilExit.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        runUntilExit(() -> handler.uncaughtException(Thread.currentThread(), error));
        // The activity the handler started is built by class name with the same intent, as Android
        // would start it; when none was started this fails with NullPointerException.
        Intent started = shadowOf(activity()).getNextStartedActivity();
        Robolectric.buildActivity((Class<? extends android.app.Activity>) Class.forName(started.getComponent().getClassName()),
                started).setup();
        idle();
        List<String> out = new ArrayList<>();
        // Texts of the latest dialog whether it still shows or not, unlike dialogTexts().
        collect(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Signs in the stand-in's account through the app's own web sign-in path, as a person would: on /web_sdb (reached
     * past the start by pastStart) the page the WebView was told to
     * load is fetched through the JVM's proxy (the stand-in sign-in page, which knows the account), and its redirect is
     * handed to the page's WebViewClient as Android would deliver it. The app then exchanges the code, opens home and
     * logs in; this returns once that login has ended (signed in, or an error dialog shows).
     */
    public void signIn() {
        // Passes the start flow only when not yet on the sign-in page, so a caller already there
        // can use this directly.
        if (!pagePaths().contains("/web_sdb")) {
            pastStart();
        }
        deliverSignInRedirect();
        // the session's login follows the code exchange: done when it has ended signed in, or an error shows
        final HomescopeApplication app = (HomescopeApplication) activity().getApplication();
        // awaitUntil gives up after 15 s without failing, so callers check the signed-in state or
        // the dialog themselves.
        awaitUntil(() -> !app.getHomeSessionManager().isConnecting() && (app.getSettingsStore().isLogged() || !dialogTexts().isEmpty()));
    }

    /**
     * On /web_sdb: fetches the page its WebView was told to load (through the JVM's proxy) and hands the redirect it
     * answers with to the page's WebViewClient, as Android would; then idles (no wait for the code exchange).
     */
    public void deliverSignInRedirect() {
        android.webkit.WebView web = (android.webkit.WebView) find("web_view");
        // The URL the page asked its WebView to load; the Robolectric WebView records it but
        // fetches nothing, so the fetch is done here.
        String page = shadowOf(web).getLastLoadedUrl();
        if (page == null) {
            throw new IllegalStateException("The sign-in page loads nothing; pages " + pagePaths());
        }
        final String location;
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(page).openConnection();
            // Redirects are not followed, so the Location of the first answer is read; following
            // it would lose the redirect the WebViewClient must see.
            c.setInstanceFollowRedirects(false);
            int status = c.getResponseCode();
            location = c.getHeaderField("Location");
            c.disconnect();
            if (location == null) {
                throw new IllegalStateException("The sign-in page answered " + status + " without a redirect");
            }
        } catch (IOException e) {
            throw new IllegalStateException("The sign-in page cannot be fetched", e);
        }
        final android.net.Uri uri = android.net.Uri.parse(location);
        // The request is described as a main-frame GET redirect with no gesture and no headers, as
        // Android reports a server redirect; true means the client took the URL over.
        boolean handled = web.getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return uri; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
        if (!handled) {
            // When the client declines, the WebView is told to load the redirect target, as
            // Android would go on.
            web.loadUrl(location);
        }
        idle();
    }

    /** The texts of the dialog shown last, while it is showing (empty when none shows). */
    public List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A dismissed dialog stays the latest one, so isShowing keeps an old dialog's texts out.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    /** Taps the button of the dialog shown last whose text is {@code text}. */
    public void tapDialogButton(String text) {
        // No check that a dialog exists: with none, getLatestDialog gives null and this fails with
        // NullPointerException.
        shownWithText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text,
                "No button in the dialog shows ").performClick();
        idle();
    }

    /** Idles until the page host no longer shows {@code path} (a server's answer is awaited), at most 15 s. */
    public void awaitPageChange(final String path) {
        awaitUntil(() -> !pagePaths().contains(path));
    }

    /** Idles until {@code done} holds (a server's answer is awaited), at most 15 s. */
    public void awaitUntil(java.util.function.BooleanSupplier done) {
        // Idles first, so posted work runs once even when the condition already holds; then the
        // condition is checked every 100 ms plus one idle() pass.
        idle();
        // A wall-clock deadline, while idle() moves the virtual clock too; on timeout this just
        // returns, and the caller must check the condition.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            idle();
        }
    }

    /**
     * Leaves the app as a person would (pause, stop: the app disconnects its push channel in the background) and waits
     * for the background work; call it before stopping the stand-ins, so their end does not reach a live connection.
     */
    public void close() {
        // Pause then stop, in the order Android uses when the app is left.
        controller.pause().stop();
        final stubs.StandIns standIns = stubs.StandIns.current();
        // Read once before waiting; with no StandIns running there is nothing to wait for,
        // otherwise this waits at most 15 s for the XMPP server to report no open sessions.
        awaitUntil(() -> standIns == null || standIns.xmpp().sessions() == 0);
    }

    /**
     * Plays the user's part through the start flow as a person would: waits through the splash and the setup wizard
     * (the startup checks run on their own threads, so real time is given, up to 20 s) and closes the tutorial when it
     * shows, until the start page has handed over to the first page (sign-in or home).
     */
    public void pastStart() {
        // A 20 s wall-clock limit; if the start page still shows then, the loop ends without
        // failing.
        long end = System.currentTimeMillis() + 20000;
        while (pagePaths().contains("/theme/start") && System.currentTimeMillis() < end) {
            // Looked up each round, since the tutorial can show at any point of the start flow.
            int id = id("theme_tutorial_close");
            View close = activity().getWindow().getDecorView().findViewById(id);
            if (close != null && close.isShown()) {
                close.performClick();
            }
            idle();
        }
    }

    /** Draws the window once, as a frame of the screen would: views that build their cells when drawn (walls) get them. */
    public void draw() {
        View root = activity().getWindow().getDecorView();
        // At least 1 by 1 because Bitmap.createBitmap rejects a zero width or height, which a
        // window not yet laid out has.
        root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888)));
    }

    /**
     * One finger on the view, as the touch screen delivers it: down at the first (x, y) pair, moves through the next
     * ones, up at the last (coordinates within the view; a lone pair is a tap). It does not idle, so two calls in a
     * row make a double tap; call idle() after.
     */
    public void touch(View view, float... xy) {
        long down = SystemClock.uptimeMillis();
        // Index of the last pair's x. Example: four values give last = 2: no loop move, one move
        // to the end point at +2 ms, then up there at +3 ms. Two values give last = 0: just down,
        // then up at +1 ms.
        int last = xy.length - 2;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Middle pairs become moves, timed 1 ms per coordinate index after the down.
        for (int i = 2; i < last; i += 2) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + i, android.view.MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        if (last > 0) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + last, android.view.MotionEvent.ACTION_MOVE, xy[last], xy[last + 1], 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + last + 1, android.view.MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /**
     * Plays the phone's media parts: its package manager lists a microphone among the system features (Robolectric
     * lists none), its external storage is mounted, and MediaPlayer opens any source that answers over HTTP (it then prepares and plays for an hour; any other
     * source reports an error), as the stand-in ExoPlayer does. Call it before opening a page that plays or records.
     */
    public void mediaDevice() {
        android.content.pm.FeatureInfo microphone = new android.content.pm.FeatureInfo();
        microphone.name = android.content.pm.PackageManager.FEATURE_MICROPHONE;
        shadowOf(activity().getPackageManager()).addSystemAvailableFeature(microphone);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 3,600,000 ms, one hour of playback, with no preparation delay.
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info = new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0);
            try {
                // The player's data source is read from the source object's private field by
                // reflection and probed with a real HTTP request.
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                        (String) org.robolectric.util.ReflectionHelpers.getField(source, "dataSource")).openConnection();
                int code = c.getResponseCode();
                c.disconnect();
                // Any 2xx status plays: 200 and 206 pass, while 404 gives 4 and falls through to
                // the error.
                if (code / 100 == 2) {
                    return info;
                }
            } catch (IOException | RuntimeException e) {
                // reported below as the engine's error
            }
            // Reached for a non-2xx answer, a malformed URL or a failed connection: the error is
            // scheduled at offset 0, the start of playback.
            info.scheduleErrorAtOffset(0, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
    }

    /**
     * Answers the permission request the app made last, as the system's dialog does: the permissions are granted (or
     * refused) and the answer is handed to the activity.
     */
    public void answerPermission(boolean granted) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalStateException("The app asked for no permission");
        }
        // One result per requested permission, all the same, as one answer in the system dialog
        // gives.
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? android.content.pm.PackageManager.PERMISSION_GRANTED : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (granted) {
            // The application's shadow is updated first, so permission checks made while the
            // activity handles the result agree with the answer.
            shadowOf(activity().getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(activity().getApplication()).denyPermissions(request.requestedPermissions);
        }
        activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
    }

    /** Taps (or long-taps) the row at that position of the list of that id, as the list delivers a touch on it. */
    public void tapRow(String listId, int position, boolean longPress) {
        android.widget.ListView list = (android.widget.ListView) find(listId);
        // A ListView holds children only for rows on screen, so the adapter position becomes a
        // child index. Example: position 12 with the first visible row at 10 is child 2. A row
        // scrolled out gives null and the failure below.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null || !reachable(row)) {
            throw new IllegalArgumentException("Row " + position + " of " + listId + " does not show");
        }
        if (longPress) {
            // Long taps call the list's listener directly with the row, position and adapter id,
            // as the list would after a long press.
            list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
        } else {
            // performItemClick calls the list's item click listener with the same row, position
            // and id.
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        idle();
    }

    /** Plays the window manager's part for video: creates the surface of every shown SurfaceView (surfaceCreated). */
    public void showSurfaces() {
        List<View> surfaces = new ArrayList<>();
        collectSurfaces(activity().getWindow().getDecorView(), surfaces);
        for (View view : surfaces) {
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder =
                    ((org.robolectric.shadows.ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
            // The callbacks are copied first, so a callback that adds or removes callbacks on the
            // holder while it runs does not disturb the loop.
            for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        idle();
    }

    private static void collectSurfaces(View view, List<View> out) {
        // Unlike collect(), hidden groups are still visited, though only shown SurfaceViews are
        // kept.
        if (view instanceof android.view.SurfaceView && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectSurfaces(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Touches the view of that id at (x, y) in its own pixels, a finger down and up, as a tap on a drawn item; with no
     * id name, the window's decor view at that place on the screen, as the touch screen hands a finger to the window.
     */
    public void touch(String idName, float x, float y) {
        // An empty name selects the decor view, so x and y are window coordinates; otherwise they
        // are relative to the found view.
        View view = idName.isEmpty() ? activity().getWindow().getDecorView() : reachable(idName);
        // One frame first, so a view that places its drawn items while drawing knows where they
        // are before the touch arrives.
        drawFrames(view, 1);
        long now = SystemClock.uptimeMillis();
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        // Up 50 ms after down on the same spot, short enough to count as a tap rather than a long
        // press.
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        // The events go back to MotionEvent's pool, from which obtain() took them.
        down.recycle();
        up.recycle();
        idle();
        drawFrames(view, 60);
    }

    /**
     * Draws {@code view} {@code count} times, 16 ms apart, as Android draws the frames of a view that animates itself
     * on drawing (the domain wheel turning to the item touched), then idles.
     */
    public void drawFrames(View view, int count) {
        // At least 1 by 1, as in draw(); the bitmap is only a drawing target and is then
        // discarded.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (int i = 0; i < count; i++) {
            view.draw(canvas);
            // 16 ms of virtual time per frame, so animations that read the clock advance between
            // draws: 60 frames cover 960 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        idle();
    }

    /**
     * setText skips the keyboard, so text-change listeners fire but no key events are sent.
     */
    public void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
        idle();
    }

    public void back() {
        // Sent to the activity as a down then an up, the pair on which Android's back handling
        // acts.
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    public void menu(String idName) {
        int id = id(idName);
        // The id from the resource name is handed to the activity's shadow as a tap on that
        // options-menu item.
        shadowOf(activity()).clickMenuItem(id);
        idle();
    }

    /**
     * A page switch leaves its fade or slide half way on the virtual clock: end it, as the screen would show, with the
     * leaving page, which its parent draws until its animation ends.
     */
    private static void endAnimations(View view) {
        if (view.getAnimation() != null) {
            // Without its animation the view is drawn at its laid-out place, not part way through
            // a move or fade.
            view.clearAnimation();
        }
        // Also clears disappearing children, the views still drawn only for their exit animation,
        // so the leaving page does not show beneath the new one.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).clearDisappearingChildren();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                endAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void screenshot(File file) throws IOException {
        View root = activity().getWindow().getDecorView();
        // Animations are ended before drawing; a screenshot taken mid-switch would otherwise mix
        // two pages.
        endAnimations(root);
        int w = Math.max(1, root.getWidth());
        int h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates missing folders; a bare file name has no parent and fails with
        // NullPointerException here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not change the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Taps, or long-taps, the shown item (the nearest clickable view) whose text starts with {@code prefix}, in the
     * dialog showing last if any, else on the page (list rows and dialog rows carry no id of their own).
     */
    public void tapText(String prefix, boolean longPress) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A showing dialog takes precedence because it covers the page; a dismissed latest dialog
        // is ignored.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity().getWindow().getDecorView();
        View view = findText(root, prefix);
        if (view == null) {
            throw new IllegalArgumentException("No view shows " + prefix + "... here");
        }
        // Climbs to the nearest ancestor that handles the chosen press (long-clickable for long
        // taps, clickable for taps), stopping at the top view.
        while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        idle();
    }

    /**
     * Delivers a pushed message (its data as key/value pairs) to the app's Firebase messaging service, as the push
     * client would, then runs the alert service that service starts, as Android would, until it has handled it.
     */
    public void push(String... keyValues) {
        android.os.Bundle data = new android.os.Bundle();
        data.putString("from", "/topics/home");
        // The message id comes from the uptime clock, so successive pushes carry different ids.
        data.putString("google.message_id", "m-" + SystemClock.uptimeMillis());
        // The i + 1 bound drops a trailing key without a value: ("type", "system", "title") sets
        // only type.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // Cleared so the service read afterwards is the one this message started.
        shadowOf(activity().getApplication()).clearStartedServices();
        Robolectric.buildService(com.welvelia.android.alerting.ip.IpListenerService.class).create().get()
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(data));
        runStartedAlertService();
    }

    private void runStartedAlertService() {
        // The next queued service is taken to be the alert service; it is built with that intent
        // and given start id 1 and no flags.
        Intent started = shadowOf(activity().getApplication()).getNextStartedService();
        if (started == null) {
            throw new IllegalStateException("No alert service was started");
        }
        android.app.Service service = Robolectric.buildService(
                com.welvelia.android.homescope.enabler.alerting.HomeAlertService.class, started).create().startCommand(0, 1).get();
        // Waits until the service stops itself, up to 15 s; on timeout this returns without
        // failing.
        awaitUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The notifications shown, each as "title: text". */
    public List<String> notificationTexts() {
        List<String> out = new ArrayList<>();
        android.app.NotificationManager nm = (android.app.NotificationManager) activity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            // A missing title or text shows as "null" in the string, e.g. "null: Door opened".
            out.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        }
        return out;
    }

    /**
     * Taps the notification shown last, as the notification shade would: sends its intent, runs the alert service it
     * reaches, and hands the activity intent that service opens (a link into the app) to Domwatch.
     */
    public void tapNotification() throws android.app.PendingIntent.CanceledException {
        android.app.NotificationManager nm = (android.app.NotificationManager) activity().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shown = shadowOf(nm).getAllNotifications();
        // Both queues are cleared, so the service and activity read below are the ones this tap
        // causes.
        shadowOf(activity().getApplication()).clearStartedServices();
        shadowOf(activity().getApplication()).clearNextStartedActivities();
        // The last notification in the manager's list is taken as the one shown last; with none,
        // get(-1) throws IndexOutOfBoundsException.
        shown.get(shown.size() - 1).contentIntent.send();
        runStartedAlertService();
        Intent opened = shadowOf(activity().getApplication()).getNextStartedActivity();
        // Only links with the app's own scheme are handed to Domwatch; another started activity,
        // such as a phone or web link, is read and dropped.
        if (opened != null && opened.getData() != null && "examplehome".equals(opened.getData().getScheme())) {
            controller.newIntent(opened);
        }
        idle();
    }

    /** The first view under {@code view} that is shown, has a size and whose text starts with {@code prefix}, or null. */
    public static View findText(View view, String prefix) {
        // Hidden or zero-size views end the branch, so a match inside a hidden page is never
        // returned.
        if (!reachable(view)) {
            return null;
        }
        // Texts are compared trimmed, as collect() stores them, and by prefix, so a row with a
        // changing tail can be matched by its start.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().startsWith(prefix)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits until {@code condition} holds, giving background threads real time (100 ms between looks, idling after
     * each), and fails naming {@code what} and the visible texts when it still does not after 15 s.
     */
    public void awaitShown(String what, java.util.function.BooleanSupplier condition) {
        awaitUntil(condition);
        // Checked once more after the wait, because awaitUntil returns on timeout without saying
        // so.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Not shown in time: " + what + "; texts " + visibleTexts());
        }
    }

    /** Idles, round after round without pause, while {@code done} does not hold, at most {@code millis} ms. */
    public void idleUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // done is checked before each round, so a condition that already holds returns without
        // idling.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
        }
    }

    /** Whether the gateway's settings (its sensor list, with the hue hub name) have reached the app. */
    public boolean hasGatewaySettings() {
        // Read from a copy of the alarm settings; a non-null hue hub name is taken to mean the
        // gateway's settings have arrived.
        return ((HomescopeApplication) RuntimeEnvironment.getApplication()).getAlarmSettingsManager().getSettingsCopy().getHueHubName() != null;
    }
}
