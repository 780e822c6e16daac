/*
 * Reacts to screen broadcasts: screen off asks the listener to resume the service, and screen on
 * does nothing. User present, which follows an unlock, reports a session start to the listener or,
 * when there is no listener, starts RewardingService with a scheduledStart extra.
 */
package com.cybeto.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

public class RewardingServiceReceiver extends BroadcastReceiver implements NonObfuscatable {

    private final String logTag = RewardingServiceReceiver.class.getName();
    /**
     * Null with the no-argument constructor, in which case user present falls back to starting the
     * service.
     */
    private ServiceListener listener;

    public RewardingServiceReceiver() {
    }

    public RewardingServiceReceiver(ServiceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Restart the Service
            listener.resumeService();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // Screen on alone triggers nothing; wait for the unlock
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            if (listener != null) {
                listener.sessionStarted();
            } else {
                startRewardingService(context);
            }
        }
    }

    /**
     * Failures to start the service, such as a SecurityException, are logged and not rethrown.
     */
    private void startRewardingService(Context context) {
        Intent startRewardingService = new Intent(context, RewardingService.class);
        startRewardingService.putExtra("scheduledStart", "yes");
        try {
            context.startService(startRewardingService);
        } catch (SecurityException e) {
            Logger.error(logTag, e, "Failed to start rewarding service");
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to start rewarding service");
        }
    }
}
