/*
 * Static helpers that take an accessibility node typed as a plain Object, cast it to
 * AccessibilityNodeInfo and forward the call to the matching platform getter, setter, pool or
 * bounds method. Callers hold the node as Object and pass it back into these helpers. Because of
 * the unchecked cast, passing any other type throws ClassCastException, and null throws
 * NullPointerException when the method is called.
 */
package android.support.v4.view.a;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Marks the class as using API 14 calls, so lint does not flag them; callers must still check the
 * platform level before calling in.
 */
@TargetApi(14)
class g {
    public static void a(Object obj, int i) {
        ((AccessibilityNodeInfo) obj).addAction(i);
    }

    public static void a(Object obj, View view) {
        ((AccessibilityNodeInfo) obj).addChild(view);
    }

    /**
     * Returns the node's actions as a bitmask; addAction in the first overload ORs one bit into
     * this value.
     */
    public static int b(Object obj) {
        return ((AccessibilityNodeInfo) obj).getActions();
    }

    /**
     * Writes the bounds into the Rect the caller passes in and returns nothing, so the caller owns
     * and supplies the Rect.
     */
    public static void a(Object obj, Rect rect) {
        ((AccessibilityNodeInfo) obj).getBoundsInParent(rect);
    }

    /**
     * Fills the caller's Rect with screen coordinates, unlike the parent-relative variant above.
     */
    public static void b(Object obj, Rect rect) {
        ((AccessibilityNodeInfo) obj).getBoundsInScreen(rect);
    }

    public static CharSequence c(Object obj) {
        return ((AccessibilityNodeInfo) obj).getClassName();
    }

    public static CharSequence d(Object obj) {
        return ((AccessibilityNodeInfo) obj).getContentDescription();
    }

    public static CharSequence e(Object obj) {
        return ((AccessibilityNodeInfo) obj).getPackageName();
    }

    public static CharSequence f(Object obj) {
        return ((AccessibilityNodeInfo) obj).getText();
    }

    public static boolean g(Object obj) {
        return ((AccessibilityNodeInfo) obj).isCheckable();
    }

    public static boolean h(Object obj) {
        return ((AccessibilityNodeInfo) obj).isChecked();
    }

    public static boolean i(Object obj) {
        return ((AccessibilityNodeInfo) obj).isClickable();
    }

    public static boolean j(Object obj) {
        return ((AccessibilityNodeInfo) obj).isEnabled();
    }

    public static boolean k(Object obj) {
        return ((AccessibilityNodeInfo) obj).isFocusable();
    }

    public static boolean l(Object obj) {
        return ((AccessibilityNodeInfo) obj).isFocused();
    }

    public static boolean m(Object obj) {
        return ((AccessibilityNodeInfo) obj).isLongClickable();
    }

    public static boolean n(Object obj) {
        return ((AccessibilityNodeInfo) obj).isPassword();
    }

    public static boolean o(Object obj) {
        return ((AccessibilityNodeInfo) obj).isScrollable();
    }

    public static boolean p(Object obj) {
        return ((AccessibilityNodeInfo) obj).isSelected();
    }

    /**
     * Takes a fresh node from the platform's shared pool; the caller hands it back with q when
     * done.
     */
    public static Object a() {
        return AccessibilityNodeInfo.obtain();
    }

    /**
     * Returns a pooled copy of the given node, a separate object whose fields are copied from it.
     */
    public static Object a(Object obj) {
        return AccessibilityNodeInfo.obtain((AccessibilityNodeInfo) obj);
    }

    /**
     * Returns the node to the pool, so the caller must not use obj after this call.
     */
    public static void q(Object obj) {
        ((AccessibilityNodeInfo) obj).recycle();
    }

    /**
     * Sets parent-relative bounds; d sets the screen-relative ones, and the two are stored
     * separately.
     */
    public static void c(Object obj, Rect rect) {
        ((AccessibilityNodeInfo) obj).setBoundsInParent(rect);
    }

    public static void d(Object obj, Rect rect) {
        ((AccessibilityNodeInfo) obj).setBoundsInScreen(rect);
    }

    public static void a(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setCheckable(z);
    }

    public static void b(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setChecked(z);
    }

    public static void a(Object obj, CharSequence charSequence) {
        ((AccessibilityNodeInfo) obj).setClassName(charSequence);
    }

    public static void c(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setClickable(z);
    }

    public static void b(Object obj, CharSequence charSequence) {
        ((AccessibilityNodeInfo) obj).setContentDescription(charSequence);
    }

    public static void d(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setEnabled(z);
    }

    public static void e(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setFocusable(z);
    }

    public static void f(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setFocused(z);
    }

    public static void g(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setLongClickable(z);
    }

    public static void c(Object obj, CharSequence charSequence) {
        ((AccessibilityNodeInfo) obj).setPackageName(charSequence);
    }

    /**
     * Records the given view as the node's parent; c below records the view the node describes.
     */
    public static void b(Object obj, View view) {
        ((AccessibilityNodeInfo) obj).setParent(view);
    }

    public static void h(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setScrollable(z);
    }

    public static void i(Object obj, boolean z) {
        ((AccessibilityNodeInfo) obj).setSelected(z);
    }

    public static void c(Object obj, View view) {
        ((AccessibilityNodeInfo) obj).setSource(view);
    }
}
