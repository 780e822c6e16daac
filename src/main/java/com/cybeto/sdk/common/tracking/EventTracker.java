/*
 * Stores analytics events in a local database table and uploads them to the backend in batches.
 * Each public track method maps its arguments onto the positional slots of recordEvent.
 * recordEvent drops an event unless tracking is enabled and the event's group is in the enabled
 * set. Otherwise it adds the connection type, device and version details and inserts the event in
 * a transaction. flushEvents reads every stored event and calls sendEvents when a batch is full,
 * the send interval has passed, or the caller forces it. sendEvents uploads at most batchSize
 * events, then deletes them and saves the send time, and reports whether any events remain.
 */
package com.cybeto.sdk.common.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.cybeto.sdk.common.AbstractConfiguration.EventGroup;
import com.cybeto.sdk.common.BaseApiClient;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.PersistentStateStore;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.StateDatabaseHelper;
import com.cybeto.sdk.common.storage.DatabaseOperation;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.util.List;
import java.util.Set;

/**
 * The id fields and role are read each time an event is recorded, so an event recorded before
 * setPublisherId or setAdvertiserId carries a null id in the source or target slot that uses it.
 */
public class EventTracker {

	/**
	 * The role stays NONE until setAdvertiserId or setPublisherId is called, and its name is sent
	 * with every upload.
	 */
	public static enum Role {
		NONE, ADVERTISER, PUBLISHER
	}

	/**
	 * The constant's name becomes the event type string. Some methods share a type: IMPRESSION is
	 * used by trackImpression and trackImpressionDetailed, and OPEN by trackOpen and
	 * trackFirstOpen, so the slot values are what tell them apart.
	 */
	public static enum EventType {
		CLIENT_EARN, CLIENT_EARN_FAILED, CLIENT_CLAIM, CLIENT_CLAIM_FAILED, CLIENT_SERVICE_CREATE_FAILED, CLIENT_SERVICE_FAILED, IMPRESSION, IMPRESSION_GW, IMPRESSION_GW_CLOSE, IMPRESSION_GW_BUTTON, IMPRESSION_APP, OPEN, CLICK_URL_FAILED, CLIENT_GMS_FAILED, CLIENT_ADVERTISER_SESSION, CLIENT_PUBLISHER_SESSION, VIDEO_PREQUALIFICATION_WATCHED, VIDEO_PREQUALIFICATION_START, VIDEO_PREQUALIFICATION_FAILED, VIDEO_PREQUALIFICATION_MUTE, VIDEO_PREQUALIFICATION_FULLSCREEN, VIDEO_PREQUALIFICATION_REPLAY, BANNER_NOTIFICATION_ACTION, CLIENT_SERVICE_EARN, REENGAGEMENT_CONNECT_FAILED, CLIENT_SERVICE_NOTIFICATION, REENGAGEMENT_CONNECT_TRY, REENGAGEMENT_CONNECT_SUCCEEDED, REENGAGEMENT_CONNECT_SWITCH, CLIENT_SERVICE_PROC_FAILED, REENGAGEMENT_ENABLED, REENGAGEMENT_DISABLED, REENGAGEMENT_WHITELIST_FILE, VIDEO_PREQUALIFICATION_CLOSED, VIDEO_PREQUALIFICATION_PAUSED, VIDEO_AD_LOAD_REQUESTED, VIDEO_AD_VIEW_COMPLETED, VIDEO_AD_PART_VIEW_COMPLETED
	}

	private static final String TAG = EventTracker.class.getName();
	/**
	 * This value is both the most events sent in one upload and the stored count that triggers a
	 * send before the interval has passed.
	 */
	private static final int DEFAULT_BATCH_SIZE = 100;

	private final Context context;
	private final StateDatabaseHelper database;
	private final BaseApiClient backend;
	/**
	 * The value is computed once at construction and attached to every event this instance
	 * records.
	 */
	private final boolean rooted;
	private final PersistentStateStore stateStore;
	/**
	 * The same value is put into every event and is passed to every upload call.
	 */
	private final String advertisingId;

	private String advertiserId;
	private String publisherId;
	/**
	 * Holds whichever of the advertiser or publisher id was set last, and is attached to every
	 * event.
	 */
	private String activeId;
	/**
	 * Defaults to 0. With 0, lastSentTimestamp + 0 is at or before the current time unless the
	 * stored time lies in the future, so any flush with stored events sends them.
	 */
	private int sendIntervalSeconds;
	private String reportingId;
	private String appVersion;
	private String sdkVersion;
	/**
	 * Starts false, so recordEvent discards every event until setEnabled(true) is called.
	 */
	private boolean enabled;
	private Role role = Role.NONE;
	private int batchSize = DEFAULT_BATCH_SIZE;
	/**
	 * Starts null, and while it is null recordEvent skips every event, so it must be set as well
	 * as enabled.
	 */
	private Set<EventGroup> enabledCategories;

	public EventTracker(Context context, StateDatabaseHelper database, BaseApiClient backend, PersistentStateStore stateStore, String advertisingId) {
		this.context = context;
		this.database = database;
		this.backend = backend;
		rooted = Utils.isRooted();
		this.stateStore = stateStore;
		this.advertisingId = advertisingId;

		// If the version lookup fails, appVersion stays null and events are still recorded with
		// that null.
		try {
			PackageManager pkgManager = context.getPackageManager();
			appVersion = pkgManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to get app version" + e.getMessage());
		}

		sdkVersion = Bee7.LIB_VERSION;
	}

	/**
	 * The set is kept as given and checked with contains on every recordEvent call.
	 */
	public void setEnabledCategories(Set<EventGroup> enabledCategories) {
		this.enabledCategories = enabledCategories;
	}

	public void setSendInterval(int sendIntervalSeconds) {
		this.sendIntervalSeconds = sendIntervalSeconds;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * For example, with 250 stored events and a batch size of 100, one sendEvents call uploads the
	 * first 100 and returns true because 150 remain.
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setReportingId(String reportingId) {
		this.reportingId = reportingId;
	}

	/**
	 * This and setPublisherId both replace role and activeId, so whichever is called last wins.
	 * The other id field keeps its value and is still used by the track methods that read it.
	 */
	public void setAdvertiserId(String advertiserId) {
		this.advertiserId = advertiserId;
		this.role = Role.ADVERTISER;
		this.activeId = advertiserId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
		this.role = Role.PUBLISHER;
		this.activeId = publisherId;
	}

	public void trackEarn(Reward reward, long campaignId) {
		String type = EventType.CLIENT_EARN.toString();
		// The reward's app id is the source, advertiserId is the target, and the reward points go
		// in parameter1.
		this.recordEvent(type, EventGroup.REWARD, reward.getAppId(), advertiserId, 0L, reward.getBee7Points(), "", 0L, "", campaignId, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackEarnFailed(Reward reward, String errorDetail, long campaignId) {
		String type = EventType.CLIENT_EARN_FAILED.toString();
		this.recordEvent(type, EventGroup.REWARD, reward.getAppId(), advertiserId, 0L, reward.getBee7Points(), errorDetail, 0L, "", campaignId, "", "", -1, -1, -1, -1, "", "");
	}

	/**
	 * The source is the publisher app the session came from, and the target is the id set through
	 * setAdvertiserId.
	 */
	public void trackAdvertiserSession(String publisherAppId, long startTimestamp, long endTimestamp) {
		String type = EventType.CLIENT_ADVERTISER_SESSION.toString();
		// The end timestamp goes in parameter4 and the start in parameter3, which is the same
		// layout the publisher session methods use.
		this.recordEvent(type, EventGroup.ADVERTISER_SESSION, publisherAppId, advertiserId, endTimestamp, 0, "", startTimestamp, "", 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackClaim(Reward reward, boolean isClaimed) {
		String type = EventType.CLIENT_CLAIM.toString();
		// The hidden flag travels as 1/0 in parameter3, and the campaign id goes in the campaignId
		// slot.
		this.recordEvent(type, EventGroup.REWARD, publisherId, reward.getAppId(), 0L, reward.getBee7Points(), String.valueOf(isClaimed), reward.isHidden() ? 1 : 0, "", reward.getCampaignId(), "", "", -1, -1, -1, -1, "", "");
	}

	public void trackClaimFailed(Reward reward, String error) {
		String type = EventType.CLIENT_CLAIM_FAILED.toString();
		// If reward is null, the event is still recorded with an empty app id, 0 points and
		// campaign id 0.
		this.recordEvent(type, EventGroup.REWARD, publisherId, null != reward ? reward.getAppId() : "", 0L, null != reward ? reward.getBee7Points() : 0, error, 0L, "", null != reward ? reward.getCampaignId() : 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackImpression(String advertiserId, long start, long end, String servingId, long campaignId, String impressionToken) {
		String type = EventType.IMPRESSION.toString();
		// The end time goes in parameter4, the start time in parameter3, and the impression token
		// in parameter2.
		this.recordEvent(type, EventGroup.OFFERING, publisherId, advertiserId, end, 0, impressionToken, start, servingId, campaignId, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackImpressionDetailed(String advertiserId, int gameWallPositionX, int gameWallPositionY, long offerAge, String servingId, long campaignId, String videoFlag, int layoutType, int unitType, double validationScore, double impressionScore, String serverInput, String sessionToken) {
		String type = EventType.IMPRESSION.toString();
		// The offer age goes in parameter4 and videoFlag in parameter2. serverInput is put in the
		// data slot and sessionToken in the ad unit slot, because this call has no ad unit id.
		this.recordEvent(type, EventGroup.OFFERING, publisherId, advertiserId, offerAge, 0, videoFlag, 0, servingId, campaignId, String.valueOf(validationScore), String.valueOf(impressionScore), layoutType, unitType, gameWallPositionX, gameWallPositionY, serverInput, sessionToken);
	}

	public void trackVideoPrequalWatched(String advertiserId, int duration, long started, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_WATCHED.toString();
		// The watched duration goes in parameter4 and the start time in parameter3.
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION, publisherId, advertiserId, duration, 0, "", started, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalStart(String advertiserId, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_START.toString();
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, 0, "", 0L, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalFailed(String advertiserId, String error, String adUnitId, boolean isCached, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_FAILED.toString();
		// The cached flag is sent as 1 or 0 in parameter1.
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, isCached ? 1 : 0, error, 0L, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalMute(String advertiserId, boolean isMuted, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_MUTE.toString();
		// The mute state is sent as 1 or 0 in parameter3.
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, 0, "", isMuted ? 1L : 0L, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalFullscreen(String advertiserId, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_FULLSCREEN.toString();
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, 0, "", 0L, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalReplay(String advertiserId, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_REPLAY.toString();
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, 0, "", 0L, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalPaused(String advertiserId, String adUnitId, String servingId, long campaignId, int offset) {
		String type = EventType.VIDEO_PREQUALIFICATION_PAUSED.toString();
		// The pause offset goes in parameter3.
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, 0, "", offset, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackVideoPrequalClosed(String advertiserId, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_PREQUALIFICATION_CLOSED.toString();
		this.recordEvent(type, EventGroup.VIDEO_PREQUALIFICATION_EXTRAS, publisherId, advertiserId, 0L, 0, "", 0L, servingId, campaignId, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackImpressionGateway(String session, String adUnitId) {
		String type = EventType.IMPRESSION_GW.toString();
		// The session value is carried in the servingId slot.
		this.recordEvent(type, EventGroup.OFFERING_EXTRAS_1, publisherId, advertiserId, 0L, 0, "", 0L, session, 0L, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackImpressionGatewayClose(String adUnitId) {
		String type = EventType.IMPRESSION_GW_CLOSE.toString();
		this.recordEvent(type, EventGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0L, 0, "", 0L, "", 0L, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackImpressionGatewayButton(String adUnitId) {
		String type = EventType.IMPRESSION_GW_BUTTON.toString();
		this.recordEvent(type, EventGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0L, 0, "", 0L, "", 0L, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackImpressionApp() {
		String type = EventType.IMPRESSION_APP.toString();
		this.recordEvent(type, EventGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0L, 0, "", 0L, "", 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackOpen(String advertiserId, String adUnitId) {
		String type = EventType.OPEN.toString();
		this.recordEvent(type, EventGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 0L, 0, "", 0L, "", 0L, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackFirstOpen(String advertiserId, String adUnitId) {
		String type = EventType.OPEN.toString();
		// This differs from trackOpen only by the value 1 in parameter4, which marks the first
		// open.
		this.recordEvent(type, EventGroup.OFFERING_EXTRAS_2, publisherId, advertiserId, 1L, 0, "", 0L, "", 0L, "", "", -1, -1, -1, -1, "", adUnitId);
	}

	public void trackServiceCreateFailed(String error) {
		String type = EventType.CLIENT_SERVICE_CREATE_FAILED.toString();
		// Service failures carry no target, so an empty string is sent in that slot.
		this.recordEvent(type, EventGroup.CLIENT_SERVICE, publisherId, "", 0L, 0, error, 0L, "", 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackServiceFailed(String error) {
		String type = EventType.CLIENT_SERVICE_FAILED.toString();
		this.recordEvent(type, EventGroup.CLIENT_SERVICE, publisherId, "", 0L, 0, error, 0L, "", 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackClickUrlFailed(String advertiserId, String servingId, long campaignId, String reason, int statusCode, String message, String clickUrl, String adUnitId) {
		String type = EventType.CLICK_URL_FAILED.toString();
		// The HTTP status code goes in parameter1, the message in parameter5 and the click URL in
		// parameter6.
		this.recordEvent(type, EventGroup.CLICK_URL, publisherId, advertiserId, 0L, statusCode, reason, 0L, servingId, campaignId, message, clickUrl, -1, -1, -1, -1, "", adUnitId);
	}

	public void trackPublisherSession(long startTimestamp, long endTimestamp) {
		String type = EventType.CLIENT_PUBLISHER_SESSION.toString();
		this.recordEvent(type, EventGroup.PUBLISHER_SESSION, publisherId, "", endTimestamp, 0, "", startTimestamp, "", 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackPublisherAdvertiserSession(String advertiserId, long startTimestamp, long endTimestamp) {
		String type = EventType.CLIENT_ADVERTISER_SESSION.toString();
		// This uses the same type as trackAdvertiserSession but the PUBLISHER_SESSION group, so
		// the PUBLISHER_SESSION category controls it rather than ADVERTISER_SESSION.
		this.recordEvent(type, EventGroup.PUBLISHER_SESSION, publisherId, advertiserId, endTimestamp, 0, "", startTimestamp, "", 0L, "", "", -1, -1, -1, -1, "", "");
	}

	public void trackBannerNotificationAction(int actionId, int callerToken, int notificationId) {
		String type = EventType.BANNER_NOTIFICATION_ACTION.toString();
		// callerToken is sent as text in parameter2, and notificationId in parameter3.
		this.recordEvent(type, EventGroup.BANNER_NOTIFICATION, publisherId, "", 0, actionId, String.valueOf(callerToken), notificationId, "", 0, "", "", -1, -1, -1, -1, "", "");
	}

	/**
	 * userState is carried in the ad unit slot.
	 */
	public void trackVideoAdLoadRequested(String userState) {
		String type = EventType.VIDEO_AD_LOAD_REQUESTED.toString();
		// The video ad unit events send 0 for the layout fields, where the other events send -1.
		this.recordEvent(type, EventGroup.VIDEO_AD_UNIT, publisherId, "", 0L, 0, "", 0L, "", 0L, "", "", 0, 0, 0, 0, "", userState);
	}

	public void trackVideoAdViewCompleted(String advertiserId, String adUnitId, String servingId, long campaignId) {
		String type = EventType.VIDEO_AD_VIEW_COMPLETED.toString();
		this.recordEvent(type, EventGroup.VIDEO_AD_UNIT, publisherId, advertiserId, 0L, 0, "", 0L, servingId, campaignId, "", "", 0, 0, 0, 0, "", adUnitId);
	}

	public void trackVideoAdPartViewCompleted(String advertiserId, String adUnitId, int offset, String servingId, long campaignId) {
		String type = EventType.VIDEO_AD_PART_VIEW_COMPLETED.toString();
		// The part-view offset goes in parameter1.
		this.recordEvent(type, EventGroup.VIDEO_AD_UNIT, publisherId, advertiserId, 0L, offset, "", 0L, servingId, campaignId, "", "", 0, 0, 0, 0, "", adUnitId);
	}
	
	/**
	 * Every event fills the same positional slots, and each track method reuses them for its own
	 * data. For example, the detailed impression puts the game wall position in layoutX and layoutY
	 * and its scores in parameter5 and parameter6. Keep call sites aligned with this order when adding
	 * a slot.
	 */
	private void recordEvent(final String type, EventGroup group, final String sourceId, final String targetId, final long parameter4, final int parameter1, final String parameter2, final long parameter3, final String servingId,
							  final long campaignId, final String parameter5, final String parameter6, final int layoutOrientation, final int layoutUnit, final int layoutX, final int layoutY, final String data, final String adunitId) {
		// A disabled tracker returns here without logging, so dropped events leave no trace.
		if (!this.enabled) {
			return;
		}

		// A null set and a group that is not in the set are handled the same way: the event is
		// skipped.
		if (enabledCategories == null || !enabledCategories.contains(group)) {
			Logger.debug(TAG, "Skipping non active event: " + group + ", " + type);
			return;
		}

		// The connection type is 0 when offline, 1 when online on a network that is not broadband,
		// and 2 when online on broadband.
		int connectionType = 0;
		if (Utils.isOnline(context)) {
			connectionType = Utils.isBroadbandNetwork(context) ? 2 : 1;
		}

		// Any exception thrown while building or storing the event is logged at debug level and
		// the event is lost, so failures inside this block do not reach the track methods.
		try {
			// The TrackingEvent arguments come in a different order from recordEvent's own
			// parameters, and parameter1 is turned into text here, so check both lists when
			// changing a slot.
			final TrackingEvent event = new TrackingEvent(connectionType, rooted, System.currentTimeMillis(), group.toString(), type, backend.getPlatform(), advertisingId, sourceId, targetId, parameter5, data, reportingId, activeId, appVersion,
					sdkVersion, Build.VERSION.RELEASE, Build.MODEL, String.valueOf(parameter1), parameter2, parameter3, parameter4, parameter6, servingId, campaignId, layoutOrientation, layoutUnit, layoutX, layoutY, adunitId);
			storeEvent(event);
		} catch (Exception e) {
			Logger.debug(TAG, "Failed to add event: " + e.getMessage());
		}
	}

	private void storeEvent(final TrackingEvent event) {
		// Each event is inserted in its own transaction.
		database.runInTransaction(new DatabaseOperation<Void>() {
			@Override
			public Void execute(SQLiteDatabase db) {
				database.getEventsTable().addEvent(db, event);
				return null;
			}
		});
		Logger.debug(TAG, "Added event {0}", event);
	}

	/**
	 * Returns true only when a send succeeded and events beyond the batch are still stored. Every
	 * stored event is read first, and the send decision follows from that list.
	 */
	public boolean flushEvents(boolean force) {
		final List<TrackingEvent> events = database.runInTransaction(new DatabaseOperation<List<TrackingEvent>>() {
			@Override
			public List<TrackingEvent> execute(SQLiteDatabase db) {
				return database.getEventsTable().getEvents(db);
			}
		});
		// If the read transaction yields null, nothing is sent and false is returned.
		if (events == null) {
			return false;
		}

		// Seconds are converted to milliseconds in int arithmetic, so values above 2,147,483
		// seconds overflow. When the dev backend is enabled, the interval is fixed at 60 seconds.
		int eventsSendInterval = sendIntervalSeconds * 1000;
		if (Utils.isDevBackendEnabled(context)) {
			eventsSendInterval = 60000;
		}

		long lastSentTimestamp = stateStore.loadEventsSendTimestamp();
		// For example, with a batch size of 100, an interval of 300 s, 40 stored events and a last
		// send 120 s ago, every condition holds, so the method waits and returns false. With 100
		// stored events, or with force set, it sends.
		if (events.size() < batchSize && lastSentTimestamp + eventsSendInterval > System.currentTimeMillis() && !force) {
			return false;
		}
		return sendEvents(events);
	}

	private boolean sendEvents(final List<TrackingEvent> events) {
		Logger.debug(TAG, "Sending events to backend...");

		// An empty list sends nothing and leaves the saved send time unchanged, so the next
		// non-forced flush still measures the interval from the previous successful send.
		if (events.size() == 0) {
			Logger.debug(TAG, "Not sending events; no new events");
			return false;
		}

		// subList gives a view of the first batchSize events. Later events stay in the table for
		// the next flush.
		final List<TrackingEvent> eventsToSend = events.size() > batchSize ? events.subList(0, batchSize) : events;

		if (Logger.isDebugLevel()) {
			Logger.debug(TAG, "* Got {0} new events", eventsToSend.size());
			for (TrackingEvent event : eventsToSend) {
				Logger.debug(TAG, "* {0}", event);
			}
		}

		try {
			// The upload comes before the delete. If it throws, nothing is deleted, the same
			// events are read again on the next flush, and false is returned.
			backend.sendTrackingEvents(eventsToSend, advertisingId, role.toString(), false, Utils.getStoreId(context));

			// Remove the sent events; true means more events are left to send
			final boolean shouldReschedule = database.runInTransaction(new DatabaseOperation<Boolean>() {
				@Override
				public Boolean execute(SQLiteDatabase db) {
					database.getEventsTable().deleteEvents(db, eventsToSend);
					stateStore.saveEventsSendTimestamp(System.currentTimeMillis());
					return events.size() > eventsToSend.size();
				}
			});

			Logger.debug(TAG, "* New events deleted");
			Logger.debug(TAG, "Events sent successfully");

			return shouldReschedule;
		} catch (Exception e) {
			Logger.warn(TAG, e, "Did not send events to backend");
			return false;
		}
	}
}
