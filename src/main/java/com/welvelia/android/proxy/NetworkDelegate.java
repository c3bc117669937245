/*
 * Lets one object act as both module provider and module listener while the real targets can be
 * swapped or absent. Each call checks its delegate first. When the delegate is null, a listener
 * call does nothing and a provider call returns a neutral default: empty strings, version 0 or a
 * fresh empty list.
 */
package com.welvelia.android.proxy;

import com.welvelia.android.manager.ApplicationManager;
import com.welvelia.android.module.event.Module;
import com.welvelia.android.module.event.ModuleListener;
import com.welvelia.android.module.event.ModuleProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Network connectivity delegate. 
 * Listener calls are forwarded to the primary listener, provider calls
 * to the secondary provider.
 */
public class NetworkDelegate implements ModuleProvider, ModuleListener {

	// Delegates
	public ModuleListener primary = null;
	public ModuleProvider secondary = null;

	/**
	 * Set primary and secondary provider
	 * 
	 * @param prim Primary listener
	 * @param second Secondary provider
	 */
	public void setDelegates(ModuleListener prim, ModuleProvider second) {
		primary = prim;
		secondary = second;
	}

	@Override
	public void onConnectionChanged(boolean isUp) {
		if (primary != null) {
			primary.onConnectionChanged(isUp);
		}
	}

	@Override
	public String getApplicationId() {
		if (secondary != null) {
			return secondary.getApplicationId();
		} else {
			return "";
		}
	}

	@Override
	public String getApplicationKey() {
		if (secondary != null) {
			return secondary.getApplicationKey();
		} else {
			return "";
		}
	}

	@Override
	public String getVersionName() {
		if (secondary != null) {
			return secondary.getVersionName();
		} else {
			return "";
		}
	}

	@Override
	public List<Module> listModules(ApplicationManager manager) {
		if (secondary != null) {
			return secondary.listModules(manager);
		} else {
			// A new list is built on each call, so callers can modify the result without affecting
			// later calls.
			return new ArrayList<Module>();
		}
	}

	@Override
	public int getVersionCode() {
		if (secondary != null) {
			return secondary.getVersionCode();
		} else {
			return 0;
		}
	}

	@Override
	public void onReady() {
		if (primary != null) {
			primary.onReady();
		}
	}

	@Override
	public void onModuleProgress(int percent, Module.ModuleId id, String label) {
		if (primary != null) {
			primary.onModuleProgress(percent, id, label);
		}
	}

}
