/*
 * Holds the status and the optional description shared by XML replies, and builds an error for any
 * reply whose status is not "OK".
 */
package com.welvelia.android.homescope.task.remote.response;

import com.welvelia.android.common.error.AppException;
import com.welvelia.android.homescope.network.TagErrors;

import org.simpleframework.xml.Element;

public abstract class BaseResponse {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(BaseResponse.class);

    @Element(name = "status")
    protected String status;
    @Element(name = "desc", required = false)
    protected String description;

    public boolean isOk() {
        // The comparison ignores case, and a null status counts as not OK.
        return "OK".equalsIgnoreCase(status);
    }

    protected abstract AppException createError(String pDesc);

    /**
     * Returns null for an OK reply. Otherwise the subclass's createError is tried first, then
     * TagErrors builds the exception from status and description.
     */
    public AppException getError() {
        AppException lPrepareError = null;
        if (!isOk()) {
            lPrepareError = createError(description);
            if (lPrepareError == null) {
                lPrepareError = TagErrors.createException(status, description);
            }
        }

        return lPrepareError;
    }
}
