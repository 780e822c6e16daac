/*
 * Handles broadcasts carrying a sender package and Base64 data, drops those sent by this app's own
 * package, and hands the decoded data to the listener.
 */
package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

public class DataReceiver extends BroadcastReceiver {

    private ServiceListener listener;
    
    public DataReceiver() {
    }

    public DataReceiver(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String sender = intent.getStringExtra("sender");
        String data = intent.getStringExtra("data");
        
        // A broadcast is only processed when its sender differs from the receiving package, so an
        // app does not react to its own broadcast.
        if (Utils.hasText(sender) && !sender.equals(context.getPackageName())) {
            Logger.debug("EngageDataReceiver", "onReceive in " + context.getPackageName() + " sender {0} data {1}", sender, data);
            // Pass the received data from broadcast to the listener for processing
            if (Utils.hasText(data)) {
                String decodedData = Utils.decodeFromBase64(data);
                // With the no-argument constructor the listener stays null, so decoded data is
                // discarded.
                if (listener != null) {
                    listener.updateData(sender, decodedData);
                }
            }
        }
    }
}
