/*
 * Minimal dialog contract on top of DialogInterface: title, message, cancelability, and positive
 * or negative buttons given by string resource id with click listeners, followed by show.
 */
package com.welvelia.android.app;

import android.content.DialogInterface;
import android.view.View;

public interface MessageDialog extends DialogInterface {
        void setPositiveButton(int textId, View.OnClickListener onClickListener);

        void setMessage(CharSequence message);

        void setNegativeButton(int textId, View.OnClickListener onClickListener);

        void setCancelable(boolean cancelable);

        void setTitle(CharSequence title);

        void show();
    }
