/*
 * Keeps publisher state as JSON strings in the state table of the database helper. A list of
 * pending-install app IDs is stored as a JSON array under one key. Maps from app ID to click time
 * are stored under one of two keys, chosen by ClickAppType. Each operation does its table work
 * inside storageHelper.runInTransaction; click-map updates read, change and rewrite the stored
 * object within that same transaction. A stored value whose Boolean flag from getValue is false
 * raises ExpiredValueException instead of being used.
 */
package com.cybeto.sdk.publisher;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.ExpiredValueException;
import com.cybeto.sdk.common.PersistentStateStore;
import com.cybeto.sdk.common.storage.DatabaseOperation;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores pending install app IDs and rewarding click apps.
 */
/* package */ final class PendingAppStore extends PersistentStateStore {

    /**
     * Selects which stored click map an operation uses: COMMON maps to rewardingClickKey, and any
     * other value maps to rewardingClickSvcKey.
     */
    public enum ClickAppType {
        COMMON,
        SVC
    }

    /**
     * State-table keys; the three kinds of data never share a key, so clearing or replacing one
     * leaves the others untouched.
     */
    private static final String pendingInstallKey = "pendingInstallAppIds";
    private static final String rewardingClickKey = "rewardingClickApps";
    private static final String rewardingClickSvcKey = "rewardingClickSvcApps";
    /**
     * Kept in addition to the superclass so every operation can reach runInTransaction and
     * getStateTable on the publisher helper.
     */
    private final PublisherDatabaseHelper storageHelper;

    public PendingAppStore(PublisherDatabaseHelper storageHelper) {
        super(storageHelper);
        this.storageHelper = storageHelper;
    }

    public void clearPendingInstallAppIds() {
        Logger.debug(logTag, "Clearing pending install app IDs...");
        storageHelper.runInTransaction(new DatabaseOperation<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                storageHelper.getStateTable().deleteValue(db, pendingInstallKey);
                return null;
            }
        });
        Logger.debug(logTag, "Cleared pending install app IDs");
    }

    /**
     * Returns null, not an empty list, when no value is stored. It throws ExpiredValueException
     * when the stored flag is false, and JSONException when the stored text is not a JSON array.
     */
    public List<String> loadPendingInstallAppIds() throws ExpiredValueException, JSONException {
        Logger.debug(logTag, "Loading pending install app IDs...");
        String jsonValue = storageHelper.runInTransaction(new DatabaseOperation<String>() {
            public String execute(SQLiteDatabase db) {
                Pair<String, Boolean> pair = storageHelper.getStateTable().getValue(db, pendingInstallKey, true);
                // A null pair means the key has no row; it yields a null result below.
                if (pair == null) {
                    return null;
                }
                else if (!pair.second) {
                    throw new ExpiredValueException();
                }
                else {
                    return pair.first;
                }
            }
        });

        List<String> result = null;
        if (jsonValue != null) {
            JSONArray ids = new JSONArray(jsonValue);
            result = Utils.convertToStrings(ids);
        }

        Logger.debug(logTag, "Loaded pending install app IDs: {0}", result);
        return result;
    }

    /**
     * Overwrites the whole stored list with the given IDs, so callers must pass the full set. An
     * empty collection stores "[]", which later loads as an empty list rather than null.
     */
    public void savePendingInstallAppIds(Collection<String> appIds) {
        Preconditions.checkNotNull(appIds, "appIds must not be null");
        Logger.debug(logTag, "Saving pending install app IDs {0}...", appIds);

        // Serialised before the transaction so only the write runs inside it.
        final JSONArray jsonArray = new JSONArray(appIds);
        storageHelper.runInTransaction(new DatabaseOperation<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                storageHelper.getStateTable().replaceValue(db, pendingInstallKey, jsonArray.toString());
                return null;
            }
        });

        Logger.debug(logTag, "Saved pending install app IDs");
    }

    /**
     * Unlike loadPendingInstallAppIds, this returns an empty map when the key is absent or holds
     * an empty string. Each value is the click time in milliseconds, stored as a string.
     */
    public Map<String, String> loadRewardingClickApps(ClickAppType type) throws ExpiredValueException, JSONException {
        Logger.debug(logTag, "Loading rewarding click apps...");
        String jsonValue = storageHelper.runInTransaction(new DatabaseOperation<String>() {
            @Override
            public String execute(SQLiteDatabase db) {
                String key = type == ClickAppType.COMMON ? rewardingClickKey : rewardingClickSvcKey;
                Pair<String, Boolean> pair = storageHelper.getStateTable().getValue(db, key, true);
                if (pair == null) {
                    return null;
                }
                else if (!pair.second) {
                    throw new ExpiredValueException();
                }
                else {
                    return pair.first;
                }
            }
        });

        Map<String, String> result = new HashMap<>(0);
        if (jsonValue != null && !jsonValue.isEmpty()) {
            JSONObject ids = new JSONObject(jsonValue);
            result =  Utils.convertToStringMap(ids);
        }

        // Logs the raw stored JSON rather than the converted map.
        Logger.debug(logTag, "Loaded rewarding click apps: {0}", jsonValue);
        return result;
    }

    /**
     * Adds or refreshes one app's click time. For example, stored {"a":"100"} plus saving "b" at
     * time 200 becomes {"a":"100","b":"200"}. Saving "a" again replaces its time.
     */
    public void saveRewardingClickApp(String appId, ClickAppType type) throws ExpiredValueException, JSONException {
        Preconditions.checkNotNull(appId, "appId must not be null");
        Logger.debug(logTag, "Saving rewarding click app {0}...", appId);

        storageHelper.runInTransaction(new DatabaseOperation<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                String key = type == ClickAppType.COMMON ? rewardingClickKey : rewardingClickSvcKey;

                Pair<String, Boolean> item = storageHelper.getStateTable().getValue(db, key, true);
                // Starts empty so that an absent key, empty text or unparsable text all lead to a
                // map holding only the new entry.
                Map<String, String> clicks = new HashMap<>(1);
                if (item != null) {
                    if (!item.second) {
                        throw new ExpiredValueException();
                    } else {
                        String jsonValue = item.first;
                        if (jsonValue != null && !jsonValue.isEmpty()) {
                            try {
                                JSONObject json = new JSONObject(jsonValue);
                                clicks = Utils.convertToStringMap(json);
                            }
                            catch (JSONException je) {
                                Logger.error(logTag, je, "failed to parse json: {0}", jsonValue);
                            }
                        }
                    }
                }

                // The timestamp is taken inside the transaction, just before the map is rewritten.
                String now = String.valueOf(System.currentTimeMillis());
                clicks.put(appId, now);

                JSONObject json = new JSONObject(clicks);
                storageHelper.getStateTable().replaceValue(db, key, json.toString());
                return null;
            }
        });
        
        Logger.debug(logTag, "Saved rewarding click app: {0}", appId);
    }

    /**
     * Removes the given IDs from the selected click map; IDs not present are ignored. Nothing is
     * written when the key is absent, empty or unparsable.
     */
    public void removeRewardingClickApps(Collection<String> appIds, ClickAppType type) {
        Preconditions.checkNotNull(appIds, "appIds must not be null");
        Logger.debug(logTag, "Removing rewarding click apps {0}...", appIds);

        storageHelper.runInTransaction(new DatabaseOperation<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                String key = type == ClickAppType.COMMON ? rewardingClickKey : rewardingClickSvcKey;
                
                Pair<String, Boolean> item = storageHelper.getStateTable().getValue(db, key, true);
                Map<String, String> clicks = new HashMap<>(1);
                if (item != null) {
                    if (!item.second) {
                        throw new ExpiredValueException();
                    } else {
                        String jsonValue = item.first;
                        if (jsonValue == null || jsonValue.isEmpty()) {
                            return null;
                        }
                        try {
                            JSONObject json = new JSONObject(jsonValue);
                            clicks = Utils.convertToStringMap(json);
                        }
                        catch (JSONException je) {
                            Logger.error(logTag, je, "failed to parse json: {0}", jsonValue);
                            // Returns without writing, so unreadable stored text is left as it
                            // was, unlike in saveRewardingClickApp.
                            return null;
                        }
                    }
                } else {
                    return null;
                }

                for (String appId : appIds) {
                    clicks.remove(appId);
                }

                // Removing every entry stores "{}", which loadRewardingClickApps reads back as an
                // empty map.
                JSONObject json = new JSONObject(clicks);
                storageHelper.getStateTable().replaceValue(db, key, json.toString());
                return null;
            }
        });

        Logger.debug(logTag, "Removed rewarding click apps: {0}", appIds);
    }

}
