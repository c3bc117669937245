/*
 * Wraps a fixed byte array as a request body: its length is the array length, and writing sends
 * the array unchanged.
 */
package com.welvelia.android.http;

import java.io.DataOutputStream;
import java.io.IOException;

public class ByteArrayRequestBody extends RequestBody {

	byte[] data;
	
	public ByteArrayRequestBody(byte[] data, String contentType) {
		this.data = data;
		this.contentType = contentType;
	}
	
	@Override
	public long getLength() {
		return data.length;
	}

	@Override
	public void writeTo(DataOutputStream os) throws IOException {
		os.write(data);
	}

}
