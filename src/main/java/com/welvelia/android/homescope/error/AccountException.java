package com.welvelia.android.homescope.error;

import com.welvelia.android.common.error.ServiceException;

/**
 * Error of the account: missing credentials (-101, -102) or an account without any module (-107).
 */
public class AccountException extends ServiceException {

    public AccountException(int code) {
        super(code);
    }
}
