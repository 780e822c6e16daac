/*
 * Runs the advertiser side on the SdkService base: a state database named advertiser.db, config
 * fetches through ConfigFetcher, the saved rewarded session, event tracking and reward claims.
 * init must run first, because it sets the database and state store that initialize, loadState and
 * saveValue use. Database writes and tracker calls are posted to the base class's handler, and
 * loadState reports back through a HandlerTaskFeedbackWrapper. The base fetchConfig calls toJson
 * and then parseConfig. claimReward instead runs on the caller's thread and posts only its
 * tracking.
 */
package com.cybeto.sdk.advertiser;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration.DeliveryMode;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.ExpiredValueException;
import com.cybeto.sdk.common.PersistentStateStore;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.SdkService;
import com.cybeto.sdk.common.StateDatabaseHelper;
import com.cybeto.sdk.common.storage.DatabaseOperation;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import org.json.JSONObject;

/**
 * The advertiser's background worker, as PublisherWorker is to the publisher: stored state, config
 * fetches, the saved rewarded session, tracked events and reward claims.
 */
final class AdvertiserWorker extends SdkService<AdvertiserConfiguration> {

    /**
     * Its value has the form "points sessionTime", written by saveSession and split again by
     * loadSession.
     */
    private static final String SESSION_KEY = "rewardedSession";
    private static final String REWARD_TIMESTAMP_KEY = "rewardTimestamp";

    private ConfigFetcher configFetcher;
    /**
     * Set when the backend rejects the API key and never cleared; volatile so that reads on other
     * threads see the write.
     */
    private volatile boolean rejected;
    /**
     * Set by setConfig; startTasks passes it on, and claimReward reads its campaign id, using 0
     * when it is null.
     */
    private volatile AdvertiserConfiguration config;

    public void init() {
        Logger.debug(logTag, "Init...");
        // Version 5 of advertiser.db, opened with the API key.
        StateDatabaseHelper database = new StateDatabaseHelper(getContext(), "advertiser.db", 5, getApiKey()) {
        };
        setDatabase(database);
        setStateStore(new PersistentStateStore(database) {
        });
        // Runs only after the database and state store are set.
        initialize("AdvertiserWorker");
    }

    @Override
    public void initEventTracker() {
        // Built and registered as the backend communication before the base tracker setup runs.
        configFetcher = new ConfigFetcher(getContext(), getApiKey(), userAgent, getAdvertisingOptOut());
        configFetcher.setToken(getTestVendorId());
        configFetcher.setPlatform(platform);
        configFetcher.setDebugMode(isProxyEnabled());
        setBackendCommunication(configFetcher);
        super.initEventTracker();
        // Tracks events under this app's package name.
        eventTracker.setAdvertiserId(getContext().getPackageName());
    }

    /**
     * Gives the stored config with the saved session (null when none was saved), or null when no
     * config is stored.
     */
    public void loadState(TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>> feedback) {
        final HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>> wrapper =
                new HandlerTaskFeedbackWrapper<Pair<RewardedSession, AdvertiserConfiguration>>(feedback);
        handler.post(new Runnable() {
            @Override
            public void run() {
                wrapper.onStart();
                AdvertiserConfiguration config;
                RewardedSession session;
                try {
                    // Any load failure, including ExpiredValueException from loadSession, ends in
                    // onError without applying event settings.
                    config = loadStoredConfig();
                    session = loadSession();
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error loading state");
                    wrapper.onError(e);
                    return;
                }
                // With no stored config the result is null, even if a session was saved.
                if (config == null) {
                    wrapper.onFinish(null);
                    return;
                }
                applyEventSettings(config);
                wrapper.onFinish(new Pair<RewardedSession, AdvertiserConfiguration>(session, config));
            }
        });
    }

    public void setConfig(AdvertiserConfiguration config) {
        this.config = config;
    }

    /**
     * Pings the backend if the HTTP fallback is stale and sends the stored events.
     */
    public void startTasks() {
        pingServerIfStale(config);
        refresh();
    }

    public void shutdown() {
        close();
    }

    public boolean isRejected() {
        return rejected;
    }

    public void fetchConfiguration(AdvertiserConfiguration oldConfig, TaskFeedback<AdvertiserConfiguration> feedback) {
        fetchConfig(oldConfig, feedback);
    }

    @Override
    protected JSONObject toJson(AdvertiserConfiguration oldConfig) throws Exception {
        // Sends the old config's timestamp, or 0 when there is none.
        long timestamp = oldConfig == null ? 0 : oldConfig.getConfigurationTimestamp();
        try {
            return configFetcher.fetchConfiguration(getAdvertisingId(), timestamp, false, Utils.getStoreId(getContext()));
        } catch (ConfigFetcher.NotFoundException e) {
            Logger.warn(logTag, "API key rejected by the backend");
            rejected = true;
            throw e;
        }
    }

    @Override
    protected AdvertiserConfiguration parseConfig(JSONObject json, long fetchTimestamp) throws Exception {
        return new AdvertiserConfiguration(getContext(), json, fetchTimestamp);
    }

    public void fireAppSessionEvent(final String publisherAppId, final long start, final long end) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackAdvertiserSession(publisherAppId, start, end);
            }
        });
    }

    public void saveSession(RewardedSession session) {
        // 120 points with a session time of 3600000 are stored as "120 3600000".
        saveValue(SESSION_KEY, session.getTotalPoints() + " " + session.getSessionTime());
    }

    public void saveRewardTimestamp(Reward reward, long campaignId) {
        // Stores the current time in milliseconds as a decimal string.
        saveValue(REWARD_TIMESTAMP_KEY, Long.toString(System.currentTimeMillis()));
    }

    public void saveRewardEvent(final Reward reward, final String error, final long campaignId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackEarnFailed(reward, error, campaignId);
            }
        });
    }

    /**
     * saveSession queues its write before the earn event is posted, so the handler runs the write
     * first.
     */
    public void saveSessionWithReward(RewardedSession session, final Reward reward, final long campaignId) {
        saveSession(session);
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackEarn(reward, campaignId);
            }
        });
    }

    /**
     * Hands signed claim data for the points to the installed publisher app: LOCAL_SYNC opens it on
     * its start URI, LOCAL_ASYNC broadcasts to it. Other delivery modes are refused.
     */
    public void claimReward(int points, AdvertiserConfiguration.Publisher publisher, DeliveryMode mode, TaskFeedback<Void> feedback) {
        // Feedback is called directly on the caller's thread, unlike loadState.
        feedback.onStart();
        // The campaign comes from the worker's current config, not from the publisher argument.
        final Reward reward = new Reward(points, publisher.getApplicationId(), config == null ? 0 : config.getCampaignId());
        try {
            if (!Utils.isAppInstalled(getContext(), publisher.getApplicationId())) {
                // Checked before the delivery mode, so a missing publisher app is reported even
                // when the mode is also unsupported.
                throw new ClaimRewardNotInstalledException("Publisher " + publisher.getApplicationId() + " not installed", reward);
            }
            if (mode != DeliveryMode.LOCAL_SYNC && mode != DeliveryMode.LOCAL_ASYNC) {
                throw new ClaimRewardStrategyMismatchException("Unsupported reward strategy " + mode, reward);
            }
            ClaimData claimData = new ClaimData(getContext().getPackageName(), publisher.getApplicationId(), points);
            // The last argument is true only for LOCAL_ASYNC.
            ClaimData.deliver(getContext(), publisher.getApplicationId(), publisher.getStartUri(),
                    claimData.toJson().toString(), mode == DeliveryMode.LOCAL_ASYNC);
        } catch (final Exception e) {
            Logger.error(logTag, e, "Failed to claim reward");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    eventTracker.trackClaimFailed(reward, e.getMessage());
                }
            });
            feedback.onError(e);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackClaim(reward, true);
            }
        });
        feedback.onFinish(null);
    }

    /**
     * Returns at once; the replace runs later on the handler, inside a transaction.
     */
    private void saveValue(final String key, final String value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getDatabase().runInTransaction(new DatabaseOperation<Void>() {
                    @Override
                    public Void execute(SQLiteDatabase db) {
                        getDatabase().getStateTable().replaceValue(db, key, value);
                        return null;
                    }
                });
            }
        });
    }

    // Only on the worker thread.
    private RewardedSession loadSession() {
        Pair<String, Boolean> value = getDatabase().runInTransaction(new DatabaseOperation<Pair<String, Boolean>>() {
            @Override
            public Pair<String, Boolean> execute(SQLiteDatabase db) {
                return getDatabase().getStateTable().getValue(db, SESSION_KEY, true);
            }
        });
        // null means no session was ever saved.
        if (value == null) {
            return null;
        }
        // A stored value whose flag is false is reported as expired instead of being parsed.
        if (!value.second) {
            throw new ExpiredValueException();
        }
        // "120 3600000" gives 120 points and a session time of 3600000, and the new session is
        // marked false.
        String[] parts = value.first.split(" ");
        return new RewardedSession(Integer.parseInt(parts[0]), Long.parseLong(parts[1]), false);
    }

    @Override
    protected void onPlayServicesError(int error) {
        Logger.warn(logTag, "Google Play services not available: {0}", error);
    }

    @Override
    public String getSdkName() {
        // The base user agent followed by " Advertiser/" and the library version.
        return userAgent + " Advertiser/" + Bee7.LIB_VERSION;
    }
}
