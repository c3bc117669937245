package com.welvelia.android.homescope.error;

import com.welvelia.android.b.error.SfrException;

/**
 * Carries only a numeric error code, which is handed to SfrException.
 */
public class CodedException extends SfrException {

    public CodedException(int pErrorCode) {
        super(pErrorCode);
    }

}
