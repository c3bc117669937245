/*
 * Dialog contract built on the button callbacks: it shows a default dialog, a resource-id dialog
 * or a text dialog, reads the dialog's message and closes it. The show methods take label ids, a
 * listener and a cancelable flag.
 */
package com.welvelia.android.theme.dialog;

import com.welvelia.android.theme.common.view.callback.DialogListener;

public interface ThemeDialog extends ThemeCallbacks {
    
    void close();
    
    CharSequence getMessage();
    
    void showDefault();
    
    void showTextDialog(CharSequence title, CharSequence text, int positive, int negative,
            DialogListener listener, boolean cancelable);
    
    void showDialog(int text, int positive, int negative, DialogListener listener,
            boolean cancelable);
    
}
