package com.welvelia.android.sea.errors;

import com.welvelia.android.sea.errors.report.ErrorReport;

/**
 * Error listener interface.
 *
 */
public interface ErrorListener {
	/**
	 * Handle error report.  
	 * 
	 * @param report The error report
	 */
	void onError ( ErrorReport report );
}
