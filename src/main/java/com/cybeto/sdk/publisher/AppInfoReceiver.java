/*
 * Broadcast receiver that forwards package-added broadcasts to a listener given at construction.
 * Other actions, or a receiver built with the no-argument constructor, only produce a debug log.
 */
package com.cybeto.sdk.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

public class AppInfoReceiver extends BroadcastReceiver implements NonObfuscatable {


    private PackageAddedListener packageAddedListener;


    public AppInfoReceiver() {

    }

    public AppInfoReceiver(final PackageAddedListener packageAddedListener) {
        this.packageAddedListener = packageAddedListener;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Logger.debug("AppInfoReceiver", "Received broadcast");
        // The listener is null when the no-argument constructor was used, so such instances never
        // call back.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && packageAddedListener !=null){
            packageAddedListener.packageAdded();
        }
    }
}
