/*
 * Keeps one helper per activity in a static weak map and sets that activity's window background,
 * either from a drawable resource or from a bitmap tagged with its url. Both setters end in
 * setBackground, which prefers a window given through setWindow and otherwise uses the activity's
 * own window. Activity and window are held only weakly, so once they are collected the setters
 * change nothing. The url of the last bitmap is the one piece of state the setters share.
 */
package android.support.design.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The app's window-background helper: one instance per activity, which puts a drawable resource or
 * a loaded bitmap as the background of the activity's window.
 */
public class WindowBackgroundHelper {

    /**
     * Weak keys let an entry go once its activity is collected; the helper refers back to its
     * activity only weakly, so the value does not keep the key alive.
     */
    private static final Map<AppCompatActivity, WindowBackgroundHelper> HELPERS = new WeakHashMap<AppCompatActivity, WindowBackgroundHelper>();

    private final WeakReference<AppCompatActivity> activityRef;

    private WeakReference<Window> windowRef = null;

    /**
     * Url of the bitmap last put as background, null when the background comes from a resource.
     */
    private String backgroundUrl = null;

    private WindowBackgroundHelper(AppCompatActivity activity) {
        activityRef = new WeakReference<AppCompatActivity>(activity);
    }

    /**
     * Returns the helper of the given activity, created on first use.
     */
    public static WindowBackgroundHelper get(AppCompatActivity activity) {
        // WeakHashMap does no locking of its own, so the lookup and the insert share one lock and
        // two threads cannot create two helpers for one activity.
        synchronized (HELPERS) {
            WindowBackgroundHelper helper = HELPERS.get(activity);
            if (helper == null) {
                helper = new WindowBackgroundHelper(activity);
                HELPERS.put(activity, helper);
            }
            return helper;
        }
    }

    /**
     * Attaches the window whose background is set. Without it, the activity's window is used.
     */
    public WindowBackgroundHelper setWindow(Window window) {
        windowRef = new WeakReference<Window>(window);
        return this;
    }

    /**
     * Puts the drawable resource as window background; 0 removes the background.
     */
    public void setBackgroundResource(Resources resources, int resId) {
        final AppCompatActivity activity = activityRef.get();
        final Drawable drawable = (resId != 0)
                ? ResourcesCompat.getDrawable(resources, resId, activity != null ? activity.getTheme() : null)
                : null;
        // Cleared so that a later setBackgroundBitmap with the url shown before is applied again
        // instead of skipped.
        backgroundUrl = null;
        setBackground(drawable);
    }

    /**
     * Puts the bitmap loaded from the given url as window background. The same url is not set twice.
     */
    public void setBackgroundBitmap(Bitmap bitmap, String url) {
        // A null url never matches, so such a bitmap is always applied.
        if (bitmap == null || (url != null && url.equals(backgroundUrl))) {
            return;
        }
        final AppCompatActivity activity = activityRef.get();
        final Resources resources = activity != null ? activity.getResources() : null;
        // The url is recorded before any window is looked up, so it counts as shown even when
        // setBackground finds no window.
        backgroundUrl = url;
        setBackground(new BitmapDrawable(resources, bitmap));
    }

    private void setBackground(Drawable drawable) {
        Window window = windowRef != null ? windowRef.get() : null;
        if (window == null) {
            final AppCompatActivity activity = activityRef.get();
            window = activity != null ? activity.getWindow() : null;
        }
        if (window != null) {
            window.setBackgroundDrawable(drawable);
        }
    }
}
