/*
 * Base SQLite helper that keeps the database name and version it was opened with, and runs
 * caller-supplied operations inside one write transaction on the writable database.
 */
package com.cybeto.sdk.common.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Subclasses still supply onCreate and onUpgrade from SQLiteOpenHelper.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {

	public static final String ID_COLUMN = "_id";

	private final String databaseName;
	private final int version;

	// ============================================================
	// Constructors
	// ============================================================

	public DatabaseHelper(Context context, String databaseName, int version) {
		// A null cursor factory makes SQLite use its default cursors.
		super(context, databaseName, null, version);

		this.databaseName = databaseName;
		this.version = version;
	}

	// ============================================================
	// Public methods
	// ============================================================

	public synchronized <T> T runInTransaction(DatabaseOperation<T> operation) {
		SQLiteDatabase database = this.getWritableDatabase();

		database.beginTransaction();
		try {
			T result = operation.execute(database);
			// Reached only when execute returns normally; an exception skips it, so endTransaction
			// rolls the work back.
			database.setTransactionSuccessful();

			return result;
		} finally {
			// Commits if marked successful and rolls back otherwise; any exception from execute
			// still reaches the caller.
			database.endTransaction();
		}
	}

	public String getDatabaseFileName() {
		return databaseName;
	}

	public int getVersion() {
		return version;
	}

}
