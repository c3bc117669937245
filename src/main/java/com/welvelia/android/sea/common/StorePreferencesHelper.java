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
    void resetPreferences( Context context );
    /**
     * asMillis selects the unit; the fallback helper ignores it and returns seconds.
     */
    String getCurrentTimestamp( Context context, boolean asMillis);
    /**
     * The fallback helper returns 1.
     */
    int getPreferenceVersion( Context context);
    /**
     * The fallback helper always returns false.
     */
    boolean isRegistered( Context context );
    void savePushSettings( Context context, String pushSettings);
    String getPushSettings( Context context );

    // Service resource utils
    void clearPushToken( Context context );
    long getLastUpdate( Context context );
    void saveLastUpdate( Context context, long lastUpdate);
    void savePushToken( Context context, String pushToken);
    void savePair( Context context, String id, String key);
    void saveAppList( Context context, ArrayList<UpdateInfo> appList);
    void saveUpdateStatus( Context context, List<ServiceEntry> appList );
    void saveUpdateList( Context context, List<ServiceEntry> appList);
    void savePushConnector( Context context, String pushConnector);
    void clearUpdates( Context context );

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
