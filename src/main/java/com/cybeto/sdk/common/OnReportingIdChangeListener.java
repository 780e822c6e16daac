/*
 * Callback receiving a reporting ID together with a long timestamp.
 */
package com.cybeto.sdk.common;

public interface OnReportingIdChangeListener extends NonObfuscatable {

	void onReportingIdChange(String reportingId, long timestamp);
}
