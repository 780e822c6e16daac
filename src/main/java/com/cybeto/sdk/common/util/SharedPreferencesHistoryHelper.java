/*
 * Keeps a last-played time in milliseconds per offer id, in a private preferences file of its own.
 * A read for an id with no entry first stores the current time. clearHistory drops the entries for
 * offers missing from the given connected list.
 */
package com.cybeto.sdk.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.List;
import java.util.Map;

public class SharedPreferencesHistoryHelper implements NonObfuscatable {

    private static final String historyPrefs = "pref_history_conf";

    public static long getLastPlayedTimestamp(Context context, String offerId) {
        SharedPreferences sp =
            context.getSharedPreferences(historyPrefs, Context.MODE_PRIVATE);
        if(!sp.contains(offerId)) {
            // The commit finishes before getLong runs, so the value just stored is returned and
            // the current-time fallback is not reached.
            updateLastPlayedTimestamp(context,offerId);
        }
        return sp.getLong(offerId,System.currentTimeMillis());
    }

    @SuppressLint("CommitPrefEdits")
    public static void updateLastPlayedTimestamp(Context context, String offerId) {
        context.getSharedPreferences(historyPrefs, Context.MODE_PRIVATE)
            .edit().putLong(offerId, System.currentTimeMillis()).commit();
    }

    // Removes every history entry whose offer is not in the connected list.
    @SuppressLint("CommitPrefEdits")
    public static void clearHistory(Context context, List<AppOffer> appsConnected) {
        SharedPreferences sp =
            context.getSharedPreferences(historyPrefs, Context.MODE_PRIVATE);
        Map<String, ?> map = sp.getAll();
        for(AppOffer offer: appsConnected) {
            if(map.containsKey(offer.getId())) {
                map.remove(offer.getId());
            }
        }
        // Example: stored ids a, b, c with connected offers [b] remove a and c in one commit; if
        // every stored id is connected, nothing is written.
        if(map.keySet().size()>0) {
            SharedPreferences.Editor edit = sp.edit();
            for (String id : map.keySet()) {
                edit.remove(id);
            }
            edit.commit();
        }
    }
}
