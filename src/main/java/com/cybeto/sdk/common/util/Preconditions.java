/*
 * Fail-fast checks: argument checks throw IllegalArgumentException with the given message, and
 * checkState throws IllegalStateException.
 */
package com.cybeto.sdk.common.util;

/**
 * Argument and state checks.
 */
public final class Preconditions {

	private Preconditions() {
	}

	public static void checkNotNull(Object value, String message) {
		checkArgument(value != null, message);
	}

	/**
	 * Behaves exactly like checkNotNull.
	 */
	public static void notNull(Object value, String message) {
		checkArgument(value != null, message);
	}

	public static void checkNotEmpty(String value, String message) {
		checkArgument(value != null && value.length() > 0, message);
	}

	/**
	 * Unlike checkNotEmpty, this also rejects text made only of whitespace, such as "  ".
	 */
	public static void hasText(String value, String message) {
		checkArgument(Utils.hasText(value), message);
	}

	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void checkState(boolean expression, String message) {
		if (!expression) {
			throw new IllegalStateException(message);
		}
	}
}
