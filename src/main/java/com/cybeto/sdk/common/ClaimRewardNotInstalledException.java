/*
 * Subtype of ClaimRewardException with the same two constructors, optionally carrying the affected
 * Reward.
 */
package com.cybeto.sdk.common;

public class ClaimRewardNotInstalledException extends ClaimRewardException implements NonObfuscatable {
	public ClaimRewardNotInstalledException(String detailMessage) {
		super(detailMessage);
	}
	
	public ClaimRewardNotInstalledException(String detailMessage, Reward reward) {
		super(detailMessage, reward);
	}
}
