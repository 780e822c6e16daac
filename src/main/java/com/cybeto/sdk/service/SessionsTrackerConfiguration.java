/*
 * Holds the session-tracking settings that come from a server JSON response, with fixed fallbacks
 * for every key that is missing. The JSON constructor reads each key with opt-style lookups,
 * builds the nested AppMetricsConfig first so that the enabled flag can be derived from it, and
 * converts second-based keys into millisecond fields. The no-argument constructor and the
 * null-JSON branch fill in near-identical defaults, and the getters then hand out the stored
 * fields directly. The inner ReengageData class keeps two maps from app name to a day count, can
 * be rebuilt from or written back to JSON, and rotates entries from the connect map into the
 * disconnect map.
 */
package com.cybeto.sdk.service;

import com.cybeto.sdk.common.AbstractConfiguration.EventGroup;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig.MonitorState;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionsTrackerConfiguration {

	/**
	 * Log tag used when an event group name from the JSON cannot be parsed.
	 */
	private static final String TAG = SessionsTrackerConfiguration.class.getName();

	private static final String refreshIntervalKey = "refreshInterval";
	private static final String installedAdvertisersKey = "installedAdvertisers";
	private static final String deviceInstalledAdvertisersKey = "deviceInstalledAdvertisers";
	private static final String appMetricsConfigKey = "appMetricsConfig";
	private static final String lastResponseTsKey = "lastResponseTs";
	private static final String reengageKey = "reengage";
	private static final String svcRewardMaxValueKey = "svcRewardMaxValue";
	private static final String svcRewardMinValueKey = "svcRewardMinValue";
	/**
	 * The value under this key is in seconds; the constructor multiplies it by 1000 and stores the
	 * result in svcRewardMaxTimeMs.
	 */
	private static final String svcRewardMaxTimeSecsKey = "svcRewardMaxTimeSecs";
	private static final String svcRewardMinTimeSecsKey = "svcRewardMinTimeSecs";
	private static final String svcEarnEventKey = "svcEarnEvent";
	private static final String reengageFailEventEnabledKey = "reengageFailEventEnabled";
	private static final String reengageNoRewardsKey = "reengageNoRewards";
	private static final String reengageNotificationDelaySecsKey = "reengageNotificationDelaySecs";

	private static final String randomNotificationsKey = "randomNotifications";
	private static final String randomNotificationsImprovedKey = "randomNotificationsImproved";
	private static final String randomNotificationPercentKey = "randomNotificationPercent";
	private static final String randomNotificationPercentFirstKey = "randomNotificationPercentFirst";
	private static final String randomNotificationDelaySecsKey = "randomNotificationDelaySecs";
	private static final String randomNotificationImprovedDelaySecsKey = "randomNotificationImprovedDelaySecs";
	private static final String randomNotificationsRewardFactorKey = "randomNotificationsRewardFactor";
	private static final String randomNotificationsRewardStepKey = "randomNotificationsRewardStep";

	private static final String randomNotificationsAnySessionKey = "randomNotificationsAnySession";
	private static final String randomNotificationsAnySessionPercentKey = "randomNotificationsAnySessionPercent";

	private static final String reengageRandomNotificationsKey = "reengageRandomNotifications";
	private static final String reengageRandomRewardPointsKey = "reengageRandomRewardPoints";
	private static final String reengageRandomNotificationsImprovedKey = "reengageRandomNotificationsImproved";
	private static final String reengageScheduledNotificationsKey = "reengageScheduledNotifications";
	private static final String reengageFallbackEnabledKey = "reengageFallbackEnabled";
	private static final String reengageFallbackHoursKey = "reengageFallbackHours";
	private static final String reengageNoNotificationsKey = "reengageNoNotifications";
	private static final String reengageSuspendEnabledKey = "reengageSuspendEnabled";
	private static final String reengageSuspendTimeoutDaysKey = "reengageSuspendTimeoutDays";
	private static final String reportingIdKey = "reportingId";
	private static final String activeEventGroupsKey = "activeEventGroups";
	private static final String sessionTimeoutSecsKey = "sessionTimeoutSecs";
	private static final String cgMatcherKey = "cgMatcher";
	private static final String reengageForceNoRewardsKey = "reengageForceNoRewards";

	/**
	 * Names a nested object whose "rewardTextsWithAmount" child is the only part read; it fills
	 * reengageRandomMsgWithAmount.
	 */
	private static final String reengageNotificationAssetsKey = "reengageNotificationAssets";


	/**
	 * Final, so every constructor path must assign it once; it is false unless the object was
	 * built from non-null JSON.
	 */
	private final boolean enabled;
	/**
	 * Milliseconds, although the JSON key and the getter name carry no unit.
	 */
	private final long refreshIntervalMs;
	private AppMetricsConfig appMetricsConfig;
	/**
	 * Stays null when the JSON has no installedAdvertisers array, and also after either default
	 * path, so callers of the getter can receive null.
	 */
	private List<Advertiser> installedAdvertisers;
	private List<String> deviceInstalledAdvertisers;
	private long lastResponseTs;
	private ReengageData reengageData;
	private int svcRewardMaxValue;
	private int svcRewardMinValue;
	/**
	 * Milliseconds, converted from the seconds value in the JSON.
	 */
	private int svcRewardMaxTimeMs;
	private int svcRewardMinTimeMs;
	private EarnEventType svcEarnEvent;
	private boolean reengageFailEventEnabled;

	private String reportingId;
	private long sessionTimeoutSecs;

	/**
	 * Final, built once from the parsed names; names that match no EventGroup constant are
	 * dropped, and duplicates collapse because it is a set.
	 */
	private final Set<EventGroup> activeEventGroups;

	private boolean reengageNoRewards;
	private int reengageNotificationDelaySecs;

	private boolean randomNotifications;
	private boolean randomNotificationsImproved;
	private int randomNotificationPercent;
	private int randomNotificationPercentFirst;
	private int randomNotificationDelaySecs;
	private int randomNotificationImprovedDelaySecs;
	private double randomNotificationRewardFactor;
	/**
	 * Whole-number form of the reward factor; when the JSON does not give it, it is the factor
	 * times 100, truncated.
	 */
	private int randomNotificationsRewardStep;

	private boolean randomNotificationsAnySession;
	private int randomNotificationsAnySessionPercent;

	private boolean reengageRandomNotifications;
	private boolean reengageRandomNotificationsImproved;
	private int reengageRandomRewardPoints;
	private boolean reengageScheduleNotifications;


	private boolean reengageFallbackEnabled;
	private int reengageFallbackHours;
	private boolean reengageNoNotifications;

	private boolean reengageSuspendEnabled;
	private int reengageSuspendTimeoutDays;
	private boolean reengageForceNoRewards;

	/**
	 * Outer key is each key found under rewardTextsWithAmount; inner map is that entry's object
	 * converted to strings.
	 */
	private Map<String, Map<String, String>> reengageRandomMsgWithAmount;
	private String cgMatcher;

	/**
	 * Parsed from the svcEarnEvent string with valueOf, so the JSON text must match a constant
	 * name exactly, including case.
	 */
	public enum EarnEventType {
		NONE,
		SILENT,
		ALL
	}

	/**
	 * Default configuration used when no server response is available; installedAdvertisers is
	 * left null here.
	 */
	public SessionsTrackerConfiguration() {
		enabled = false;
		// 64800 seconds is 18 hours, which is 64,800,000 ms.
		refreshIntervalMs = 64800L * 1000;
		lastResponseTs = 0L;

		reengageData = new ReengageData();
		svcRewardMaxValue = 24;
		svcRewardMinValue = 3;
		svcRewardMaxTimeMs = 240000;
		svcRewardMinTimeMs = 30000;
		svcEarnEvent = EarnEventType.NONE;
		reengageFailEventEnabled = false;

		try {
			appMetricsConfig = new AppMetricsConfig(null);
		} catch (Exception e) {
			// leave the app metrics config unset
		}

		deviceInstalledAdvertisers = new ArrayList<String>();
		reportingId = "";
		reengageNoRewards = false;
		reengageNotificationDelaySecs = 0;
		randomNotifications = false;
		randomNotificationsImproved=false;
		randomNotificationPercent = 10;
		randomNotificationPercentFirst = 100;
		randomNotificationDelaySecs = 3;
		randomNotificationImprovedDelaySecs = 0;
		randomNotificationRewardFactor = 0.5;
		// With the factor at 0.5 this gives 0.5 * 100 = 50.
		randomNotificationsRewardStep = (int)(randomNotificationRewardFactor*100);
		randomNotificationsAnySession = false;
		randomNotificationsAnySessionPercent = 20;
		reengageRandomNotifications = false;
		reengageRandomNotificationsImproved = false;
		reengageRandomRewardPoints = 0;
		reengageScheduleNotifications = false;
		activeEventGroups = new HashSet<EventGroup>();
		sessionTimeoutSecs = 30L;
		reengageFallbackEnabled = false;
		reengageFallbackHours = 48;
		reengageNoNotifications = false;
		reengageSuspendEnabled = false;
		reengageSuspendTimeoutDays = 1;
		reengageForceNoRewards = false;
		reengageRandomMsgWithAmount = new HashMap<String, Map<String, String>>();
		cgMatcher="";
	}

	/**
	 * Throws JSONException when a nested value has the wrong type; MalformedURLException is
	 * declared for the nested advertiser and app-metrics parsing.
	 */
	public SessionsTrackerConfiguration(JSONObject json) throws JSONException, MalformedURLException {
		// Both final fields are assigned before the early return. Unlike the no-argument
		// constructor, AppMetricsConfig(null) is not wrapped in a try here, so its exception
		// propagates; cgMatcher is not assigned in this branch and stays null.
		if (json == null) {
			enabled = false;
			refreshIntervalMs = 64800L * 1000;
			lastResponseTs = 0;
			reengageData = new ReengageData();
			svcRewardMaxValue = 24;
			svcRewardMinValue = 3;
			svcRewardMaxTimeMs = 240000;
			svcRewardMinTimeMs = 30000;
			appMetricsConfig = new AppMetricsConfig(null);
			svcEarnEvent = EarnEventType.NONE;
			reengageFailEventEnabled = false;
			deviceInstalledAdvertisers = new ArrayList<String>();
			reportingId = "";
			reengageNoRewards = false;
			reengageNotificationDelaySecs = 0;
			randomNotifications = false;
			randomNotificationsImproved=false;
			randomNotificationPercent = 10;
			randomNotificationPercentFirst = 100;
			randomNotificationDelaySecs = 3;
			randomNotificationImprovedDelaySecs = 0;
			randomNotificationRewardFactor = 0.5;
			randomNotificationsRewardStep = (int)(randomNotificationRewardFactor*100);
			randomNotificationsAnySession = false;
			randomNotificationsAnySessionPercent = 20;
			reengageRandomNotifications = false;
			reengageRandomNotificationsImproved=false;
			reengageRandomRewardPoints = 0;
			reengageScheduleNotifications = false;
			reengageFallbackEnabled = false;
			reengageFallbackHours = 48;
			reengageNoNotifications = false;
			reengageSuspendEnabled = false;
			reengageSuspendTimeoutDays = 1;
			reengageForceNoRewards = false;
			reengageRandomMsgWithAmount = new HashMap<String, Map<String, String>>();
			activeEventGroups =  new HashSet<EventGroup>();
			sessionTimeoutSecs = 30L;
			return;
		}
		// Seconds to milliseconds: the default 64800 becomes 64,800,000. The multiplication is
		// done in long arithmetic, so large values do not wrap.
		refreshIntervalMs = json.optLong(refreshIntervalKey, 64800L) * 1000;
		// optJSONObject yields null when the key is absent or not an object, which gives the same
		// AppMetricsConfig(null) input as the default paths.
		appMetricsConfig = new AppMetricsConfig(json.optJSONObject(appMetricsConfigKey));
		JSONArray advertisersJSONArray = json.optJSONArray(installedAdvertisersKey);
		if (advertisersJSONArray != null) {
			installedAdvertisers = new ArrayList<Advertiser>(advertisersJSONArray.length());
			for (int i = 0; i < advertisersJSONArray.length(); i++) {
				// The cast fails with ClassCastException if an array element is not a JSON object.
				JSONObject advJson = (JSONObject) advertisersJSONArray.get(i);
				Advertiser adv = new Advertiser(advJson, false);
				installedAdvertisers.add(adv);
			}
		}
		// This must run after appMetricsConfig is built above. Tracking is on when the
		// monitor state is anything but DISABLED, or when tracking is enabled, so either condition
		// alone turns it on.
		enabled = !appMetricsConfig.getMonitorState().equals(MonitorState.DISABLED) || appMetricsConfig.isTrackingEnabled();
		// Missing timestamp reads as 0.
		lastResponseTs = json.optLong(lastResponseTsKey, 0);
		// A missing or non-object "reengage" value passes null, which yields two empty maps.
		reengageData = new ReengageData(json.optJSONObject(reengageKey));
		svcRewardMaxValue = json.optInt(svcRewardMaxValueKey, 24);
		svcRewardMinValue = json.optInt(svcRewardMinValueKey, 3);
		// int arithmetic: the default 240 seconds becomes 240000 ms, but values above 2,147,483
		// seconds wrap past Integer.MAX_VALUE.
		svcRewardMaxTimeMs = json.optInt(svcRewardMaxTimeSecsKey, 240) * 1000;
		svcRewardMinTimeMs = json.optInt(svcRewardMinTimeSecsKey, 30) * 1000;
		// An unknown string makes valueOf throw IllegalArgumentException, which ends the whole
		// constructor.
		svcEarnEvent = EarnEventType.valueOf(json.optString(svcEarnEventKey, "NONE"));
		reengageFailEventEnabled = json.optBoolean(reengageFailEventEnabledKey, false);
		JSONArray deviceInstalledAdvertisersJSONArray = json.optJSONArray(deviceInstalledAdvertisersKey);
		if (deviceInstalledAdvertisersJSONArray != null) {
			// Given a non-null array; the else branch keeps the field non-null, matching the
			// default paths.
			deviceInstalledAdvertisers = Utils.convertToStrings(deviceInstalledAdvertisersJSONArray);
		} else {
			deviceInstalledAdvertisers = new ArrayList<String>();
		}
		reportingId = json.optString(reportingIdKey, "");
		reengageNoRewards = json.optBoolean(reengageNoRewardsKey, false);
		reengageNotificationDelaySecs = json.optInt(reengageNotificationDelaySecsKey, 0);
		randomNotifications = json.optBoolean(randomNotificationsKey, false);
		randomNotificationsImproved = json.optBoolean(randomNotificationsImprovedKey, false);
		randomNotificationPercent = json.optInt(randomNotificationPercentKey, 10);
		randomNotificationPercentFirst = json.optInt(randomNotificationPercentFirstKey, 100);
		randomNotificationDelaySecs = json.optInt(randomNotificationDelaySecsKey, 3);
		// When the key is absent this yields 1, while the no-argument constructor and the
		// null-JSON branch use 0.
		randomNotificationImprovedDelaySecs = json.optInt(randomNotificationImprovedDelaySecsKey, 1);
		randomNotificationRewardFactor = json.optDouble(randomNotificationsRewardFactorKey, 0.5);
		// Must follow the factor line, since its default is derived from the factor just read: a
		// factor of 0.333 with no step key gives (int) 33.3 = 33.
		randomNotificationsRewardStep = json.optInt(randomNotificationsRewardStepKey, (int)(randomNotificationRewardFactor*100));
		randomNotificationsAnySession = json.optBoolean(randomNotificationsAnySessionKey, false);
		randomNotificationsAnySessionPercent = json.optInt(randomNotificationsAnySessionPercentKey, 20);
		reengageRandomNotifications = json.optBoolean(reengageRandomNotificationsKey, false);
		reengageRandomNotificationsImproved = json.optBoolean(reengageRandomNotificationsImprovedKey, false);
		// When the key is absent this yields 1, while both default paths use 0.
		reengageRandomRewardPoints = json.optInt(reengageRandomRewardPointsKey, 1);
		reengageScheduleNotifications = json.optBoolean(reengageScheduledNotificationsKey, false);
		reengageFallbackEnabled = json.optBoolean(reengageFallbackEnabledKey, false);
		reengageFallbackHours = json.optInt(reengageFallbackHoursKey, 48);
		reengageNoNotifications = json.optBoolean(reengageNoNotificationsKey, false);
		reengageSuspendEnabled = json.optBoolean(reengageSuspendEnabledKey, false);
		reengageSuspendTimeoutDays = json.optInt(reengageSuspendTimeoutDaysKey, 1);
		reengageForceNoRewards = json.optBoolean(reengageForceNoRewardsKey, false);
		// Always a fresh, possibly empty map, so the getter never returns null on this path.
		reengageRandomMsgWithAmount = new HashMap<String, Map<String,String>>();

        // has() only checks presence; getJSONObject then throws JSONException if the value is not
        // an object, and the same holds for each entry under rewardTextsWithAmount.
        if (json.has(reengageNotificationAssetsKey)) {
        	JSONObject jsonData = json.getJSONObject(reengageNotificationAssetsKey);
        	if (jsonData.has("rewardTextsWithAmount")) {
        		JSONObject rewardTextsWithAmountJson = jsonData.getJSONObject("rewardTextsWithAmount");
        		// Every key becomes an outer map entry; each value must itself be an object of
        		// messages, converted to a string map.
        		Iterator<String> it = rewardTextsWithAmountJson.keys();
        		while (it.hasNext()) {
        			String key = it.next();
	        		JSONObject messagesJson = rewardTextsWithAmountJson.getJSONObject(key);
	        		Map<String, String> convertedMap = Utils.convertToStringMap(messagesJson);
	        		reengageRandomMsgWithAmount.put(key, convertedMap);
        		}
        	}
        }

        // Collects only the names that parse; it is copied into a set below.
        Collection<EventGroup> eventGroups = new ArrayList<EventGroup>(1);
        // This local shadows the field of the same name, so the assignment below needs
        // "this.".
        List<String> activeEventGroups = Utils.convertToStrings(json, activeEventGroupsKey);
        if (activeEventGroups != null && !activeEventGroups.isEmpty()) {
        	for (String activeEventGroup : activeEventGroups) {
        		try {
        			// valueOf needs an exact constant name; a failure is logged and the name is
        			// skipped instead of aborting parsing.
        			eventGroups.add(EventGroup.valueOf(activeEventGroup));
        		} catch (Exception e) {
        			Logger.debug(TAG, "Failed to parse event group:" + activeEventGroup);
        		}
        	}
        }
        // Assigned even when no names were given, leaving an empty set rather than null.
        this.activeEventGroups = new HashSet<EventGroup>(eventGroups);
		// Kept in seconds, unlike the svc reward times.
		sessionTimeoutSecs = json.optLong(sessionTimeoutSecsKey, 30L);
		cgMatcher = json.optString(cgMatcherKey, "");
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getRefreshInterval() {
		return refreshIntervalMs;
	}

	public AppMetricsConfig getAppMetricsConfig() {
		return appMetricsConfig;
	}

	/**
	 * May be null; see the field.
	 */
	public List<Advertiser> getInstalledAdvertisers() {
		return installedAdvertisers;
	}

	public long getLastResponseTs() {
		return lastResponseTs;
	}

	public ReengageData getReengageData() {
		return reengageData;
	}

	/**
	 * Builds a new ReengageData from a JSON string without storing it in this configuration;
	 * malformed text makes the JSONObject constructor throw JSONException. Being an inner class,
	 * the result is tied to this outer instance.
	 */
	public ReengageData parseReengageData(String jsonReengageData) throws JSONException {
		return new ReengageData(
				new JSONObject(jsonReengageData));
	}

	public int getSvcRewardMaxValue() {
		return svcRewardMaxValue;
	}

	public int getSvcRewardMinValue() {
		return svcRewardMinValue;
	}

	/**
	 * Returns milliseconds, already converted from the seconds in the JSON.
	 */
	public int getSvcRewardMaxTime() {
		return svcRewardMaxTimeMs;
	}

	public int getSvcRewardMinTime() {
		return svcRewardMinTimeMs;
	}
	
	public EarnEventType getSvcEarnEvent() {
		return svcEarnEvent;
	}

	public boolean isReengageFailEventEnabled() {
		return reengageFailEventEnabled;
	}

	public List<String> getDeviceInstalledAdvertisers() {
		return deviceInstalledAdvertisers;
	}

	public String getReportingId() {
		return reportingId;
	}

	/**
	 * Returns the live set held by this object, so changes made by a caller are seen by every
	 * later reader.
	 */
	public Set<EventGroup> getActiveEventGroups() {
		return activeEventGroups;
	}

	public boolean isReengageNoRewards() {
		return reengageNoRewards;
	}
	
	public int getReengageNotificationDelaySecs() {
		return reengageNotificationDelaySecs;
	}
	
	public boolean isRandomNotifications() {
		return randomNotifications;
	}
	
	public boolean isRandomNotificationsImproved() {
		return randomNotificationsImproved;
	}

	public double getRandomNotificationRewardFactor() {
		return randomNotificationRewardFactor;
	}

	public int getRandomNotificationsRewardStep() {
		return randomNotificationsRewardStep;
	}

	public int getRandomNotificationPercent() {
		return randomNotificationPercent;
	}

	public int getRandomNotificationPercentFirst() {
		return randomNotificationPercentFirst;
	}

	public int getRandomNotificationDelaySecs() {
		return randomNotificationDelaySecs;
	}

	public int getRandomNotificationImprovedDelaySecs() {
		return randomNotificationImprovedDelaySecs;
	}

	public boolean isRandomNotificationsAnySession() {
		return randomNotificationsAnySession;
	}

	public int getRandomNotificationsAnySessionPercent() {
		return randomNotificationsAnySessionPercent;
	}

	public boolean isReengageRandomNotifications() {
		return reengageRandomNotifications;
	}

	public boolean isReengageRandomNotificationsImproved() {
		return reengageRandomNotificationsImproved;
	}

	public int getReengageRandomRewardPoints() {
		return reengageRandomRewardPoints;
	}
	
	public boolean isReengageScheduleNotifications() {
	    return reengageScheduleNotifications;
	}

	public boolean isReengageFallbackEnabled() {
		return reengageFallbackEnabled;
	}

	public boolean isReengageNoNotifications() {
		return reengageNoNotifications;
	}

	public boolean isReengageSuspendEnabled() {
		return reengageSuspendEnabled;
	}

	public int getReengageSuspendTimeoutDays() {
		return reengageSuspendTimeoutDays;
	}


	public int getReengageFallbackHours() {
		return reengageFallbackHours;
	}
	
	public boolean isReengageForceNoRewards() {
		return reengageForceNoRewards;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Map<String, String>> getReengageRandomMsgWithAmount() {
		return reengageRandomMsgWithAmount;
	}

	public long getSessionTimeoutSecs() {
		return sessionTimeoutSecs;
	}
	
	public String getCgMatcher() {
		return cgMatcher;
	}

	@Override
	public String toString() {
		// Builds a one-line dump for logging. The appMetricsConfig, the two advertiser lists and
		// reengageData are not included, and some labels differ from the field names
		// (reengageFailEventEnabled prints as reConnEventEnabled).
		StringBuilder sb = new StringBuilder();
		sb.append("SessionsTrackerConfiguration [");
		sb.append("enabled: ");
		sb.append(enabled);
		sb.append(", refreshInterval: ");
		sb.append(refreshIntervalMs);
		sb.append(", lastResponseTs: ");
		sb.append(lastResponseTs);
		sb.append(", svcRewardMaxValue: ");
		sb.append(svcRewardMaxValue);
		sb.append(", svcRewardMinValue: ");
		sb.append(svcRewardMinValue);
		sb.append(", svcRewardMaxTime: ");
		sb.append(svcRewardMaxTimeMs);
		sb.append(", svcRewardMinTime: ");
		sb.append(svcRewardMinTimeMs);
		sb.append(", svcEarnEvent: ");
		sb.append(svcEarnEvent);
		sb.append(", reConnEventEnabled: ");
		sb.append(reengageFailEventEnabled);
		sb.append(", reportingId: ");
		sb.append(reportingId);
		sb.append(", activeEventGroups: ");
		sb.append(activeEventGroups);
		sb.append(", reengageNoRewards: ");
		sb.append(reengageNoRewards);
		sb.append(", reengageNotificationDelaySecs: ");
		sb.append(reengageNotificationDelaySecs);
		sb.append(", randomNotifications: ");
		sb.append(randomNotifications);
		sb.append(", randomNotificationsImproved: ");
		sb.append(randomNotificationsImproved);
		sb.append(", randomNotificationPercent: ");
		sb.append(randomNotificationPercent);
		sb.append(", randomNotificationPercentFirst: ");
		sb.append(randomNotificationPercentFirst);
		sb.append(", randomNotificationDelaySecs: ");
		sb.append(randomNotificationDelaySecs);
		sb.append(", randomNotificationImprovedDelaySecs: ");
		sb.append(randomNotificationImprovedDelaySecs);
		sb.append(", randomNotificationRewardFactor: ");
		sb.append(randomNotificationRewardFactor);
		sb.append(", randomNotificationsRewardStep: ");
		sb.append(randomNotificationsRewardStep);
		sb.append(", randomNotificationsAny: ");
		sb.append(randomNotificationsAnySession);
		sb.append(", randomNotificationsAnyPercent: ");
		sb.append(randomNotificationsAnySessionPercent);
		sb.append(", reengageRandomNotifications: ");
		sb.append(reengageRandomNotifications);
		sb.append(", reengageRandomNotificationsImproved: ");
		sb.append(reengageRandomNotificationsImproved);
		sb.append(", reengageRandomRewardPoints: ");
		sb.append(reengageRandomRewardPoints);
		sb.append(", reengageScheduleNotifications: ");
		sb.append(reengageScheduleNotifications);
		sb.append(", reengageFallbackEnabled: ");
		sb.append(reengageFallbackEnabled);
		sb.append(", reengageFallbackHours: ");
		sb.append(reengageFallbackHours);
		sb.append(", reengageNoNotifications: ");
		sb.append(reengageNoNotifications);
		sb.append(", reengageSuspendEnabled: ");
		sb.append(reengageSuspendEnabled);
		sb.append(", reengageSuspendTimeoutDays: ");
		sb.append(reengageSuspendTimeoutDays);
		sb.append(", reengageForceNoRewards: ");
		sb.append(reengageForceNoRewards);
		sb.append(", reengageRandomMsgWithAmount: ");
		sb.append(reengageRandomMsgWithAmount);
		sb.append(", sessionTimeoutSecs: ");
		sb.append(sessionTimeoutSecs);
		sb.append(", cgMatcher: ");
		sb.append(cgMatcher);
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Non-static inner class, so each instance is created through an outer
	 * SessionsTrackerConfiguration. The two maps are Hashtables, whose individual operations are
	 * synchronized and which reject null keys and values.
	 */
	public class ReengageData {

		private static final String CONNECT_KEY = "connect";
		private static final String DISCONNECT_KEY = "disconnect";
		private static final String APP_KEY = "app";
		private static final String DAYS_KEY = "days";
		/**
		 * App name to day count for the current connect entry; pushConnect leaves it with one
		 * entry.
		 */
		private Map<String, Integer> connectMap;
		/**
		 * App name to day count for the entries that were moved out of connectMap.
		 */
		private Map<String, Integer> disconnectMap;

		public ReengageData() {
			connectMap = new Hashtable<String, Integer>(1);
			disconnectMap = new Hashtable<String, Integer>(1);
		}

		/**
		 * Reads "connect" and "disconnect" arrays of objects like {"app": name, "days": n}. A null
		 * json or missing keys leave the maps empty; a non-array value or a non-object element
		 * makes the getJSON calls throw JSONException.
		 */
		public ReengageData(JSONObject json) throws JSONException {
			connectMap = new Hashtable<String, Integer>(1);
			disconnectMap = new Hashtable<String, Integer>(1);
			if (json != null && json.has(CONNECT_KEY)) {
				JSONArray connectArray = json.getJSONArray(CONNECT_KEY);
				if (connectArray != null && connectArray.length() > 0) {
					for (int i = 0; i < connectArray.length(); i++) {
						JSONObject appdata = connectArray.getJSONObject(i);
						if (appdata != null && appdata.has(APP_KEY)) {
							// Entries without "app", or whose app text is empty, are skipped; a
							// missing "days" becomes 0.
							String app = appdata.optString(APP_KEY, "");
							int daysTimeout = appdata.optInt(DAYS_KEY, 0);
							if (Utils.hasText(app)) {
								// A repeated app name overwrites the earlier entry, so the last
								// one in the array wins.
								this.connectMap.put(app, daysTimeout);
							}
						}
					}
				}
			}
			// Same parsing as the connect array, into the other map.
			if (json != null && json.has(DISCONNECT_KEY)) {
				JSONArray disconnectArray = json.getJSONArray(DISCONNECT_KEY);
				if (disconnectArray != null && disconnectArray.length() > 0) {
					for (int i = 0; i < disconnectArray.length(); i++) {
						JSONObject appdata = disconnectArray.getJSONObject(i);
						if (appdata != null && appdata.has(APP_KEY)) {
							String app = appdata.optString(APP_KEY, "");
							int daysTimeout = appdata.optInt(DAYS_KEY, 0);
							if (Utils.hasText(app)) {
								this.disconnectMap.put(app, daysTimeout);
							}
						}
					}
				}
			}
		}

		/**
		 * Inverse of the JSON constructor: each map becomes an array of {app, days} objects, and
		 * an empty map omits its key entirely. Hashtable key order is unspecified, so array order
		 * can differ from the input order.
		 */
		public JSONObject toJson() {
			JSONObject result = new JSONObject();
			try {
				if (connectMap != null && !connectMap.isEmpty()) {
					JSONArray jsonArray = new JSONArray();
					for (String app : connectMap.keySet()) {
						JSONObject jsonApp = new JSONObject();
						jsonApp.put(APP_KEY, app);
						jsonApp.put(DAYS_KEY, connectMap.get(app));
						jsonArray.put(jsonApp);
					}
					result.put(CONNECT_KEY, jsonArray);
				}
				if (disconnectMap != null && !disconnectMap.isEmpty()) {
					JSONArray jsonArray = new JSONArray();
					for (String app : disconnectMap.keySet()) {
						JSONObject jsonApp = new JSONObject();
						jsonApp.put(APP_KEY, app);
						jsonApp.put(DAYS_KEY, disconnectMap.get(app));
						jsonArray.put(jsonApp);
					}
					result.put(DISCONNECT_KEY, jsonArray);
				}
			} catch (JSONException e) {
				// A put failure is logged, and the partly filled object built so far is still
				// returned.
				Logger.debug("ReengageData", e, "Failed to prepare json");
			}
			return result;
		}

		public Map<String, Integer> getConnectMap() {
			return connectMap;
		}

		public Map<String, Integer> getDisconnectMap() {
			return disconnectMap;
		}

		/**
		 * Rotates the current connect entries into the disconnect map, then makes the given app
		 * the only connect entry. Example: connect {a:3}, disconnect {b:1}, then pushConnect("c",
		 * 5) gives disconnect {a:3}, connect {c:5}. With connect empty, disconnect keeps its old
		 * contents. A null app throws NullPointerException from Hashtable.
		 */
		public void pushConnect(String app, int days) {
			if (!connectMap.isEmpty()) {
				disconnectMap.clear();
				disconnectMap.putAll(connectMap);
			}
			connectMap.clear();
			connectMap.put(app, days);
		}

		/**
		 * Unlike pushConnect, this copies unconditionally: with connect {a:3}, disconnect becomes
		 * {a:3} and connect becomes empty, and if connect was already empty, disconnect ends up
		 * empty too.
		 */
		public void shiftConnectToDisconnect() {
			disconnectMap.clear();
			disconnectMap.putAll(connectMap);
			connectMap.clear();
		}
	}

}
