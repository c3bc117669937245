package com.welvelia.android.sea.service.parser;

import com.welvelia.android.sea.service.model.ServiceResponse;

import org.xml.sax.ContentHandler;

/**
 * SAX handler that builds the response during
 * the parsing phase.
 * 
 */
public interface XmlResultHandler extends ContentHandler {
	/**
	 * Gets the parsed output result
	 * @return the result object
	 */
	ServiceResponse getResult();
}
