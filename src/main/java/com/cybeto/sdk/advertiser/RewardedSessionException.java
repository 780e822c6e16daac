/*
 * Checked exception with a message, thrown when a rewarded session is misused or ends in an
 * invalid state.
 */
package com.cybeto.sdk.advertiser;

import com.cybeto.sdk.common.NonObfuscatable;

/**
 * Rewarded session exceptions
 */
public class RewardedSessionException extends Exception implements NonObfuscatable {

    public RewardedSessionException(String detailMessage) {
        super(detailMessage);
    }
}
