/*
 * Service error for home command failures, carrying a numeric code plus optionally a cause or
 * detail text; toString prints the code and message.
 */
package com.welvelia.android.homescope.network;

import com.welvelia.android.common.error.ServiceException;

public class HomeCommandException extends ServiceException {

    public HomeCommandException(int code) {
        super(code);
    }

    public HomeCommandException(int code, Exception e) {
        super(code, e);
    }

    public HomeCommandException(int code, String detail) {
        super(code, null, detail);
    }

    /**
     * A bare string becomes the detail text under the fixed code -101.
     */
    public HomeCommandException(String code) {
        super(-101, null, code);
    }

    @Override
    public String toString() {
        return "HomeCommandeServiceException{ code:" + code + ", message:'" + getMessage() + "'}";
    }
}
