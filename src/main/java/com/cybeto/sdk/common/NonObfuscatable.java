package com.cybeto.sdk.common;

/**
 * Marker interface for classes whose names must survive obfuscation.
 */
public interface NonObfuscatable {

}
