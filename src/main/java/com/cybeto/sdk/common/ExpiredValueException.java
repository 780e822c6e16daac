package com.cybeto.sdk.common;

/**
 * Thrown when a stored value fails its checksum, so it can no longer be trusted.
 */
public class ExpiredValueException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
