/*
 * Carries a bare integer error code as a ServiceException, passing it straight through.
 */
package com.welvelia.android.homescope.error;

import com.welvelia.android.common.error.ServiceException;

public class CodedException extends ServiceException {

    public CodedException(int pErrorCode) {
        super(pErrorCode);
    }

}
