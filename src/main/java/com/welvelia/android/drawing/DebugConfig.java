/*
 * Holds the DEBUG switch that LogUtils checks; parsing the literal "false" makes it false.
 */
package com.welvelia.android.drawing;

public class DebugConfig extends BaseConfig {
	
	public static final boolean DEBUG = Boolean.parseBoolean("false");
	
}
