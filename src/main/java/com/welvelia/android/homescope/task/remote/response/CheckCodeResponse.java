/*
 * Maps the CHECKCODE XML reply, including the optional user fields nested under user_infos, and
 * reports whether usable credentials arrived.
 */
package com.welvelia.android.homescope.task.remote.response;

import android.text.TextUtils;

import com.welvelia.android.common.error.AppException;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * strict = false makes Simple XML skip elements that have no mapped field instead of failing.
 */
@Root(name = "CHECKCODE", strict = false)
public class CheckCodeResponse extends BaseResponse {

    /**
     * These elements are optional, so replies without user_infos still parse.
     */
    @Element(name = "sub", required = false)
    @Path("user_infos")
    private String sub;

    @Element(name = "access_token", required = false)
    @Path("user_infos")
    private String accessToken;

    @Element(name = "name", required = false)
    @Path("user_infos")
    private String userName;

    @Element(name = "email", required = false)
    @Path("user_infos")
    private String email;

    public String getSub() {
        return sub;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    @Override
    protected AppException createError(String pDesc) {
        // descriptions are not mapped here; getError() falls back to TagErrors
        if (!TextUtils.isEmpty(pDesc)) {
        }
        return null;
    }

    /**
     * Only sub and the access token decide the result; a reply without user_infos returns false.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(sub) && !TextUtils.isEmpty(accessToken);
    }

    @Override
    public String toString() {
        return "CheckCodeResponse{" +
                "sub='" + sub + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", name='" + userName + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
