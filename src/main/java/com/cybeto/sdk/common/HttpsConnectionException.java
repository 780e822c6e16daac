package com.cybeto.sdk.common;

/**
 * Thrown when a request fails to connect while the HTTP fallback may help.
 */
public class HttpsConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpsConnectionException(Throwable cause) {
		super(cause);
	}
}
