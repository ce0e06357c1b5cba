package com.lanterio.service.exception;

/**
 * The server refused a request with an error message for the user (a non-2xx reply whose body is
 * the JSON error of the API): the message in the device's language and the HTTP status.
 */
public class RestMessageException extends Exception {
	private final int statusCode;

	public RestMessageException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
