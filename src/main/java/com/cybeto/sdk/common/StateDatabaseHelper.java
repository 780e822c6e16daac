/*
 * Defines the SQLite schema for SDK state: a tracking events table and a key-value table named
 * "state" built with the given encryption salt, both created together when the database is first
 * created.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.storage.DatabaseHelper;
import com.cybeto.sdk.common.storage.KeyValueTable;
import com.cybeto.sdk.common.tracking.TrackingEventStore;
import com.cybeto.sdk.common.util.Logger;

public abstract class StateDatabaseHelper extends DatabaseHelper {

	private static final String LOG_TAG = StateDatabaseHelper.class.getName();

	private final TrackingEventStore eventsTable = new TrackingEventStore();
	private final KeyValueTable stateTable;

	public StateDatabaseHelper(Context context,
			String databaseFileName, int databaseVersion, String encryptionSalt) {
		super(context, databaseFileName, databaseVersion);
		stateTable = new KeyValueTable("state", encryptionSalt);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.debug(LOG_TAG, "Creating DB named {0} version={1}...", getDatabaseFileName(), getVersion());
		eventsTable.createTable(db);
		stateTable.createTable(db);
		Logger.debug(LOG_TAG, "Created DB");
	}

	public TrackingEventStore getEventsTable() {
		return eventsTable;
	}

	public KeyValueTable getStateTable() {
		return stateTable;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each branch matches one exact old version and applies every step needed from there, so
		// only one branch runs: 2 to 5 adds reporting, layout and ad unit columns, 3 to 5 adds
		// layout and ad unit columns, and an upgrade from 1 only creates the events table.
		if (oldVersion == 1 && newVersion >= 2) {
			eventsTable.createTable(db);
		}
		if (oldVersion == 2 && newVersion >= 3) {
			eventsTable.addReportingColumns(db);
			eventsTable.addLayoutColumns(db);
			eventsTable.addAdUnitIdColumn(db);
		}
		if (oldVersion == 3 && newVersion >= 4) {
			eventsTable.addLayoutColumns(db);
			eventsTable.addAdUnitIdColumn(db);
		}
		if (oldVersion == 4 && newVersion >= 5) {
			eventsTable.addAdUnitIdColumn(db);
		}
	}

}
