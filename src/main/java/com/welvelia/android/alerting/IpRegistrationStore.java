/*
 * Stores a flag under the key "ip.reg.sent" through PrefsHelper, recording whether a registration
 * was sent. isIpRegSent passes false as the default, so it reports false until setIpRegSent stores
 * a value.
 */
package com.welvelia.android.alerting;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welvelia.android.device.PrefsHelper;

@SuppressLint("MethodWrapperRequired")
public class IpRegistrationStore {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(IpRegistrationStore.class);

    public static void setIpRegSent(Context context, boolean sent) {
        PrefsHelper.setPrefBool(context, "ip.reg.sent", sent);
    }

    public static boolean isIpRegSent(Context context) {
        return PrefsHelper.getPrefBool(context, "ip.reg.sent", false);
    }

}
