/*
 * Callbacks the receivers use to pass on received package data and screen and session events.
 */
package com.cybeto.sdk.service;

public interface ServiceListener {

    public void updateData(String packageName, String packageData);
    public void resumeService();
    public void sessionStarted();
    public void pauseService();
}
