/*
 * Checked exception for a failed app offer start that can carry an error code, reason and click
 * URL. The one-argument constructor leaves these at 0 and empty strings.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;

public class AppOfferStartException extends Exception implements NonObfuscatable {

    public int errorCode = 0;

    public String reason = "";

    public String clickUrl = "";


    public AppOfferStartException(String message) {
        super(message);
    }

    public AppOfferStartException(String message, int errorCode, String reason, String clickUrl) {
        super(message);
        this.errorCode = errorCode;
        this.reason = reason;
        this.clickUrl = clickUrl;
    }


}
