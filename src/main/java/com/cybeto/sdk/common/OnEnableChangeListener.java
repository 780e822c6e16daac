/*
 * Receives the current flag from AbstractBee7.notifyEnableListeners, once per registration.
 */
package com.cybeto.sdk.common;

public interface OnEnableChangeListener extends NonObfuscatable {

	void onEnableChange(boolean isEnabled);
}
