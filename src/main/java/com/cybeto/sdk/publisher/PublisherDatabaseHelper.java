package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.StateDatabaseHelper;

/**
 * The publisher's database: its tracking events and its state table, checksummed with the API key.
 */
final class PublisherDatabaseHelper extends StateDatabaseHelper {

	PublisherDatabaseHelper(Context context, String apiKey) {
		super(context, "publisher.db", 5, apiKey);
	}
}
