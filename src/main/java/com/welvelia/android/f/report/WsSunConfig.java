/*
 * Holds the service identifiers used as report types, plus the factory that hands out a new
 * ReportErrorBuilder for each report InitAppClient sends.
 */
package com.welvelia.android.f.report;

import com.welvelia.android.sea.errors.report.ColonSeparatedErrorReport;

public class WsSunConfig extends ColonSeparatedErrorReport {

	public static ReportErrorBuilder createErrorReport() {
		return new ReportErrorBuilder();
	}

	/**
	 * Service identifiers put into error reports through setType.
	 */
	public static String initAppService = "ws_sun_initapp_v1";
	public static String useAppService = "ws_sun_useapp_v1";
	public static String updateAppService = "ws_sun_updateapp_v1";

	protected WsSunConfig() {
		super(null, null, null, null);
	}
}
