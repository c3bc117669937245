package com.welvelia.android.sea.service.model;

import java.util.HashMap;
import java.util.List;

/**
 * Holder for parameters.
 * 
 */
public class ParameterHolder {

	/**
	 * Map of parameter names to values.
	 */
	public static class StringMap extends HashMap<String, String> {
	}
	
	private StringMap map;

	/**
	 * Creates a parameter holder.
	 * @param params list of key values
	 */
	public ParameterHolder(List<ServiceResponse.KeyValue> params) {
		// A null list leaves the map null, so getMap can return null. With duplicate names, the
		// last value wins.
		if (params != null) {
			map = new StringMap();
			for (ServiceResponse.KeyValue kv : params) {
				map.put(kv.name, kv.value); 
			}
		}
	}

	/**
	 * Gets the parameter map.
	 * 
	 * @return the map
	 */
	public StringMap getMap() {
		return map;
	}
}
