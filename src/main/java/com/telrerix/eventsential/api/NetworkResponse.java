package com.telrerix.eventsential.api;

/**
 * <p>Holds a response from the Eventsential server.</p>
 */
public class NetworkResponse {
	
	/**
	 * Extended HTTP status code for a forbidden response.
	 */
	public final static int SC_FORBIDDEN = -997;

	/**
	 * Extended HTTP status code for a not logged in response.
	 */
	public final static int SC_NOT_LOGGED_IN = -998;

	/**
	 * Extended HTTP status code for no internet response.
	 */
	public final static int SC_OFFLINE = -999;

	/**
	 * Extended HTTP status code indicating response to be blocked to enter "back-off" state
	 */
	public final static int SC_IN_BACKOFF_STATE = -995;

	/**
	 * Extended HTTP status code for if the OS has blocked the app from accessing the
	 * internet permission.
	 */
	public final static int SC_OS_PERMISSION_BLOCKED = -996;

	/**
	 * <code>true</code> if successful; <code>false</code> if error.
	 */
	public Boolean success = null;
	
	/**
	 * The status code of the response, e.g. HTTP 200.
	 */
	public int statusCode = -1;
	
	/**
	 * The message or data payload, if any.
	 */
	public Object data = null;
	
	/**
	 * Constructor used when the operation that generated this method cannot or
	 * does not return a status code; i.e. the result is binary.
	 * @param wasSuccessful
	 */
	public NetworkResponse(Boolean wasSuccessful) {
		// statusCode keeps its default of -1 when this constructor is used.
		success = wasSuccessful;
	}
	
	/**
	 * Constructor used when no data is to be returned by the server.
	 * @param wasSuccessful
	 * @param statusCode
	 */
	public NetworkResponse(Boolean wasSuccessful, int statusCode) {
		success = wasSuccessful;
		// Negative codes extend the HTTP range and can never clash with a real HTTP status, which
		// is always positive.
		this.statusCode = statusCode;
	}
	
	/**
	 * Typical constructor.
	 * @param wasSuccessful
	 * @param statusCode
	 * @param data
	 */
	public NetworkResponse(Boolean wasSuccessful, int statusCode, Object data) {
		// success is a Boolean and may be null, and callers that unbox it, such as FetchAdTask,
		// throw if it is null.
		success = wasSuccessful;
		this.statusCode = statusCode;
		this.data = data;
	}

}
