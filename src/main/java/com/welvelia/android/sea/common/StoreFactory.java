/*
 * Contract for the factory that hands out the SDK's feature components;
 * StaticStoreFactory.getInstance returns StoreFactoryImpl when that class loads, otherwise the
 * no-op StaticStoreFactoryBase.
 */
package com.welvelia.android.sea.common;

import android.content.Context;

import com.welvelia.android.sea.appinfo.AppInfo;
import com.welvelia.android.sea.update.UpdateAppManager;
import com.welvelia.android.sea.usage.UseAppManager;
import com.welvelia.android.sea.service.ServiceHandler;
import com.welvelia.android.sea.service.parser.XmlResultHandler;
import com.welvelia.android.sea.session.SessionListener;
import com.welvelia.android.sea.session.helper.SessionHelper;

/**
 * Common implementation factory.
 * 
 */
public interface StoreFactory {

    XmlResultHandler getInitAppHandler();
	/**
	 * In StoreFactoryImpl the context and infos only matter on the first call, which builds the
	 * cached manager.
	 */
	ServiceHandler getInitAppManager(Context context, AppInfo infos);
	StorePreferencesHelper getStorePreferencesHelper();
    SessionListener getSessionManager(Context context, AppInfo infos);
	SessionHelper getSessionHelper();
	UpdateAppManager getUpdateAppManager(Context context, AppInfo infos);
	UseAppManager getUseAppManager(Context context, AppInfo infos);
}
