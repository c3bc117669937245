package com.welvelia.android.applicationmanager.init;

import android.content.Context;

import com.welvelia.android.module.event.CheckEvent;
import com.welvelia.android.module.event.EventType;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleEventListener;
import com.welvelia.android.module.event.ModuleException;
import com.welvelia.android.device.PrefsHelper;
import com.welvelia.android.http.HttpClient;
import com.welvelia.android.sea.appinfo.AppInfo;
import com.welvelia.android.sea.common.StaticStoreFactory;
import com.welvelia.android.sea.common.StorePreferencesHelper;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.update.model.data.UpdateInfo;
import com.welvelia.android.sea.update.model.data.UpdateResult;

import java.util.List;

/**
 * AlertModule set Alert into push service
 */

public class AlertModule extends Module
{
    private static final org.slf4j.Logger LOG2 = org.slf4j.LoggerFactory.getLogger(AlertModule.class);

    //-----------------------------
    // AlertModule events
    //-----------------------------

    public static final EventType CHANNELS_REGISTRATION_FAILED_ERROR = new EventType( "CHANNELS_REGISTRATION_FAILED" );
    /**
     * Sent back by the listener to let execute resume after a registration failure; handleEvent
     * wakes the module for it.
     */
    public static final CheckEvent CHANNELS_REGISTRATION_FAILED_CONTINUE = new CheckEvent( "CHANNELS_REGISTRATION_FAILED_BUT_DON_T_CARE_AND_CONTINUE" );

    // Alert errors types
    public enum AlertError
    {
        UNKNOWN_ERROR
    }

    //--------------------------------------------------------
    // Internal static fields
    //--------------------------------------------------------

    private static StorePreferencesHelper storePreferences = StaticStoreFactory.getInstance().getStorePreferencesHelper();

    //--------------------------------------------------------
    // Internal fields
    //--------------------------------------------------------
    private boolean channelsRegistered = true;
    /**
     * Tech channel list as one string; null requests no tech channels, which makes
     * updateTechChannels deselect every TECH_ entry.
     */
    private String extra = null;

    /**
     * Constructor
     *
     * @param label   Module label
     * @param listener Module event listener
     */
    public AlertModule(String label, ModuleEventListener listener) {
    	// A null list here means all TECH_ subscriptions are turned off on the next update.
    	this(label, null, listener);
    }

    /**
    *
    * @param label   Module label
    * @param extra   Tech channels list
    * @param listener Module event listener
    */
   public AlertModule(String label, String extra, ModuleEventListener listener) {
       super( ModuleId.APP_MANAGER_ALERT_MODULE, 1, label, listener );
       this.extra = extra;
   }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkPrecondition() throws ModuleException
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init()
    {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute()
    {
    	// check if tech channels is applied.
        // real tech channels label from  a service call.
    	// if it is not applied update now.
        final boolean isTechChannelsApplied = isTechChannelsApplied(getManager().getContext(), extra);
        // The service is contacted only when the provider reports no registration or the requested
        // channel list differs from the stored one; otherwise channelsRegistered stays true.
        if ( isTechChannelsApplied == false ) {
	        channelsRegistered = updateTechChannels(
	        		getManager().getContext(), getManager().getBootConfig(), getManager().getModuleRegistry(), extra);
	        boolean requestFailed = (channelsRegistered != true);
	        if(requestFailed) {
	            getManager().getTracker().logEvent( "app_mgr", "alert_set_error", null);
	            postEvent(CHANNELS_REGISTRATION_FAILED_ERROR, AlertError.UNKNOWN_ERROR) ;
	            // handleEvent calls wakeWaiters for every check event, so any reply from the
	            // listener to this error releases this wait.
	            waitFor( 0L );
	        }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent( CheckEvent event, Object... params ) {
        // Call base implementation in order to manage delays
        super.handleEvent(event, params);
        if ( event == CHANNELS_REGISTRATION_FAILED_CONTINUE ) {
            // Nothing to do but wake up the module
            wakeWaiters();
        } else {
            // Any other check event also wakes the module, so a wait in execute never outlives the
            // listener's reply.
            wakeWaiters();
        }
    }


    /**
     * {@inheritDoc}
     * <br>Nothing to clean (override because abstract)
     */
    @Override
    public void complete()
    {
        // Nothing to do here
    }

    //--------------------------------
    //
    //  Manager Tech channels methods.
    //
    //--------------------------------

    /**
     *	return if tech channels is apply.
     */
    public static final boolean isTechChannelsApplied(Context context, String techChannelsList) {
        // Check if already registered
        final boolean isRegisteredWithProvider = getStorePreferences().isRegistered(context);
        // This key is written only by updateTechChannels after a successful run, so a failed run
        // leaves the old value and is retried next time.
        String lastchannelsList = PrefsHelper.getPrefString(context, "com.welvelia.android.applicationmanager.AlertModule.techChannelsList" , null);
        boolean equalsTechChannelsList = false;
        // A null request matches only a null stored value; otherwise the comparison ignores case
        // but not order. "TECH_A,TECH_B" matches "tech_a,tech_b" but not "TECH_B,TECH_A", and ""
        // never matches a null stored value.
        if(techChannelsList == null && lastchannelsList == null || (techChannelsList != null && techChannelsList.equalsIgnoreCase(lastchannelsList))) {
            equalsTechChannelsList = true;
        }
        // Both conditions are required, so a lost provider registration forces an update even when
        // the list is unchanged.
        return isRegisteredWithProvider && equalsTechChannelsList;
    }

    /**
     * Update the list of push updates the user wants to receive
     * 
     * @param context the context
     * @param httpService client used to apply the updates
     * @param appInfo application information
     * @param channelsList list of push updates the user wants to receive, in the form of csv
     * @return true channel registration has successfully updated
     */
    public static final boolean updateTechChannels(Context context, HttpClient httpService, AppInfo appInfo, String channelsList) {
        //
        // Update tech channel subscriptions.  
        //
        final UpdateAppManager mUpdateService = StaticStoreFactory.getInstance().getUpdateAppManager(context, appInfo) ;
        // The check request goes through this new client; the apply request below uses the
        // httpService argument.
        final HttpClient mHttpService = new HttpClient(context);
        // check update.
        final boolean checkUpdatesSuccess = mUpdateService.validate(mHttpService, null);
        if(checkUpdatesSuccess) {
            UpdateResult updatesResult = mUpdateService.getUpdateResult();
            // A null result or an empty update list skips straight to the reset and storing of
            // channelsList, which still counts as success.
            List<UpdateInfo> updateInfos = (updatesResult != null) ? updatesResult.updates : null;
            if(updateInfos != null && updateInfos.size() > 0) {
                // Becomes true only when some selection actually flips, so an unchanged state
                // costs no second request.
                boolean applyUpdates = false;
                for ( UpdateInfo info : updateInfos ) {
                    // Only ids starting with "TECH_" are changed; every other entry keeps its
                    // selection and is sent back unchanged.
                    final boolean isChannels = 
                        info.id != null && 
                        info.id.startsWith("TECH_");
                    if ( isChannels ) {
                        if ( channelsList != null && channelsList.length()>0 ) {
                            // This is a substring test on the whole string. An id TECH_A counts as
                            // listed when the list holds only TECH_AB.
                            if(channelsList.contains(info.id)) {
                                if(!info.selected) {
                                    applyUpdates = true;
                                }
                                // enable push updates.
                                info.selected = true;
                            } else {
                                if(info.selected) {
                                    applyUpdates = true;
                                }
                                // disable push updates.
                                info.selected = false;
                            }
                        } else {
                            // disable push updates.
                            if(info.selected) {
                                applyUpdates = true;
                            }
                            info.selected = false;
                        }
                    }
                }
                // apply updates.
                if(applyUpdates) {
                    // On failure the method returns before the stored list is written, so
                    // isTechChannelsApplied stays false and execute retries.
                    boolean applyUpdatesSuccess = mUpdateService.validate(httpService, updateInfos);
                    if(applyUpdatesSuccess) {
                        final UpdateResult updatesResultApplied = mUpdateService.getUpdateResult();
                        updateInfos = (updatesResultApplied != null) ? updatesResultApplied.updates : null;
                    } else return false;
                } 
            }
            // mark the channels registered.
            getStorePreferences().setRegistered(context);
            // remember the applied tech channels list.
            PrefsHelper.setPrefString(context, "com.welvelia.android.applicationmanager.AlertModule.techChannelsList", channelsList);
            return true;
        }
        // errors.
        return false;
    }

    /*
     *	get StorePreferencesHelper
     */
    public static StorePreferencesHelper getStorePreferences() {
        // Returns the shared helper fetched once when the class loads, not a new instance.
        return storePreferences;
    }
}
