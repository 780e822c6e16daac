package com.cybeto.sdk.common.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * Work run by DatabaseHelper.runInTransaction inside one transaction.
 */
public interface DatabaseOperation<T> {

	T execute(SQLiteDatabase db);
}
