/*
 * Callback that AppInfoReceiver invokes when it receives a package-added broadcast.
 */
package com.cybeto.sdk.publisher;

public interface PackageAddedListener {

    public void packageAdded();
}
