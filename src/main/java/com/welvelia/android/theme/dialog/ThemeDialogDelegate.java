/*
 * Forwards every ThemeDialog call to a replaceable inner dialog held in one field. Each method
 * checks that field for null first. Calls made before setDelegate, or after it is set to null, do
 * nothing, and getMessage then returns an empty string. Callers can keep one instance while the
 * real dialog behind it is swapped.
 */
package com.welvelia.android.theme.dialog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.welvelia.android.theme.common.view.callback.DialogListener;

public class ThemeDialogDelegate implements ThemeDialog {
    
    private static final Logger log = LoggerFactory.getLogger(ThemeDialogDelegate.class);
    
    /**
     * Target of all forwarding; it is null until setDelegate is called, and setting it back to
     * null turns every call into a no-op.
     */
    protected ThemeDialog delegate = null;
    
    /** {@inheritDoc} */
    @Override
    public void onAccept() {
        if (null != delegate) {
            delegate.onAccept();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void showDialog(int text, int positive, int negative, DialogListener listener,
            boolean cancelable) {
        if (null != delegate) {
            delegate.showDialog(text, positive, negative, listener, cancelable);
        }
    }
    
    /**
     * Replaces the target at any time; later calls go to the new dialog, and calls dropped while
     * it was null are not replayed.
     */
    public void setDelegate(ThemeDialog mDelegate) {
        this.delegate = mDelegate;
    }
    
    /** {@inheritDoc} */
    @Override
    public void showTextDialog(CharSequence title, CharSequence text, int positive, int negative,
            DialogListener listener, boolean cancelable) {
        if (null != delegate) {
            delegate.showTextDialog(title, text, positive, negative, listener, cancelable);
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDismiss() {
        if (null != delegate) {
            delegate.onDismiss();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void close() {
        if (null != delegate) {
            delegate.close();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public CharSequence getMessage() {
        // Returns an empty string rather than null when no dialog is attached, so callers that
        // pass the message as a format argument never receive null from here.
        return (null != delegate ? delegate.getMessage() : "");
    }
    
    /** {@inheritDoc} */
    @Override
    public void showDefault() {
        if (null != delegate) {
            delegate.showDefault();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onNegative() {
        if (null != delegate) {
            delegate.onNegative();
        }
    }
    
    /** {@inheritDoc} */
    @Override
    public void onPositive() {
        if (null != delegate) {
            delegate.onPositive();
        }
    }
    
}
