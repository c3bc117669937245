/*
 * Declares the values the SDK reads and writes per Context: registration flag, launch count, push
 * token, connector and settings, time offset, credentials, and app or update lists.
 * StaticStoreFactoryBase implements all of it without storing anything.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.sea.update.model.data.ServiceEntry;
import com.welvelia.android.sea.update.model.data.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Store preferences access.
 *
 */
public interface StorePreferencesHelper {

    // Preferences save/retrieve
    void setRegistered( Context context );
    /**
     * The fallback helper returns epoch seconds whatever asMillis is.
     */
    String getCurrentTimestamp( Context context, boolean asMillis);
    /**
     * The fallback helper keeps no counter and returns 1 every time.
     */
    int incrementLaunchCount( Context context);
    boolean isRegistered( Context context );
    void savePushSettings( Context context, String pushSettings);
    String getPushSettings( Context context );

    // Service resource utils
    void clearPushToken( Context context );
    long getTimeOffset( Context context );
    void saveTimeOffset( Context context, long timeOffset);
    void savePushToken( Context context, String pushToken);
    void saveCredentials( Context context, String login, String password);
    void saveAppList( Context context, ArrayList<UpdateInfo> appList);
    void saveUpdateStatus( Context context, List<ServiceEntry> appList );
    void saveUpdateList( Context context, List<ServiceEntry> appList);
    void savePushConnector( Context context, String pushConnector);
    void clearSessionTimestamp( Context context );

    /**
     * May return null, as the fallback helper always does; the same holds for getPushConnector and
     * getAppList.
     */
    String getPushToken( Context context );
    String getPushConnector( Context context );
    ArrayList<UpdateInfo> getAppList ( Context context );

    // Service resource tokens
    void clearTokens( Context context );
}
