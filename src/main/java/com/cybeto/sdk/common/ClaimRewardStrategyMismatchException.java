/*
 * Subtype of ClaimRewardException with the same two constructors, optionally carrying the affected
 * Reward.
 */
package com.cybeto.sdk.common;

public class ClaimRewardStrategyMismatchException extends ClaimRewardException implements NonObfuscatable {
	public ClaimRewardStrategyMismatchException(String detailMessage) {
		super(detailMessage);
	}

	public ClaimRewardStrategyMismatchException(String detailMessage, Reward reward) {
		super(detailMessage, reward);
	}
}
