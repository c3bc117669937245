/*
 * Wraps one of HttpClient's numeric error codes in a checked exception. The message is not stored:
 * getMessage derives it from the code each time it is called.
 */
package com.welvelia.android.http;

/**
 * Exception de traitement HTTP
 *
 */
public class HttpException extends Exception {

	private final int errorCode;
	
	/**
	 * @param errCode Error code
	 */
	public HttpException(int errCode) {
		// Without a cause, a placeholder Exception naming the code becomes the cause, so getCause
		// is never null for this constructor.
		this(errCode, new Exception("HTTPException code : " + String.valueOf(errCode)));
	}
	
	/**
	 * Constructor
	 * @param errCode Error code
	 * @param cause Exception cause: {@link #initCause(Throwable)}
	 */
	public HttpException(int errCode, Exception cause) {
		super.initCause(cause);
		errorCode = errCode;
	}
	
	@Override
	public String getMessage() {
		String msg = "";
		switch(errorCode) {
		case HttpClient.HTTP_GENERAL_EXCEPTION:
			msg = "General exception"; break;
		case HttpClient.HTTP_NETWORK_PREFS_EXCEPTION: 
			msg="Network preferences could not be set"; break;
		case HttpClient.HTTP_NETWORK_TIMEOUT: msg="Maximum number of retries reached. Connection aborted."; break;
		case HttpClient.HTTP_INVALID_REQUEST: msg="Invalid request"; break;
		case HttpClient.HTTP_INVALID_RESPONSE: msg="Invalid response received"; break;
		case HttpClient.HTTP_TOO_MANY_REDIRECTS: msg="Too many redirects detected. Request aborted"; break;
		case HttpClient.HTTP_FAILED_CONNECTION: msg="Connection failed"; break;
		case HttpClient.HTTP_NO_CREDENTIALS: msg="No credentials available for this hotspot"; break;
		case HttpClient.HTTP_CREDENTIALS_EXCEPTION: msg = "Hotspot authentication failed."; break;
		case HttpClient.HTTP_INTERRUPTED: msg = "Connection interrupted."; break;
		// Codes outside the table, such as 0 or 11, fall through and give an empty message, not
		// null.
		default: 
		}
		return msg;
	}
	
}
