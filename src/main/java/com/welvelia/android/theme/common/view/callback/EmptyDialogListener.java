/*
 * Implements DialogListener with both callbacks doing nothing, for callers that must pass a
 * listener but ignore the dialog's result.
 */
package com.welvelia.android.theme.common.view.callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Empty DialogListener.
 */
public class EmptyDialogListener implements DialogListener {
    private static final Logger logger = LoggerFactory.getLogger(EmptyDialogListener.class);

    @Override
    public void onDialogPositive() {

    }

    @Override
    public void onDialogNegative() {

    }

}
