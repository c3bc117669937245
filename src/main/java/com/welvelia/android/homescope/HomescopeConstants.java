/*
 * Declares two shared public string key constants, each set to null.
 */
package com.welvelia.android.homescope;

public final class HomescopeConstants {

	public static final String PRIMARY_KEY = null;
	
	public static final String SECONDARY_KEY = null;

}
