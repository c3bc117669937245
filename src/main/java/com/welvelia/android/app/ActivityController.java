/*
 * Contract for a component that exposes its hosting Activity and shows errors or messages, given
 * as a resource id or as text.
 */
package com.welvelia.android.app;

import android.app.Activity;

import com.welvelia.android.b.error.SfrException;

public interface ActivityController {
    void showError(SfrException exception);

    Activity getActivity();

    void showMessageId(int messageId);

    void showMessage(int messageId, String title, String message);
}
