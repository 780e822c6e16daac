package com.cybeto.sdk.publisher;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig;

import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Publisher app usage: the publisher sessions, whether the publisher counts as inactive, and the
 * engage list of apps (from the config's monitorListUrl) that re-engagement and metrics look at.
 */
public class AppMetricsManager {

	private static final String TAG = AppMetricsManager.class.getName();
	private static final String PREFS = "publisherAppMetrics";
	private static final String SESSIONS_KEY = "publisherSessions";
	private static final String ENGAGE_LIST_KEY = "engageList";
	private static final String ENGAGE_LIST_MD5_KEY = "engageListMd5";
	private static final int MAX_SESSIONS = 100;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private final Context context;
	private final boolean inService;
	private AppMetricsConfig config;
	private PublisherApi connector;

	/**
	 * @param inService true in the rewarding service, whose loop refreshes the engage list as it
	 *            checks apps; the publisher refreshes it when it prepares the usage data
	 */
	public AppMetricsManager(Context context, boolean inService) {
		this.context = context;
		this.inService = inService;
	}

	public void setConfig(AppMetricsConfig config) {
		this.config = config;
	}

	public void setConnector(PublisherApi connector) {
		this.connector = connector;
	}

	public static void recordPublisherSession(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		JSONArray sessions = loadSessions(prefs);
		sessions.put(System.currentTimeMillis());
		while (sessions.length() > MAX_SESSIONS) {
			sessions.remove(0);
		}
		prefs.edit().putString(SESSIONS_KEY, sessions.toString()).commit();
	}

	/**
	 * True while the last publisher session lies between monitorDaysDelta and
	 * monitorDaysDeltaMax days back.
	 */
	public boolean checkPublisherInactive() {
		return isPublisherInactive(false);
	}

	/**
	 * @param reengage true to measure against the re-engagement threshold (when re-engagement is
	 *            on), false against the monitoring window
	 */
	public boolean isPublisherInactive(boolean reengage) {
		JSONArray sessions = loadSessions(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
		if (config == null || sessions.length() == 0) {
			return false;
		}
		long days = (System.currentTimeMillis() - sessions.optLong(sessions.length() - 1)) / DAY_MS;
		if (reengage) {
			return config.isReengageEnabled() && days >= config.getReengageThresholdDays();
		}
		return days >= config.getMonitorDaysDelta() && days <= config.getMonitorDaysDeltaMax();
	}

	public boolean isEngageListed(String appId) {
		if (inService) {
			refreshEngageList();
		}
		return loadEngageList().contains(appId);
	}

	/**
	 * The usage data to report: the engage-listed apps installed (at most monitorReportLimit) and
	 * the publisher sessions since lastSentTs. Null unless the state is CONTEXT_ENABLED and
	 * monitorReportFrequency days have passed since lastSentTs.
	 */
	public Map<String, Object> prepareContextData(long lastSentTs) {
		if (config == null || config.getMonitorState() != AppMetricsConfig.MonitorState.CONTEXT_ENABLED
				|| System.currentTimeMillis() - lastSentTs < config.getMonitorReportFrequency() * DAY_MS) {
			return null;
		}
		refreshEngageList();
		List<String> installedApps = new ArrayList<String>();
		for (String appId : loadEngageList()) {
			if (installedApps.size() < config.getMonitorReportLimit() && Utils.isAppInstalled(context, appId)) {
				installedApps.add(appId);
			}
		}
		List<Long> sessions = new ArrayList<Long>();
		JSONArray stored = loadSessions(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE));
		for (int i = 0; i < stored.length(); i++) {
			if (stored.optLong(i) > lastSentTs) {
				sessions.add(stored.optLong(i));
			}
		}
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("installedApps", installedApps);
		data.put("publisherSessions", sessions);
		data.put("publisherInactive", isPublisherInactive(false));
		return data;
	}

	/**
	 * Downloads the monitor list when the config names one the stored list isn't; it is kept only
	 * when its MD5 matches monitorListUrlMD5.
	 */
	private void refreshEngageList() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (config == null || connector == null || !Utils.hasText(config.getMonitorListUrl())
				|| config.getMonitorListUrlMd5().equals(prefs.getString(ENGAGE_LIST_MD5_KEY, ""))) {
			return;
		}
		String md5 = config.getMonitorListUrlMd5();
		try {
			String list = connector.fetchText(new URL(config.getMonitorListUrl()));
			byte[] digest = MessageDigest.getInstance("MD5").digest(list.getBytes("UTF-8"));
			if (!md5.equals(String.format("%032x", new BigInteger(1, digest)))) {
				Logger.warn(TAG, "Monitor list {0} does not match its MD5", config.getMonitorListUrl());
				return;
			}
			prefs.edit().putString(ENGAGE_LIST_KEY, list).putString(ENGAGE_LIST_MD5_KEY, md5).commit();
		} catch (Exception e) {
			Logger.debug(TAG, e, "Failed to fetch monitor list");
		}
	}

	private List<String> loadEngageList() {
		try {
			return Utils.convertToStrings(new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
					.getString(ENGAGE_LIST_KEY, "[]")));
		} catch (Exception e) {
			return new ArrayList<String>();
		}
	}

	private static JSONArray loadSessions(SharedPreferences prefs) {
		try {
			return new JSONArray(prefs.getString(SESSIONS_KEY, "[]"));
		} catch (Exception e) {
			return new JSONArray();
		}
	}
}
