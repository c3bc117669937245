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
    void saveInstallId( Context context, String installId);
    String getLastSession( Context context );

    // Service resource utils
    void clearCache( Context context );
    long getLastUpdate( Context context );
    void saveLastUpdate( Context context, long lastUpdate);
    void saveUserId( Context context, String userId);
    void savePair( Context context, String id, String key);
    void saveAppList( Context context, ArrayList<UpdateInfo> appList);
    void saveUpdateStatus( Context context, List<ServiceEntry> appList );
    void saveUpdateList( Context context, List<ServiceEntry> appList);
    void saveToken( Context context, String token);
    void clearUpdates( Context context );

    /**
     * May return null, as the fallback helper always does; the same holds for getToken and
     * getAppList.
     */
    String getUserId( Context context );
    String getToken( Context context );
    ArrayList<UpdateInfo> getAppList ( Context context );

    // Service resource tokens
    void clearTokens( Context context );
}
