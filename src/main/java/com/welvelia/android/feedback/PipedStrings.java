/*
 * Provides the pipe-separated format used by the record classes. joinPadded writes an array padded
 * with empty strings, and splitPadded reads one back into a fixed number of slots.
 */
package com.welvelia.android.feedback;

import android.text.TextUtils;

import java.util.Arrays;

public class PipedStrings {

	/**
	 * Arrays longer than newLength are joined whole, not truncated, and a null entry is written as
	 * the text "null".
	 */
	public String joinPadded(String[] value, int newLength) {
		
	    String[] paddedValue = value;
	    if(value.length < newLength) {
	        paddedValue = new String[newLength];
	        for(int index = 0; index < newLength; index++) {
	            if(index < value.length) {
	                paddedValue[index] = value[index];
	            }
	            else {
	                paddedValue[index] = "";
	            }
	        }
	    }
	    return TextUtils.join("|", paddedValue);
	}
	
	public String[] splitPadded(String value, int newLength) 
	{		
	    String[] splittedValue = new String[0];
	    if(value != null) {
	        splittedValue = TextUtils.split(value, "\\|");
	    }    
	    String[] paddedValue = new String[newLength];
	    for(int index = 0; index < newLength; index++) {
	        if(index + 1 <= splittedValue.length) {
	        	// The text "null" becomes null again, so null fields round-trip; slots with no
	        	// part become "" instead.
	        	if (splittedValue[index] == null || splittedValue[index].equals("null")){
	        		paddedValue[index] = null;
	        	}
	        	else{
	        		paddedValue[index] = splittedValue[index];
	        	}
	        }
	        else {
	            paddedValue[index] = "";
	        }			
	    }
	    // surplus parts are joined back into the last slot
	    if(newLength < splittedValue.length) {
	        // For example, "a|b|c|d" with newLength 3 gives ["a", "b", "c|d"].
	        paddedValue[newLength - 1] = TextUtils.join("|", Arrays.copyOfRange(splittedValue, newLength - 1, splittedValue.length));
	    }
	    return paddedValue;
	}
}
