/*
 * Subclasses give a length and write their bytes; HttpClient POSTs a body only if it has a type
 * and a positive length.
 */
package com.welvelia.android.http;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class RequestBody {

	protected String contentType;
	
	public String getContentType() {
		return this.contentType;
	}
	
	public abstract long getLength();
	
	public abstract void writeTo(DataOutputStream os) throws IOException;
	
}
