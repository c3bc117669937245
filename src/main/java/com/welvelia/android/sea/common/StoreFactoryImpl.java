/*
 * Process-wide factory that lazily builds one manager of each kind from the context and the four
 * AppInfo values, then keeps returning it. getInstance and every manager accessor synchronize on
 * the StoreFactoryImpl class object, so concurrent first calls create a single instance. After the
 * first call an accessor ignores its arguments, so a later call with a different AppInfo still
 * gets the manager built from the first one. The preferences and session helpers come from other
 * singletons, and getInitAppHandler yields no handler.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.feedback.FeedbackTracker;
import com.welvelia.android.feedback.cache.CacheManager;
import com.welvelia.android.f.initapp.InitAppClient;
import com.welvelia.android.f.usage.UseAppTracker;
import com.welvelia.android.request.support.SessionStore;
import com.welvelia.android.sea.appinfo.AppInfo;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.usage.UseAppManager;
import com.welvelia.android.sea.service.ServiceHandler;
import com.welvelia.android.sea.service.parser.XmlResultHandler;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.session.helper.SessionHelper;

public class StoreFactoryImpl implements StoreFactory {

	private static StoreFactoryImpl instance;
	private UseAppManager useAppManager;
	private UpdateAppManager updateAppManager;
    private ServiceHandler initAppManager;
    private SessionListener sessionManager;

    /**
     * Fetch app store factory singleton.
     *
     * @return Shared app store factory
     */
    public static StoreFactory getInstance() {
        synchronized ( StoreFactoryImpl.class ) {
            if ( instance == null ) {
                instance = new StoreFactoryImpl();
            }
            return instance;
        }
    }

    @Override
    public XmlResultHandler getInitAppHandler (){
        // Returns null, unlike the fallback factory, which returns a no-op handler.
        return null;
    }

    @Override
	public ServiceHandler getInitAppManager ( Context context, AppInfo infos ) {
		synchronized ( StoreFactoryImpl.class ) {
			if ( initAppManager == null ) {
                // Built with the application id, key, version name and version code read from
                // infos, so infos must be non-null on this first call.
                initAppManager = new InitAppClient ( context, infos.getApplicationId (), infos.getApplicationKey (), infos.getVersionName (), infos.getVersionCode ());
			}
			return initAppManager;
		}
	}

	@Override
	public StorePreferencesHelper getStorePreferencesHelper () {
		// Delegates to the SessionStore singleton, so every caller shares the same preferences
		// helper.
		return SessionStore.getInstance ();
	}

	@Override
	public SessionHelper getSessionHelper () {
		return CacheManager.getInstance ();
	}

	@Override
	public UpdateAppManager getUpdateAppManager(Context context, AppInfo infos) {		
		synchronized ( StoreFactoryImpl.class ) {
			if ( updateAppManager == null ) {
                // The qualified name is needed because the imported UpdateAppManager interface
                // shares this class's simple name.
                updateAppManager = new com.welvelia.android.f.update.UpdateAppManager ( context, infos.getApplicationId (), infos.getApplicationKey (), infos.getVersionName (), infos.getVersionCode ());
			}
			return updateAppManager;
		}
	}


	@Override
	public UseAppManager getUseAppManager(Context context, AppInfo infos) {
		synchronized ( StoreFactoryImpl.class ) {
			if ( useAppManager == null ) {
                useAppManager = new UseAppTracker ( context, infos.getApplicationId (), infos.getApplicationKey (), infos.getVersionName (), infos.getVersionCode ());
			}
			return useAppManager;
		}
	}

    @Override
    public SessionListener getSessionManager ( Context context, AppInfo infos ) {
        synchronized ( StoreFactoryImpl.class ) {
            if ( sessionManager == null ) {
                sessionManager = new FeedbackTracker ( context, infos.getApplicationId (), infos.getApplicationKey (), infos.getVersionName (), infos.getVersionCode () );
            }
            return sessionManager;
        }
    }

}
