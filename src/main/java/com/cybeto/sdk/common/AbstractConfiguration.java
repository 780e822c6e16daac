/*
 * Parses a server configuration JSON object into fixed settings that each SDK's configuration
 * subclass shares, and rewrites icon URLs between the secure hosts and the fallback hosts. The
 * constructor reads every value once, and the getters only return those fields, so a changed
 * configuration needs a new instance. The static icon helper works on a map the caller owns and
 * does not touch any instance.
 */
package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractConfiguration {

	public static enum DeliveryMode {
		LOCAL_SYNC, LOCAL_ASYNC, SERVER_ASYNC, LOCAL_REWARDING_CLICK, LOCAL_REWARDING_CLICK_SVC
	}

	/**
	 * Constants are matched to server strings by exact, case-sensitive name through valueOf, so
	 * renaming a constant drops that group from configs that still send the old name.
	 */
	public static enum EventGroup {
		REWARD,
		CLIENT_SERVICE,
		OFFERING,
		CLICK_URL,
		GMS,
		PUBLISHER_SESSION,
		ADVERTISER_SESSION,
		VIDEO_PREQUALIFICATION,
		VIDEO_PREQUALIFICATION_EXTRAS,
		BANNER_NOTIFICATION,
		OFFERING_EXTRAS_1,
		OFFERING_EXTRAS_2,
		REENGAGEMENT,
		REENGAGEMENT_EXTRAS,
		VIDEO_AD_UNIT
	}

	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_LAST_RESPONSE_TS = "lastResponseTs";
	private static final String KEY_REFRESH_INTERVAL = "refreshInterval";
	private static final String KEY_ACTIVE_EVENT_GROUPS = "activeEventGroups";
	private static final String KEY_EVENTS_ENABLED = "eventsEnabled";
	private static final String KEY_EVENTS_INTERVAL_SECONDS = "eventsIntervalSeconds";
	private static final String KEY_EVENTS_BATCH_SIZE = "eventsBatchSize";
	private static final String KEY_REPORTING_ID = "reportingId";
	private static final String KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECS = "defaultHttpRetryIntervalSecs";
	private static final String KEY_DISABLED_REASON = "disabledReason";
	private static final String KEY_LIB_VERSION = "bee7LibVersion";
	
	protected static final String STORAGE_BASE_URL = "https://storage.googleapis.com";
	protected static final String PROXY_BASE_URL = "http://stg-proxy.adsdk.example";
	protected static final String CDN_HTTPS_URL = "https://cdn.adsdk.example";
	protected static final String CDN_HTTP_URL = "http://cdn.adsdk.example";

	/**
	 * The caller passes this in rather than it being read from JSON: SdkService supplies the
	 * current time on refresh and the stored fetch time on load.
	 */
	private final long fetchTimestamp;
	private final boolean enabled;
	private final long configurationTimestamp;
	private final int refreshIntervalSeconds;
	private final int defaultHttpRetryIntervalSecs;
	private final int eventsIntervalSeconds;
	private final boolean eventsEnabled;
	private final int eventsBatchSize;
	private final Set<EventGroup> activeEventGroups;
	private final String reportingId;
	private final String disabledReason;
	private final String libVersion;

	public AbstractConfiguration(JSONObject json, long fetchTimestamp) throws JSONException {
		this.fetchTimestamp = fetchTimestamp;
		// These three keys are required: getBoolean, getLong and getInt throw JSONException when a
		// key is missing or has the wrong type, which aborts construction.
		enabled = json.getBoolean(KEY_ENABLED);
		configurationTimestamp = json.getLong(KEY_LAST_RESPONSE_TS);
		refreshIntervalSeconds = json.getInt(KEY_REFRESH_INTERVAL);
		// Optional keys fall back to defaults: events every 60 seconds, events off, batches of
		// 100, and an HTTP retry interval of 86400 seconds, which is one day.
		eventsIntervalSeconds = json.optInt(KEY_EVENTS_INTERVAL_SECONDS, 60);
		eventsEnabled = json.optBoolean(KEY_EVENTS_ENABLED, false);
		eventsBatchSize = json.optInt(KEY_EVENTS_BATCH_SIZE, 100);
		defaultHttpRetryIntervalSecs = json.optInt(KEY_DEFAULT_HTTP_RETRY_INTERVAL_SECS, 86400);
		libVersion = json.optString(KEY_LIB_VERSION, "");
		Collection<EventGroup> tmpEnabledCategories = new ArrayList<EventGroup>(1);
		// Event groups are read only when the config is enabled; a disabled config keeps an empty
		// group set and takes its disabled reason from the JSON instead.
		if (enabled) {
			List<String> enabledCategoriesStr = Utils.convertToStrings(json, KEY_ACTIVE_EVENT_GROUPS);
			if (enabledCategoriesStr == null || enabledCategoriesStr.isEmpty()) {
				if (tmpEnabledCategories == null) {
					tmpEnabledCategories = new ArrayList<EventGroup>();
				}
			} else {
				for (String categoryStr : enabledCategoriesStr) {
					try {
						// An unknown or misspelled name makes valueOf throw; the name is logged
						// and skipped, so one bad entry does not reject the whole config.
						tmpEnabledCategories.add(EventGroup.valueOf(categoryStr));
					} catch (Exception e) {
						Logger.debug("AbstractConfiguration", "Failed to parse event group:" + categoryStr);
					}
				}
			}
			this.disabledReason = "";
		} else {
			this.disabledReason = json.optString(KEY_DISABLED_REASON, "");
		}
		// Copying into a HashSet drops duplicates, so ["REWARD", "REWARD"] yields a one-element
		// set.
		activeEventGroups = new HashSet<EventGroup>(tmpEnabledCategories);
		reportingId = json.optString(KEY_REPORTING_ID, "");
	}

	public long getFetchTimestamp() {
		return fetchTimestamp;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public long getConfigurationTimestamp() {
		return configurationTimestamp;
	}

	public int getRefreshIntervalSeconds() {
		return refreshIntervalSeconds;
	}

	public int getEventsIntervalSeconds() {
		return eventsIntervalSeconds;
	}

	public boolean isEventsEnabled() {
		return eventsEnabled;
	}

	public Set<EventGroup> getActiveEventGroups() {
		return activeEventGroups;
	}

	public int getEventsBatchSize() {
		return eventsBatchSize;
	}

	public String getReportingId() {
		return reportingId;
	}

	public int getDefaultHttpRetryIntervalSecs() {
		return defaultHttpRetryIntervalSecs;
	}

	public String getDisabledReason() {
		return disabledReason;
	}

	public String getLibVersion() {
		return libVersion;
	}

	// Switches icon URLs between the HTTPS hosts and their HTTP fallback hosts.
	public static void correctIconsHostUrl(Map<String, URL> icons, boolean isHttpFallbackUrlEnabled) throws MalformedURLException {
		// A null map is a no-op; otherwise entries are replaced in place, so the caller sees the
		// change.
		if(icons == null) return;
		for(String key : icons.keySet()) {
			boolean isCorrected = false;
			String url = icons.get(key).toString();
			// Only the prefix is swapped and the rest of the path is kept: with the fallback on,
			// STORAGE_BASE_URL + "/b/icon.png" becomes PROXY_BASE_URL + "/b/icon.png", and with it
			// off the proxy form turns back into the storage form.
			if(url.startsWith(STORAGE_BASE_URL)) {
				if (isHttpFallbackUrlEnabled) {
					url = PROXY_BASE_URL + url.substring(STORAGE_BASE_URL.length());
					isCorrected = true;
				}
			} else if(url.startsWith(PROXY_BASE_URL)) {
				if (!isHttpFallbackUrlEnabled) {
					url = STORAGE_BASE_URL + url.substring(PROXY_BASE_URL.length());
					isCorrected = true;
				}
			} else if(url.startsWith(CDN_HTTPS_URL)) {
				if (isHttpFallbackUrlEnabled) {
					url = CDN_HTTP_URL + url.substring(CDN_HTTPS_URL.length());
					isCorrected = true;
				}
			}
			// Only changed entries are rebuilt, so URLs on other hosts keep their URL objects; new
			// URL can throw MalformedURLException, which stops the loop with earlier entries
			// already replaced.
			if (isCorrected) {
				icons.put(key, new URL(url));
			}
		}
	}
	
}
