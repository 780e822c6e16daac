package com.cybeto.sdk.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.tracking.EventTracker;
import com.cybeto.sdk.common.tracking.TrackingEvent;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class RewardingService extends Service implements NonObfuscatable, ServiceListener {

    public static final String INTENT_EXTRA_KEY = "com.cybeto.sdk.service.RewardingConfiguration";
    public static final String INTENT_ACTION_KEY = "com.cybeto.sdk.service.EngageDataAction";
    private static final String TAG = RewardingService.class.getName();
    private PendingIntent alarmIntent;
    private RewardingWorker worker;
    private RewardingServiceReceiver receiver;
    private DataReceiver dataReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.setLevel(Utils.isDevBackendEnabled(this) ? Logger.Level.DEBUG : Logger.Level.INFO);
        Logger.debug(TAG, "onCreate()");

        worker = new RewardingWorker(this);
        worker.start();

        receiver = new RewardingServiceReceiver(this);
        dataReceiver = new DataReceiver(this);

        boolean failed = false;
        try {
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            registerReceiver(dataReceiver, new IntentFilter(INTENT_ACTION_KEY));
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to register receiver");
            failed = true;
        }
        if (failed) {
            try {
                registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
                registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                registerReceiver(receiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                registerReceiver(dataReceiver, new IntentFilter(INTENT_ACTION_KEY));
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to register receiver");
            }
        }

        try {
            Calendar cal = Calendar.getInstance();

            Intent intent = new Intent(this, RewardingService.class);
            alarmIntent = PendingIntent.getService(this, 0, intent, 0);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                    60000, alarmIntent);
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to register alarm schedule");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.debug(TAG, "onStartCommand()");
        if (intent == null) {
            Logger.debug(TAG, "No intent provided for the service");
        } else {
            String config = intent.getStringExtra(INTENT_EXTRA_KEY);
            if (config == null || config.isEmpty()) {
                String schedule = intent.getStringExtra("scheduledStart");
                if (schedule != null && !schedule.isEmpty()) {
                    Logger.debug(TAG, "Scheduled start");
                }
            } else {
                Logger.debug(TAG, "Provided configuration");
                worker.saveConfig(config);
                worker.setContext(this);
            }
        }
        worker.setPaused(false);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy()");

        try {
            if (worker != null) {
                worker.interrupt();
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "Handled worker interrupt");
        }

        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to unregister receiver");
        }

        try {
            if (dataReceiver != null) {
                unregisterReceiver(dataReceiver);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to unregister data receiver");
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug(TAG, "onTaskRemoved()");
    }

    @Override
    public void pauseService() {
        Logger.debug(TAG, "pauseService");
        if (worker != null) {
            worker.setPaused(true);
        }
    }

    @Override
    public void resumeService() {
        Logger.debug(TAG, "resumeService");
        if (worker != null) {
            worker.setPaused(false);
        }
    }

    @Override
    public void sessionStarted() {
        Logger.debug(TAG, "sessionStarted");
        if (worker != null) {
            worker.markNewUserSession();
            worker.setPaused(false);
        }
    }

    @Override
    public void updateData(String sender, String data) {
        Logger.debug(TAG, "updateData {0} {1}", sender, data);
        if (Utils.hasText(data) && worker != null) {
            worker.forwardData(sender, data);
        }
    }

    public void selfDisableService() {
        try {
            try {
                if (alarmIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.cancel(alarmIntent);
                }
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to cancel alarm");
            }
            stopSelf();
        } catch (Exception ex) {
            Logger.debug(TAG, ex, "Failed to disable the service");
        }
    }

    private final class RewardingWorker extends Thread {
        private static final String PREFS_REWARDING = "bee7RewardingServiceConf";
        private static final String KEY_REWARDING_CONF = "rewardingConf";
        private static final String PREFS_TRACKING = "bee7TrackingServiceConf";
        private static final String PREFS_STARTED = "bee7StartedServiceConf";
        private static final String PREFS_GET_TASK = "bee7GetTaskConf";
        private RewardingService service;
        private String configJson;
        private boolean paused;
        ServiceSessionTracker scheduler;
        private boolean newSession;
        private long sessionEndTime;
        private long newSessionStart;
        private ServiceConfig config;
        private ActivityManager activityManager;
        private PowerManager powerManager;
        private TelephonyManager telephonyManager;
        private KeyguardManager keyguardManager;
        private long foregroundSince;
        private String topApp;
        private Map<String, Long> foregroundApps;
        private boolean cgroupMode;
        private Pattern cgroupPattern;
        private Pattern oomPattern;
        private Pattern bgPattern;
        private Map<String, Long> rewardedApps;
        final Object lock;

        public RewardingWorker(RewardingService service) {
            foregroundSince = -1;
            topApp = "";
            foregroundApps = null;
            sessionEndTime = 0;
            newSessionStart = 0;
            newSession = false;
            cgroupMode = false;
            cgroupPattern = null;
            oomPattern = null;
            bgPattern = null;
            rewardedApps = null;

            this.service = service;
            this.paused = true;
            this.lock = new Object();
            this.config = new ServiceConfig();
            scheduler = new ServiceSessionTracker(service);
            rewardedApps = new Hashtable<String, Long>(3);
            try {
                oomPattern = Pattern.compile("(^(\\d+:).*(cpu:\\/)$)|(^(\\d+:).*top_visible)", Pattern.CASE_INSENSITIVE);
                bgPattern = Pattern.compile("(^(\\d+:).*bg_non_interactive)");
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to parse pattern");
            }
        }

        @Override
        public void run() {
            int seconds = 5;
            Map<String, ServiceConfig.RewardedAppConfig> apps = Collections.emptyMap();
            while (true) {
                synchronized (lock) {
                    try {
                        if (sessionEndTime == 0 && !isUserActive()) {
                            Logger.debug(TAG, "Marking session end");
                            sessionEndTime = System.currentTimeMillis();
                        }
                        if (paused) {
                            lock.wait();
                        } else {
                            lock.wait(seconds * 1000);
                        }
                    } catch (InterruptedException ex) {
                        // exiting
                        Logger.debug(TAG, "Got interrupted exception, going out");
                        break;
                    }
                    if (isInterrupted()) {
                        // shutting down
                        Logger.debug(TAG, "Got interrupted exception, going out");
                        break;
                    }
                }
                if (sessionEndTime == 0 && !isUserActive()) {
                    Logger.debug(TAG, "Marking session end");
                    sessionEndTime = System.currentTimeMillis();
                }
                Logger.debug(TAG, "Service paused: " + paused);
                try {
                    if ((newSession) && (scheduler.isRandomNotificationsImproved()
                            || scheduler.isReengageRandomNotificationsImproved()
                                || scheduler.isRandomNotificationsAnySession())) {
                        sleep(scheduler.getRandomRewardDelaySecs() * 1000 + 1);
                    }
                } catch (Exception ex) {
                    Logger.debug(TAG, "Sleep interrupted");
                    if (ex instanceof InterruptedException) {
                        break;
                    }
                }
                loadConfig();

                if (!config.isEnabled()) {
                    Logger.debug(TAG, "Service disabled");
                    service.selfDisableService();
                    break;
                }

                if (config.getTimeout() > 0) {
                    seconds = config.getTimeout();
                }

                try {
                    scheduler.updateConfig(config);
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to refresh configuration");
                    SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to refresh configuration: " + ex.getMessage());
                }

                sendEngageData(scheduler.getBroadcastEngageData());

                if ((config.getAdvertisers() != null)) {
                    apps = config.getAdvertisers();
                }

                if (apps.isEmpty() && (!scheduler.isConfigEnabled())) {
                    paused = true;
                    Logger.debug(TAG, "Worker paused because there are no advertisers");
                    foregroundSince = -1;
                    topApp = "";
                } else {
                    try {
                        apps = scheduler.addConfiguredApps(apps);
                        boolean userActive = isUserActive();
                        Map<String, Long> removed = refreshForegroundApps(userActive);
                        Logger.debug(TAG, "Removed top: {0}: ", removed);
                        String running = findTopApp(topApp, apps, config.getId());
                        Logger.debug(TAG, "Top app: {0}", running);
                        boolean suspended = scheduler.isReengageSuspended();
                        boolean forceNoRewards = scheduler.isReengageForceNoRewards();

                        if ((!running.equals(topApp)) && (running.equals(config.getId()))) {
                            scheduler.getRewardStore().recordSession();
                            SharedPreferencesHelper.addProcConnectSwitchData(service, topApp + ";" + hasPendingNotifications());
                        }

                        RewardingManager.RandomReward reward = scheduler.getRewardStore().getNextReward(newSession,
                                isUserActive(), newSessionStart, config.getExchangeRate());
                        if (reward != null) {
                            newSession = false;
                            newSessionStart = 0;
                            if (hasPendingNotifications()) {
                                Logger.debug(TAG, "Canceled notification because previous is already pending");
                            } else {
                                rewardApp(running, reward, suspended, forceNoRewards);
                            }
                        }

                        if ((scheduler.isMetricsEnabled()) && (newSession)
                                && (scheduler.isRandomRewardDue(newSessionStart))
                                && isUserActive()) {
                            Logger.debug(TAG, "Random rewarding, preparing reward for new session");
                            newSession = false;
                            newSessionStart = 0;
                            StringBuffer app = new StringBuffer();
                            int amount = scheduler.prepareRandomReward(app);
                            String winner = app.toString();
                            if (Utils.hasText(winner)) {
                                if ((!suspended) && (!forceNoRewards)) {
                                    sendReward(winner, amount, true);
                                }
                                addEarnEvent(winner, amount, true);
                                if ((config.isNotificationsEnabled())
                                        && (!running.equals(config.getId()))
                                        && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                        && (!suspended)) {
                                    NotificationHelper.showNotification(service, winner, config, !forceNoRewards);
                                    rewardedApps.put(winner, Long.valueOf(System.currentTimeMillis()));
                                    addNotificationEventDetailed(winner, amount, true, true, true, "");
                                } else if (config.isNotificationsEnabled()) {
                                    String reason = "phonecall";
                                    if (suspended) {
                                        reason = "suspended";
                                    } else if (running.equals(config.getId())) {
                                        reason = "publisher";
                                    }
                                    addNotificationEventDetailed(winner, amount, true, true, true, reason);
                                }
                            }
                        }

                        if ((scheduler.isReRandomEnabled()) && (newSession)
                                && (scheduler.isReRandomRewardDue(newSessionStart))
                                && isUserActive()) {
                            Logger.debug(TAG, "Reengage random rewarding, preparing reward for new session");
                            newSession = false;
                            newSessionStart = 0;
                            StringBuffer app = new StringBuffer();
                            int amount = scheduler.prepareReRandomReward(app);
                            String winner = app.toString();
                            if (Utils.hasText(winner)) {
                                if ((!suspended) && (!forceNoRewards)) {
                                    sendReward(winner, amount, true);
                                }
                                addEarnEvent(winner, amount, true);
                                if ((config.isNotificationsEnabled())
                                        && (!running.equals(config.getId()))
                                        && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                            && (!suspended)) {
                                    NotificationHelper.showNotification(service, winner, config, !forceNoRewards);
                                    rewardedApps.put(winner, Long.valueOf(System.currentTimeMillis()));
                                    addNotificationEventDetailed(winner, amount, true, true, true, "");
                                } else if (config.isNotificationsEnabled()) {
                                    String reason = "phonecall";
                                    if (suspended) {
                                        reason = "suspended";
                                    } else if (running.equals(config.getId())) {
                                        reason = "publisher";
                                    }
                                    addNotificationEventDetailed(winner, amount, true, true, true, reason);
                                }
                            }
                        }

                        if ((scheduler.clearRewardData()) && (newSession)
                                && (scheduler.isDelayedRewardDue(newSessionStart))
                                && isUserActive()) {
                            Logger.debug(TAG, "Reengage delayed rewarding, preparing reward for new session");
                            newSession = false;
                            newSessionStart = 0;
                            StringBuffer app = new StringBuffer();
                            int amount = scheduler.popDelayedReward(app);
                            String winner = app.toString();
                            if (Utils.hasText(winner)) {
                                if ((!suspended) && (!forceNoRewards)) {
                                    sendReward(winner, amount, true);
                                }
                                addEarnEvent(winner, amount, true);
                                if ((config.isNotificationsEnabled())
                                        && (!running.equals(config.getId()))
                                        && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                            && (!suspended)) {
                                    NotificationHelper.showNotification(service, winner, config, !forceNoRewards);
                                    rewardedApps.put(winner, Long.valueOf(System.currentTimeMillis()));
                                    addNotificationEvent(winner, amount, true, true, "");
                                } else if (config.isNotificationsEnabled()) {
                                    String reason = "phonecall";
                                    if (suspended) {
                                        reason = "suspended";
                                    } else if (running.equals(config.getId())) {
                                        reason = "publisher";
                                    }
                                    addNotificationEvent(winner, amount, true, true, reason);
                                }
                            }
                        }

                        if (scheduler.clearRewardsIfNeeded()) {
                            StringBuffer app = new StringBuffer();
                            int amount = scheduler.popScheduledReward(app);
                            String winner = app.toString();
                            if (Utils.hasText(winner)) {
                                if ((!suspended) && (!forceNoRewards)) {
                                    sendReward(winner, amount, true);
                                }
                                addEarnEvent(winner, amount, true);
                                if ((config.isNotificationsEnabled())
                                        && (!running.equals(config.getId()))
                                        && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                            && (!suspended)) {
                                    NotificationHelper.showNotification(service, winner, config, !forceNoRewards);
                                    if (isUserActive()) {
                                        rewardedApps.put(winner, Long.valueOf(System.currentTimeMillis()));
                                    }
                                    addNotificationEvent(winner, amount, true, isUserActive(), "");
                                } else if (config.isNotificationsEnabled()) {
                                    String reason = "phonecall";
                                    if (suspended) {
                                        reason = "suspended";
                                    } else if (running.equals(config.getId())) {
                                        reason = "publisher";
                                    }
                                    addNotificationEvent(winner, amount, true, isUserActive(), reason);
                                }
                            }
                        }

                        if ((scheduler.isReFallbackAvailable()) && (newSession)
                                && (scheduler.isReFallbackRewardDue(newSessionStart))
                                && isUserActive()) {
                            Logger.debug(TAG, "Reengage fallback rewarding, preparing reward for new session");
                            newSession = false;
                            newSessionStart = 0;
                            StringBuffer app = new StringBuffer();
                            int amount = scheduler.prepareReFallbackReward(app);
                            String winner = app.toString();
                            if (Utils.hasText(winner)) {
                                if ((!suspended) && (!forceNoRewards)) {
                                    sendReward(winner, amount, true);
                                }
                                addEarnEvent(winner, amount, true);
                                if ((config.isNotificationsEnabled())
                                        && (!running.equals(config.getId()))
                                        && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                                            && (!suspended)) {
                                    NotificationHelper.showNotification(service, winner, config, !forceNoRewards);
                                    rewardedApps.put(winner, Long.valueOf(System.currentTimeMillis()));
                                    addNotificationEventDetailed(winner, amount, true, true, true, "");
                                } else if (config.isNotificationsEnabled()) {
                                    String reason = "phonecall";
                                    if (suspended) {
                                        reason = "suspended";
                                    } else if (running.equals(config.getId())) {
                                        reason = "publisher";
                                    }
                                    addNotificationEventDetailed(winner, amount, true, true, true, reason);
                                }
                            }
                        }

                        if (foregroundSince != -1) {
                            if ((!userActive) || (!running.equals(topApp))) {
                                boolean useRandom = false;
                                long timeUsed = System.currentTimeMillis() - foregroundSince;
                                Logger.debug(TAG, topApp + " was used for " + timeUsed / 1000L + " s");

                                ServiceConfig.RewardedAppConfig rewardedApp = null;
                                if (!apps.isEmpty()) {
                                    rewardedApp = apps.get(topApp);
                                }

                                if (rewardedApp == null) {
                                    rewardedApp = scheduler.getPublisherApp(topApp);
                                    if ((rewardedApp == null) && (!config.getId().equals(topApp)) && (config.getOtherAdvertisers() == null || !config.getOtherAdvertisers().containsKey(topApp))) {
                                        rewardedApp = scheduler.createReengageApp(topApp);
                                    }

                                    if (rewardedApp != null) {
                                        if (scheduler.isReFallbackAvailable()) {
                                            if (scheduler.isReFallbackRewardRecent()) {
                                                rewardedApp = null;
                                                Logger.debug(TAG, "Not using engaged app for reward because of fallback");
                                            } else {
                                                useRandom = true;
                                            }
                                        }
                                        if (rewardedApp != null) {
                                            Logger.debug(TAG, "Using engaged app for reward");
                                        }
                                    }
                                }

                                int points = calcRewardPoints(rewardedApp, timeUsed);
                                if ((rewardedApp != null) && (rewardedApp.isHidden()) && ((scheduler.isRandomNotificationsAnySession()) || (scheduler.isReengageRandomNotificationsImproved()))) {
                                    if (hasPendingNotifications()) {
                                        points = 0;
                                        Logger.debug(TAG, "Canceled notification because previous random is already pending {0}", rewardedApp.getAppId());
                                    } else {
                                        points = scheduler.getRewardStore().updateLastR(points, false, config.getExchangeRate());
                                    }
                                }
                                boolean rewarded = false;

                                if ((rewardedApp != null) && (points > 0)) {
                                    rewarded = true;

                                    if ((rewardedApp.isHidden()) && (scheduler.clearRewardData())) {
                                        Logger.debug(TAG, "Delayed RE rewarding and notification");
                                        scheduler.storeDelayedReward(topApp, points);
                                    } else if ((rewardedApp.isHidden()) && (scheduler.clearRewardsIfNeeded())) {
                                        Logger.debug(TAG, "Scheduled RE rewarding and notification");
                                        scheduler.storeScheduledReward(topApp, points);
                                    } else {
                                        boolean rewardSent = false;
                                        boolean filterByMax = (rewardedApp.isHidden())
                                                && ((scheduler.isRandomNotificationsAnySession())
                                                || (scheduler.isReengageRandomNotificationsImproved()));

                                        if (((rewardedApp.isHidden())) && (((scheduler.areNotificationsDisabled())
                                                || (!scheduler.isSessionTrackingAllowed())))) {
                                            addEarnEvent(topApp, 0L, rewardedApp.isHidden());
                                        } else {
                                            if (((!rewardedApp.isHidden())) || ((!suspended) && (!forceNoRewards))) {
                                                sendRewardBroadcast(topApp, points, rewardedApp.isHidden(), filterByMax);
                                            }
                                            addEarnEvent(topApp, points, rewardedApp.isHidden());
                                            rewardSent = true;
                                        }
                                        rewarded = rewardSent;

                                        if (((userActive)) && ((config.isNotificationsEnabled()))
                                                && ((!running.equals(config.getId())))
                                                && ((telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE))
                                                    && ((!rewardedApp.isHidden()) || (!suspended))) {
                                            String reason = "";
                                            if (rewardedApp.isHidden() && scheduler.areNotificationsDisabled()) {
                                                reason = "noNotifications";
                                            } else {
                                                NotificationHelper.showNotificationWithCount(service, topApp, config, rewardSent && !forceNoRewards, filterByMax, points);
                                                rewardedApps.put(topApp, Long.valueOf(System.currentTimeMillis()));
                                            }
                                            addNotificationEvent(topApp, rewardSent ? points : 0, rewardedApp.isHidden(), true, reason);
                                        } else if (config.isNotificationsEnabled()) {
                                            String reason = "phonecall";
                                            if (((rewardedApp.isHidden())) && (suspended)) {
                                                reason = "suspended";
                                            } else if (!userActive) {
                                                reason = "inactive";
                                            } else if (running.equals(config.getId())) {
                                                reason = "publisher";
                                            }
                                            addNotificationEvent(topApp, rewardSent ? points : 0, rewardedApp.isHidden(), userActive, reason);
                                        }
                                        if (useRandom) {
                                            scheduler.saveNotificationTs(System.currentTimeMillis());
                                        }
                                    }
                                }

                                if ((!topApp.equals(config.getId())) && (rewardedApp != null)) {
                                    addSessionEvent(topApp, foregroundSince, rewardedApp.isHidden(), rewarded);
                                } else if (topApp.equals(config.getId()) && scheduler.isPublisherSessionEnabled()) {
                                    SharedPreferencesHelper.addProcPublisherSessionEvent(service, topApp + ";" + foregroundSince + ";"
                                            + System.currentTimeMillis() + ";" + scheduler.isMetricsEnabled());
                                }
                                foregroundSince = -1;
                                topApp = "";
                                if ((userActive) && (Utils.hasText(running))) {
                                    foregroundSince = System.currentTimeMillis();
                                    topApp = running;
                                }
                            }
                        } else if ((userActive) && (Utils.hasText(running))) {
                            foregroundSince = System.currentTimeMillis();
                            topApp = running;
                        }

                        if (scheduler.isConfigEnabled()) {
                            scheduler.updateEngageData(config,removed,config.getId());
                        }

                    } catch (Exception ex) {
                        Logger.debug(TAG, ex, "Failed to process running tasks");
                        SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to process running tasks: " + ex.getMessage());
                    }

                    if (config.isEnableTracking()) {
                        try {
                            trackConversions(apps, topApp);
                        } catch (Exception ex) {
                            Logger.debug(TAG, ex, "Failed to process pending advertisers");
                            SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to process pending advertisers: " + ex.getMessage());
                        }
                    }
                }

                try {
                    NotificationHelper.clearExpiredNotifications(service, rewardedApps, config);
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to clean notifications");
                }

                try {
                    sendPendingEvents();
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to send events");
                }

                if (sessionEndTime == 0 && !isUserActive()) {
                    Logger.debug(TAG, "Marking session end");
                    sessionEndTime = System.currentTimeMillis();
                }
            }
        }

        @Override
        public synchronized void start() {
            Logger.debug(TAG, "Starting worker thread");
            activityManager = (ActivityManager) RewardingService.this.getSystemService(ACTIVITY_SERVICE);
            powerManager = (PowerManager) RewardingService.this.getSystemService(POWER_SERVICE);
            telephonyManager = (TelephonyManager) RewardingService.this.getSystemService(TELEPHONY_SERVICE);
            keyguardManager = (KeyguardManager) RewardingService.this.getSystemService(KEYGUARD_SERVICE);
            super.start();
        }

        public void saveConfig(String json) {
            synchronized (config) {
                configJson = json;
                service.getSharedPreferences(PREFS_REWARDING, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_REWARDING_CONF, configJson)
                        .commit();
            }
        }

        public void setContext(Context context) {
            ServiceSessionTracker.initDependencies(context);
        }

        private void loadConfig() {
            synchronized (config) {
                try {
                    if ((configJson != null) && (!configJson.isEmpty())) {
                        config.readFromJson(new JSONObject(configJson));
                    } else {
                        String json = service.getSharedPreferences(PREFS_REWARDING, Context.MODE_PRIVATE)
                                .getString(KEY_REWARDING_CONF, "");
                        if ((json != null) && (!json.isEmpty())) {
                            config.readFromJson(new JSONObject(json));
                        }
                    }
                    config.setCustomMessages(scheduler.getCustomMessages());
                } catch (JSONException ex) {
                    Logger.debug(TAG, ex, "Failed to parse polling configuration");
                }
            }
        }

        public void setPaused(boolean paused) {
            Logger.debug(TAG, "setPaused: " + paused);
            this.paused = paused;
            synchronized (lock) {
                lock.notify();
            }
        }

        public void markNewUserSession() {
            Logger.debug(TAG, "markNewUserSession");
            if (scheduler != null) {
                newSession = scheduler.isNewUserSession(sessionEndTime);
                if (newSession) {
                    sessionEndTime = 0;
                    newSessionStart = System.currentTimeMillis();
                } else {
                    newSessionStart = 0;
                }
            }
        }

        private void sendReward(String source, long amount, boolean hidden) {
            sendRewardBroadcast(source, amount, hidden, false);
        }

        private void sendRewardBroadcast(String source, long amount, boolean hidden, boolean filter) {
            Logger.debug(TAG, "Sending reward for: {0}", source);
            if (config.getId() != null && !config.getId().isEmpty()) {
                Logger.debug(TAG, "sending background reward points: " + amount);

                try {
                    if (hidden) {
                        SharedPreferencesHelper.addProcConnectTryData(service, "broadcast");
                    }
                    long timestamp = System.currentTimeMillis();
                    String signature = Utils.encodeToSha1(source + config.getId() + timestamp + amount);
                    JSONObject reward = new JSONObject();
                    reward.put("source", source);
                    reward.put("timestamp", timestamp);
                    reward.put("amount", amount);
                    reward.put("signature", signature);
                    reward.put("hidden", hidden);
                    reward.put("filterByMax", filter);

                    String uri = ClaimData.deliver(service, config.getId(), config.getStartUri(), reward.toString(), true);
                    if (hidden) {
                        SharedPreferencesHelper.addProcConnectSuccessData(service, "broadcast;" + source + ";" + timestamp + ";" + uri);
                    }
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to send background reward");
                    if (hidden) {
                        SharedPreferencesHelper.addProcConnectFailData(service, ex.getMessage() + ";broadcast");
                    }
                    SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to send background reward: " + ex.getMessage());
                }
            }
        }

        // Interpolates linearly between the min and max reward value over the usage time
        private int calcRewardPoints(ServiceConfig.RewardedAppConfig rewardedApp, long timeUsed) {
            int reward = 0;
            if ((rewardedApp != null) && (rewardedApp.isGiveReward())) {
                int minTime = rewardedApp.getMinRewardTime();
                if (Logger.isDebugLevel()) {
                    minTime = Math.min(10, rewardedApp.getMinRewardTime());
                }
                if ((timeUsed > 0) && (rewardedApp.getMaxRewardTime() > 0)) {
                    if (timeUsed < minTime) {
                        return 0;
                    }
                    if (timeUsed > rewardedApp.getMaxRewardTime()) {
                        return rewardedApp.getMaxRewardValue();
                    }
                    reward = (int) (1.0F * (timeUsed - minTime)
                            / (rewardedApp.getMaxRewardTime() - minTime)
                            * (rewardedApp.getMaxRewardValue() - rewardedApp.getMinRewardValue())
                            + rewardedApp.getMinRewardValue());
                    Logger.debug(TAG, "Returning {0} points for rewarding click for {1}", reward, rewardedApp.getAppId());
                }
            }
            return reward;
        }

        private void trackConversions(Map<String, ServiceConfig.RewardedAppConfig> apps, String running) {
            Map<String, ?> installedApps = service.getSharedPreferences(PREFS_TRACKING, Context.MODE_PRIVATE).getAll();
            Map<String, ?> initialApps = service.getSharedPreferences(PREFS_STARTED, Context.MODE_PRIVATE).getAll();
            Set<String> tracked = new HashSet<String>();
            if ((installedApps != null) && (!installedApps.isEmpty())) {
                tracked = installedApps.keySet();
            }
            Set<String> started = new HashSet<String>();
            if ((initialApps != null) && (!initialApps.isEmpty())) {
                started = initialApps.keySet();
            }

            Set<String> toSend = new HashSet<String>(3);
            for (String packageName : apps.keySet()) {
                ServiceConfig.RewardedAppConfig uninstalledApp = apps.get(packageName);
                if (!uninstalledApp.isInstalled() && (!tracked.contains(packageName)) && (Utils.isAppInstalled(service, packageName))) {
                    toSend.add(packageName);
                }
            }

            String startedApp = "";
            ServiceConfig.RewardedAppConfig foregroundApp = apps.get(running);
            if ((foregroundApp != null)
                    && ((tracked.contains(running)) || (toSend.contains(running)))
                    && (!started.contains(running))) {
                startedApp = running;
                Logger.debug(TAG, "Found new started app: {0}", startedApp);
            }

            if (sendConversions(toSend, startedApp)) {
                if (!toSend.isEmpty()) {
                    for (String packageName : toSend) {
                        service.getSharedPreferences(PREFS_TRACKING, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(packageName, true)
                                .commit();
                        Logger.debug(TAG, "Tracked conversion for: " + packageName);
                    }
                }
                if (Utils.hasText(startedApp)) {
                    service.getSharedPreferences(PREFS_STARTED, Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean(startedApp, true)
                            .commit();
                }
            }
        }

        private boolean sendConversions(Set<String> installedApps, String startedApp) {
            boolean result = false;
            if ((!installedApps.isEmpty()) || (Utils.hasText(startedApp))) {
                if (!Utils.isOnline(service)) {
                    return result;
                }

                try {
                    PublisherApi api = new PublisherApi(service, config.getApiKey(), config.getAdvertisingId(), config.getUserAgent(), false);
                    api.setTestVendorId(config.getTestVendorId());
                    api.setPlatform(config.getPlatform());
                    api.setProxyEnabled(config.isProxyEnabled());
                    api.sendConversions(installedApps, startedApp, false, config.getStoreId());
                    result = true;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to send conversions info: {0}", e.getMessage());
                    SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to send conversions info: " + e.getMessage());
                }
            }
            return result;
        }


        private Map<String, Long> refreshForegroundApps(boolean userActive) {
            Collection<String> currentRunningApps;
            Map<String, Long> removed = new HashMap<String, Long>(1);
            Long time = System.currentTimeMillis();
            try {
                cgroupMode = scheduler.isCgPatternSet();
                if (cgroupMode) {
                    cgroupPattern = scheduler.getCgPattern();
                }

                if (userActive) {
                    currentRunningApps = listForegroundProcesses();
                } else {
                    currentRunningApps = new ArrayList<String>();
                }

                if (foregroundApps != null) {
                    for (String packageName : foregroundApps.keySet()) {
                        if (!currentRunningApps.contains(packageName)) {
                            removed.put(packageName, foregroundApps.get(packageName));
                        }
                    }
                    for (String packageName : removed.keySet()) {
                        foregroundApps.remove(packageName);
                    }

                    for (String packageName : currentRunningApps) {
                        if (!foregroundApps.containsKey(packageName)) {
                            foregroundApps.put(packageName, time);
                        }
                    }
                } else {
                    foregroundApps = new HashMap<String, Long>();
                    for (String packageName : currentRunningApps) {
                        foregroundApps.put(packageName, time);
                    }
                }
                Logger.debug(TAG, "On top: {0}: ", foregroundApps);
            } catch (Exception ex) {
                Logger.debug(TAG, ex, "Failed to get foreground process");
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to get foreground process: " + ex.getMessage());
            }
            return removed;
        }

        // Scans /proc for processes that are currently in the foreground
        private Collection<String> listForegroundProcesses() throws Exception {
            String info;
            Collection<String> foregroundProcesses = new HashSet<String>(10);
            File procDir = new File("/proc");
            if ((procDir == null) || !procDir.exists()) {
                Logger.debug(TAG, "Missing proc dir");
                throw new Exception("Missing proc dir");
            }
            File[] files = procDir.listFiles();
            if ((files == null) || files.length == 0) {
                Logger.debug(TAG, "Missing files in proc dir");
                throw new Exception("Missing files in proc dir");
            }

            for (File file : files) {
                if ((!file.isDirectory()) || (("self".equals(file.getName())))) {
                    continue;
                }

                File cmd = new File(file.getAbsolutePath(), "cmdline");
                if ((cmd == null) || (!cmd.exists())) {
                    continue;
                }

                info = readCmdline(cmd);
                if ((info.isEmpty()) || (foregroundProcesses.contains(info))) {
                    continue;
                }

                if (isForegroundProcess(file)) {
                    Logger.debug(TAG, "Top: " + info);
                    foregroundProcesses.add(info);
                }
            }

            return foregroundProcesses;
        }

        private String readCmdline(File file) {
            if (file.canRead()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String info;
                    while ((info = reader.readLine()) != null) {
                        info = info.trim();
                        if (info.isEmpty()) {
                            continue;
                        }
                        if (info.indexOf(":") <= 0) {
                            return info;
                        }
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, e, "Failed to read cl");
                }
                return "";
            }
            return "";
        }

        private boolean isForegroundProcess(File file) throws Exception {
            File stateFile;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                stateFile = new File(file.getAbsolutePath(), "cgroup");
                if ((stateFile != null) && (stateFile.exists())) {
                    return checkCgroup(stateFile);
                }
            } else {
                stateFile = new File(file.getAbsolutePath(), "oom_adj");
                if ((stateFile != null) && (stateFile.exists())) {
                    return checkOomAdj(stateFile);
                }
            }
            return false;
        }

        private boolean checkOomAdj(File file) throws Exception {
            if (file.canRead()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String info;
                    while ((info = reader.readLine()) != null) {
                        info = info.trim();
                        if (info.isEmpty()) {
                            continue;
                        }
                        if (info.equals("0")) {
                            return true;
                        }
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, e, "Failed to read oa");
                }
                return false;
            }
            Logger.debug(TAG, "Failed to read oa, no access");
            return false;
        }

        private boolean checkCgroup(File file) throws Exception {
            if (file.canRead()) {
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String info;
                    while ((info = reader.readLine()) != null) {
                        info = info.trim();
                        if (info.isEmpty()) {
                            continue;
                        }
                        if (cgroupMode) {
                            if (this.cgroupPattern.matcher(info).matches()) {
                                return true;
                            }
                        } else if ((oomPattern == null) || (bgPattern == null)) {
                            if (info.startsWith("2:")) {
                                if (info.indexOf("bg_non_interactive") > 0) {
                                    return false;
                                }
                                if (info.endsWith("cpu:/")) {
                                    return true;
                                }
                                if (info.indexOf("top_visible") > 0) {
                                    return true;
                                }
                                return false;
                            }
                        } else {
                            if (bgPattern.matcher(info).matches()) {
                                return false;
                            }
                            if (oomPattern.matcher(info).matches()) {
                                return true;
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.debug(TAG, e, "Failed to read cg");
                }
                return false;
            }
            Logger.debug(TAG, "Failed to read cg, no access");
            return false;
        }

        private String findTopApp(String oldTop, Map<String, ServiceConfig.RewardedAppConfig> advertisers, String publisher) {
            String top = "";
            if (foregroundApps == null) {
                return top;
            }
            for (String running : foregroundApps.keySet()) {
                if ((advertisers != null) && (advertisers.containsKey(running))) {
                    if (!running.equals(oldTop)) {
                        top = running;
                        break;
                    }
                    top = oldTop;
                } else if (publisher.equals(running)) {
                    if (!running.equals(oldTop)) {
                        top = running;
                        break;
                    }
                    top = oldTop;
                } else {
                    if (scheduler.getPublisherApp(running) != null) {
                        top = running;
                        break;
                    }
                    if (scheduler.getRewardStore().isAppCandidate(running, false)) {
                        top = running;
                        break;
                    }
                }
            }

            return top;
        }

        private List<TrackingEvent> getProcFailEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isClientServiceEnabled()) {
                    Logger.debug(TAG, "Svc proc failed events disabled, clear data");
                    SharedPreferencesHelper.clearProcFailEventData(service);
                    return null;
                }

                Map<String, ?> failEventData = SharedPreferencesHelper.getProcFailEventData(service);
                if ((failEventData == null) || (failEventData.isEmpty())) {
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                int count = 0;
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                String lastType = "null";
                for (Map.Entry<String, ?> eventData : failEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String message = (String) eventData.getValue();
                    if (!Utils.hasText(message) || message.startsWith(lastType)) {
                        continue;
                    }
                    if (message.contains(":")) {
                        try {
                            lastType = message.substring(0, message.indexOf(":"));
                        } catch (Exception e) {
                            continue;
                        }
                    }

                    Logger.debug(TAG, "Sending svc proc failed event {0}", message);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.CLIENT_SERVICE.toString(),
                            EventTracker.EventType.CLIENT_SERVICE_PROC_FAILED.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, "",
                            message, 0, 0, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service proc failed event: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service proc failed event: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private void addSessionEvent(String source, long amount, boolean reengageEvent, boolean metricsOnly) {
            if (scheduler.isPublisherSessionEnabled()) {
                long timestamp = System.currentTimeMillis();
                Logger.debug(TAG, "Adding session event data for {0}, {1}, {2}, {3}, {4}", source, amount, timestamp, reengageEvent, metricsOnly);
                String value = source + ";" + String.valueOf(amount) + ";" + String.valueOf(timestamp) + ";" + String.valueOf(reengageEvent) + ";" + String.valueOf(metricsOnly);
                SharedPreferencesHelper.addProcSessionEventData(service, value);
            }
        }

        private List<TrackingEvent> getSessionEvents() {
            List<TrackingEvent> events = null;
            try {
                Map<String, ?> sessionEventData = SharedPreferencesHelper.getProcSessionEventData(service);
                if ((sessionEventData == null) || (sessionEventData.isEmpty())) {
                    return null;
                }

                events = new ArrayList<TrackingEvent>();
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }
                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                for (Map.Entry<String, ?> eventData : sessionEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 5)) {
                        continue;
                    }

                    String source = info[0];
                    String start = info[1];
                    String end = info[2];
                    String reengage = info[3];
                    String metrics = info[4];
                    if ((!Utils.hasText(source))
                            || (!Utils.hasText(start))
                            || (!Utils.hasText(end))
                            || (!Utils.hasText(reengage))
                            || (!Utils.hasText(metrics))) {
                        continue;
                    }

                    Logger.debug(TAG, "Send svc advertiser session {0}, {1}, {2}, {3}, {4}", source, start, end, reengage, metrics);

                    long eventTimestamp = Long.parseLong(timestamp);
                    long startTime = Long.parseLong(start);
                    long stopTime = Long.parseLong(end);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.PUBLISHER_SESSION.toString(),
                            EventTracker.EventType.CLIENT_ADVERTISER_SESSION.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            source, "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, reengage,
                            metrics, startTime, stopTime, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare advertiser session event: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RN Failed to prepare advertiser session event: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private void sendEngageData(String data) {
            if (Utils.hasText(data)) {
                Logger.debug(TAG, "Sending engage data: {0}", data);
                try {
                    Intent intent = new Intent();
                    intent.setAction(INTENT_ACTION_KEY);
                    intent.putExtra("sender", service.getPackageName());
                    intent.putExtra("data",  Utils.encodeToBase64(data));
                    sendBroadcast(intent);
                } catch (Exception ex) {
                    Logger.debug(TAG, ex, "Failed to send engage data");
                    SharedPreferencesHelper.addProcFailEvent(service,"RS Failed to send engage data: " + ex.getMessage());
                }
            }
        }

        public void forwardData(String sender, String data) {
            if (scheduler != null) {
                scheduler.receiveEngageData(sender,data);
            }
        }

        private void addEarnEvent(String source, long amount, boolean reengageEvent) {
            if (scheduler.checkClientService(reengageEvent)) {
                Logger.debug(TAG, "Adding client svc earn event for: {0}, {1}, {2}", source, amount, reengageEvent);
                String value = source + ";" + String.valueOf(amount) + ";" + String.valueOf(reengageEvent);
                SharedPreferencesHelper.addProcEarnData(service, value);
            }
        }

        private List<TrackingEvent> getEarnEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isEarnEventsEnabled()) {
                    Logger.debug(TAG, "Svc earn events disabled, clear");
                    SharedPreferencesHelper.clearProcEarnEventData(service);
                    return null;
                }

                Map<String, ?> earnEventData = SharedPreferencesHelper.getProcEarnEventData(service);
                if ((earnEventData == null) || (earnEventData.isEmpty())) {
                    return null;
                }

                if (earnEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc earn events cleared");
                    SharedPreferencesHelper.clearProcEarnEventData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : earnEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 3)) {
                        continue;
                    }

                    String source = info[0];
                    String amount = info[1];
                    String reengage = info[2];

                    if ((!Utils.hasText(source)) || (!Utils.hasText(amount)) || (!Utils.hasText(reengage))) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc earn for: {0}, {1}, {2}", source, amount, reengage);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.CLIENT_SERVICE.toString(),
                            EventTracker.EventType.CLIENT_SERVICE_EARN.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            source, "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, amount,
                            reengage, 0, 0, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service earn events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service earn events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getConnectFailEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isReengagementEnabled()) {
                    Logger.debug(TAG, "Svc connect fail events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectFailData(service);
                    return null;
                }

                Map<String, ?> connectFailEventData = SharedPreferencesHelper.getProcConnectFailData(service);
                if ((connectFailEventData == null) || (connectFailEventData.isEmpty())) {
                    return null;
                }

                if (connectFailEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc connect fail events cleared");
                    SharedPreferencesHelper.clearProcConnectFailData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : connectFailEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 2)) {
                        continue;
                    }

                    String message = info[0];
                    String type = info[1];

                    if ((!Utils.hasText(message)) || (!Utils.hasText(type))) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc connect fail for: {0}, {1}", message, type);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.REENGAGEMENT.toString(),
                            EventTracker.EventType.REENGAGEMENT_CONNECT_FAILED.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, message,
                            type, 0, 0, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect fail events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service connect fail events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getConnectTryEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isReengagementEnabled()) {
                    Logger.debug(TAG, "Svc connect try events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectTryData(service);
                    return null;
                }

                Map<String, ?> connectTryEventData = SharedPreferencesHelper.getProcConnectTryData(service);
                if ((connectTryEventData == null) || (connectTryEventData.isEmpty())) {
                    return null;
                }

                if (connectTryEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc connect try events cleared");
                    SharedPreferencesHelper.clearProcConnectTryData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : connectTryEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 1)) {
                        continue;
                    }

                    String type = info[0];

                    if (!Utils.hasText(type)) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc connect try for: {0}", type);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.REENGAGEMENT.toString(),
                            EventTracker.EventType.REENGAGEMENT_CONNECT_TRY.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, type,
                            "", 0, 0, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect try events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service connect try events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getConnectSuccessEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isReengagementEnabled()) {
                    Logger.debug(TAG, "Svc connect success events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectSuccessData(service);
                    return null;
                }

                Map<String, ?> connectSuccessEventData = SharedPreferencesHelper.getProcConnectSuccessData(service);
                if ((connectSuccessEventData == null) || (connectSuccessEventData.isEmpty())) {
                    return null;
                }

                if (connectSuccessEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc connect success events cleared");
                    SharedPreferencesHelper.clearProcConnectSuccessData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : connectSuccessEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 4)) {
                        continue;
                    }

                    String type = info[0];
                    String message = info[1];
                    String session = info[2];
                    String redirectUrl = info[3];

                    if ((!Utils.hasText(type)) || (!Utils.hasText(message))) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc connect success for: {0}", type);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.REENGAGEMENT.toString(),
                            EventTracker.EventType.REENGAGEMENT_CONNECT_SUCCEEDED.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            message, "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, type,
                            session, 0, 0, redirectUrl, "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect success events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service connect success events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getConnectSwitchEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isReengagementEnabled()) {
                    Logger.debug(TAG, "Svc connect switch events disabled, clear");
                    SharedPreferencesHelper.clearProcConnectSwitchData(service);
                    return null;
                }

                Map<String, ?> connectSwitchEventData = SharedPreferencesHelper.getProcConnectSwitchData(service);
                if ((connectSwitchEventData == null) || (connectSwitchEventData.isEmpty())) {
                    return null;
                }

                if (connectSwitchEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc connect switch events cleared");
                    SharedPreferencesHelper.clearProcConnectSwitchData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : connectSwitchEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length < 1)) {
                        continue;
                    }

                    String message = info[0];
                    String connectMiss = info.length > 1 ? info[1] : "";

                    if (!Utils.hasText(message)) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc connect switch for: {0}, {1}", message, connectMiss);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.REENGAGEMENT.toString(),
                            EventTracker.EventType.REENGAGEMENT_CONNECT_SWITCH.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", message, "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, "",
                            "", 0, 0, connectMiss, "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service connect switch events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service connect switch events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getWhiteListEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isReengagementExtrasEnabled()) {
                    Logger.debug(TAG, "Svc white list events disabled, clear");
                    SharedPreferencesHelper.clearProcWhiteListData(service);
                    return null;
                }

                Map<String, ?> whiteListEventData = SharedPreferencesHelper.getProcWhiteListData(service);
                if ((whiteListEventData == null) || (whiteListEventData.isEmpty())) {
                    return null;
                }

                if (whiteListEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc white list events cleared");
                    SharedPreferencesHelper.clearProcWhiteListData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : whiteListEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 3)) {
                        continue;
                    }

                    String message = info[0];
                    String path = info[1];
                    String timestampExtra = info[2];

                    if ((!Utils.hasText(message)) || (!Utils.hasText(path)) || (!Utils.hasText(timestampExtra))) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc white list for: {0}, {1}, {2}", message, path, timestampExtra);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.REENGAGEMENT_EXTRAS.toString(),
                            EventTracker.EventType.REENGAGEMENT_WHITELIST_FILE.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", message, "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, path,
                            timestampExtra, 0, 0, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service white list events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service white list events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getReEnabledEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isReengagementExtrasEnabled()) {
                    Logger.debug(TAG, "Svc re enabled events disabled, clear");
                    SharedPreferencesHelper.clearProcReEnabledData(service);
                    return null;
                }

                Map<String, ?> reEnabledEventData = SharedPreferencesHelper.getProcReEnabledData(service);
                if ((reEnabledEventData == null) || (reEnabledEventData.isEmpty())) {
                    return null;
                }

                if (reEnabledEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc re enabled events cleared");
                    SharedPreferencesHelper.clearProcReEnabledData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : reEnabledEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    boolean value = (Boolean) eventData.getValue();

                    Logger.debug(TAG, "Sending svc re enabled for: {0}", value);
                    long eventTimestamp = Long.parseLong(timestamp);
                    EventTracker.EventType eventType = EventTracker.EventType.REENGAGEMENT_ENABLED;
                    if (!value) {
                        eventType = EventTracker.EventType.REENGAGEMENT_DISABLED;
                    }

                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.REENGAGEMENT_EXTRAS.toString(),
                            eventType.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, "",
                            "", 0, 0, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service re enabled events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service re enabled events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private void addNotificationEvent(String source, long amount, boolean reengageEvent, boolean sent, String cause) {
            addNotificationEventDetailed(source, amount, reengageEvent, sent, false, cause);
        }

        private void addNotificationEventDetailed(String source, long amount, boolean reengageEvent, boolean sent, boolean lightReason, String cause) {
            if (scheduler.isClientServiceEnabled()) {
                Logger.debug(TAG, "Adding client svc notification event for: {0}, {1}, {2}, {3}, {4}, {5}", source, amount, reengageEvent, sent, lightReason, cause);
                String value = source + ";" + String.valueOf(amount) + ";" +
                        String.valueOf(reengageEvent) + ";" +
                        String.valueOf(sent) + ";" +
                        String.valueOf(lightReason) + ";" + cause;
                SharedPreferencesHelper.addProcNotificationEventData(service, value);
            }
        }

        private List<TrackingEvent> getNotificationEvents() {
            List<TrackingEvent> events = null;
            try {
                if (!scheduler.isClientServiceEnabled()) {
                    Logger.debug(TAG, "Svc notification events disabled, clear");
                    SharedPreferencesHelper.clearProcNotificationEventData(service);
                    return null;
                }

                Map<String, ?> notificationEventData = SharedPreferencesHelper.getProcNotificationEventData(service);
                if ((notificationEventData == null) || (notificationEventData.isEmpty())) {
                    return null;
                }

                if (notificationEventData.size() > 5000) {
                    Logger.debug(TAG, "Svc notification events cleared");
                    SharedPreferencesHelper.clearProcNotificationEventData(service);
                    return null;
                }

                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }

                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                events = new ArrayList<TrackingEvent>(100);
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                int count = 0;
                for (Map.Entry<String, ?> eventData : notificationEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length < 5)) {
                        continue;
                    }

                    String source = info[0];
                    String amount = info[1];
                    String reengage = info[2];
                    String sent = info[3];
                    String lightReason = info[4];
                    String cause = info.length == 6 ? info[5] : "";

                    if ((!Utils.hasText(source)) || (!Utils.hasText(amount)) || (!Utils.hasText(reengage)) || (!Utils.hasText(sent)) || (!Utils.hasText(lightReason))) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending svc notification for: {0}, {1}, {2}, {3}, {4}, {5}", source, amount, reengage, sent, lightReason, cause);
                    long eventTimestamp = Long.parseLong(timestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.CLIENT_SERVICE.toString(),
                            EventTracker.EventType.CLIENT_SERVICE_NOTIFICATION.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            source, cause, "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, amount,
                            reengage, lightReason.equals("true") ? 1 : 0, 0, sent, "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                    count++;
                    if (count > 100) {
                        break;
                    }
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare service notification events: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to prepare service notification events: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private List<TrackingEvent> getPublisherSessionEvents() {
            List<TrackingEvent> events = null;
            try {
                Map<String, ?> publisherSessionEventData = SharedPreferencesHelper.getProcPublisherSessionEventData(service);
                if ((publisherSessionEventData == null) || (publisherSessionEventData.isEmpty())) {
                    return null;
                }

                events = new ArrayList<TrackingEvent>();
                long lastSeqNo = SharedPreferencesHelper.getProcEventSeqNum(service);
                String appVersion = "";
                try {
                    PackageInfo packageInfo = service.getPackageManager().getPackageInfo(service.getPackageName(), 0);
                    appVersion = packageInfo.versionName;
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to get app version" + e.getMessage());
                }
                int connectionType = Utils.isBroadbandNetwork(service) ? 2 : 1;
                for (Map.Entry<String, ?> eventData : publisherSessionEventData.entrySet()) {
                    String timestamp = eventData.getKey();
                    String value = (String) eventData.getValue();
                    String[] info = value.split(";");

                    if ((info == null) || (info.length != 4)) {
                        continue;
                    }

                    String sessionData = info[0];
                    String startTimestamp = info[1];
                    String endTimestamp = info[2];
                    String metricsEvent = info[3];

                    if ((!Utils.hasText(sessionData)) || (!Utils.hasText(startTimestamp)) || (!Utils.hasText(endTimestamp)) || (!Utils.hasText(metricsEvent))) {
                        continue;
                    }

                    Logger.debug(TAG, "Sending publisher session event: {0}, {1}, {2}, {3}", sessionData, startTimestamp, endTimestamp, metricsEvent);

                    long eventTimestamp = Long.parseLong(timestamp);
                    long startTime = Long.parseLong(startTimestamp);
                    long endTime = Long.parseLong(endTimestamp);
                    TrackingEvent svcEvent = new TrackingEvent(connectionType, Utils.isRooted(), eventTimestamp,
                            AbstractConfiguration.EventGroup.PUBLISHER_SESSION.toString(),
                            EventTracker.EventType.CLIENT_PUBLISHER_SESSION.toString(),
                            Utils.getPlatform(), config.getAdvertisingId(), config.getId(),
                            "", "", "", scheduler.getReportingId(), config.getId(), appVersion,
                            Bee7.LIB_VERSION, Build.VERSION.RELEASE, Build.MODEL, metricsEvent,
                            "", startTime, endTime, "", "",
                            0, -1, -1, -1, -1, "");
                    lastSeqNo += 1;
                    svcEvent.setSequenceNumber(lastSeqNo);
                    events.add(svcEvent);
                }

                SharedPreferencesHelper.saveProcEventSeqNum(service, lastSeqNo);

            } catch (Exception ex) {
                Logger.debug(TAG, "Failed to prepare publisher session event: {0}", ex.getMessage());
                SharedPreferencesHelper.addProcFailEvent(service, "RN Failed to prepare publisher session event: " + ex.getMessage());
                return null;
            }
            return events;
        }

        private void sendPendingEvents() {
            if (!Utils.isOnline(service)) {
                return;
            }

            List<TrackingEvent> events = new ArrayList<TrackingEvent>();

            long retryInterval = config.getRewardingFailedEventRetryInterval();
            long lastSendTimestamp = SharedPreferencesHelper.getClientServiceSendEventTimestamp(service);
            if (System.currentTimeMillis() - lastSendTimestamp < retryInterval) {
                return;
            }

            boolean earnEventsToSend = false;
            List<TrackingEvent> earnEvents = getEarnEvents();
            if ((earnEvents != null) && (!earnEvents.isEmpty())) {
                events.addAll(earnEvents);
                earnEventsToSend = true;
            }

            boolean notificationEventsToSend = false;
            List<TrackingEvent> notificationEvents = getNotificationEvents();
            if ((notificationEvents != null) && (!notificationEvents.isEmpty())) {
                events.addAll(notificationEvents);
                notificationEventsToSend = true;
            }

            boolean procFailToSend = false;
            List<TrackingEvent> procFailEvents = getProcFailEvents();
            if ((procFailEvents != null) && (!procFailEvents.isEmpty())) {
                events.addAll(procFailEvents);
                procFailToSend = true;
            }

            boolean sessionToSend = false;
            List<TrackingEvent> sessionEvents = getSessionEvents();
            if ((sessionEvents != null) && (!sessionEvents.isEmpty())) {
                events.addAll(sessionEvents);
                sessionToSend = true;
            }

            boolean connectFailToSend = false;
            List<TrackingEvent> connectFailEvents = getConnectFailEvents();
            if ((connectFailEvents != null) && (!connectFailEvents.isEmpty())) {
                events.addAll(connectFailEvents);
                connectFailToSend = true;
            }

            boolean connectTryToSend = false;
            List<TrackingEvent> connectTryEvents = getConnectTryEvents();
            if ((connectTryEvents != null) && (!connectTryEvents.isEmpty())) {
                events.addAll(connectTryEvents);
                connectTryToSend = true;
            }

            boolean connectSuccessToSend = false;
            List<TrackingEvent> connectSuccessEvents = getConnectSuccessEvents();
            if ((connectSuccessEvents != null) && (!connectSuccessEvents.isEmpty())) {
                events.addAll(connectSuccessEvents);
                connectSuccessToSend = true;
            }

            boolean connectSwitchToSend = false;
            List<TrackingEvent> connectSwitchEvents = getConnectSwitchEvents();
            if ((connectSwitchEvents != null) && (!connectSwitchEvents.isEmpty())) {
                events.addAll(connectSwitchEvents);
                connectSwitchToSend = true;
            }

            boolean whiteListToSend = false;
            List<TrackingEvent> whiteListEvents = getWhiteListEvents();
            if ((whiteListEvents != null) && (!whiteListEvents.isEmpty())) {
                events.addAll(whiteListEvents);
                whiteListToSend = true;
            }

            boolean reEnabledToSend = false;
            List<TrackingEvent> reEnabledEvents = getReEnabledEvents();
            if ((reEnabledEvents != null) && (!reEnabledEvents.isEmpty())) {
                events.addAll(reEnabledEvents);
                reEnabledToSend = true;
            }

            boolean publisherEventToSend = false;
            List<TrackingEvent> publisherEvents = getPublisherSessionEvents();
            if ((publisherEvents != null) && (!publisherEvents.isEmpty())) {
                events.addAll(publisherEvents);
                publisherEventToSend = true;
            }

            if ((events != null) && (!events.isEmpty())) {
                try {
                    PublisherApi api = new PublisherApi(service, config.getApiKey(), config.getAdvertisingId(), config.getUserAgent(), false);
                    api.setTestVendorId(config.getTestVendorId());
                    api.setPlatform(config.getPlatform());
                    api.setProxyEnabled(config.isProxyEnabled());
                    api.sendTrackingEvents(events, config.getAdvertisingId(), "PUBLISHER", false, config.getStoreId());
                    if (earnEventsToSend) {
                        SharedPreferencesHelper.removeProcEarnEventData(service, earnEvents);
                    }
                    if (notificationEventsToSend) {
                        SharedPreferencesHelper.clearProcNotificationEventData(service);
                    }
                    if (procFailToSend) {
                        SharedPreferencesHelper.clearProcFailEventData(service);
                    }
                    if (sessionToSend) {
                        SharedPreferencesHelper.clearProcSessionEventData(service);
                    }
                    if (connectFailToSend) {
                        SharedPreferencesHelper.clearProcConnectFailData(service);
                    }
                    if (connectTryToSend) {
                        SharedPreferencesHelper.clearProcConnectTryData(service);
                    }
                    if (connectSuccessToSend) {
                        SharedPreferencesHelper.clearProcConnectSuccessData(service);
                    }
                    if (connectSwitchToSend) {
                        SharedPreferencesHelper.clearProcConnectSwitchData(service);
                    }
                    if (reEnabledToSend) {
                        SharedPreferencesHelper.clearProcReEnabledData(service);
                    }
                    if (whiteListToSend) {
                        SharedPreferencesHelper.clearProcWhiteListData(service);
                    }
                    if (publisherEventToSend) {
                        SharedPreferencesHelper.clearProcPublisherSessionEventData(service);
                    }
                } catch (Exception e) {
                    Logger.debug(TAG, "Failed to send service events: {0}", e.getMessage());
                    SharedPreferencesHelper.addProcFailEvent(service, "RS Failed to send service events: " + e.getMessage());
                }
            }

            SharedPreferencesHelper.saveClientServiceSendEventTimestamp(service);
        }

        private boolean isUserActive() {
            return powerManager.isScreenOn() && !keyguardManager.inKeyguardRestrictedInputMode();
        }

        private void rewardApp(String app, RewardingManager.RandomReward reward, boolean reengageSuspended, boolean forceNoRewards) {
            if (reward.valid) {
                if ((!reengageSuspended) && (!forceNoRewards) && (!scheduler.areNotificationsDisabled())) {
                    sendRewardBroadcast(reward.source, reward.points, reward.hidden, reward.filterByMax);
                }

                addEarnEvent(reward.source, reward.points, reward.hidden);
                if ((config.isNotificationsEnabled())
                        && (!app.equals(config.getId()))
                        && (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                        && (!reengageSuspended)
                        && (!scheduler.areNotificationsDisabled())) {
                    NotificationHelper.showNotificationWithCount(service, reward.source, config, !forceNoRewards, reward.filterByMax, reward.points);
                    rewardedApps.put(reward.source, Long.valueOf(System.currentTimeMillis()));
                    addNotificationEventDetailed(reward.source, reward.points, reward.hidden, reward.sent, reward.lightReason, "");
                } else if (config.isNotificationsEnabled()) {
                    String reason = "phonecall";
                    if (reengageSuspended) {
                        reason = "suspended";
                    } else if (app.equals(config.getId())) {
                        reason = "publisher";
                    } else if (scheduler.areNotificationsDisabled()) {
                        reason = "noNotifications";
                    }
                    addNotificationEventDetailed(reward.source, reward.points, reward.hidden, reward.sent, reward.lightReason, reason);
                }
            }
        }

        private boolean hasPendingNotifications() {
            return !rewardedApps.isEmpty();
        }
    }
}
