/*
 * Checked failure of a reward claim that can carry the Reward involved; getReward returns null
 * when only a message was given.
 */
package com.cybeto.sdk.common;

public class ClaimRewardException extends Exception implements NonObfuscatable {
	private Reward reward;

	public ClaimRewardException(String detailMessage) {
		super(detailMessage);
	}

	public ClaimRewardException(String detailMessage, Reward reward) {
		super(detailMessage);
		this.reward = reward;
	}
	
	public Reward getReward() {
		return this.reward;
	}
}
