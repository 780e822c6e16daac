/*
 * Tests the shared SDK helpers directly. EventTracker stores events in a StateDatabaseHelper
 * database and sends them in batches through a BaseApiClient aimed at a BackendStub server.
 * Further tests cover the reward window in SharedPreferencesRewardsHelper, the ping that clears
 * the HTTP fallback flag, and PersistentStateStore refusing a value changed behind its back. The
 * abstract helpers are created as empty anonymous subclasses, and the tracker and the store share
 * one database per test.
 */
package com.cybeto.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.storage.DatabaseOperation;
import com.cybeto.sdk.common.tracking.EventTracker;
import com.cybeto.sdk.common.tracking.TrackingEvent;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.SharedPreferencesRewardsHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.stub.BackendStub;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	private Context context;
	private BackendStub stub;
	private StateDatabaseHelper database;
	private PersistentStateStore stateStore;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		stub = BackendStub.start(0);
		Utils.overrideBackendUrl(context, stub.getBaseUrl());
		// Version 5 and the salt are the arguments the helper is built with; stateStore and every
		// tracker use this one database.
		database = new StateDatabaseHelper(context, "test.db", 5, "salt") {
		};
		stateStore = new PersistentStateStore(database) {
		};
	}

	@After
	public void tearDown() {
		stub.stop();
	}

	private BaseApiClient client() {
		// The override set in setUp wins over both URLs given here, so the client talks to the
		// local server; the same URL fills all three endpoints.
		String url = Utils.getBackendUrl(context, "https://sdk-dev.example", "https://api.example", 0);
		return new BaseApiClient(url, url, url, "publisher-demo-key", "agent", context, false) {
		};
	}

	private EventTracker tracker(BaseApiClient backend) {
		EventTracker tracker = new EventTracker(context, database, backend, stateStore, "adid-1");
		tracker.setPublisherId(context.getPackageName());
		// Enabled with only the CLIENT_SERVICE group active, so service-failure events are stored
		// and events of other groups are dropped.
		tracker.setEnabled(true);
		tracker.setEnabledCategories(Collections.singleton(AbstractConfiguration.EventGroup.CLIENT_SERVICE));
		return tracker;
	}

	/**
	 * Reads the events table inside a transaction; the tests expect null, not an empty list, once
	 * no events are stored.
	 */
	private List<TrackingEvent> storedEvents() {
		return database.runInTransaction(new DatabaseOperation<List<TrackingEvent>>() {
			@Override
			public List<TrackingEvent> execute(SQLiteDatabase db) {
				return database.getEventsTable().getEvents(db);
			}
		});
	}

	@Test
	public void eventsAreStoredThenSentInOneBatch() throws Exception {
		EventTracker tracker = tracker(client());
		tracker.trackServiceFailed("first");
		tracker.trackServiceFailed("second");
		tracker.trackServiceCreateFailed("third");
		assertEquals(3, storedEvents().size());

		// true sends at once regardless of the interval; the result is false here whether the send
		// succeeds or, as in the backend-failure test, fails.
		assertFalse(tracker.flushEvents(true));

		// A successful send empties the table.
		assertNull(storedEvents());
		BackendStub.Request request = stub.requests().get(stub.requests().size() - 1);
		assertEquals("/rest/event/v3/events/", request.path);
		assertTrue(request.query.contains("appType=PUBLISHER"));
		JSONArray sent = new JSONArray(request.body);
		assertEquals(3, sent.length());
		// Events go out in the order they were tracked, each with its argument in p2.
		assertEquals("first", sent.getJSONObject(0).getString("p2"));
		assertEquals("CLIENT_SERVICE_FAILED", sent.getJSONObject(0).getString("type"));

		// The same client sends the next batch too.
		tracker.trackServiceFailed("next");
		tracker.flushEvents(true);
		assertNull(storedEvents());
		// Two requests in all: the first batch of three, then this single event.
		assertEquals(2, stub.requests().size());
	}

	@Test
	public void aVersionNameWithASpaceIsSentEncoded() throws Exception {
		// The space must reach the query form-encoded as a plus sign.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "1.0 beta";
		EventTracker tracker = tracker(client());
		tracker.trackServiceFailed("first");

		assertFalse(tracker.flushEvents(true));

		assertNull(storedEvents());
		assertTrue(stub.requests().get(0).query.contains("appVersion=1.0+beta"));
	}

	@Test
	public void watchedVideoEventKeepsItsDurationAndStart() {
		EventTracker tracker = tracker(client());
		tracker.setEnabledCategories(Collections.singleton(AbstractConfiguration.EventGroup.VIDEO_PREQUALIFICATION));
		// The call passes 30 and then 1000; parameter 4 gets 30 and parameter 3 gets 1000, so
		// their order is swapped in storage.
		tracker.trackVideoPrequalWatched("com.example.game1", 30, 1000L, "state", "session", 1L);

		TrackingEvent event = storedEvents().get(0);
		assertEquals(1000L, event.getParameter3());
		assertEquals(30L, event.getParameter4());
	}

	@Test
	public void aRewardAfterTheDailyWindowOpensANewOne() {
		SharedPreferencesRewardsHelper rewards = new SharedPreferencesRewardsHelper(context, 1);
		// A stored time two days back in seconds (2 * 86400 = 172800) with a count of 5 for offer
		// 7; the helper no longer counts that reward as given.
		long twoDaysAgo = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - 2 * 86400;
		context.getSharedPreferences("pref_reward_conf", Context.MODE_PRIVATE).edit().putLong("offer_7", twoDaysAgo)
				.putInt("offer_7_rewards_number", 5).commit();
		assertFalse(rewards.hasBeenRewardAlreadyGiven("offer", 7));

		// Saving now starts a fresh window, so the same reward counts as given again.
		rewards.saveGivenRewardKey("offer", 7);

		assertTrue(rewards.hasBeenRewardAlreadyGiven("offer", 7));
	}

	@Test
	public void eventsOfInactiveGroupsOrWhileDisabledAreDropped() {
		EventTracker tracker = tracker(client());
		// A publisher session is outside CLIENT_SERVICE and the failure is tracked while disabled,
		// so neither event is stored.
		tracker.trackPublisherSession(0L, 5L);
		tracker.setEnabled(false);
		tracker.trackServiceFailed("off");
		assertNull(storedEvents());
	}

	@Test
	public void eventsAreKeptWhenTheBackendFails() {
		EventTracker tracker = tracker(client());
		tracker.trackServiceFailed("kept");
		// With the server gone the send fails, and the event stays in the table for a later flush.
		stub.stop();

		assertFalse(tracker.flushEvents(true));

		assertEquals(1, storedEvents().size());
	}

	@Test
	public void smallBatchWaitsForTheSendInterval() {
		EventTracker tracker = tracker(client());
		// A one-hour interval measured from a send just now, so flushEvents(false) holds the
		// single event back and makes no request.
		tracker.setSendInterval(3600);
		stateStore.saveEventsSendTimestamp(System.currentTimeMillis());
		tracker.trackServiceFailed("waits");

		assertFalse(tracker.flushEvents(false));

		assertEquals(1, storedEvents().size());
		assertTrue(stub.requests().isEmpty());
	}

	@Test
	public void pingAnsweredOkClearsTheHttpFallback() {
		// Set first so the ping's effect on the flag can be seen.
		SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);

		client().ping();

		assertFalse(SharedPreferencesHelper.isHttpFallbackUrlEnabled(context));
		assertEquals("/rest/event/ping/default", stub.requests().get(0).path);
	}

	@Test(expected = ExpiredValueException.class)
	public void tamperedStoredValueIsRefused() throws Exception {
		stateStore.saveConfiguration(new JSONObject().put("enabled", true));
		assertNotNull(stateStore.loadConfiguration());
		// Rewrites the stored config row with plain SQL, bypassing the store, so the next load
		// meets a value the store did not write and throws ExpiredValueException.
		database.getWritableDatabase().execSQL("UPDATE state SET value = ? WHERE key = ?", new Object[] {"{\"enabled\":false}", "config"});

		stateStore.loadConfiguration();
	}
}
