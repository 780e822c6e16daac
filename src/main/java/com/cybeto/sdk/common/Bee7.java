/*
 * Public setup and lifecycle contract of the SDK, implemented by AbstractBee7; LIB_VERSION is
 * compared with a stored config's version to decide whether it has expired.
 */
package com.cybeto.sdk.common;

import android.content.Context;

import com.cybeto.sdk.common.task.TaskFeedback;

public interface Bee7 extends NonObfuscatable {

	String LIB_VERSION = "2.11.6";

	void setContext(Context context);

	void setApiKey(String apiKey);

	void start(TaskFeedback<Boolean> feedback) throws IllegalArgumentException;

	void stop();

	void resume();

	void pause();

	void setOnEnableChangeListener(OnEnableChangeListener listener);

	boolean isEnabled();

	void setTestVendorId(String testVendorId);

	void setAmazonPlatform();
}
