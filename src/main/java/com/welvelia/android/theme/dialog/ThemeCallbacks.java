/*
 * Callback contract for dialog outcomes: accept, dismiss, and the negative and positive buttons.
 */
package com.welvelia.android.theme.dialog;

public interface ThemeCallbacks {
    
    void onAccept();
    
    void onDismiss();
    
    void onNegative();
    
    void onPositive();
    
}
