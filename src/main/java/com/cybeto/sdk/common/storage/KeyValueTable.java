/*
 * Stores string values under unique string keys in one SQLite table, with a salted digest of each
 * value so a read can report whether the value still matches its digest. Every method takes the
 * open database from the caller, so transactions stay the caller's business, and createTable must
 * have run on that database first. replaceValue writes value and digest together, and getValue
 * recomputes the digest with the same salt to compare.
 */
package com.cybeto.sdk.common.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;

public class KeyValueTable {

	private static final String KEY_COLUMN = "key";
	private static final String VALUE_COLUMN = "value";
	/**
	 * Holds Utils.encodeToSha1 of value plus salt, or null for values Utils.hasText rejects.
	 */
	private static final String CHECKSUM_COLUMN = "redherring";

	private static final String[] ALL_COLUMNS = { KEY_COLUMN, VALUE_COLUMN, CHECKSUM_COLUMN };

	private final String tableName;
	/**
	 * Changing it makes every previously stored digest fail getValue's check.
	 */
	private final String salt;

	// ============================================================
	// Constructors
	// ============================================================

	public KeyValueTable(String tableName, String salt) {
		this.tableName = tableName;
		this.salt = salt;
	}

	// ============================================================
	// Public methods
	// ============================================================

	/**
	 * Creates or replaces given key value pair.
	 */
	public void replaceValue(SQLiteDatabase db, String key, String value) {

		String checkString;

		// don't calculate signature for empty values
		if (!Utils.hasText(value)) {
			// A null digest here matches getValue treating such values as passing.
			checkString = null;
		} else {
			checkString = Utils.encodeToSha1(value + salt);
		}

		ContentValues values = new ContentValues();
		values.put(KEY_COLUMN, key);
		values.put(VALUE_COLUMN, value);
		values.put(CHECKSUM_COLUMN, checkString);

		// Key is the primary key, so REPLACE swaps out any existing row for it; failures throw
		// instead of returning -1.
		db.replaceOrThrow(tableName, null, values);
	}

	/**
	 * Retrieves value for given key. If key not found, null is returned.
	 */
	public Pair<String, Boolean> getValue(SQLiteDatabase db, String key, boolean checkSignature) {

		Cursor cursor = db.query(tableName, ALL_COLUMNS, KEY_COLUMN + "=?", new String[] { key },
				null, null, null);

		if (cursor == null) {
			return null;
		}
		try {
			boolean empty = !cursor.moveToFirst();
			if (empty) {
				return null;
			}

			// Guards against a second row for the same key.
			Preconditions.checkArgument(cursor.isLast(), "More than one row found");

			String value = cursor.getString(cursor.getColumnIndexOrThrow(VALUE_COLUMN));

			// Stays null when checkSignature is false, so the pair's second element is null, not
			// false.
			Boolean checkSignaturePassed = null;
			if (checkSignature) {
				// no value -> signature check implicitly passes
				if (!Utils.hasText(value)) {
					checkSignaturePassed = true;
				} else {
					String checksum = cursor.getString(cursor
							.getColumnIndexOrThrow(CHECKSUM_COLUMN));
					// A digest left stale by a value changed outside replaceValue, or a missing
					// digest, yields false.
					checkSignaturePassed = Utils.encodeToSha1(value + salt).equals(checksum);
				}
			}

			return Pair.create(value, checkSignaturePassed);
		} finally {
			cursor.close();
		}
	}

	/**
	 * Deletes given key value pair
	 */
	public void deleteValue(SQLiteDatabase db, String key) {
		// Deleting an absent key changes nothing.
		db.delete(tableName, KEY_COLUMN + " = ?", new String[] { key });
	}

	/**
	 * Creates table in given database.
	 */
	public void createTable(SQLiteDatabase db) {
		// The primary key on the key column gives the uniqueness that replaceValue's REPLACE
		// relies on.
		String sql = "CREATE TABLE " + tableName + " (" + KEY_COLUMN + " STRING PRIMARY KEY, "
				+ VALUE_COLUMN + " TEXT, " + CHECKSUM_COLUMN + " TEXT)";

		db.execSQL(sql);
	}

}
