/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.cybeto.sdk.common;

public class NotEnabledException extends RuntimeException implements NonObfuscatable {

    public NotEnabledException(String detailMessage) {
        super(detailMessage);
    }

}
