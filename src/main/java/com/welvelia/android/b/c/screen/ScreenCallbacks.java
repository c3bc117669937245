package com.welvelia.android.b.c.screen;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.welvelia.android.app.BaseApplication;

import java.lang.ref.SoftReference;

/**
 * Callbacks for the controller screens implementation to be transferred back
 * to their unique parent Activity.
 */
public abstract class ScreenCallbacks<App extends BaseApplication> {

    /**
     * Reference to the screen
     */
    protected SoftReference<AbstractScreenController<App, ?>> screenRef;

    /**
     * Release the reference to the linked screen. Typically
     * used to release the resources linked to assets that will
     * then not be used.
     */
    public void releaseScreen() {
        // screenRef is not assigned anywhere in this class, so a subclass must set it before this
        // runs. AbstractScreenController calls this from onPageDestroyed. clear() only drops the soft
        // link and does nothing to the screen itself.
        screenRef.clear();
    }

    /**
     * Manage results for activities
     * 
     * @param requestCode
     *            The initial request code (related to a startActivityForResult sent earlier)
     * @param resultCode
     *            The result code (related to a startActivityForResult sent earlier)
     * @param data
     *            The resulting data
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    }

    /**
     * Manage configuration changes for activities
     * 
     * @param newConfig
     *            The modified configuration bundle
     * @param orientationOnly
     *            Whether a check is made on the orientation only
     */
    public void onConfigurationChanged(final Configuration newConfig, final boolean orientationOnly) {

    }

    /**
     * Called upon the creation of the controller
     * 
     * @param savedState
     *            The saved state for the controller
     */
    public void onCreate(final Bundle savedState) {

    }

    /**
     * Create a content view for the screens
     * 
     * @param inflater
     *            The inflater to be used for the creation of the view
     * @param container
     *            The parent container for the view to be created
     * @param viewId
     *            The ID for the view to be created
     * @param args
     *            The arguments provided with the view request
     */
    public void onCreateView(final LayoutInflater inflater, final ViewGroup container, final String viewId,
            final Bundle args) {

    }

    /**
     * Handles the <tt>onKeyDown</tt> events from the current activity
     * 
     * @param keyCode
     *            Code for the pressed key
     * @param event
     *            The corresponding key event
     * @return Whether the key down event has been consumed by the current
     *         screen controller or not. Use false to indicate that the event should be handled
     *         by the parent or the activity itself.
     */
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning false leaves the key to the other active screens and to the activity.
        // AbstractNavigator ORs the answers of every active screen, so returning true here does
        // not stop the others from receiving the event.
        return false;
    }

    /**
     * Handles the <tt>onKeyLongPress</tt> events from the current activity
     * 
     * @param keyCode
     *            Code for the pressed key
     * @param event
     *            The corresponding key event
     * @return Whether the key long press event has been consumed by the current
     *         screen controller or not. Use false to indicate that the event should be handled
     *         by the parent or the activity itself.
     */
    public boolean onKeyLongPress(final int keyCode, final KeyEvent event) {
        // Same contract as onKeyDown: long presses are not consumed unless a subclass opts in.
        return false;
    }

    /**
     * Handles the <tt>onKeyMultiple</tt> events from the current activity
     * 
     * @param keyCode
     *            Code for the pressed key
     * @param repeatCount
     *            Number of repetitions
     * @param event
     *            The corresponding key event
     * @return Whether the key multiple event has been consumed by the current
     *         screen controller or not. Use false to indicate that the event should be handled
     *         by the parent or the activity itself.
     */
    public boolean onKeyMultiple(final int keyCode, final int repeatCount, final KeyEvent event) {
        // repeatCount is passed as given and is not checked here.
        return false;
    }

    /**
     * Handles the <tt>onKeyUp</tt> events from the current activity
     * 
     * @param keyCode
     *            Code for the pressed key
     * @param event
     *            The corresponding key event
     * @return Whether the key up event has been consumed by the current
     *         screen controller or not. Use false to indicate that the event should be handled
     *         by the parent or the activity itself.
     */
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // If every active screen returns false for KEYCODE_BACK, AbstractNavigator falls back to
        // goBack(). Returning true here therefore suppresses that back navigation.
        return false;
    }

    /**
     * Pause the parent activity
     */
    public void onPause() {

    }

    /**
     * Restore information in parent activity
     * 
     * @param savedState
     *            The saved state for the activity
     */
    public void onRestoreState(final Bundle savedState) {

    }

    /**
     * Called upon activity resume
     */
    public void onResume() {

    }

    /**
     * Save information in parent activity
     * 
     * @param savedState
     *            The desired state for the activity
     */
    public void onSaveState(final Bundle savedState) {

    }

    /**
     * Runs when the activity is destroyed to release the resources
     */
    public void onDestroy() {

    }

    /**
     * Method called when the page view is ready
     */
    public void onViewReady() {

    }
}
