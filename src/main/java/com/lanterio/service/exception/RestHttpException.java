package com.lanterio.service.exception;

/**
 * The server answered with a non-2xx status and no JSON error message.
 */
public class RestHttpException extends Exception {
	private final int statusCode;

	public RestHttpException(String message, int statusCode) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
