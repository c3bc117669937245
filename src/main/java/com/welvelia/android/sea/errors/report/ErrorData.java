package com.welvelia.android.sea.errors.report;

import com.welvelia.android.sea.common.StoreData;

/**
 * Container for error event data.
 *
 */
public class ErrorData extends StoreData {

}
