package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles storage of notifications counts, timestamps, etc using the shared preferences.
 */
public class SharedPreferencesNotificationsHelper implements NonObfuscatable {

	private static final String TAG = SharedPreferencesNotificationsHelper.class.getSimpleName();

	/**
	 * The preferences file used to store the notification state.
	 */
	private static final String PREFS_NAME = "pref_notif_conf";

	/**
	 * Key used to easily identify the app session end.
	 */
	private static final String END_SESSION_KEY = "end_session";

	/**
	 * Key used to easily identify the app session start.
	 */
	private static final String START_SESSION_KEY = "start_session";

	/**
	 * Key used to easily identify the gateway session end.
	 */
	private static final String END_GW_SESSION_KEY = "end_gw_session";

	/**
	 * Key used to easily identify the gateway session start.
	 */
	private static final String START_GW_SESSION_KEY = "start_gw_session";

	/**
	 * Key used to easily identify the number of notifications shown during the session.
	 */
	private static final String SESSION_NOTIFICATION_COUNT_KEY = "session_notification_count";
	
	/**
	 * Key used to easily identify the current reward layout
	 */
	private static final String REWARD_LAYOUT_INDEX_KEY = "reward_layout_index";
	
	/**
	 * Key used to easily identify the current reminder layout
	 */
	private static final String LAYOUT_INDEX_KEY = "layout_index";
	
	/**
	 * Key used to easily identify the offers last usage
	 */
	private static final String USED_OFFERS_KEY = "used_offers";

	/**
	 * Key used to easily identify the number of app sessions since the gateway was last opened.
	 */
	private static final String APP_SESSION_COUNT_KEY = "app_session_count";

	/**
	 * Key used to easily identify the number of app sessions counted towards the cap for the first
	 * notification to show.
	 */
	private static final String APP_SESSION_COUNT_FIRST_CONF_KEY = "app_session_count_first_conf";
	
	/**
	 * Key used to store the current status of the virtual currency.
	 */
	private static final String APP_LOW_CURRENCY_CONF_KEY = "app_low_currency_conf";
	
	private static final String REMINDER_TYPE = "REMINDER";
	
	private static final String LOW_CURRENCY_TYPE = "LOW_CURRENCY";
	
	/**
	 * The internal shared preferences.
	 */
	private SharedPreferences preferences;

	/**
	 * Banner notification configuration object
	 */
	private PublisherConfiguration.BannerNotificationConfig bannerConfig;
	
	private DefaultPublisher publisher;

	/**
	 * Unique constructor.
	 */
	public SharedPreferencesNotificationsHelper(Context context, DefaultPublisher publisher) {
		super();

		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.publisher = publisher;
		bannerConfig = publisher.getBannerNotificationConfig();
	}
	
	/**
	 * Save the current timestamp as the last time the gateway was closed. It is used to identify the
	 * session timeout.
	 */
	public void saveGameWallCloseTimestamp() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(END_GW_SESSION_KEY, System.currentTimeMillis());

		editor.apply();
	}

	/**
	 * Save the current timestamp as the last time the gateway was opened. It is used to identify the
	 * session timeout.
	 */
	public void saveGameWallOpenTimestamp() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(START_GW_SESSION_KEY, System.currentTimeMillis());
		editor.putInt(APP_SESSION_COUNT_KEY, 0);
		editor.apply();
	}

	/**
	 * Checks whether a reminder banner should be shown to the player.
	 */
	public boolean shouldRemindPlayer(int numberOfItemsInGwUnitListHolder, boolean isPortrate) {
		// The reminder's last-shown time is read and written under the lowercased type name, so
		// the key here must stay lowercase to match saveUsedMessageConfig.
		if (!isBannerNotificationAllowedToShow(REMINDER_TYPE.toLowerCase(),
				numberOfItemsInGwUnitListHolder, isPortrate)) {
			return false;
		}

		long endTimeMillis = preferences.getLong(END_GW_SESSION_KEY, 0);
		// With no gateway close stored, the default 0 makes the difference the whole epoch time,
		// so a player who never closed the gateway counts as past the timeout.
		boolean gameWallSessionElapsed = (System.currentTimeMillis() - endTimeMillis) > bannerConfig.getGwSessionTimeout();

		if (gameWallSessionElapsed) {
			// Read under the same key saveUsedMessageConfig writes, so both timeouts must pass
			// before a reminder is due on this path.
			long lastReminderShownTimestamp = preferences.getLong(REMINDER_TYPE.toLowerCase(), 0);
			boolean gameWallSessionTimeoutElapsed = (System.currentTimeMillis() - lastReminderShownTimestamp) > bannerConfig.getGwSessionTimeout();
			if (gameWallSessionTimeoutElapsed) {
					return true;
			}
		}

		// Fallback trigger: enough app sessions since the gateway was last opened, or since the
		// last reminder, allow a reminder even inside the timeout.
		int appSessionCount = preferences.getInt(APP_SESSION_COUNT_KEY, 0);
		return (appSessionCount >= bannerConfig.getGwSessionReminderCount());
	}
	
	/**
	 * Checks whether a low currency banner should be shown to the player.
	 */
	public boolean shouldShowLowCurrencyBanner(int numberOfItemsInGwUnitListHolder, boolean isPortrate) {
		if (!isBannerNotificationAllowedToShow(LOW_CURRENCY_TYPE, numberOfItemsInGwUnitListHolder,
				isPortrate)) {
			return false;
		}

		long endTimeMillis = preferences.getLong(END_GW_SESSION_KEY, 0);
		
		// True while less than the repeat interval has passed since the gateway was closed, and
		// the banner is withheld during that time.
		boolean withinRepeatInterval = (System.currentTimeMillis() - endTimeMillis) < bannerConfig.getNotificationRepeatInterval();
		if (withinRepeatInterval) {
			return false;
		}
		
		// Defaults to false until setVirtualCurrencyState has stored true, so nothing shows before
		// the balance has been reported.
		boolean virtualCurrencyDepleted = getVirtualCurrencyState();
		if (!virtualCurrencyDepleted) {
			return false;
		}
				
		return true;
	}

	/**
	 * Save the timestamp of the notificationType received as parameter for update interval comparision
	 * @param usedNotificationConfig string parameter for notification type eg Reminder
	 */
	public void saveUsedMessageConfig(String usedNotificationConfig) {
		// Showing a reminder restarts the app session count, so the count check in
		// shouldRemindPlayer needs a full new run of sessions.
		if (usedNotificationConfig.toLowerCase().equals(REMINDER_TYPE.toLowerCase())) {
			preferences.edit().putInt(APP_SESSION_COUNT_KEY, 0).apply();
		}
		SharedPreferences.Editor editor = preferences.edit();
		// Stored under the lowercased type so "REMINDER" and "reminder" share one timestamp, which
		// isRepeatIntervalElapsed reads back.
		editor.putLong(usedNotificationConfig.toLowerCase(), System.currentTimeMillis());
		editor.apply();
		
	}
	/**
	 * Checks if sufficient time has elapsed since the last time that the notificationType was set in SharedPreferences and the time current moment
	 * @param usedNotificationConfig string parameter for notification type eg Reminder
	 * @return whether or not the allowed interval has elapsed or not.
	 */
	private boolean isRepeatIntervalElapsed(String usedNotificationConfig) {
		// A type that was never saved reads as 0, so its interval counts as elapsed.
		long updateTimeMillis = preferences.getLong(usedNotificationConfig.toLowerCase(), 0);
		boolean updateIntervalElapsed = (System.currentTimeMillis() - updateTimeMillis) > bannerConfig.getNotificationRepeatInterval();
		return updateIntervalElapsed;
	}
	/**
	 * Increase the number of notifications received in the current session.
	 */
	public void addToSessionBannerNotificationCount() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SESSION_NOTIFICATION_COUNT_KEY, preferences.getInt(SESSION_NOTIFICATION_COUNT_KEY, 0) + 1);
		editor.apply();
	}
	
	/**
	 * Save the current timestamp as the last time the app was closed. It is used to identify the
	 * session timeout.
	 */
	public void saveAppCLoseTimestamp() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(END_SESSION_KEY, System.currentTimeMillis());

		editor.apply();
	}

	/**
	 * Save the current timestamp as the last time the app was opened. It is also used to identify
	 * the session timeout.
	 * 
	 * @return true if the app was really started or false if not.
	 */
	public boolean saveAppStartTimestamp() {
		// Before any close has been saved this is 0, so the first launch counts as a new session.
		long endTimeMillis = preferences.getLong(END_SESSION_KEY, 0);
		long timeSinceLastOpenMillis = System.currentTimeMillis() - endTimeMillis;

		// Without a banner configuration no session is ever counted and nothing is written.
		boolean isNewSession = bannerConfig != null && timeSinceLastOpenMillis > bannerConfig.getSessionTimeout();
		if (isNewSession) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(START_SESSION_KEY, System.currentTimeMillis());
			editor.putInt(APP_SESSION_COUNT_KEY, preferences.getInt(APP_SESSION_COUNT_KEY, 0) + 1);

			int gwSessionFirstConf = preferences.getInt(APP_SESSION_COUNT_FIRST_CONF_KEY, 0);
			// The first-notification counter stops at the configured cap, so once the gate in
			// isBannerNotificationAllowedToShow opens it stays open.
			if (gwSessionFirstConf < bannerConfig.getGwSessionReminderCountFirst()) {
				editor.putInt(APP_SESSION_COUNT_FIRST_CONF_KEY, gwSessionFirstConf + 1);
			}
			// commit writes synchronously, so the new counts are stored before true is returned.
			editor.commit();

			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks if a banner notification is allowed to show, based on plugin configuration and 
	 * current session state.
	 * @param numberOfItemsInGwUnitListHolder - used to pre-fetch the next offer to be shown
	 * @param isPortrate  - used to pre-fetch the next offer to be shown
	 * @return true if notification is allowed to be shown in current session.
	 */
	public boolean isBannerNotificationAllowedToShow(String bannerNotificationType,
				int numberOfItemsInGwUnitListHolder, boolean isPortrate) {

		// One offer is fetched only to learn whether anything could be shown. An empty list
		// refuses the banner before any counter is checked.
		List<AppOffer> retrievedList = publisher.getNextOffersForBannerNotification(1, false,
				numberOfItemsInGwUnitListHolder, isPortrate);

		if (retrievedList.isEmpty()) {
			return false;
		} else {
			return isBannerNotificationAllowedToShow(bannerNotificationType);
		}
	}

	/**
	 * Checks if a notification is allowed to show, based on plugin configuration and current
	 * session state,
	 * @param bannerNotificationType - string representing the name of the Notification used to get the local stored timestamp eg Reminder,Low currency
	 * @return true if notification is allowed to be shown in current session.
	 */
	public boolean isBannerNotificationAllowedToShow(String bannerNotificationType) {
		// Checks run in order: enabled flag, per-session cap, per-type repeat interval, then the
		// first-notification session gate.
		if (!bannerConfig.isEnabled()) {
			return false;
		}

		int sessionNotificationCount = preferences.getInt(SESSION_NOTIFICATION_COUNT_KEY, 0);
		if (sessionNotificationCount >= bannerConfig.getBannersPerSession()) {
			return false;
		}

		if (!isRepeatIntervalElapsed(bannerNotificationType)) {
			return false;
		}

		int gwSessionFirstConf = preferences.getInt(APP_SESSION_COUNT_FIRST_CONF_KEY, 0);
		// Same as gwSessionFirstConf < first count. For example, with a cap of 3 the first banner
		// needs 3 counted sessions, and with a cap of 0 the gate never blocks.
		if (gwSessionFirstConf <= (bannerConfig.getGwSessionReminderCountFirst() - 1)) {
			return false;
		}

		return true;
	}

	/**
	 * Clears the banner notification count
	 */
	public void clearBannerNotificationCount() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(SESSION_NOTIFICATION_COUNT_KEY, 0);
		editor.apply();
	}
	
	/**
	 * Returns the next reward notification layout index and stores it for later.
	 * @param totalNumberOfLayouts - total number of available reward notification layouts
	 */
	public int getNextRewardNotificationLayout(int totalNumberOfLayouts) {
		// The default of -1 makes the first call return 0. With 3 layouts, calls return 0, 1, 2,
		// 0, and so on. A stored index past a smaller total, or a total of 0 or less, restarts at
		// 0.
		int index = preferences.getInt(REWARD_LAYOUT_INDEX_KEY, -1);

		if (index < totalNumberOfLayouts - 1) {
			index = index + 1;
		} else {
			index = 0;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(REWARD_LAYOUT_INDEX_KEY, index);
		editor.apply();

		return index;
	}
	
	/**
	 * Returns the next reminder notification layout index and stores it for later.
	 * @param totalNumberOfLayouts - total number of available notification layouts
	 */
	public int getNextNotificationLayout(int totalNumberOfLayouts) {
		// Same rotation as reward layouts but kept under its own key, so the two sequences advance
		// independently.
		int index = preferences.getInt(LAYOUT_INDEX_KEY, -1);

		if (index < totalNumberOfLayouts - 1) {
			index = index + 1;
		} else {
			index = 0;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(LAYOUT_INDEX_KEY, index);
		editor.apply();

		return index;
	}
	
	/**
	 * Stores the current timestamp as the last usage of each of the given offers.
	 */
	public void saveUsedOffers(List<AppOffer> usedOffers) {
		// Each given offer replaces any stored entry with the same campaign id, so a campaign
		// keeps only its latest use.
		List<UsedOffer> usedOffersList = loadOffersList(USED_OFFERS_KEY, new ArrayList<UsedOffer>());
		for (AppOffer offerToBeUsed : usedOffers) {
			for (UsedOffer offer : usedOffersList) {
				if (offerToBeUsed.getCampaignId() == offer.campaignId) {
					// indexOf finds this exact entry object. The loop breaks right after the
					// removal, so iteration never continues over the changed list.
					usedOffersList.remove(usedOffersList.indexOf(offer));
					break;
				}
			}
			usedOffersList.add(new UsedOffer(offerToBeUsed.getCampaignId(), System
					.currentTimeMillis()));
		}
		saveOffersList(USED_OFFERS_KEY, usedOffersList);
	}
	
	/**
	 * Returns the offers with the used ones moved to the end, least recently used first, and drops
	 * stored usages of offers that are no longer in the list.
	 */
	public List<AppOffer> getOrderedOffers(List<AppOffer> offersList) {
		List<UsedOffer> usedOffersList = loadOffersList(USED_OFFERS_KEY, new ArrayList<UsedOffer>());
		List<AppOffer> orderedOffersList = new ArrayList<AppOffer>(offersList);
		// Copied before the sort below, so removals here follow the stored order and the objects
		// stay the same for indexOf.
		List<UsedOffer> modifiedUsedOffersList = new ArrayList<UsedOffer>(usedOffersList);

		// Oldest use first: each used offer is moved to the end in turn, so the most recently used
		// offer ends up last.
		Collections.sort(usedOffersList, new Comparator<UsedOffer>() {
			@Override
			public int compare(final UsedOffer object1, final UsedOffer object2) {
				return Long.valueOf(object1.timestamp).compareTo(object2.timestamp);
			}

		});

		for (UsedOffer offer : usedOffersList) {
			boolean used = false;
			for (int i = 0; i < offersList.size(); i++) {
				AppOffer newOffer = offersList.get(i);
				// Every offer with a matching campaign id is moved, including duplicates.
				if (offer.campaignId == newOffer.getCampaignId()) {
					orderedOffersList.remove(newOffer);
					orderedOffersList.add(newOffer);
					used = true;
				}
			}
			if (!used) {
				// Usages of campaigns absent from the current offers are dropped from storage.
				modifiedUsedOffersList.remove(modifiedUsedOffersList.indexOf(offer));
			}
		}
		// Written back on every call, even when nothing was dropped.
		saveOffersList(USED_OFFERS_KEY, modifiedUsedOffersList);
		return orderedOffersList;
	}

	/**
	 * The state of the virtual currency balance on the publisher. Depletion depends on the
	 * lowcurrency parameter passed to the sdk.
	 * 
	 * @param virtualCurrencyState the state of the virtual currency amount, true if lower enough so
	 *            that a reminder is shown, false if not depleted.
	 */
	public void setVirtualCurrencyState(boolean virtualCurrencyState) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(APP_LOW_CURRENCY_CONF_KEY, virtualCurrencyState);
		editor.apply();
	}
	
	/**
	 * @return the current state 
	 */
	public boolean getVirtualCurrencyState() {
		return preferences.getBoolean(APP_LOW_CURRENCY_CONF_KEY, false);
	}
	
	/**
	 * Removes all stored notification state.
	 */
	public void clearPreferences() {
		// Also resets the session, layout and first-notification counters, not just timestamps.
		preferences.edit().clear().apply();
	}

	/**
	 * Number of app sessions
	 */
	public int getAppSessionsCount() {
		return preferences.getInt(APP_SESSION_COUNT_KEY, 0);
	}

	/**
	 * Number of banner notifications shown in the current session.
	 */
	public int getBannersSessionsCount() {
		return preferences.getInt(SESSION_NOTIFICATION_COUNT_KEY, 0);
	}

	/**
	 * Number of app sessions counted towards the cap before a notification can be shown for the
	 * first time.
	 */
	public int getAppSessionsCountBeforeFirstNotificationShow() {
		return preferences.getInt(APP_SESSION_COUNT_FIRST_CONF_KEY, 0);
	}

	/**
	 * Stored as a JSON array of {"id", "timestamp"} objects. These keys must match between toJson
	 * and the JSONObject constructor.
	 */
	private class UsedOffer {
		private String ID_KEY = "id";
		private String TIMESTAMP_KEY = "timestamp";
		public long campaignId = 0;
		public long timestamp = 0;

		public UsedOffer(long campaignId, long timestamp) {
			this.campaignId = campaignId;
			this.timestamp = timestamp;
		}

		public UsedOffer(JSONObject jsonData) throws JSONException {
			campaignId = jsonData.getLong(ID_KEY);
			timestamp = jsonData.getLong(TIMESTAMP_KEY);
		}

		public JSONObject toJson() {
			JSONObject result = new JSONObject();

			try {
				result.put(ID_KEY, campaignId);
				result.put(TIMESTAMP_KEY, timestamp);
				return result;
			} catch (JSONException e) {
				Logger.error(TAG, e, "JSONException putting values: {0}", e.getMessage());
				return null;
			}
		}
	}

	private void saveOffersList(String key, List<UsedOffer> content) {
		
		// A null list removes the key rather than storing an empty array.
		if (content == null) {
			preferences.edit().remove(key).apply();
		} else {
			JSONArray jsonArray = new JSONArray();
			for (UsedOffer e : content) {
				jsonArray.put(e.toJson());
			}
			preferences.edit().putString(key, jsonArray.toString()).apply();
		}
	}

	/**
	 * Load a list from the preferences file, and create a used offers list from the content
	 */
	private List<UsedOffer> loadOffersList(String key, List<UsedOffer> defaultValue) {
		String rawJson = preferences.getString(key, null);
		// A missing or empty value returns the caller's default list object itself.
		if (TextUtils.isEmpty(rawJson)) {
			Logger.debug(TAG, "Key not found: " + key);
			return defaultValue;
		} else {
			try {
				List<UsedOffer> res = new ArrayList<UsedOffer>();
				JSONArray jsonArray = new JSONArray(rawJson);

				for (int i = 0; i < jsonArray.length(); i++) {
					res.add(new UsedOffer(jsonArray.getJSONObject(i)));
				}

				return res;
			} catch (Exception e) {
				Logger.debug(TAG, e, "Get list exception: {0}", e.getMessage());
				preferences.edit().remove(key).apply();
				return defaultValue;
			}
		}
	}
}
