/*
 * Fetches the active network from ConnectivityManager, sleeping and asking again while none is
 * reported, and gives up with RetryExhaustedException. Both public entry points start the
 * recursive retry at count 0.
 */
package com.welvelia.android.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkRetrier {

    private static final Logger log = LoggerFactory.getLogger(NetworkRetrier.class);

    public static NetworkInfo getActiveNetworkInfo(Context ctx) throws RetryExhaustedException {


        ConnectivityManager mConnectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return getActiveNetworkInfoWithRetry(mConnectivityManager, 0);
    }

    public static NetworkInfo getActiveNetworkInfo(ConnectivityManager mConnectivityManager) throws RetryExhaustedException {
        return getActiveNetworkInfoWithRetry(mConnectivityManager, 0);
    }


    private static NetworkInfo getActiveNetworkInfoWithRetry(ConnectivityManager connectivityManager, int retry) throws RetryExhaustedException {

        NetworkInfo ninfo = connectivityManager.getActiveNetworkInfo();
        if (ninfo == null) {
            // Trace: counts 0, 1 and 2 each sleep and recurse, and at count 3 a fourth null result
            // throws, so the worst case is four queries and about 9 s of sleeping.
            if (retry > 2) {
                throw new RetryExhaustedException("Max number of retry reach (2)");
            }
            // Nouvelle demande après une attente de 3 secondes
            try {
                // An interruption only cuts this wait short; the next query still happens.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
            }
            ninfo = getActiveNetworkInfoWithRetry(connectivityManager, retry+1);
        }
        return ninfo;
    }
}
