/*
 * Callback pair for a dialog's positive and negative choices.
 */
package com.welvelia.android.theme.common.view.callback;

public interface DialogListener {
    void onDialogPositive();
    void onDialogNegative();
}
