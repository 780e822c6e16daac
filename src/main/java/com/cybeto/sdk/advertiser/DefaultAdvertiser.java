/*
 * Implements Advertiser on top of AbstractBee7, driving an AdvertiserWorker and a RewardedSession
 * through the base class state machine. start runs on the main thread, builds the worker and, if
 * needed, resolves the advertising ID asynchronously before startWorker loads the saved session
 * and configuration. Without a saved configuration the state becomes START_PENDING until a fetch
 * moves it to STARTED or START_FAILED, and resume retries from START_FAILED. Reward calls require
 * the enabled state, which is recomputed from the configuration and whether the publisher app is
 * installed; becoming disabled clears the accumulated reward.
 */
package com.cybeto.sdk.advertiser;

import android.util.Pair;

import com.cybeto.sdk.common.AbstractBee7;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;

/**
 * Default module implementation
 */
public final class DefaultAdvertiser extends AbstractBee7<AdvertiserConfiguration, AdvertiserWorker> implements Advertiser {

    /**
     * True from the worker.claimReward call until its cancel, finish or error callback; while set,
     * both startOrResumeRewardedSession and claimReward throw.
     */
    private boolean claiming;

    /**
     * Stays null until a loadState callback or a resume in START_FAILED creates it; clearReward
     * replaces it with a fresh session.
     */
    private RewardedSession rewardSession;

    /**
     * Set by start and resume and passed by pause as the start time of the app session event, so
     * each reported session spans the last resume to the pause.
     */
    private long lastResumeTime = 0;

    @Override
    public void start(final TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
        Utils.ensureMainThread();
        ensureNotStarted();

        if (Utils.isDevBackendEnabled(getContext())) {
            Logger.setLevel(Logger.Level.DEBUG);
        }

        lastResumeTime = System.currentTimeMillis();

        setState(State.INIT);

        if (feedback != null) feedback.onStart();

        worker = new AdvertiserWorker();
        worker.setContext(getContext());
        worker.setApiKey(getApiKey());
        worker.setProxyEnabled(isProxyEnabled());
        worker.init();

        // With no advertising ID yet, it is fetched asynchronously. Each terminal callback
        // (cancel, finish, error) still calls startWorker, so startup continues without an ID.
        if (!Utils.hasText(getAdvertisingId())) {
            fetchAdvertisingInfo(false, new TaskFeedback<Boolean>() {
                @Override
                public void onStart() {
                    // ignore
                }

                @Override
                public void onCancel() {
                    Logger.warn(logTag, "No advertising ID");
                    startWorker(feedback);
                }

                @Override
                public void onResults(Boolean value) {
                }

                @Override
                public void onFinish(Boolean result) {
                    // The worker receives the ID and opt-out flag only when the lookup reports
                    // true; otherwise it starts without them.
                    if (result) {
                        worker.setAdvertisingId(getAdvertisingId());
                        worker.setAdvertisingOptOut(getAdvertisingOptOut());
                    } else {
                        Logger.warn(logTag, "Empty advertising ID");
                    }
                    startWorker(feedback);
                }

                @Override
                public void onError(Exception ex) {
                    // we just log the error here
                    Logger.warn(logTag, "No advertising ID, error {0}", ex);
                    startWorker(feedback);
                }
            });
        } else {
            worker.setAdvertisingId(getAdvertisingId());
            worker.setAdvertisingOptOut(getAdvertisingOptOut());
            startWorker(feedback);
        }
    }

    /**
     * Runs after the advertising ID step: marks START, lets the base class start, copies test
     * vendor ID and platform into the worker, then asynchronously loads the persisted session and
     * configuration.
     */
    private void startWorker(final TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
        setState(State.START);

        super.start(feedback);

        worker.setTestVendorId(getTestVendorId());
        worker.setPlatform(getPlatform());
        worker.initEventTracker();

        worker.loadState(new TaskFeedback<Pair<RewardedSession, AdvertiserConfiguration>>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onCancel() {
                // START_FAILED is the state that resume later uses to retry the configuration
                // fetch.
                setState(State.START_FAILED);

                if (feedback != null) feedback.onCancel();
            }

            @Override
            public void onResults(Pair<RewardedSession, AdvertiserConfiguration> value) {
            }

            @Override
            public void onFinish(Pair<RewardedSession, AdvertiserConfiguration> result) {
                // A null result means nothing usable was stored. A fresh started session is
                // created, and the caller's feedback is handed to the fetch, so the caller hears
                // the outcome only when the configuration arrives.
                if (result == null) {
                    // we have no config
                    setState(State.START_PENDING);
                    rewardSession = new RewardedSession();
                    rewardSession.start();
                    checkAndFetchNewConfig(feedback);
                } else {
                    // With a stored configuration the caller is answered at once with the enabled
                    // state, and the refresh runs in the background with no feedback.
                    setState(State.STARTED);
                    rewardSession = result.first;
                    if (rewardSession == null) {
                        rewardSession = new RewardedSession();
                        rewardSession.start();
                    }
                    setConfig(result.second);
                    boolean isStateChanged = refreshEnabledState();
                    if (feedback != null) feedback.onFinish(isEnabled());
                    if (isStateChanged) notifyEnableListeners();
                    checkAndFetchNewConfig(null);
                    // checkAndFetchNewConfig is asynchronous, so the worker gets the configuration
                    // already held; a fetched one reaches it later through the fetch callback.
                    worker.setConfig(getConfig());
                    worker.startTasks();
                }
            }

            @Override
            public void onError(Exception ex) {
                // A load error is handled like a missing configuration: a new session is created
                // and the state waits on the fetch.
                setState(State.START_PENDING);
                rewardSession = new RewardedSession();
                checkAndFetchNewConfig(feedback);
            }
        });
    }

    @Override
    public void stop() {
        // If start never created a worker, only the base class is stopped. Otherwise the session
        // is paused first, which persists it, and then the worker shuts down.
        super.stop();
        if (worker == null) {
            Logger.debug(logTag, "No worker");
            return;
        }
        pauseRewardedSession();
        worker.shutdown();
    }

    @Override
    public void resume() {
        super.resume();
        // Restarts the timing window that pause reports as an app session.
        lastResumeTime = System.currentTimeMillis();
        if (getConfig() != null) {
            // we have some configuration
            if (refreshEnabledState()) {
                notifyEnableListeners();
            }
            checkAndFetchNewConfig(null);
            worker.setConfig(getConfig());
            worker.startTasks();
        } else {
            Logger.debug(logTag, "No configuration");
            // Without a configuration only START_FAILED triggers work; the other states are logged
            // and left as they are.
            switch (getState()) {
                case NONE:
                    Logger.debug(logTag, "Not legal state NONE on resume");
                    break;

                case INIT:
                    Logger.debug(logTag, "INIT state in resume");
                    break;

                case INIT_FAILED:
                    Logger.debug(logTag, "INIT_FAILED state in resume");
                    break;

                case START:
                    Logger.debug(logTag, "START state in resume");
                    break;

                case START_FAILED:
                    Logger.debug(logTag, "START_FAILED state in resume");
                    if (rewardSession == null) {
                        rewardSession = new RewardedSession();
                    }
                    // A rejected worker is not asked for a configuration again.
                    if (worker != null && worker.isRejected()) {
                        break;
                    }
                    checkAndFetchNewConfig(new TaskFeedback<Boolean>() {
                        @Override
                        public void onStart() {
                            // The state becomes START_PENDING only once a fetch actually starts,
                            // so the fetch callbacks can then move it to STARTED or START_FAILED.
                            setState(State.START_PENDING);
                        }

                        @Override
                        public void onCancel() {
                            Logger.warn(logTag, "No configuration available");
                        }

                        @Override
                        public void onResults(Boolean value) {
                        }

                        @Override
                        public void onFinish(Boolean value) {
                            Logger.debug(logTag, "Fetched configuration after resume");
                        }

                        @Override
                        public void onError(Exception ex) {
                            Logger.warn(logTag, ex, "Failed to get configuration");
                        }
                    });
                    break;

                case START_PENDING:
                    Logger.debug(logTag, "START_PENDING state in resume");
                    break;

                case STARTED:
                    Logger.error(logTag, "Not legal state STARTED on resume without configuration");
                    break;

                default:
                    // do nothing
            }
        }
    }

    @Override
    public void pause() {
        super.pause();

        pauseRewardedSession();

        if (worker != null) {
            if (getConfig() != null && getConfig().isEnabled()) {
                worker.fireAppSessionEvent(getConfig().getPublisher().getApplicationId(), lastResumeTime, System.currentTimeMillis());
            }
        }
    }

    /**
     * Fetches only when the current configuration is expired. Otherwise it returns immediately and
     * the given feedback receives no callback at all, so callers cannot rely on it firing.
     */
    private void checkAndFetchNewConfig(final TaskFeedback<Boolean> feedback) {
        Logger.debug(logTag, "checkAndFetchNewConfig()");
        if (!isConfigExpired()) {
            Logger.debug(logTag, "No refresh time");
            return;
        } else {
            worker.fetchConfiguration(getConfig(), new TaskFeedback<AdvertiserConfiguration>() {
                @Override
                public void onStart() {
                    if (feedback != null) feedback.onStart();
                }

                @Override
                public void onCancel() {
                    // State changes happen only from START_PENDING, so background refreshes while
                    // STARTED never change the state.
                    if (getState() == State.START_PENDING) {
                        setState(State.START_FAILED);
                    }
                    if (feedback != null) feedback.onCancel();
                }

                @Override
                public void onResults(AdvertiserConfiguration value) {
                }

                @Override
                public void onFinish(AdvertiserConfiguration result) {
                    if (getState() == State.START_PENDING) {
                        setState(State.STARTED);
                    }
                    // The new configuration is stored here and in the worker before the enabled
                    // state is recomputed. Feedback gets the resulting isEnabled value, and
                    // listeners are notified only if it changed.
                    setConfig(result);
                    worker.setConfig(result);
                    boolean isStateChanged = refreshEnabledState();
                    if (feedback != null) feedback.onFinish(isEnabled());
                    if (isStateChanged) notifyEnableListeners();
                }

                @Override
                public void onError(Exception ex) {
                    if (getState() == State.START_PENDING) {
                        setState(State.START_FAILED);
                    }
                    if (feedback != null) feedback.onError(ex);
                }
            });
        }
    }

    @Override
    public boolean startOrResumeRewardedSession() throws NotEnabledException, RewardedSessionException {
        Utils.ensureMainThread();
        ensureEnabled();
        // Resuming is refused while a claim is pending, so points cannot be added to a reward that
        // is about to be cleared.
        if (claiming) {
            throw new RewardedSessionException("Claiming in progress");
        }
        Logger.debug(logTag, "startOrResumeRewardedSession()");
        return rewardSession.resume();
    }

    /**
     * Does not require the enabled state, because stop and pause call it; the session is saved
     * only when pause reports it actually paused.
     */
    @Override
    public boolean pauseRewardedSession() {
        Utils.ensureMainThread();
        Logger.debug(logTag, "pauseRewardedSession()");
        if (rewardSession == null) {
            Logger.debug(logTag, "No session");
            return false;
        }
        boolean paused = rewardSession.pause();
        if (paused) worker.saveSession(rewardSession);
        return paused;
    }

    @Override
    public Reward endRewardedSession(int points) throws NotEnabledException, RewardedSessionException {
        Utils.ensureMainThread();
        ensureEnabled();
        Logger.debug(logTag, "endRewardedSession({0})", points);
        // A session that never ran after enabling is only logged here, and ending it still goes
        // ahead.
        if (rewardSession.isFirstRun()) {
            Logger.debug(logTag, "NOTICE: rewarded session not initialized after advertiser was enabled");
        }
        rewardSession.pause();
        // The reward is computed from this task's points alone, and its timestamp is saved before
        // the session is ended.
        Reward reward = getVirtualReward(points);
        worker.saveRewardTimestamp(reward, getConfig().getCampaignId());
        try {
            rewardSession.endSession(points);
        } catch (RewardedSessionException ex) {
            // The message depends on whether the session accumulated any time, zero or otherwise.
            // The failure is recorded with the reward, then a new exception carrying that message
            // is thrown.
            String err = rewardSession.getSessionTime() == 0
                    ? "Invalid session state: 1"
                    : "Invalid session state: 2";
            Logger.error(logTag, ex, "{0}", err);
            worker.saveRewardEvent(reward, err, getConfig().getCampaignId());
            throw new RewardedSessionException(err);
        }
        // On success the updated session is persisted with the reward, and the return value covers
        // the session's total points, not just this task.
        worker.saveSessionWithReward(rewardSession, reward, getConfig().getCampaignId());
        return getAccumulatedReward();
    }

    @Override
    public Reward getAccumulatedReward() throws NotEnabledException {
        Utils.ensureMainThread();
        ensureEnabled();

        Reward reward = getVirtualReward(rewardSession.getTotalPoints());
        Logger.debug(logTag, "{0}", reward);
        return reward;
    }

    @Override
    public Reward getVirtualReward(int points) throws NotEnabledException {
        Utils.ensureMainThread();
        ensureEnabled();

        AdvertiserConfiguration.Publisher publisher = getConfig().getPublisher();
        boolean capped = false;
        // Points are scaled, then capped, then converted, and each cast truncates toward zero.
        // Example: 100 points with factor 1.5 gives 150; a cap of 120 lowers it to 120 and sets
        // capped; an exchange rate of 2.5 yields 300 local points.
        int bee7Points = (int) (points * getConfig().getAdjustFactor());
        int cap = publisher.getMaxPointsPerReward();
        if (bee7Points > cap) {
            Logger.debug(logTag, "Capping reward {0} to {1}", bee7Points, cap);
            bee7Points = cap;
            capped = true;
        }
        int localPoints = (int) (bee7Points * publisher.getExchangeRate());
        Reward reward = new Reward(bee7Points, localPoints, publisher.getApplicationId(), publisher.getName(), publisher.getAssets().getL10nNames(),
                publisher.getShortName(), publisher.getAssets().getL10nShortNames(), publisher.getDescription(), publisher.getAssets().getL10nDescriptions(),
                publisher.getAssets().getSizeIconUrls(), publisher.getVirtualCurrencyName(), publisher.getAssets().getL10nVcNames(), publisher.getAssets().getSizeVcIconUrls(), capped,
                getConfig().getCampaignId());
        Logger.debug(logTag, "{0}", reward);
        return reward;
    }

    @Override
    public void clearReward() throws NotEnabledException {
        Utils.ensureMainThread();
        // Only needs a started worker, not the enabled state, because refreshEnabledState calls it
        // while disabling.
        Preconditions.checkState(worker != null, "Not started");
        Logger.debug(logTag, "clearReward()");
        // The replacement session is not started, and persisting it discards the accumulated
        // points.
        rewardSession = new RewardedSession();
        worker.saveSession(rewardSession);
    }

    @Override
    public Reward claimReward(TaskFeedback<Reward> feedback) throws NotEnabledException, ClaimRewardException {
        Utils.ensureMainThread();
        ensureEnabled();
        Logger.debug(logTag, "claimReward()");
        // A claim requires an inactive session and a non-zero total. The reward is computed before
        // the request and returned at once, independent of the outcome.
        if (rewardSession.isActive()) {
            throw new ClaimRewardException("Rewarded session in progress. Must be ended");
        }
        if (claiming) {
            throw new ClaimRewardException("Claiming already in progress");
        }
        Reward reward = getAccumulatedReward();
        int bee7Points = reward.getBee7Points();
        if (bee7Points == 0) {
            throw new ClaimRewardException("Empty reward");
        }
        claiming = true;
        worker.claimReward(bee7Points, getConfig().getPublisher(), getConfig().getRewardStrategy(), new TaskFeedback<Void>() {
            @Override
            public void onStart() {
                if (feedback != null) feedback.onStart();
            }

            @Override
            public void onCancel() {
                claiming = false;
                if (feedback != null) feedback.onCancel();
            }

            @Override
            public void onResults(Void value) {
            }

            @Override
            public void onFinish(Void value) {
                // The session is cleared only after the worker reports success; on cancel or error
                // the points remain, so the claim can be retried.
                clearReward();
                claiming = false;
                if (feedback != null) feedback.onFinish(reward);
            }

            @Override
            public void onError(Exception ex) {
                claiming = false;
                if (feedback != null) feedback.onError(ex);
            }
        });
        return reward;
    }

    @Override
    protected boolean refreshEnabledState() {
        // Enabled requires both an enabled configuration and an installed publisher app; a null
        // configuration counts as disabled.
        boolean enabled = getConfig() == null ? false : getConfig().isEnabled();
        if (enabled && !isPublisherInstalled()) {
            Logger.debug(logTag, "Publisher is not installed");
            enabled = false;
        }
        boolean isStateChanged = changeEnabled(enabled);
        if (!isStateChanged) {
            return false;
        }
        // Clearing happens only on a transition to disabled, never on a repeated disabled check.
        if (!isEnabled()) {
            clearReward();
        }
        return isStateChanged;
    }

    private void ensureEnabled() {
        if (!isEnabled()) throw new NotEnabledException("Advertiser must be enabled");
    }

    /**
     * Returns false when the configuration, the publisher or its application ID is missing, before
     * asking the package manager.
     */
    protected boolean isPublisherInstalled() {
        if (getConfig() == null) return false;
        if (getConfig().getPublisher() == null) return false;
        String pubApplicationId = getConfig().getPublisher().getApplicationId();
        if (pubApplicationId == null) return false;
        return Utils.isAppInstalled(getContext(), pubApplicationId);
    }

    @Override
    public void setTestVendorId(String testVendorId) {
        super.setTestVendorId(testVendorId);
        // Before start creates the worker only the stored value changes; startWorker later copies
        // it into the worker.
        if (worker != null) {
            worker.setTestVendorId(super.getTestVendorId());
        }
    }
}
