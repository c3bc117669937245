package com.welvelia.android.sea.errors;

import java.util.Map;

import com.welvelia.android.sea.common.AppManager;
import com.welvelia.android.sea.errors.report.ErrorData;

/**
 * Error reporter API 
 *
 */
public interface ErrorReporter extends AppManager {
	/**
	 * Create error report
	 * 
	 * @param data Error payload 
	 */
	ErrorData createReport ( Map<String, Object> data );
}
