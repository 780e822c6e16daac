/*
 * Stores each broadcast's claimData extra as a true flag in the pendingRewards preferences file,
 * building a set of pending claims keyed by that string. Broadcasts without the extra change
 * nothing.
 */
package com.cybeto.sdk.publisher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;

public class RewardReceiver extends BroadcastReceiver implements NonObfuscatable {

    public static final String PREF_PENDING_REWARDS = "pendingRewards";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Logger.debug("RewardReceiver", "Received broadcast");
        String claimData = intent.getStringExtra("claimData");
        if (claimData != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_PENDING_REWARDS, Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is stored before onReceive returns, and the
            // same claimData received twice leaves a single entry.
            prefs.edit().putBoolean(claimData, true).commit();
        }
    }

}
