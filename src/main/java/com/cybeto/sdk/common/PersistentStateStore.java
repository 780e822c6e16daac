/*
 * Stores and reads the SDK's persistent state as string values under fixed keys in the helper's
 * key-value state table: the configuration JSON, its fetch time, the last events send time, and
 * the advertising ID with its opt-out flag. Every read and write does its table access inside
 * helper.runInTransaction through a DatabaseOperation callback. All loads follow one pattern: an
 * absent key gives an empty value for its type, a present value whose pair flag is false raises
 * ExpiredValueException, and otherwise the stored string is parsed back into its type. Saves turn
 * the value into a string and overwrite the key.
 */
package com.cybeto.sdk.common;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.storage.DatabaseOperation;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PersistentStateStore {
	
	/**
	 * These names are the row keys in the state table; changing one orphans values already stored
	 * under the old name.
	 */
	private final static String CONFIG_KEY = "config";
	private final static String CONFIG_FETCH_TIMESTAMP_KEY = "configFetchTimestamp";
	private final static String EVENTS_SEND_TIMESTAMP_KEY = "eventsSendTimestamp";
	private final static String ADVERTISING_ID_KEY = "advertisingId";
	private final static String ADVERTISING_OPT_OUT_KEY = "advertisingOptOut";
	
	/**
	 * getClass() gives the concrete subclass's name, so log lines show which SDK's store wrote
	 * them.
	 */
	protected final String logTag = getClass().getName();
	private final StateDatabaseHelper helper;
	
	public PersistentStateStore(StateDatabaseHelper helper) {
		this.helper = helper;
	}
	
	/**
	 * Only the config JSON is removed; the stored fetch timestamp remains, so
	 * loadConfigFetchTimestamp still returns the old time afterwards.
	 */
	protected void clearConfiguration() {
		Logger.debug(logTag, "Clearing configuration...");
		helper.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				helper.getStateTable().deleteValue(db, CONFIG_KEY);
				return null;
			}
		});
		Logger.debug(logTag, "Cleared configuration");
	}
	
	public JSONObject loadConfiguration() throws ExpiredValueException, JSONException {
		Logger.debug(logTag, "Loading configuration...");
		String response = helper.runInTransaction(new DatabaseOperation<String>() {
			@Override
			public String execute(SQLiteDatabase db) {
				// The pair holds the stored string and a flag: null means the key is absent, and a
				// false flag becomes an ExpiredValueException thrown out of the transaction to the
				// caller.
				Pair<String, Boolean> responsePair = helper.getStateTable().getValue(db, CONFIG_KEY, true);
				if (responsePair == null) {
					return null;
				} else if (responsePair.second) {
					return responsePair.first;
				} else {
					throw new ExpiredValueException();
				}
			}
		});
		Logger.debug(logTag, "Loaded configuration: {0}", response);
		// A missing config gives null rather than an exception, so callers must treat null as no
		// stored config; stored text that is not valid JSON throws JSONException here.
		if (response == null) {
			return null;
		} else {
			return new JSONObject(response);
		}
	}
	
	public void saveConfiguration(final JSONObject json) {
		Logger.debug(logTag, "Saving configuration {0}...", json);
		helper.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				// The whole object is serialized once and replaces any previous config, so at most
				// one config is stored.
				String response = json.toString();
				helper.getStateTable().replaceValue(db, CONFIG_KEY, response);
				return null;
			}
		});
		Logger.debug(logTag, "Saved configuration");
	}
	
	public long loadConfigFetchTimestamp() throws ExpiredValueException {
		Logger.debug(logTag, "Loading configuration fetch timestamp...");
		String timestamp = helper.runInTransaction(new DatabaseOperation<String>() {
			@Override
			public String execute(SQLiteDatabase db) {
				Pair<String, Boolean> timestampPair = helper.getStateTable().getValue(db, CONFIG_FETCH_TIMESTAMP_KEY, true);
				if (timestampPair == null) {
					return null;
				} else if (timestampPair.second) {
					return timestampPair.first;
				} else {
					throw new ExpiredValueException();
				}
			}
		});
		Logger.debug(logTag, "Loaded configuration fetch timestamp: {0}", timestamp);
		// A missing timestamp reads as 0L, the epoch, so any elapsed time computed from it equals
		// the full current time in milliseconds; text that is not a number makes parseLong throw
		// NumberFormatException.
		if (timestamp == null) {
			return 0L;
		} else {
			return Long.parseLong(timestamp);
		}
	}
	
	public void saveConfigFetchTimestamp(final long timestamp) {
		Logger.debug(logTag, "Saving configuration fetch timestamp {0}...", timestamp);
		helper.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				helper.getStateTable().replaceValue(db, CONFIG_FETCH_TIMESTAMP_KEY, Long.toString(timestamp));
				return null;
			}
		});
		Logger.debug(logTag, "Saved configuration fetch timestamp");
	}
	
	public long loadEventsSendTimestamp() throws ExpiredValueException {
		Logger.debug(logTag, "Loading tracking events send timestamp...");
		String timestamp = helper.runInTransaction(new DatabaseOperation<String>() {
			@Override
			public String execute(SQLiteDatabase db) {
				Pair<String, Boolean> timestampPair = helper.getStateTable().getValue(db, EVENTS_SEND_TIMESTAMP_KEY, true);
				if (timestampPair == null) {
					return null;
				} else if (timestampPair.second) {
					return timestampPair.first;
				} else {
					throw new ExpiredValueException();
				}
			}
		});
		Logger.debug(logTag, "Loaded tracking events send timestamp: {0}", timestamp);
		// As with the fetch timestamp, a missing send time reads as 0L.
		if (timestamp == null) {
			return 0L;
		} else {
			return Long.parseLong(timestamp);
		}
	}
	
	public void saveEventsSendTimestamp(final long timestamp) {
		Logger.debug(logTag, "Saving tracking events send timestamp {0}...", timestamp);
		helper.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				helper.getStateTable().replaceValue(db, EVENTS_SEND_TIMESTAMP_KEY, Long.toString(timestamp));
				return null;
			}
		});
		Logger.debug(logTag, "Saved tracking events send timestamp");
	}

	public String loadAdvertisingId() throws ExpiredValueException {
		Logger.debug(logTag, "Loading advertising ID...");
		String advertisingId = helper.runInTransaction(new DatabaseOperation<String>() {
			@Override
			public String execute(SQLiteDatabase db) {
				Pair<String, Boolean> advertisingIdPair = helper.getStateTable().getValue(db, ADVERTISING_ID_KEY, true);
				if (advertisingIdPair == null) {
					return null;
				} else if (advertisingIdPair.second) {
					return advertisingIdPair.first;
				} else {
					throw new ExpiredValueException();
				}
			}
		});
		Logger.debug(logTag, "Loaded advertising ID: {0}", advertisingId);
		// Unlike the other loads, a missing key returns null here, so callers check the result
		// with Utils.hasText before use, as SdkService does.
		return advertisingId;
	}

	public void saveAdvertisingId(final String advertisingId) {
		// Empty IDs are rejected before any write, so an ID saved through this method is never
		// empty.
		Preconditions.checkNotEmpty(advertisingId, "advertisingId must not be empty");
		Logger.debug(logTag, "Saving advertising ID {0}...", advertisingId);
		helper.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				helper.getStateTable().replaceValue(db, ADVERTISING_ID_KEY, advertisingId);
				return null;
			}
		});
		Logger.debug(logTag, "Saved advertising ID");
	}

	public boolean loadAdvertisingOptOut() throws ExpiredValueException {
		Logger.debug(logTag, "Loading advertising optout...");
		String optOut = helper.runInTransaction(new DatabaseOperation<String>() {
			@Override
			public String execute(SQLiteDatabase db) {
				Pair<String, Boolean> advertisingOptOutPair = helper.getStateTable().getValue(db, ADVERTISING_OPT_OUT_KEY, true);
				if (advertisingOptOutPair == null) {
					return null;
				} else if (advertisingOptOutPair.second) {
					return advertisingOptOutPair.first;
				} else {
					throw new ExpiredValueException();
				}
			}
		});
		Logger.debug(logTag, "Loaded advertising optOut: {0}", optOut);
		// A missing opt-out reads as false; Boolean.parseBoolean gives true only for "true" in any
		// letter case, so any other stored text also reads as false.
		if (optOut == null) {
			return false;
		} else {
			return Boolean.parseBoolean(optOut);
		}
	}

	public void saveAdvertisingOptOut(final boolean optOut) {
		Logger.debug(logTag, "Saving advertising optOut {0}...", optOut);
		helper.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				// Stored as "true" or "false" so loadAdvertisingOptOut can parse it back.
				helper.getStateTable().replaceValue(db, ADVERTISING_OPT_OUT_KEY, Boolean.toString(optOut));
				return null;
			}
		});
		Logger.debug(logTag, "Saved advertising optOut");
	}
	
}
