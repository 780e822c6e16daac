/*
 * Keeps the session tracker configuration for the background service and answers the service's
 * questions about rewards, notifications and event groups from it. updateConfig fetches the
 * configuration through PublisherApi whenever the refresh period has passed, and saves it as JSON
 * in shared preferences. The constructor reloads that saved JSON. Almost every query goes through
 * cfg(), which returns a default-constructed configuration whenever the current ServiceConfig has
 * session tracking off. A static AppMetricsManager, shared by all instances, receives each new
 * configuration and the API connector. Delayed and scheduled rewards are stored through
 * SharedPreferencesHelper as "kind;app;points" values keyed by a millisecond timestamp.
 */
package com.cybeto.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.AbstractConfiguration.EventGroup;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AppMetricsManager;
import com.cybeto.sdk.publisher.PublisherApi;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rewarding loop's scheduler: the session tracker configuration (fetched from the backend while
 * the service config turns session tracking on), the reward store, the engage data other apps using
 * the SDK broadcast, and the delayed and scheduled rewards kept in the ProcRewardData store.
 */
public class ServiceSessionTracker {

    private static final String TAG = ServiceSessionTracker.class.getName();
    private static final String PREFS = "bee7SessionTracker";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_NOTIFICATION_TS = "notificationTs";
    private static final String DELAYED = "delayed";
    private static final String SCHEDULED = "scheduled";
    /**
     * Milliseconds in a day. updateEngageData divides the current time by it to get the day number
     * passed to pushConnect.
     */
    private static final long DAY_MS = 86400000L;
    /**
     * One shared default instance. cfg() returns it while tracking is off, and it is the starting
     * value, so the first fetch reads its lastResponseTs and app metrics config.
     */
    private static final SessionsTrackerConfiguration DISABLED = new SessionsTrackerConfiguration();

    /**
     * Appended as the app name for random and fallback rewards, which are tied to no real app.
     */
    public static String dummyPackageName = "com.cybeto.sdk.reengage";
    /**
     * Created once per process by initDependencies, from the application context.
     */
    private static AppMetricsManager appMetricsManager;

    private final Context context;
    private SessionsTrackerConfiguration sessionsTrackerConfiguration = DISABLED;
    private ServiceConfig config = new ServiceConfig();
    /**
     * Starts at 0, so the first updateConfig with tracking on fetches at once if online. It is set
     * before the fetch, so a fetch that throws is not retried until the refresh period has passed
     * again.
     */
    private long lastFetch;
    /**
     * While true, getBroadcastEngageData hands out the engage data once. It is set again by each
     * new configuration and each new connect entry.
     */
    private boolean engageDataDue = true;
    /**
     * Keyed by the sending app. Hashtable is synchronized and allows no null keys or values.
     */
    private final Map<String, SessionsTrackerConfiguration.ReengageData> engageData =
            new Hashtable<String, SessionsTrackerConfiguration.ReengageData>();

    public ServiceSessionTracker(Context context) {
        this.context = context;
        // Has to run before setTrackerConfiguration below, which calls
        // appMetricsManager.setConfig.
        initDependencies(context);
        String json = prefs().getString(KEY_CONFIG, "");
        // Only non-empty saved JSON is parsed. Any failure is logged, and the tracker keeps the
        // DISABLED configuration.
        if (Utils.hasText(json)) {
            try {
                setTrackerConfiguration(new SessionsTrackerConfiguration(new JSONObject(json)));
            } catch (Exception e) {
                Logger.debug(TAG, e, "Failed to load session tracker configuration");
            }
        }
    }

    public static synchronized void initDependencies(Context context) {
        // The static method is synchronized, so trackers built on several threads still share one
        // manager.
        if (appMetricsManager == null) {
            appMetricsManager = new AppMetricsManager(context.getApplicationContext(), true);
        }
    }

    // Refetches the session tracker configuration every sessionTrackingRefresh ms while session tracking is on
    public void updateConfig(ServiceConfig config) throws Exception {
        // Captured before this.config is replaced, because isConfigEnabled depends on both the
        // service config and the fetched configuration.
        boolean wasEnabled = isConfigEnabled();
        this.config = config;
        // For example, with a refresh of 3600000 ms, a fetch at time T allows the next fetch only
        // from T+3600000 on.
        if (config.isSessionTracking() && System.currentTimeMillis() - lastFetch >= config.getSessionTrackingRefresh()
                && Utils.isOnline(context)) {
            lastFetch = System.currentTimeMillis();
            PublisherApi api = new PublisherApi(context, config.getApiKey(), config.getAdvertisingId(), config.getUserAgent(), false);
            api.setTestVendorId(config.getTestVendorId());
            api.setPlatform(config.getPlatform());
            api.setProxyEnabled(config.isProxyEnabled());
            // The session tracking apps are sent as the installed advertisers. The age gate, test
            // variant and app offers type are passed as null, so none of them is sent.
            JSONObject json = api.fetchDeviceConfiguration(new HashSet<String>(config.getSessionTrackingApps()),
                    sessionsTrackerConfiguration.getLastResponseTs(), false, null, null, null, config.getStoreId());
            // The previous monitor list timestamp is kept so that a list entry is only queued when
            // it changes.
            AppMetricsConfig oldList = sessionsTrackerConfiguration.getAppMetricsConfig();
            setTrackerConfiguration(new SessionsTrackerConfiguration(json));
            appMetricsManager.setConnector(api);
            // commit writes synchronously, so a tracker constructed later reloads this same JSON.
            prefs().edit().putString(KEY_CONFIG, json.toString()).commit();
            AppMetricsConfig list = sessionsTrackerConfiguration.getAppMetricsConfig();
            // The monitor list entry is queued as "md5;url;timestamp", and only when the URL is
            // non-empty and its timestamp differs from the previous configuration's.
            if (Utils.hasText(list.getMonitorListUrl()) && (oldList.getMonitorListUrlTimestamp() != list.getMonitorListUrlTimestamp())) {
                SharedPreferencesHelper.addProcWhiteListData(context, list.getMonitorListUrlMd5() + ";" + list.getMonitorListUrl() + ";" + list.getMonitorListUrlTimestamp());
            }
        }
        // Records the change in both directions. This includes a change caused only by the service
        // config's tracking flag, without any fetch.
        if (wasEnabled != isConfigEnabled()) {
            SharedPreferencesHelper.addProcReEnabledData(context, isConfigEnabled());
        }
    }

    private void setTrackerConfiguration(SessionsTrackerConfiguration configuration) {
        Logger.debug(TAG, "Session tracker configuration: {0}", configuration);
        sessionsTrackerConfiguration = configuration;
        appMetricsManager.setConfig(configuration.getAppMetricsConfig());
        engageDataDue = true;
    }

    // The fetched configuration counts only while the service config turns session tracking on
    private SessionsTrackerConfiguration cfg() {
        return config.isSessionTracking() ? sessionsTrackerConfiguration : DISABLED;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isConfigEnabled() {
        return cfg().isEnabled();
    }

    // Adds the session tracking apps (less the black list) as hidden apps rewarded for re-engagement
    public Map<String, ServiceConfig.RewardedAppConfig> addConfiguredApps(Map<String, ServiceConfig.RewardedAppConfig> apps) {
        // When disabled, the caller's map comes back as the same instance. Otherwise a copy is
        // extended, and the caller's map is left alone.
        if (!isConfigEnabled()) {
            return apps;
        }
        Map<String, ServiceConfig.RewardedAppConfig> all = new HashMap<String, ServiceConfig.RewardedAppConfig>(apps);
        for (String app : config.getSessionTrackingApps()) {
            // Apps already in the map keep their entry, and black-listed apps are never added.
            if (!all.containsKey(app) && !config.getSessionTrackingBlackList().contains(app)) {
                all.put(app, reengageApp(app));
            }
        }
        return all;
    }

    private ServiceConfig.RewardedAppConfig reengageApp(String app) {
        SessionsTrackerConfiguration trackerConfig = cfg();
        // Reward values and times come from the current configuration. The flag after the `true`
        // is the negation of isReengageNoRewards.
        return new ServiceConfig.RewardedAppConfig(app, trackerConfig.getSvcRewardMaxValue(), trackerConfig.getSvcRewardMinValue(),
                trackerConfig.getSvcRewardMaxTime(), trackerConfig.getSvcRewardMinTime(), true, !trackerConfig.isReengageNoRewards(), true);
    }

    // Other publisher apps using the SDK, known from the engage data they broadcast
    public ServiceConfig.RewardedAppConfig getPublisherApp(String app) {
        // Only apps that have broadcast engage data to this tracker qualify.
        return isConfigEnabled() && engageData.containsKey(app) ? reengageApp(app) : null;
    }

    public ServiceConfig.RewardedAppConfig createReengageApp(String app) {
        return isConfigEnabled() && getRewardStore().isAppCandidate(app, true) ? reengageApp(app) : null;
    }

    public RewardingManager getRewardStore() {
        // A new RewardingManager is built on every call, from whatever cfg() returns at that
        // moment.
        return new RewardingManager(context, cfg(), appMetricsManager);
    }

    public Map<String, Map<String, String>> getCustomMessages() {
        return cfg().getReengageRandomMsgWithAmount();
    }

    public String getReportingId() {
        return cfg().getReportingId();
    }

    public String getBroadcastEngageData() {
        // Returns the data at most once per change and null otherwise, so repeated calls do not
        // rebroadcast unchanged data.
        if (!isConfigEnabled() || !engageDataDue) {
            return null;
        }
        engageDataDue = false;
        return cfg().getReengageData().toJson().toString();
    }

    public void receiveEngageData(String sender, String data) {
        Logger.debug(TAG, "Engage data from {0}: {1}", sender, data);
        try {
            // Parsed with the fetched configuration rather than cfg(). A parse failure leaves that
            // sender's previous entry in place.
            engageData.put(sender, sessionsTrackerConfiguration.parseReengageData(data));
        } catch (JSONException e) {
            Logger.debug(TAG, e, "Failed to parse engage data from {0}", sender);
        }
    }

    // Tracked apps used for at least sessionTrackingMin ms become the connect entry (day of use) broadcast next
    public void updateEngageData(ServiceConfig config, Map<String, Long> removed, String publisherId) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> app : removed.entrySet()) {
            // The publisher's own package and black-listed apps are skipped, and the app must have
            // been used long enough. For example, with a minimum of 60000 ms, a value of now−90000
            // counts. If now is 172800000, the day pushed is 2.
            if (!app.getKey().equals(publisherId) && config.getSessionTrackingApps().contains(app.getKey())
                    && !config.getSessionTrackingBlackList().contains(app.getKey())
                    && now - app.getValue() >= config.getSessionTrackingMin()) {
                cfg().getReengageData().pushConnect(app.getKey(), (int) (now / DAY_MS));
                engageDataDue = true;
            }
        }
    }

    public boolean isRandomNotificationsImproved() {
        return cfg().isRandomNotificationsImproved();
    }

    public boolean isReengageRandomNotificationsImproved() {
        return cfg().isReengageRandomNotificationsImproved();
    }

    public boolean isRandomNotificationsAnySession() {
        return cfg().isRandomNotificationsAnySession();
    }

    // The delay (s) after a new session before the reward store may give its reward
    public int getRandomRewardDelaySecs() {
        return cfg().getRandomNotificationImprovedDelaySecs();
    }

    public boolean isReengageSuspended() {
        return cfg().isReengageSuspendEnabled();
    }

    public boolean isReengageForceNoRewards() {
        return cfg().isReengageForceNoRewards();
    }

    public boolean isMetricsEnabled() {
        return isConfigEnabled();
    }

    public boolean isRandomRewardDue(long sessionStart) {
        // Needs both the random notifications flag and the delay since the session start.
        return cfg().isRandomNotifications() && elapsed(sessionStart, cfg().getRandomNotificationDelaySecs());
    }

    public boolean isReRandomEnabled() {
        return cfg().isReengageRandomNotifications();
    }

    public boolean isReRandomRewardDue(long sessionStart) {
        // Uses the same delay as isRandomRewardDue but no flag; isReRandomEnabled is the separate
        // check.
        return elapsed(sessionStart, cfg().getRandomNotificationDelaySecs());
    }

    public boolean isReFallbackAvailable() {
        return cfg().isReengageFallbackEnabled();
    }

    // The session started more than reengageFallbackHours after the last re-engage notification
    public boolean isReFallbackRewardDue(long sessionStart) {
        // Both sides are milliseconds. With 24 hours and no saved timestamp, which reads as 0, any
        // session start after 86400000 is due. The test is strict, so a start exactly 24 hours
        // after the notification is not due.
        return sessionStart - prefs().getLong(KEY_NOTIFICATION_TS, 0) > cfg().getReengageFallbackHours() * 3600000L;
    }

    public boolean isReFallbackRewardRecent() {
        return !isReFallbackRewardDue(System.currentTimeMillis());
    }

    public void saveNotificationTs(long timestamp) {
        prefs().edit().putLong(KEY_NOTIFICATION_TS, timestamp).commit();
    }

    public boolean isNewUserSession(long sessionEndTime) {
        // A sessionEndTime of 0 means there was no earlier session, and it never counts as a new
        // one.
        return sessionEndTime > 0 && elapsed(sessionEndTime, (int) cfg().getSessionTimeoutSecs());
    }

    public boolean areNotificationsDisabled() {
        return cfg().isReengageNoNotifications();
    }

    public boolean isSessionTrackingAllowed() {
        return config.isSessionTracking();
    }

    private boolean elapsed(long since, int seconds) {
        // A since of 0 or less never counts as elapsed. seconds * 1000L is computed in long, so
        // large delays do not overflow an int. For example, since = now−5000 with 5 seconds is
        // true.
        return since > 0 && System.currentTimeMillis() - since >= seconds * 1000L;
    }

    public int prepareRandomReward(StringBuffer app) {
        // The roll runs from 1 to 100. With a percent of 30, rolls 1 to 30 go on and 31 to 100
        // return 0. A percent of 0 never passes, and 100 always does.
        if ((int) (1 + Math.random() * 100) > cfg().getRandomNotificationPercent()) {
            Logger.debug(TAG, "User is outside the random notification percent");
            return 0;
        }
        // The name is appended, not set, so callers pass an empty buffer.
        app.append(dummyPackageName);
        return cfg().getReengageRandomRewardPoints();
    }

    public int prepareReRandomReward(StringBuffer app) {
        return prepareRandomReward(app);
    }

    public int prepareReFallbackReward(StringBuffer app) {
        // Saving now makes isReFallbackRewardDue false for the next reengageFallbackHours.
        saveNotificationTs(System.currentTimeMillis());
        app.append(dummyPackageName);
        return cfg().getReengageRandomRewardPoints();
    }

    // Delayed rewards: kept until a new session reengageNotificationDelaySecs old
    public boolean clearRewardData() {
        // Clears every stored reward, scheduled ones included. The result tells whether delayed
        // rewards are in use, which means the delay is above 0.
        SharedPreferencesHelper.clearProcRewardData(context);
        return cfg().getReengageNotificationDelaySecs() > 0;
    }

    public boolean isDelayedRewardDue(long sessionStart) {
        // Long.MAX_VALUE accepts every stored timestamp, so only the session age decides when a
        // stored delayed reward is due.
        return elapsed(sessionStart, cfg().getReengageNotificationDelaySecs()) && findReward(DELAYED, Long.MAX_VALUE) != null;
    }

    public int popDelayedReward(StringBuffer app) {
        return popReward(DELAYED, Long.MAX_VALUE, app);
    }

    public void storeDelayedReward(String app, int points) {
        // The key is the time of storing, and the value is "delayed;app;points".
        SharedPreferencesHelper.addProcRewardData(context, DELAYED + ";" + app + ";" + points, System.currentTimeMillis());
    }

    // Scheduled rewards: keyed by the time they fall due
    public boolean clearRewardsIfNeeded() {
        // Performs the same clear as clearRewardData, but returns the scheduled notifications
        // flag.
        SharedPreferencesHelper.clearProcRewardData(context);
        return cfg().isReengageScheduleNotifications();
    }

    public int popScheduledReward(StringBuffer app) {
        // Only rewards whose due time is at or before now are popped.
        return popReward(SCHEDULED, System.currentTimeMillis(), app);
    }

    public void storeScheduledReward(String app, int points) {
        // The due time is now plus the notification delay. For example, a delay of 3600 makes the
        // reward due one hour later.
        SharedPreferencesHelper.addProcRewardData(context, SCHEDULED + ";" + app + ";" + points,
                System.currentTimeMillis() + cfg().getReengageNotificationDelaySecs() * 1000L);
    }

    private String findReward(String kind, long dueBy) {
        // Returns the first match in the returned map's iteration order; the code does not pick
        // the earliest due time.
        for (Map.Entry<String, ?> entry : SharedPreferencesHelper.getProcRewardData(context).entrySet()) {
            // The kind plus ';' prefix keeps delayed and scheduled entries apart. A key that is
            // not numeric makes parseLong throw NumberFormatException.
            if (String.valueOf(entry.getValue()).startsWith(kind + ";") && Long.parseLong(entry.getKey()) <= dueBy) {
                return entry.getKey();
            }
        }
        return null;
    }

    private int popReward(String kind, long dueBy, StringBuffer app) {
        String key = findReward(kind, dueBy);
        if (key == null) {
            return 0;
        }
        // The value is read again and split. For example, "scheduled;com.x;50" gives app com.x and
        // 50 points. The entry is removed before the points are returned, so it is paid only once.
        String[] reward = String.valueOf(SharedPreferencesHelper.getProcRewardData(context).get(key)).split(";");
        SharedPreferencesHelper.removeProcRewardData(context, key);
        app.append(reward[1]);
        return Integer.parseInt(reward[2]);
    }

    public boolean isCgPatternSet() {
        return Utils.hasText(cfg().getCgMatcher());
    }

    /**
     * Callers check isCgPatternSet first. The pattern is compiled on every call, and an invalid
     * expression throws PatternSyntaxException.
     */
    public Pattern getCgPattern() {
        return Pattern.compile(cfg().getCgMatcher());
    }

    public boolean isClientServiceEnabled() {
        return config.isClientServiceEventGroupEnabled();
    }

    public boolean isPublisherSessionEnabled() {
        // Either the service config's session event flag or the fetched PUBLISHER_SESSION group
        // turns it on.
        return config.isSessionEventEnabled() || cfg().getActiveEventGroups().contains(EventGroup.PUBLISHER_SESSION);
    }

    // Earn events as svcEarnEvent says: ALL, or SILENT for re-engagement rewards only
    public boolean checkClientService(boolean reengageEvent) {
        SessionsTrackerConfiguration.EarnEventType type = cfg().getSvcEarnEvent();
        return isClientServiceEnabled() && (type == SessionsTrackerConfiguration.EarnEventType.ALL
                || (type == SessionsTrackerConfiguration.EarnEventType.SILENT && reengageEvent));
    }

    public boolean isEarnEventsEnabled() {
        // Earn events need the client service group on and any svcEarnEvent other than NONE.
        return isClientServiceEnabled() && cfg().getSvcEarnEvent() != SessionsTrackerConfiguration.EarnEventType.NONE;
    }

    public boolean isReengagementEnabled() {
        return cfg().getActiveEventGroups().contains(EventGroup.REENGAGEMENT);
    }

    public boolean isReengagementExtrasEnabled() {
        return cfg().getActiveEventGroups().contains(EventGroup.REENGAGEMENT_EXTRAS);
    }
}
