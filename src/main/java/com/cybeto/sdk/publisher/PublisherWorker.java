/*
 * Runs the publisher side of the SDK on top of SdkService: it loads and saves the stored
 * configuration, refreshes it with the set of installed advertiser packages, starts app offers,
 * claims rewards and forwards tracking events. Many public methods post a Runnable to the
 * inherited handler, so that pendingInstallPackages, advertiserPackages, startCancelled and the
 * PendingAppStore are changed from that handler's thread. Results go back through TaskFeedback,
 * often wrapped in HandlerTaskFeedbackWrapper. Starting an offer resolves a click URL through
 * PublisherApi, opens it and records the package as a pending install. Later config refreshes,
 * conversion tracking and reward claims all read that pending set. Reward claiming combines
 * several sources: claim-data URIs, pending-reward preferences, rewarding-click records and server
 * rewards. URI claims are deduplicated by signature in the claimedRewards preferences.
 */
package com.cybeto.sdk.publisher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.AbstractConfiguration.DeliveryMode;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardException;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.ClaimRewardStrategyMismatchException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.SdkService;
import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.tracking.EventTracker;
import com.cybeto.sdk.common.tracking.TrackingEvent;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PendingAppStore.ClickAppType;
import com.cybeto.sdk.publisher.Publisher.AppOfferStartOrigin;
import com.cybeto.sdk.publisher.Publisher.AppOffersType;
import com.cybeto.sdk.publisher.PublisherConfiguration.Advertiser;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryDetail;
import com.cybeto.sdk.publisher.PublisherConfiguration.AppMetricsConfig;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.service.ServiceSessionTracker;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private subclass of SdkService. It uses the inherited handler, eventTracker, logTag and
 * configuration hooks.
 */
final class PublisherWorker extends SdkService {

    private static final String TAG = "PublisherWorker";
    /**
     * Preferences file that maps each claimed claim-data signature to its timestamp, written with
     * putLong. The claim methods read it as prevClaimedRewards, and claimAllRewards prunes it.
     */
    private static final String CLAIMED_REWARDS_PREFS = "claimedRewards";
    /**
     * Preferences file that holds LAST_EVENT_TS, the time of the last GMS failure event that was
     * sent successfully. onPlayServicesError reads it to limit how often it sends.
     */
    private static final String GMS_EVENT_PREFS = "bee7gmsevent";

    /**
     * Age-gate preference. buildConfigRequest sends HAS_PASSED_KEY only when the key exists, and
     * sends null otherwise.
     */
    public static final String AGE_GATE_PREFS = "bee7AgeGate";
    public static final String HAS_PASSED_KEY = "hasPassed";

    /**
     * Variant id preference. buildConfigRequest sends it only when VARIANT_ID_KEY is stored.
     */
    public static final String TEST_VAR_PREFS = "bee7TestVar";
    public static final String VARIANT_ID_KEY = "variantId";

    /**
     * Stored AppOffersType name. It must match an enum constant, because buildConfigRequest parses
     * it with valueOf.
     */
    public static final String OFFERS_TYPE_PREFS = "bee7OffersType";
    public static final String OFFER_TYPE_KEY = "offerType";

    /**
     * Preferences file where postAppMetrics keeps lastSentTS, the time of the last successful
     * metrics upload.
     */
    public static final String STATE_TRACKING_PREFS = "bee7StateTrackingConf";

    /**
     * Database-backed store for the saved configuration, the pending-install ids and the
     * rewarding-click apps of both kinds, SVC and COMMON. It is created in initialize and is also
     * registered as the base class's state store.
     */
    private PendingAppStore rewardingClickStore;
    /** Server API client unique to publisher functionality. */
    private PublisherApi serverClient;

    /** Set of currently installed advertiser app package names. */
    private Set<String> advertiserPackages;

    /** Set of advertiser app package names for which we opened the install page. */
    private final Set<String> pendingInstallPackages = new HashSet<String>();

    /**
     * Builds app-metrics payloads. loadState and postAppMetrics give it the current metrics config
     * before they use it.
     */
    private AppMetricsManager metricsTracker;
    /**
     * The last delayed offer start posted by startLocalAppOffer. It is kept so that
     * cancelPendingStart can remove it from the handler before it runs.
     */
    private Runnable pendingStart;
    /**
     * Set by cancelPendingStart and checked by openAppOffer after click resolution, so a start
     * cancelled mid-request opens nothing. It is reset by each new start and whenever openAppOffer
     * consumes it.
     */
    private boolean startCancelled = false;

    /**
     * Builds the database helper for this API key and hands it, together with the PendingAppStore,
     * to the base class before super.initialize runs. metricsTracker is created here, so it exists
     * before loadState or postAppMetrics use it.
     */
    public void initialize() {
        Logger.debug(logTag, "Init...");
        PublisherDatabaseHelper dbHelper = new PublisherDatabaseHelper(getContext(), getApiKey());
        rewardingClickStore = new PendingAppStore(dbHelper);
        setDatabase(dbHelper);
        setStateStore(rewardingClickStore);
        metricsTracker = new AppMetricsManager(getContext(), false);
        super.initialize(TAG);
    }

    @Override
    public void initEventTracker() {
        // serverClient is built and registered through setBackendCommunication before
        // super.initEventTracker runs. eventTracker is used only after that super call returns.
        // This is also the only place serverClient is assigned.
        Logger.debug(logTag, "Starting...");
        // Create server client.
        serverClient = new PublisherApi(getContext(), getApiKey(), getAdvertisingId(), userAgent, getAdvertisingOptOut());
        serverClient.setToken(getTestVendorId());
        serverClient.setPlatform(platform);
        serverClient.setDebugMode(isProxyEnabled());
        setBackendCommunication(serverClient);

        super.initEventTracker();

        eventTracker.setPublisherId(getContext().getPackageName());
        Logger.debug(logTag, "Started");
    }

    /**
     * Reads the stored configuration and the persisted pending-install ids on the handler thread.
     * It reports a Pair of the config and a copy of pendingInstallPackages. Any load exception
     * ends with onError.
     */
    public void loadState(final TaskFeedback<Pair<PublisherConfiguration, Set<String>>> feedback) {
        // Synchronize state on worker thread.
        final HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>> wrapper =
                new HandlerTaskFeedbackWrapper<Pair<PublisherConfiguration, Set<String>>>(feedback);
        handler.post(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                Logger.debug(logTag, "Loading state...");
                wrapper.onStart();
                PublisherConfiguration config;
                List<String> pendingInstallAdvertiserIds;
                try {
                    config = (PublisherConfiguration) loadStoredConfig();
                    pendingInstallAdvertiserIds = rewardingClickStore.loadPendingInstallAppIds();
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error loading state");
                    wrapper.onError(e);
                    return;
                }
                // No stored config: finish with null. The pending ids loaded above are not merged
                // and event settings are not applied in this case.
                if (config == null) {
                    wrapper.onFinish(null);
                    return;
                }
                if (pendingInstallAdvertiserIds != null) {
                    // Merges into the existing set instead of replacing it, so packages added
                    // earlier in this process stay.
                    pendingInstallPackages.addAll(pendingInstallAdvertiserIds);
                }
                Logger.debug(logTag, "Loaded state: config={0}, pendingInstallAdvertiserIds={1}",
                        config, pendingInstallPackages);
                // Set event tracker configuration based on config.
                applyEventSettings(config);
                // Gives the metrics tracker the loaded metrics settings, so it is configured even
                // before any postAppMetrics call.
                metricsTracker.setConfig(config.getAppMetricsConfig());
                // A copy is handed out, so the caller does not hold the live set that the handler
                // thread keeps changing.
                wrapper.onFinish(new Pair<PublisherConfiguration, Set<String>>(config,
                        new HashSet<String>(pendingInstallPackages)));
            }
        });
    }

    /**
     * Persists only the raw configuration JSON (getConfigJOr), on the handler thread. A config
     * without raw JSON is skipped. Save errors are only logged, so the caller gets no failure
     * signal.
     */
    public void saveState(final PublisherConfiguration config) {
        // Synchronize state on worker thread.
        handler.post(new Runnable() {

            public void run() {
                Logger.debug(logTag, "Saving state...");
                try {
                    if(config.getConfigJOr() != null) {
                        rewardingClickStore.saveConfiguration(config.getConfigJOr());
                    }
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error saving state");
                }
            }
        });
    }

    /**
     * Refresh pipeline, reached through the refreshConfig override. It updates advertiserPackages
     * from the previous config and runs the base refresh. If the new config is enabled and
     * updateAdvertisers reports a mismatch, it refreshes once more so that the request carries the
     * corrected installed set. Pending installs are then cleared, both in memory and in the store.
     */
    protected PublisherConfiguration processConfiguration(PublisherConfiguration schedulerConfig)
            throws Exception {
        if (schedulerConfig != null) {
            // Runs before the base refresh, so buildConfigRequest sends the installed packages
            // taken from the previous config's advertisers. With no previous config,
            // advertiserPackages keeps its current value, which is null until updateAdvertisers
            // has run once.
            updateAdvertisers(schedulerConfig);
        }
        PublisherConfiguration config = (PublisherConfiguration) super.refreshConfig(schedulerConfig);
        // At most one extra refresh happens: the result of the second refresh is not checked for a
        // mismatch again.
        if (config.isEnabled() && updateAdvertisers(config)) {
            config = (PublisherConfiguration) super.refreshConfig(config);
        }
        // Both the in-memory set and the stored ids are cleared together, so a later loadState
        // does not restore packages that were dropped here.
        if (!pendingInstallPackages.isEmpty()) {
            pendingInstallPackages.clear();
            rewardingClickStore.clearPendingInstallAppIds();
        }
        return config;
    }

    /**
     * Builds the device configuration request from several inputs: the previous config's
     * timestamp, advertiserPackages, the optional age-gate, variant and offers-type preferences,
     * and the store id.
     */
    protected JSONObject buildConfigRequest(PublisherConfiguration schedulerConfig)
            throws Exception {
        // 0 stands for "no previous configuration", for example on the first fetch.
        long modificationDate = (schedulerConfig == null) ? 0 : schedulerConfig.getConfigurationTimestamp();
        Boolean hasPassed = null;

        // contains() is checked first, so an unset flag is sent as null rather than defaulting to
        // false.
        if (getContext().getSharedPreferences(AGE_GATE_PREFS, Context.MODE_PRIVATE).contains(HAS_PASSED_KEY)) {
            hasPassed = getContext().getSharedPreferences(AGE_GATE_PREFS, Context.MODE_PRIVATE).getBoolean(HAS_PASSED_KEY, false);
        }

        String variantId = null;
        // An unset variant is likewise sent as null. A stored empty string is sent as it is.
        if (getContext().getSharedPreferences(TEST_VAR_PREFS, Context.MODE_PRIVATE).contains(VARIANT_ID_KEY)) {
            variantId = getContext().getSharedPreferences(TEST_VAR_PREFS, Context.MODE_PRIVATE).getString(VARIANT_ID_KEY, "");
        }

        String storeId = Utils.getStoreId(getContext());

        AppOffersType appOffersType = null;
        if (getContext().getSharedPreferences(OFFERS_TYPE_PREFS, Context.MODE_PRIVATE).contains(OFFER_TYPE_KEY)) {
            // valueOf throws IllegalArgumentException for a stored name that is not an
            // AppOffersType constant. That exception propagates out of this method.
            appOffersType = AppOffersType.valueOf(getContext().getSharedPreferences(OFFERS_TYPE_PREFS, Context.MODE_PRIVATE)
                    .getString(OFFER_TYPE_KEY, AppOffersType.ANY.toString()));
        }
        // advertiserPackages holds whatever the most recent updateAdvertisers call produced.
        return serverClient.fetchDeviceConfiguration(advertiserPackages, modificationDate, false, hasPassed, variantId, appOffersType, storeId);
    }

    /* Start: Update advertisers. */
    protected PublisherConfiguration parseConfiguration(JSONObject schedulerConfigJOr, long ts) throws Exception {
        // Wraps the server JSON and its timestamp in a PublisherConfiguration bound to this
        // context.
        return new PublisherConfiguration(getContext(), schedulerConfigJOr, ts);
    }

    /**
     * Runs updateAdvertisers on the handler thread. It reports whether the config disagrees with
     * what is installed, together with a snapshot of pendingInstallPackages. An exception from the
     * update goes to onError.
     */
    @SuppressWarnings("unchecked")
    public void checkAdvertisers(final PublisherConfiguration config,
            final TaskFeedback<Pair<Boolean, Set<String>>> feedback) {
        // Synchronize state on worker thread.
        final HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>> wrapper =
                new HandlerTaskFeedbackWrapper<Pair<Boolean, Set<String>>>(feedback);
        handler.post(new Runnable() {

            public void run() {
                Logger.debug(logTag, "Checking advertisers...");
                wrapper.onStart();
                boolean mismatch;
                try {
                    mismatch = updateAdvertisers(config);
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error checking advertisers");
                    wrapper.onError(e);
                    return;
                }
                Logger.debug(logTag, "Checked advertisers. Found mismatch? {0}", mismatch);
                wrapper.onFinish(new Pair<Boolean, Set<String>>(mismatch,
                        new HashSet<String>(pendingInstallPackages)));
            }
        });
    }

    // NOTE: Only run on worker thread.
    protected boolean updateAdvertisers(PublisherConfiguration config) {
        Logger.debug(logTag, "Updating advertisers from config: {0}...", config);
        // Recomputes advertiserPackages from a config and returns true when the config disagrees
        // with what is installed. An offered or expired advertiser that is installed counts as a
        // mismatch, and so does a configured installed advertiser that is missing. Example: offers
        // [a, b] with only a installed, and installed list [c] with c removed, give the new set
        // {a} and mismatch true.
        List<Advertiser> advertisers = new ArrayList<Advertiser>(15);
        // Offers from every ad unit are pooled. Units with null or empty offer lists add nothing.
        for(String unitName : config.getAdUnitsConfig().keySet()) {
            List<Advertiser> offers = config.getAdUnitsConfig().get(unitName).getOffers();
            if(offers != null && !offers.isEmpty()) {
                advertisers.addAll(offers);
            }
        }
        List<Advertiser> expiredAdvertisers = config.getExpiredAdvertisers();
        List<Advertiser> installedAdvertisers = config.getInstalledAdvertisers();
        boolean mismatch = false;
        // The capacity is only a sizing hint. A package repeated across lists ends up in the set
        // once.
        Set<String> updatedAdvertisers = new HashSet<String>(advertisers.size() + installedAdvertisers.size());
        for (Advertiser advertiser : advertisers) {
            String packageName = advertiser.getApplicationId();
            if ((Utils.isAppInstalled(getContext(), packageName))
                    && !updatedAdvertisers.contains(packageName)) {
                updatedAdvertisers.add(packageName);
                mismatch = true;
            }
        }
        // Expired advertisers that are still installed keep their package in the set and force a
        // mismatch.
        for (Advertiser advertiser : expiredAdvertisers) {
            String packageName = advertiser.getApplicationId();
            if ((Utils.isAppInstalled(getContext(), packageName))) {
                updatedAdvertisers.add(packageName);
                mismatch = true;
            }
        }
        // Installed advertisers that are still present stay in the set. Missing ones are left out
        // and mark a mismatch.
        for (Advertiser advertiser : installedAdvertisers) {
            String packageName = advertiser.getApplicationId();
            if (Utils.isAppInstalled(getContext(), packageName)) {
                updatedAdvertisers.add(packageName);
            } else {
                mismatch = true;
            }
        }
        Logger.debug(logTag, "Updated advertisers old={0} to new={1}. Found config mismatch? {2}",
                advertiserPackages, updatedAdvertisers, mismatch);
        // The field is replaced as a whole, never merged. buildConfigRequest and createReward read
        // it.
        advertiserPackages = updatedAdvertisers;
        return mismatch;
    }

    // End: Update advertisers.

    /* Start: Start app-offer. */
    public void startLocalAppOffer(final String packageName, final Advertiser advertiser,
            final AppOfferWithResult offerResult, final PublisherConfiguration config, final long loadTime, final String adUnitId,
            final TaskFeedback<Boolean> feedback) {
        // Starts an offer picked locally. It resolves the advertiser, records a rewarding click if
        // supported, and opens the app directly when it is installed. Otherwise it posts a
        // possibly delayed server start that resolves and opens the click URL. feedback receives
        // onFinish(false) for a direct open, onFinish(pendingInstall) after a server start, or
        // onError.
        Logger.debug(logTag, "Starting local app-offer {0}...", packageName);
        // Clears any cancellation left over from an earlier start before this one begins.
        startCancelled = false;
        feedback.onStart();
        // The lookup happens only when the caller passed no advertiser. A passed advertiser also
        // skips the disabled-advertiser check.
        Advertiser aAdvertiser = advertiser;
        boolean forced = false;
        try {
            // Look for (local) advertiser match for app offer.
            if (aAdvertiser == null) {
                // Ignore disabled advertisers.
                if (config.getDisabledAdvertisers().contains(packageName)) {
                    throw new AppOfferStartException("App offer " + packageName + " not allowed");
                }
                // Searches the ad-unit offers first, then the installed advertisers. null means
                // the package is not in the config at all.
                aAdvertiser = findAdvertiserConfig(packageName, config);
                if (aAdvertiser == null) {
                    throw new AppOfferStartException("App offer " + packageName + " not active");
                }
            }

            // Add rewarding click app if supported.
            if (config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK_SVC) &&
                    aAdvertiser.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK_SVC)) {
                // The SVC kind is chosen when both the config and the advertiser support it;
                // COMMON is used only otherwise. Store failures are logged, so the start still
                // goes ahead.
                try {
                    rewardingClickStore.saveRewardingClickApp(packageName,
                            ClickAppType.SVC);
                } catch (Exception e) {
                    Logger.error(logTag, e, "Failed to save rewarding click for {0}", packageName);
                }
            } else if (config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK) &&
                    aAdvertiser.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK)) {
                try {
                    rewardingClickStore.saveRewardingClickApp(packageName,
                            ClickAppType.COMMON);
                } catch (Exception e) {
                    Logger.error(logTag, e, "Failed to save rewarding click for {0}", packageName);
                }
            }

            // Shortcut: See if app is already installed and we shouldn't do server sync.
            if (forced || Utils.isAppInstalled(getContext(), packageName)) {
                // Direct open of an installed app. It launches by package with customData, or,
                // when a start URI is configured, opens that URI with customData added as a query
                // parameter.
                try {

                    Uri startUri = aAdvertiser.getStartUri();
                    if (startUri == null) {
                        Logger.debug(logTag, "Prepared advertiser start with package and data: {0}",
                                aAdvertiser.getCustomData());
                        // If this launch throws ActivityNotFoundException, control falls through
                        // to the server path below instead of failing.
                        Utils.openApp(getContext(), packageName, "customData=" + aAdvertiser.getCustomData());
                    } else {
                        String clickUrl = startUri + "?customData=" + aAdvertiser.getCustomData();
                        Logger.debug(logTag, "Prepared advertiser start URL: {0}", clickUrl);
                        // Any exception here, including ActivityNotFoundException, is swallowed by
                        // this inner catch. So this branch reaches postOpen rather than falling
                        // back to the server path.
                        try {
                            Utils.openUrl(getContext(), clickUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Reports an open of an already installed app. onFinish(false) tells the
                    // caller that no install is pending.
                    postOpen(packageName, adUnitId);
                    feedback.onFinish(false);
                    return;
                } catch (ActivityNotFoundException e) {
                    // Continue if starting intent cannot be found.
                    Logger.warn(logTag, "Cannot open presumingly installed advertiser {0}", packageName);
                }
            }

            // Do server sync to get server app-offer info.
            final HandlerTaskFeedbackWrapper<Boolean> wrapper =
                    new HandlerTaskFeedbackWrapper<Boolean>(feedback);
            final Advertiser finalAdvertiser = aAdvertiser; // final local var for inner class
            // Delay before the server start, in ms. Example: a redirecting timeout of 3000 ms with
            // the offer list loaded 1200 ms ago gives 1800 ms. A negative result, or tutorial
            // redirecting turned off, gives 0.
            long delayStart = 0;
            // Only the GAMEWALL_AD unit affects the delay. Its config is cast to
            // GameWallConfiguration and may be null, in which case the delay stays 0.
            if (config.getAdUnitsConfig().containsKey("GAMEWALL_AD")) {
                GameWallConfiguration gwConfig = (GameWallConfiguration) config.getAdUnitsConfig().get("GAMEWALL_AD").getConfig();
                if(gwConfig != null) {
                    delayStart = gwConfig.getRedirectingTimeout() - (System.currentTimeMillis() - loadTime);
                    if(delayStart < 0 || !gwConfig.isTutorialEnabledRedirecting()) {
                        delayStart = 0;
                    }
                }
            }
            // Stored in pendingStart, so cancelPendingStart can remove it before it runs. Once it
            // is running, cancellation is seen only through startCancelled inside openAppOffer.
            pendingStart = new Runnable() {

                public void run() {
                    Logger.debug(logTag, "Starting server app-offer {0}...", packageName);
                    boolean pendingInstall;
                    try {
                        pendingInstall = openAppOffer(finalAdvertiser, packageName, offerResult, config, adUnitId);
                    } catch (AppOfferStartException e) {
                        // A failed server start sends a click-failure event with the exception's
                        // reason, code and click URL, then requests a config refresh.
                        eventTracker.trackClickUrlFailed(finalAdvertiser.getApplicationId(), finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(),
                                e.reason, e.errorCode, e.getMessage(), e.clickUrl, adUnitId);
                        refreshIfChanged(true);
                        Logger.error(logTag, e, "Error starting app-offer {0}", packageName);
                        wrapper.onError(e);
                        return;
                    } catch (Exception e) {
                        // Other exceptions are reported with a fixed reason, code 500 and an empty
                        // click URL.
                        eventTracker.trackClickUrlFailed(finalAdvertiser.getApplicationId(), finalAdvertiser.getServingId(), finalAdvertiser.getCampaignId(),
                                "Failed to start app offer", 500, e.getMessage(), "", adUnitId);
                        refreshIfChanged(true);
                        Logger.error(logTag, e, "Error starting app-offer {0}", packageName);
                        wrapper.onError(e);
                        return;
                    }
                    Logger.debug(logTag, "Started app-offer: {0}, to pending install: {1}", packageName,
                            pendingInstall);
                    wrapper.onFinish(pendingInstall);
                }
            };
            // A delay of 0 runs as soon as the handler reaches it.
            handler.postDelayed(pendingStart, delayStart);
        } catch (AppOfferStartException e) {
            // App offer not allowed.
            Logger.error(logTag, e, "Error starting local app-offer {0}", packageName);
            // Disabled or unconfigured advertisers end here. feedback is called directly, not
            // through a wrapper.
            feedback.onError(e);
        }
    }

    /**
     * Same flow as startLocalAppOffer, for an advertiser that is passed in, but with no game-wall
     * delay and with a first-open event instead of an open event. The server start is posted
     * immediately and not stored in pendingStart, so cancelPendingStart cannot remove it. The
     * startCancelled flag still applies inside openAppOffer.
     */
    public void startHtmlAppOffer(final Advertiser advertiser, final PublisherConfiguration config, final String adUnitId,
            final TaskFeedback<Boolean> feedback) {
        Logger.debug(logTag, "Starting html app-offer {0}...", advertiser.getApplicationId());
        startCancelled = false;
        feedback.onStart();

        // Shortcut: See if app is already installed.
        boolean ignoreDownloadAndInstall = advertiser.getPriority() < 0;

        // Add rewarding click app if supported.
        if (config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK_SVC) &&
                advertiser.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK_SVC)) {
            // Rewarding-click bookkeeping matches startLocalAppOffer: SVC first, otherwise COMMON,
            // with errors only logged.
            try {
                rewardingClickStore.saveRewardingClickApp(advertiser.getApplicationId(),
                        ClickAppType.SVC);
            } catch (Exception e) {
                Logger.error(logTag, e, "Failed to save rewarding click for {0}", advertiser.getApplicationId());
            }
        } else if (config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK) &&
                advertiser.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK)) {
            try {
                rewardingClickStore.saveRewardingClickApp(advertiser.getApplicationId(),
                        ClickAppType.COMMON);
            } catch (Exception e) {
                Logger.error(logTag, e, "Failed to save rewarding click for {0}", advertiser.getApplicationId());
            }
        }

        // A negative priority opens the app directly even when it is not installed. If that launch
        // throws ActivityNotFoundException, the server path below runs.
        if (ignoreDownloadAndInstall
                || Utils.isAppInstalled(getContext(), advertiser.getApplicationId())) {
            try {
                Uri startUri = advertiser.getStartUri();
                if (startUri == null) {
                    Logger.debug(logTag, "Prepared advertiser start with package and data: {0}",
                            advertiser.getCustomData());
                    Utils.openApp(getContext(), advertiser.getApplicationId(), "customData=" + advertiser.getCustomData());
                } else {
                    String clickUrl = startUri + "?customData=" + advertiser.getCustomData();
                    Logger.debug(logTag, "Prepared advertiser start URL: {0}", clickUrl);
                    try {
                        Utils.openUrl(getContext(), clickUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sends a first-open event here, unlike startLocalAppOffer, which sends an open
                // event.
                postFirstOpen(advertiser.getApplicationId(), adUnitId);
                feedback.onFinish(false);
                return;
            } catch (ActivityNotFoundException e) {
                // Continue if starting intent cannot be found.
                Logger.warn(logTag, "Cannot open presumingly installed advertiser {0}", advertiser.getApplicationId());
            }
        }

        // Do server sync to get server app-offer info.
        final HandlerTaskFeedbackWrapper<Boolean> wrapper =
                new HandlerTaskFeedbackWrapper<Boolean>(feedback);
        handler.post(new Runnable() {

            public void run() {
                Logger.debug(logTag, "Starting server app-offer {0}...", advertiser.getApplicationId());
                boolean pendingInstall;
                try {
                    // startServerAppOffer calls openAppOffer without offer details, so the click
                    // origin falls back to DEFAULT_BTN and the position and layout fields stay
                    // null.
                    pendingInstall = startServerAppOffer(advertiser, advertiser.getApplicationId(),
                            config, adUnitId);
                } catch (AppOfferStartException e) {
                    eventTracker.trackClickUrlFailed(advertiser.getApplicationId(), advertiser.getServingId(), advertiser.getCampaignId(), e.reason,
                            e.errorCode, e.getMessage(), e.clickUrl, adUnitId);
                    refreshIfChanged(true);
                    Logger.error(logTag, e, "Error starting app-offer {0}", advertiser.getApplicationId());
                    wrapper.onError(e);
                    return;
                } catch (Exception e) {
                    // Failures other than AppOfferStartException are logged and passed to the
                    // caller, without a click-failure event or a refresh.
                    Logger.error(logTag, e, "Error starting app-offer {0}", advertiser.getApplicationId());
                    wrapper.onError(e);
                    return;
                }
                Logger.debug(logTag, "Started app-offer: {0}, to pending install: {1}",
                        advertiser.getApplicationId(), pendingInstall);
                wrapper.onFinish(pendingInstall);
            }
        });
    }

    /**
     * Server start without an AppOfferWithResult. It is a protected hook that delegates to
     * openAppOffer.
     */
    protected boolean startServerAppOffer(Advertiser advertiser, String packageName,
            PublisherConfiguration config, String adUnitId) throws AppOfferStartException, IOException {
        return openAppOffer(advertiser, packageName, null, config, adUnitId);
    }

    // NOTE: Only run on worker thread.
    protected boolean openAppOffer(Advertiser advertiser, String packageName, AppOfferWithResult appOffer,
            PublisherConfiguration config, String adUnitId) throws AppOfferStartException, IOException {
        // Resolves the advertiser's click URL through the server, opens the result, adds
        // packageName to the pending installs and checks that a store link names the package.
        // Returns true only when the package was newly added to the pending set. A start cancelled
        // during resolution returns false and opens nothing.
        URL clickUrl = advertiser.getClickUrl();
        // Request click URL from service, based on clickUrl from list.
        AppOfferStartOrigin clickOrigin = AppOfferStartOrigin.DEFAULT_BTN;
        // These stay null unless appOffer supplies the grid position, video flag, layout type and
        // unit type.
        Pair<Integer, Integer> gameWallPosition = null;
        Boolean isVideoOffered = null;
        GameWallConfiguration.LayoutType layoutType = null;
        GameWallConfiguration.UnitType unitType = null;

        String storeId = Utils.getStoreId(getContext());

        if(appOffer != null) {
            // A null click origin in the offer keeps DEFAULT_BTN.
            if(appOffer.getClickOrigin() != null) {
                clickOrigin = appOffer.getClickOrigin();
            }
            gameWallPosition = appOffer.getGameWallPosition();
            isVideoOffered = appOffer.isVideoOffered();
            layoutType = appOffer.getLayoutType();
            unitType = appOffer.getUnitType();
        }
        String finalUrl;
        // The first attempt uses config.isClickResolveEnabled(). The retry below passes false for
        // that flag and true for the flag after it.
        try {
            finalUrl = serverClient.resolveClickUrl(clickUrl, clickOrigin.getValue(),
                    config.isAllowApkMarketUri(), isVideoOffered, gameWallPosition, layoutType, unitType, config.isClickResolveEnabled(), false, storeId, adUnitId);
        } catch (AppOfferStartException e) {
            Logger.debug(logTag, e, "Failed to resolve click url");

            // A retry happens only when resolving was enabled and the error code is between 1 and
            // 399. For example, 302 is retried, while 0 or 404 is rethrown. The failure is tracked
            // before the retry, and a failing retry throws out of this method.
            if (config.isClickResolveEnabled() && e.errorCode > 0 && e.errorCode < 400) {
                // Sending trackClickFailed to registrate error.
                eventTracker.trackClickUrlFailed(packageName, advertiser.getServingId(), advertiser.getCampaignId(), e.reason,
                        e.errorCode, e.getMessage(), e.clickUrl, adUnitId);
                finalUrl = serverClient.resolveClickUrl(clickUrl, clickOrigin.getValue(),
                        config.isAllowApkMarketUri(), isVideoOffered, gameWallPosition, layoutType, unitType, false, true, storeId, adUnitId);
            } else {
                throw e;
            }
        }
        // Start was cancelled while the click url was being resolved.
        if (startCancelled) {
            // Consumes the cancellation so the next start is not affected. Nothing is opened and
            // nothing is added to pending installs.
            startCancelled = false;
            return false;
        }
        // Open failures are tracked with code 0 but do not stop the method, so the package still
        // becomes a pending install.
        try {
            // Start click URL (may be market:// or http://).
            Utils.openUrl(getContext(), finalUrl);
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to open url");
            // Sending trackClickFailed to register failed
            eventTracker.trackClickUrlFailed(packageName, advertiser.getServingId(), advertiser.getCampaignId(), e.getLocalizedMessage(),
                    0, e.getMessage(), finalUrl, adUnitId);
        }
        // Add advertiser package to set of pending installs.
        boolean added = pendingInstallPackages.add(packageName);
        // NOTE: Save state only if it has changed.
        if (added) {
            // A repeated click on the same package leaves the set unchanged, skips this save and
            // makes the method return false.
            rewardingClickStore.savePendingInstallAppIds(pendingInstallPackages);
        }
        // Ensure correct package name has been added to final url.
        try {
            boolean isStoreLink = false;
            try {
                isStoreLink = finalUrl.startsWith("market://")
                        || "play.google.com".equals((new URL(finalUrl)).getHost());
            } catch (Exception e) {
                // ignore
            }
            try {
                isStoreLink = isStoreLink || finalUrl.startsWith("amzn://")
                        || "www.amazon.com".equals((new URL(finalUrl)).getHost());
            } catch (Exception e) {
                // ignore
            }
            String query = null;
            try{
                // A URL that java.net.URI cannot parse is logged and treated as not being a store
                // link.
                URI uri = new URI(finalUrl);
                query = uri.getQuery();
            }catch (Exception e){
                Logger.error(logTag, e, "Failed to parse final click url: {0}", finalUrl);
                isStoreLink = false;
            }
            // Only store links that have a query are checked, and the check passes when the query
            // contains packageName anywhere. Example: query id=com.example.game for package
            // com.example.game passes. id=com.other fails, sends a click failure with code 500 and
            // requests a refresh.
            if (isStoreLink && query != null) {
                    if(!(query.endsWith(packageName) ||
                            query.contains(packageName + "&") ||
                            query.contains(packageName))) {
                        Logger.error(logTag, "Missing package id in url {0} for {1}", finalUrl,
                                                                                packageName);
                        // Sending trackClickUrlFailed to registrate error.
                        eventTracker.trackClickUrlFailed(packageName, advertiser.getServingId(), advertiser.getCampaignId(), "Missing package id in url",
                                500, "Error in final click url", finalUrl, adUnitId);
                        // let's request a config refresh.
                        refreshIfChanged(true);
                    }
            }

        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to verify final url {0}", finalUrl);
        }
        return added;
    }

    // End: Start app-offer.

    /* Start: Claim rewards. */
    public void claimUriReward(Uri uri, final PublisherConfiguration config,
            final TaskFeedback<Reward> feedback) {
        // Claims one reward from a claim-data URI using the LOCAL_SYNC strategy and reports it to
        // feedback directly, without a handler wrapper. Signatures already in the claimedRewards
        // preferences are rejected. The new signature is stored only after the reward has been
        // created and posted.
        Logger.debug(logTag, "Claiming reward from URI {0}...", uri);
        feedback.onStart();

        // Without LOCAL_SYNC support the request is cancelled rather than failed.
        if(!config.isRewardStrategySupported(DeliveryMode.LOCAL_SYNC)){
            Logger.debug(logTag , "Local sync claiming reward not enabled ...");
            feedback.onCancel();
            return;
        }

        // Load rewards claimed previously.
        SharedPreferences claimedRewardsStore =
            getContext().getSharedPreferences(CLAIMED_REWARDS_PREFS, Context.MODE_PRIVATE);
        // Snapshot of previously claimed signatures. The values are the timestamps stored with
        // putLong.
        Map<String, ?> prevClaimedRewards = claimedRewardsStore.getAll();
        Map<String, Long> newClaimedRewards = new HashMap<String, Long>();
        Reward reward;
        try {
            // Passing false as ignorePreviousReward makes a URI without claim data throw instead
            // of returning null.
            reward = claimUriRewardForStrategy(uri, config, false, prevClaimedRewards,
                    newClaimedRewards,DeliveryMode.LOCAL_SYNC);
            postReward(reward, false);
            // Each signature is committed on its own. A later claim of the same data, in any run,
            // then hits the prevClaimedRewards check.
            for (Map.Entry<String, Long> entry : newClaimedRewards.entrySet()) {
                claimedRewardsStore.edit().putLong(entry.getKey(), entry.getValue()).commit();
            }
        } catch (ClaimRewardException e) {
            Logger.debug(logTag, e, "Error claiming reward");
            postRewardError(e);
            feedback.onError(e);
            return;
        } catch (JSONException e) {
            // Invalid data, i.e. verification failed.
            String msg = "Invalid claim data";
            Logger.debug(logTag, msg);
            postRewardError(new ClaimRewardException(msg));
            feedback.onCancel();
            return;
        } catch (Exception e) {
            // Any other failure is tracked as a ClaimRewardException event, but feedback receives
            // the original exception.
            String msg = "Unknown error for claim reward "+e.getMessage();
            Logger.error(logTag, e, msg);
            postRewardError(new ClaimRewardException(msg));
            feedback.onError(e);
            return;
       }
        Logger.debug(logTag, "Claimed reward: {0}", reward);
        feedback.onFinish(reward);
    }

    /**
     * Single-strategy wrapper around claimUriRewardForStrategies.
     */
    protected Reward claimUriRewardForStrategy(Uri uri, final PublisherConfiguration config,
            boolean ignorePreviousReward, Map<String, ?> claimedRewards,
            Map<String, Long> newClaimedRewards, DeliveryMode strategy)
            throws SignatureException, JSONException, ClaimRewardException {
        List<DeliveryMode> supportedStrategies = new ArrayList<DeliveryMode>();
        supportedStrategies.add(strategy);

        return claimUriRewardForStrategies(uri, config, ignorePreviousReward, claimedRewards,
                newClaimedRewards, supportedStrategies);
    }

    /**
     * Decodes and verifies the claim data from the URI query, rejects signatures claimed in
     * earlier runs, and builds the reward through createReward. Returns null when the URI has no
     * claim data and ignorePreviousReward is true, or when the signature was already claimed in
     * this run.
     */
    protected Reward claimUriRewardForStrategies(Uri uri, final PublisherConfiguration config,
            boolean ignorePreviousReward, Map<String, ?> claimedRewards,
            Map<String, Long> newClaimedRewards, List<DeliveryMode> supportedStrategies)
            throws SignatureException, JSONException, ClaimRewardException {
        // Get encoded claim data from uri.
        String encodedClaimData = uri.getQueryParameter("bee7claimdata");
        if (!Utils.hasText(encodedClaimData)) {
            // ignorePreviousReward only controls this missing-data case: batch callers get null,
            // while single claims get an error.
            if (ignorePreviousReward) {
                return null;
            }
            throw new ClaimRewardException("No claim data", null);
        }
        // Decode claim data and convert to JSON object.
        ClaimData claimData = parseClaimData(Utils.decodeFromBase64(encodedClaimData));
        Logger.debug(logTag, "{0}", claimData);

        int bee7Points = claimData.getPoints();
        String packageName = claimData.getAppId();
        boolean filterByMax = claimData.isFilterByMax();
        // Check if already claimed earlier, or in latest uri check.
        String signature = claimData.getSignature();
        // Signatures persisted by earlier runs throw with a Reward that holds the points and
        // package and campaign id 0, so the failure event carries the amount.
        if (claimedRewards.containsKey(signature)) {
            throw new ClaimRewardException("Already claimed data", new Reward(bee7Points,
                    packageName, 0));
        }
        // Seen earlier in the same claim run, for example when two pending URIs carry the same
        // signature. It is skipped without an error event.
        if (newClaimedRewards.containsKey(signature)) {
            Logger.debug(logTag, "Already claimed in this session");
            return null;
        }

        // Create reward.
        Reward reward = createReward(bee7Points, packageName, config,
                supportedStrategies, 0, claimData.isHidden(), filterByMax);

        // Add claim data to list of claimed rewards.
        newClaimedRewards.put(claimData.getSignature(), new Long(claimData.getTimestamp()));
        // The signature was recorded just before this return. So any claim that got past
        // createReward without an exception is marked as claimed, including a null rewarding-click
        // result.
        return reward;
    }

    /**
     * Builds a reward for a single strategy with no hidden or filterByMax handling. Server and
     * rewarding-click rewards use it.
     */
    protected Reward createRewardForStrategy(int bee7Points, String advertiserPackage,
            PublisherConfiguration config, DeliveryMode strategy,
            long loadTime)
            throws ClaimRewardException {
        List<DeliveryMode> supportedStrategies = new ArrayList<DeliveryMode>();
        supportedStrategies.add(strategy);

        return createReward(bee7Points, advertiserPackage, config, supportedStrategies,
                loadTime, false, false);
    }

    /**
     * Validates a claim and converts its points into a Reward. It rejects non-positive points,
     * disabled advertisers, and uninstalled apps unless the claim is hidden and comes from the
     * dummy package. It then looks up the advertiser config. Hidden claims without a config get a
     * computed reward, while other claims without one fail. Rewarding-click claims may return
     * null.
     */
    protected Reward createReward(int bee7Points, String advertiserPackage,
            PublisherConfiguration config, List<DeliveryMode> supportedStrategies, long loadTime,
            boolean isHidden, boolean filterByMax)
                    throws ClaimRewardException {
        // Verify points (shouldn't fail as has come from verified data).
        if (bee7Points <= 0) {
            // Example: a claim of 0 points throws here, before any lookup is done.
            throw new ClaimRewardException("Invalid claim data", new Reward(bee7Points,
                    advertiserPackage, 0));
        }

        // Check that advertiser isn't disabled.
        if (config.getDisabledAdvertisers().contains(advertiserPackage)) {
            throw new ClaimRewardException("Advertiser disabled", new Reward(bee7Points,
                    advertiserPackage, 0));
        }

        // Hidden claims from ServiceSessionTracker.dummyPackageName skip the installed check.
        // Every other claim needs the app to be installed.
        if ((isHidden) && (ServiceSessionTracker.dummyPackageName.equals(advertiserPackage))){
            Logger.debug(logTag, "received reward from dummy app");
        }else{
            // Verify advertiser is installed.
            if (!Utils.isAppInstalled(getContext(), advertiserPackage)) {
                // This not-installed subclass lets claimRewardingClickRewards skip such entries
                // without a failure event.
                throw new ClaimRewardNotInstalledException("Advertiser not installed", new Reward(bee7Points,
                        advertiserPackage, 0));
            }
        }
        // Look for advertiser category and configured point value.
        Advertiser advertiser = null;
        // Lookup order: installed advertisers, then ad-unit offers, then expired advertisers. A
        // later list is searched only if the earlier ones gave no match.
        for (Advertiser installed : config.getInstalledAdvertisers()) {
            if(installed.getApplicationId().equals(advertiserPackage)) {
                advertiser = installed;
                break;
            }
        }
        if(advertiser == null) {
            for(String unitName : config.getAdUnitsConfig().keySet()) {
                // An offer matches only if it was clicked, is a pending install, or was installed
                // at the last updateAdvertisers. A matching offer with none of these leaves
                // advertiser null. The break leaves only the offers loop, so later ad units are
                // still searched.
                for (Advertiser offer : config.getAdUnitsConfig().get(unitName).getOffers()) {
                    if(offer.getApplicationId().equals(advertiserPackage)) {
                        if (offer.isClickOccurred()) {
                            advertiser = offer;
                        }else
                            // Match against list of advertisers updated asynchronously.
                            if ((pendingInstallPackages != null)
                                    && (pendingInstallPackages.contains(advertiserPackage))) {
                                advertiser = offer;
                            } else
                                // Match against list of advertisers already installed when
                                // starting updater.
                                if ((advertiserPackages != null)
                                        && (advertiserPackages.contains(advertiserPackage))) {
                                    advertiser = offer;
                                }
                            break;
                    }
                }
            }
        }
        // Expired advertisers are consulted only when no installed or offered advertiser matched.
        if (advertiser == null) {
            // Match against list of expired advertisers.
            for (Advertiser expired : config.getExpiredAdvertisers()) {
                if(expired.getApplicationId().equals(advertiserPackage)) {
                    advertiser = expired;
                    break;
                }
            }
        }
        // Non-hidden claims must match a configured advertiser.
        if ((advertiser == null) && (!isHidden)){
            Logger.warn(logTag, "Claiming advertiser not found");
            throw new ClaimRewardException("Advertiser not configured", new Reward(bee7Points,
                    advertiserPackage, 0));
        }else if ((advertiser == null) && (isHidden)){
            Logger.debug(logTag, "Generated first reward for silent connect");
            // Hidden claim with no advertiser config. Points are capped at getMaxPointsPerReward
            // unless filterByMax is set, then converted at the exchange rate. Example: 250 points,
            // maximum 100, rate 0.5, filterByMax false gives 100 points and 50 currency.
            int maximum = config.getMaxPointsPerReward();
            if(!filterByMax && bee7Points > maximum) {
                Logger.debug(logTag, "Capping reward {0} to {1}", bee7Points, maximum);
                bee7Points = maximum;
            }
            int points = (int)(bee7Points * config.getExchangeRate());
            // A result below 1 is raised to 1 currency and the points are derived back from it.
            // Example: 1 point at rate 0.5 gives 0, raised to 1 currency, and bee7Points becomes
            // ceil(1/0.5) = 2.
            if(!filterByMax && points < 1){
                points = 1;
                bee7Points = (int) Math.ceil(points / config.getExchangeRate());
            }else if(filterByMax){
                points = bee7Points;
                bee7Points = (int) Math.ceil(points  / config.getExchangeRate());
                if(bee7Points < 1){
                    bee7Points = 1;
                }
            }

            // Campaign id is 0 because no advertiser config exists. The hidden and filterByMax
            // flags travel with the reward for mergeRewards and for the SVC max filter.
            Reward reward = new Reward(bee7Points, advertiserPackage, 0);
            reward.setVirtualCurrencyAmount(points);
            reward.setHidden(isHidden);
            reward.setFilterByMax(filterByMax);
            return reward;
        }

        // The advertiser exists but supports none of the requested strategies. The mismatch
        // subclass lets the pending-reward passes keep the entry for the other strategy.
        if (!advertiser.isAnyRewardStrategySupported(supportedStrategies)) {
            Logger.warn(logTag, "Claiming advertiser reward strategy mismatch.");
            throw new ClaimRewardStrategyMismatchException("Advertiser reward strategy", new Reward(bee7Points,
                    advertiserPackage, advertiser.getCampaignId()));
        }

        boolean isCapped = false;
        // For LOCAL_REWARDING_CLICK, the claimed points are replaced by a value based on time
        // since the click. A result of 0 returns null, and callers skip that reward.
        if (supportedStrategies.contains(DeliveryMode.LOCAL_REWARDING_CLICK)) {
            // Calculate rewarding click value.
            bee7Points = calculateRewardingClickPoints(advertiser, loadTime);
            if (bee7Points == 0) {
                Logger.debug("No rewarding click points returned for {0}", advertiserPackage);
                // Skip.
                return null;
            }
        } else {
            // Other strategies are capped at the configured maximum, and the reward is flagged as
            // capped. Example: 300 points with a maximum of 200 gives 200 and isCapped true.
            int maximum = config.getMaxPointsPerReward();
            if(bee7Points > maximum) {
                isCapped = true;
                Logger.debug(logTag, "Capping reward {0} to {1}", bee7Points, maximum);
                bee7Points = maximum;
            }
        }

        // Currency equals points times the exchange rate, truncated. Example: 200 × 0.25 gives 50.
        // Only the rewarding-click strategies round a result below 1 up to 1; other strategies can
        // yield 0 currency.
        int points = (int)(bee7Points * config.getExchangeRate());
        if ((supportedStrategies.contains(DeliveryMode.LOCAL_REWARDING_CLICK)
                || supportedStrategies.contains(DeliveryMode.LOCAL_REWARDING_CLICK_SVC))
                && points < 1) {
            // Handle rounding for rewarding click.
            points = 1;
            // The points are derived back from the single currency unit. Example: at rate 0.25
            // this gives ceil(1/0.25) = 4.
            bee7Points = (int) Math.ceil(points / config.getExchangeRate());
        }
        // Display fields come from the matched advertiser and its assets: names, short names,
        // descriptions, their localized maps, and icon URLs by size.
        String title = (advertiser == null) ? null : advertiser.getName();
        Map<String, String> l10Name = (advertiser == null) ? null : advertiser.getAssets().getL10nNames();

        String shortTitle = (advertiser == null) ? null : advertiser.getShortName();
        Map<String, String> l10ShortName = (advertiser == null) ? null : advertiser.getAssets().getL10nShortNames();

        String description = (advertiser == null) ? null : advertiser.getDescription();
        Map<String, String> l10Description = (advertiser == null) ? null : advertiser.getAssets().getL10nDescriptions();

        Map<String, URL> iconUrls =  (advertiser == null) ? null : advertiser.getAssets().getSizeIconUrls();
        return new Reward(bee7Points, points, advertiserPackage, title, l10Name,
                shortTitle, l10ShortName, description, l10Description, iconUrls, isCapped, advertiser.getCampaignId());
    }

    /**
     * Interpolates rewarding-click points linearly between the advertiser's min and max values
     * over its min-to-max time window, measured from loadTime. Returns 0 when loadTime is 0 or not
     * in the past, or when the max time is not positive.
     */
    private int calculateRewardingClickPoints(Advertiser advertiser, long loadTime) {
        long now = System.currentTimeMillis();
        int points = 0;
        // Example: min time 10000 ms, max time 60000 ms, min value 2, max value 12, clicked 35000
        // ms ago gives (25000/50000)×10 + 2 = 7 points.
        if (loadTime > 0 && loadTime < now && advertiser.getClickRewardMaxTime() > 0) {
            long timeDiff = now - loadTime;
            // Before the min time nothing is earned, which makes createReward return null.
            if (timeDiff < advertiser.getClickRewardMinTime()) {
                // No rewards.
                return 0;
            }
            // After the max time, the max value is returned without interpolation.
            if (timeDiff > advertiser.getClickRewardMaxTime()) {
                // Max rewards.
                return advertiser.getClickRewardMaxValue();
            }
            // Interpolate based on min and max values over time.
            points = (int)(1f*(timeDiff-advertiser.getClickRewardMinTime())/(advertiser.getClickRewardMaxTime()-advertiser.getClickRewardMinTime())
                    *(advertiser.getClickRewardMaxValue()-advertiser.getClickRewardMinValue())+advertiser.getClickRewardMinValue());
            Logger.debug(logTag, "Returning {0} points for rewarding click for {1}",
                    points, advertiser.getApplicationId());
        }
        return points;
    }

    /**
     * Passes the host app's package name as ClaimData's appSecret argument. JSONException and
     * SignatureException from parsing propagate to the claim methods.
     */
    protected ClaimData parseClaimData(String claimDataInput) throws JSONException, SignatureException {
        String appSecret = getContext().getPackageName();
        return new ClaimData(claimDataInput, appSecret);
    }

    /**
     * Claims local rewards in this order: the claim URI (LOCAL_SYNC), pending SVC rewards, pending
     * local-async rewards, then COMMON rewarding clicks. Each non-empty batch goes out through
     * onResults. It then persists new signatures and schedules claimAllRewards for SVC clicks and
     * server rewards. Everything before that scheduling runs on the caller's thread.
     */
    public void claimRewards(Uri claimUri, PublisherConfiguration config,
            boolean ignoreUriResponseBody, final TaskFeedback<RewardCollection> feedback) {
        feedback.onStart();
        // Records whether any onResults was sent. If none was, an empty collection is sent below.
        boolean finished = false;

        // Load rewards claimed previously.
        SharedPreferences claimedRewardsStore =
                getContext().getSharedPreferences(CLAIMED_REWARDS_PREFS, Context.MODE_PRIVATE);
        Map<String, ?> prevClaimedRewards = claimedRewardsStore.getAll();
        Map<String, Long> newClaimedRewards = new HashMap<String, Long>();
        // claimedRewards holds only the current batch, while allClaimedRewards collects every
        // batch and is passed on to claimAllRewards.
        ArrayList<Reward> claimedRewards = new ArrayList<Reward>(3);
        ArrayList<Reward> allClaimedRewards = new ArrayList<Reward>(3);

        Exception resultException = null;
        //fetch uri rewards
        if(claimUri != null && config.isRewardStrategySupported(DeliveryMode.LOCAL_SYNC)) {
            Logger.debug(logTag, "Claiming reward from URI {0}...", claimUri);

            try {
                // true makes a URI without claim data yield null instead of an error.
                Reward uriReward = claimUriRewardForStrategy(claimUri, config, true,
                        prevClaimedRewards, newClaimedRewards, DeliveryMode.LOCAL_SYNC);
                if (uriReward != null) {
                    postReward(uriReward, false);
                    claimedRewards.clear();
                    claimedRewards.add(uriReward);
                    allClaimedRewards.addAll(claimedRewards);
                    feedback.onResults(new RewardCollection(claimedRewards));
                    finished = true;
                    Logger.debug(logTag, "Claimed reward: {0}", uriReward);

                }
            } catch (ClaimRewardException e) {
                // A ClaimRewardException from the URI is reported but does not stop the other
                // sources.
                Logger.debug(logTag, e, "Error claiming reward");
                postRewardError(e);
            } catch (JSONException e) {
                // Invalid data, i.e. verification failed.
                String msg = "Invalid claim data";
                Logger.debug(logTag, msg);
                postRewardError(new ClaimRewardException(msg));
                // Invalid or unexpected URI data ends the whole claim with onError once this block
                // finishes.
                resultException = e;
            } catch (Exception e) {
                String msg = "Unknown error for claim reward "+e.getMessage();
                Logger.error(logTag, e, msg);
                postRewardError(new ClaimRewardException(msg));
                resultException = e;
            }
        }

        if(resultException != null){
            feedback.onError(resultException);
            return;
        }

        //fetch rewarding click svc
        try{
            // A pending key whose advertiser does not support SVC stays in the preferences for
            // claimLocalAsyncRewards, which runs right below.
            Collection<Reward> svcClicksRewards = claimRewardingClickSvcRewards(config, prevClaimedRewards,
                    newClaimedRewards);
            if (svcClicksRewards != null && !svcClicksRewards.isEmpty()) {
                claimedRewards.clear();
                claimedRewards.addAll(svcClicksRewards);
                allClaimedRewards.addAll(claimedRewards);
                // Each batch is merged per app before it is reported.
                feedback.onResults(new RewardCollection(mergeRewards(claimedRewards)));
                finished = true;
            }
        }catch (ClaimRewardException e){
            resultException = e;
        }

        if(resultException != null){
            feedback.onError(resultException);
            return;
        }

        //fetch local async rewards
        try{
            Collection<Reward> localAsyncRewards = claimLocalAsyncRewards(config, prevClaimedRewards,
                    newClaimedRewards);
            if (localAsyncRewards != null && !localAsyncRewards.isEmpty()) {
                claimedRewards.clear();
                claimedRewards.addAll(localAsyncRewards);
                allClaimedRewards.addAll(claimedRewards);
                feedback.onResults(new RewardCollection(mergeRewards(claimedRewards)));
                finished = true;
            }
        }catch (ClaimRewardException e){
            resultException = e;
        }

        if(resultException != null){
            feedback.onError(resultException);
            return;
        }

        //fetch rewarding app clicks
        try{
            // Only COMMON rewarding clicks are claimed here. SVC clicks are handled after the
            // delay in claimAllRewards.
            Collection<Reward> clicksRewards = claimRewardingClickRewards(config, ClickAppType.COMMON);
            if (clicksRewards != null && !clicksRewards.isEmpty()) {
                claimedRewards.clear();
                claimedRewards.addAll(clicksRewards);
                allClaimedRewards.addAll(claimedRewards);
                feedback.onResults(new RewardCollection(mergeRewards(claimedRewards)));
                finished = true;
            }
        }catch (ClaimRewardException e){
            resultException = e;
        }

        if(resultException != null){
            feedback.onError(resultException);
            return;
        }

        // Signatures from this pass are committed now. The delayed pass commits the whole map
        // again along with its own additions.
        if (!newClaimedRewards.isEmpty()) {
            for (Map.Entry<String, Long> entry : newClaimedRewards.entrySet()) {
                claimedRewardsStore.edit().putLong(entry.getKey(), entry.getValue()).commit();
            }
        }

        if(!finished) {
            feedback.onResults(new RewardCollection(new ArrayList<Reward>()));
        }

        // With repeat true, the delayed pass runs a second time whenever allClaimedRewards is
        // non-empty after the first.
        claimAllRewards(config, claimedRewardsStore, prevClaimedRewards, newClaimedRewards,
                allClaimedRewards, ignoreUriResponseBody, feedback, true);
    }

    /**
     * Claims pending-reward URIs with LOCAL_ASYNC or LOCAL_SYNC when the config supports both, and
     * returns null otherwise. Each handled key is removed from the pendingRewards preferences.
     * Keys whose advertiser supports neither strategy stay for the SVC pass.
     */
    @SuppressWarnings("unchecked")
    protected Collection<Reward> claimLocalAsyncRewards(PublisherConfiguration config,
            Map<String, ?> prevClaimedRewards, Map<String, Long> newClaimedRewards)
            throws ClaimRewardException {
        // Handle local async.
        if (config.isRewardStrategySupported(DeliveryMode.LOCAL_ASYNC)
                && config.isRewardStrategySupported(DeliveryMode.LOCAL_SYNC)) {
            ArrayList<Reward> claimedRewards = new ArrayList<Reward>(3);

            // The keys of this preferences file are the claim URIs themselves. Their values are
            // not read.
            SharedPreferences pendingRewards =
                    getContext().getSharedPreferences("pendingRewards",Context.MODE_PRIVATE);
            Map<String, ?> rewards = pendingRewards.getAll();
            Set<String> claimedPendingRewards = new HashSet<String>();

            Logger.debug(logTag, "Parsing shared storage for pending rewards: {0}", rewards);
            if ((rewards != null)&&(rewards.size()>0)) {
                for (String keyPendingReward : rewards.keySet()) {
                    // The key is marked for removal before the claim, so failed claims are removed
                    // as well.
                    claimedPendingRewards.add(keyPendingReward);
                    Uri claimUri = Uri.parse(keyPendingReward);
                    try {
                        List<DeliveryMode> supportedStrategies = new ArrayList<DeliveryMode>();
                        supportedStrategies.add(DeliveryMode.LOCAL_ASYNC);
                        supportedStrategies.add(DeliveryMode.LOCAL_SYNC);
                        Reward asyncReward = claimUriRewardForStrategies(claimUri, config, true,
                                prevClaimedRewards, newClaimedRewards, supportedStrategies);
                        if (asyncReward != null) {
                            postReward(asyncReward, false);
                            claimedRewards.add(asyncReward);
                            Logger.debug(logTag, "Claimed reward: {0}", asyncReward);
                        } else {
                            Logger.debug(logTag, "Already claimed");
                        }
                    } catch (JSONException e) {
                        // Invalid data, i.e. verification failed.
                        String msg = "Invalid claim data";
                        Logger.debug(logTag, msg);
                        postRewardError(new ClaimRewardException(msg));
                    } catch (ClaimRewardStrategyMismatchException e) {
                        Logger.debug(logTag, "Reverted from this list because it will be claimed for reward svc");
                        // Only a strategy mismatch keeps a key for another pass.
                        claimedPendingRewards.remove(keyPendingReward);
                    } catch (ClaimRewardException e) {
                        Logger.debug(logTag, "Canceled claiming reward - claim error");
                        postRewardError(e);
                    } catch (Exception e) {
                        String msg = "Unknown error for claim reward " + e.getMessage();
                        Logger.error(logTag, e, msg);
                        postRewardError(new ClaimRewardException(msg));
                    }
                }
                // Removals are made in one editor and committed once after the loop.
                Editor editor = pendingRewards.edit();
                for (String keyPendingReward : claimedPendingRewards) {
                    editor.remove(keyPendingReward);
                }
                editor.commit();
            }
            // An empty list when nothing was pending or every claim failed.
            return claimedRewards;
        }
        return null;
    }

    /**
     * When SERVER_ASYNC is supported, fetches server-held rewards (package to points) and turns
     * each into a reward. Failures for a single reward are reported and skipped. A failed fetch,
     * or no rewards, returns null.
     */
    protected Collection<Reward> claimServerAsyncRewards(PublisherConfiguration config)
            throws ClaimRewardException {
        if (!config.isRewardStrategySupported(DeliveryMode.SERVER_ASYNC)) {
            return null;
        }
        try {
            // Sync rewards from server.
            String storeId = Utils.getStoreId(getContext());
            Map<String, Integer> rewards = serverClient.fetchRewards(false, storeId);
            if (rewards == null || rewards.isEmpty()) {
                // No rewards.
                return null;
            }
            Collection<Reward> claimedRewards = new ArrayList<Reward>();
            for (Map.Entry<String, Integer> reward : rewards.entrySet()) {
                try {
                    // Each entry is validated like any other claim, so a disabled, uninstalled or
                    // unconfigured advertiser fails on its own.
                    Reward claimed = createRewardForStrategy(reward.getValue().intValue(),
                            reward.getKey(), config, DeliveryMode.SERVER_ASYNC, 0);
                    postReward(claimed, false);
                    claimedRewards.add(claimed);
                } catch (ClaimRewardException e) {
                    Logger.error(logTag, e, "Failed to claim server reward");
                    postRewardError(e);
                }
            }
            return claimedRewards;
        } catch (Exception e) {
            Logger.debug(logTag, "Failed to fetch server rewards: {0}", e.getMessage());
            return null;
        }
    }

    /**
     * Turns stored rewarding-click apps of one kind into rewards valued by time since each click.
     * Afterwards it removes every loaded entry from the store, including entries that produced no
     * reward or failed. Any other error, such as an unparsable stored time, returns null and
     * leaves the entries in place.
     */
    protected Collection<Reward> claimRewardingClickRewards(PublisherConfiguration config, ClickAppType type) throws ClaimRewardException {
        if (!config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK)) {
            return null;
        }
        try {
            // Sync rewards from local database.
            Map<String, String> rewards = rewardingClickStore.loadRewardingClickApps(type);
            if (rewards == null || rewards.isEmpty()) {
                // No rewards.
                return null;
            }

            Collection<Reward> claimedRewards = new ArrayList<Reward>();
            for (Map.Entry<String, String> reward : rewards.entrySet()) {
                // The stored value is parsed as the click time in ms and passed on as loadTime.
                long loadTime = Long.parseLong(reward.getValue());
                try {
                    // The 1 only has to pass createReward's positive-points check. For this
                    // strategy the points are replaced by calculateRewardingClickPoints.
                    Reward claimed = createRewardForStrategy(1, reward.getKey(), config,
                            DeliveryMode.LOCAL_REWARDING_CLICK, loadTime);
                    // null means the click earned no points yet. Such entries are still removed
                    // below.
                    if (claimed != null) {
                        // SVC entries are tracked with the rewarding-click flag set. COMMON
                        // entries are tracked as ordinary claims.
                        if(type == PendingAppStore.ClickAppType.SVC) {
                            postReward(claimed, true);
                        } else {
                            postReward(claimed, false);
                        }

                        claimedRewards.add(claimed);
                    }
                } catch (ClaimRewardNotInstalledException e){
                    // Rewards for advertisers that are not installed are skipped without a failure
                    // event.
                    Logger.debug(logTag, "Failed to claim click reward because advertiser is not installed.");
                } catch (ClaimRewardException e) {
                    Logger.debug(logTag, "Failed to claim click reward: " + e.toString());
                    postRewardError(e);
                }

            }
            // Remove rewarding clicks.
            rewardingClickStore.removeRewardingClickApps(rewards.keySet(), type);
            return claimedRewards;
        } catch (Exception e) {
            Logger.error(logTag, "Failed to prepare rewarding click rewards: {0}", e.getMessage());
            return null;
        }
    }

    /**
     * Claims pending-reward URIs under LOCAL_REWARDING_CLICK_SVC, then removes the handled keys
     * and the matching SVC click records. It then filters the result: every reward without
     * filterByMax is kept, but of the filterByMax rewards only the one with the most points
     * survives. Returns null when the strategy is unsupported.
     */
    protected Collection<Reward> claimRewardingClickSvcRewards(PublisherConfiguration config,
            Map<String, ?> prevClaimedRewards, Map<String, Long> newClaimedRewards)
            throws ClaimRewardException {
        if (!config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK_SVC)) {
            return null;
        }

        ArrayList<Reward> claimedRewards = new ArrayList<Reward>(3);

        SharedPreferences pendingRewards =
                getContext().getSharedPreferences("pendingRewards", Context.MODE_PRIVATE);
        Map<String, ?> rewards = pendingRewards.getAll();
        Set<String> claimedPendingRewards = new HashSet<String>();
        Set<String> appIds = new HashSet<String>();

        Logger.debug(logTag, "Parsing shared storage for pending rewards: {0}", rewards);
        if ((rewards != null)&&(rewards.size()>0)) {
            for (String keyPendingReward : rewards.keySet()) {
                Uri claimUri = Uri.parse(keyPendingReward);
                // Marked for removal first. Only a strategy mismatch undoes this, so that
                // claimLocalAsyncRewards can take the key.
                claimedPendingRewards.add(keyPendingReward);
                try {
                    Reward claimed = claimUriRewardForStrategy(claimUri, config, true,
                            prevClaimedRewards, newClaimedRewards, DeliveryMode.LOCAL_REWARDING_CLICK_SVC);
                    if (claimed != null) {

                        postReward(claimed, false);

                        claimedRewards.add(claimed);
                        Logger.debug(logTag, "Claimed reward: {0}", claimed);
                        // Collected so that the SVC click records of apps rewarded here are
                        // removed below. The SVC click fallback in claimAllRewards then does not
                        // find them.
                        appIds.add(claimed.getAppId());
                    } else {
                        Logger.debug(logTag, "Already claimed");
                    }
                } catch (JSONException e) {
                    // Invalid data, i.e. verification failed.
                    String msg = "Invalid claim data";
                    Logger.debug(logTag, msg);
                    postRewardError(new ClaimRewardException(msg));
                } catch (ClaimRewardNotInstalledException e) {
                    Logger.debug(logTag, "Canceled claiming reward - app not installed");
                    postRewardError(e);
                } catch (ClaimRewardStrategyMismatchException e) {
                    Logger.debug(logTag, "Reverted from this list because it will be claimed for local_async");
                    claimedPendingRewards.remove(keyPendingReward);
                } catch (ClaimRewardException e) {
                    Logger.debug(logTag, "Canceled claiming reward - claim error");
                    postRewardError(e);
                } catch (Exception e) {
                    String msg = "Unknown error for claim reward "+e.getMessage();
                    Logger.error(logTag, e, msg);
                    postRewardError(new ClaimRewardException(msg));
                }
            }

            // Removals are committed once, after every key has been tried.
            Editor editor = pendingRewards.edit();
            for (String keyPendingReward : claimedPendingRewards) {
                editor.remove(keyPendingReward);
            }
            editor.commit();

            // Remove rewarding clicks.
            rewardingClickStore.removeRewardingClickApps(appIds, ClickAppType.SVC);
        }

        if(claimedRewards != null && !claimedRewards.isEmpty()) {
            ArrayList<Reward> rewardsFiltered = new ArrayList<Reward>(3);
            // Example: filterByMax rewards of 3, 8 and 8 points plus one normal reward give the
            // normal reward and the first 8-point reward. Ties keep the earlier reward, and the
            // max reward is appended last.
            Reward maxFilteredReward = null;
            for (Reward reward : claimedRewards) {
                if (reward.isFilterByMax()) {
                    if (maxFilteredReward != null) {
                        if (maxFilteredReward.getBee7Points() < reward.getBee7Points()) {
                            maxFilteredReward = reward;
                        }
                    } else {
                        maxFilteredReward = reward;
                    }
                } else {
                    rewardsFiltered.add(reward);
                }
            }
            if (maxFilteredReward != null) {
                rewardsFiltered.add(maxFilteredReward);
            }
            return rewardsFiltered;
        }
        return claimedRewards;
    }

    /**
     * Combines rewards per app id by adding points and currency into the first reward seen, using
     * addRewardAmount. That first reward object is changed in place. All hidden rewards, whatever
     * their app id, fold into the first hidden one. Example: A 10, A 5, hidden H1 3 and hidden H2
     * 4 give A 15 and H1 7. Result order follows the HashMap, not the input.
     */
    private Collection<Reward> mergeRewards(Collection<Reward> rewards) {
        Map<String,Reward> result = new HashMap<String, Reward>(5);
        String hidden = null;
        for(Reward reward : rewards){
            if(reward.isHidden()) {
                if(Utils.hasText(hidden)){
                    Reward old = result.get(hidden);
                    old.addRewardAmount(reward.getBee7Points(), reward.getVirtualCurrencyAmount());
                } else {
                    hidden = reward.getAppId();
                    result.put(reward.getAppId(), reward);
                }
            }else if(result.containsKey(reward.getAppId())){
                Reward old = result.get(reward.getAppId());
                old.addRewardAmount(reward.getBee7Points(), reward.getVirtualCurrencyAmount());
            }else{
                result.put(reward.getAppId(), reward);
            }
        }

        return result.values();
    }
    // End: Claim rewards.

    /* Start: Send requests. */
    public void clearDeviceData(final String scope, final String appId,
            final TaskFeedback<String> feedback) {
        // Asks the server to clear device data for the scope and app on the handler thread.
        // onStart is called directly and finishes go through the wrapper, with an empty string on
        // success. Only IOException is caught.
        final HandlerTaskFeedbackWrapper<String> wrapper =
                new HandlerTaskFeedbackWrapper<String>(feedback);
        feedback.onStart();
        handler.post(new Runnable() {
            public void run() {
                try {
                    String storeId = Utils.getStoreId(getContext());
                    serverClient.clearDeviceData(scope, appId, false, storeId);
                    wrapper.onFinish("");
                } catch (IOException e) {
                    wrapper.onError(e);
                }
            }
        });
    }
    // End: Send requests.

    @SuppressWarnings("unchecked")
    public void claimAllRewards(final PublisherConfiguration config, final SharedPreferences claimedRewardsStore,
                                final Map<String, ?> prevClaimedRewards, final Map<String, Long> newClaimedRewards,
                                final ArrayList<Reward> claimedRewards, final boolean ignoreUriResponseBody, final TaskFeedback<RewardCollection> feedback,
                                final boolean repeat) {
        // Delayed claim pass. It claims SVC pending rewards, then either claims SVC rewarding
        // clicks as a fallback or discards them, then claims server rewards, persists signatures
        // and prunes old ones. If any reward has been claimed overall, it runs again when repeat
        // is true, or otherwise finishes with everything merged. If none has, it cancels.
        long timeOut = 100;

        // With SVC rewarding clicks the delay is the service timeout plus one second, for example
        // 5 gives 6000 ms. Otherwise the delay is 100 ms.
        if (config.isRewardStrategySupported(DeliveryMode.LOCAL_REWARDING_CLICK_SVC)) {
            timeOut = (config.getRewardingSvcTimeout() + 1) * 1000;
            Logger.debug(logTag, "Delayed claim all rewards: " + timeOut);
        }

        // Batch list reused within one pass. claimedRewards is shared with claimRewards and the
        // repeat pass and keeps every claimed reward.
        final ArrayList<Reward> claimedRewardsBatch = new ArrayList<Reward>(3);
        final HandlerTaskFeedbackWrapper<RewardCollection> wrapper =
                new HandlerTaskFeedbackWrapper<RewardCollection>(feedback);
        handler.postDelayed(new Runnable() {
            public void run() {

                Exception resultException = null;

                //fetch rewarding app clicks svc
                try{
                    Collection<Reward> clicksRewardsSVC = claimRewardingClickSvcRewards(config, prevClaimedRewards,
                            newClaimedRewards);
                    if (clicksRewardsSVC != null && !clicksRewardsSVC.isEmpty()) {
                        claimedRewardsBatch.clear();
                        claimedRewardsBatch.addAll(clicksRewardsSVC);
                        claimedRewards.addAll(claimedRewardsBatch);
                        wrapper.onResults(new RewardCollection(mergeRewards(claimedRewardsBatch)));
                    }
                }catch (ClaimRewardException e){
                    resultException = e;
                }

                if(resultException != null){
                    wrapper.onError(resultException);
                    return;
                }

                // When the URI response body is not ignored, stored SVC clicks are claimed by
                // elapsed time. Otherwise they are deleted without any reward.
                boolean needsFallback = !ignoreUriResponseBody;
                if(needsFallback) {
                    //fallback for rewarding svc
                    Logger.debug(logTag, "Fallback for rewarding svc claim");
                    //fetch rewarding app clicks
                    try{
                        Collection<Reward> clickRewardsFallback = claimRewardingClickRewards(config, ClickAppType.SVC);
                        if (clickRewardsFallback != null && !clickRewardsFallback.isEmpty()) {
                            claimedRewardsBatch.clear();
                            claimedRewardsBatch.addAll(clickRewardsFallback);
                            claimedRewards.addAll(claimedRewardsBatch);
                            wrapper.onResults(new RewardCollection(mergeRewards(claimedRewardsBatch)));
                        }
                    }catch (ClaimRewardException e){
                        resultException = e;
                    }

                    if(resultException != null){
                        wrapper.onError(resultException);
                        return;
                    }
                }else {
                    Logger.debug(logTag, "No fallback for rewarding svc claim");
                    // Remove all stored rewarding click svc apps.
                    try {
                        // Cleanup errors are only logged and do not stop the pass.
                        Map<String, String> expiredRewards = rewardingClickStore.loadRewardingClickApps(ClickAppType.SVC);
                        rewardingClickStore.removeRewardingClickApps(expiredRewards.keySet(), ClickAppType.SVC);
                    } catch (Exception e) {
                        Logger.error(logTag, e, "Failed to clean up rewarding click svc apps");
                    }
                }

                //non-uri rewards

                //fetch server async rewards
                try {
                    // Server rewards are reported unmerged, unlike the other batches.
                    Collection<Reward> rewardsAsync = claimServerAsyncRewards(config);
                    if (rewardsAsync != null && !rewardsAsync.isEmpty()) {
                        claimedRewardsBatch.clear();
                        claimedRewardsBatch.addAll(rewardsAsync);
                        claimedRewards.addAll(claimedRewardsBatch);
                        wrapper.onResults(new RewardCollection(claimedRewardsBatch));
                    }
                } catch (ClaimRewardException e) {
                    resultException = e;
                }

                if(resultException != null){
                    wrapper.onError(resultException);
                    return;
                }

                // Writes the whole newClaimedRewards map again, including entries that
                // claimRewards already stored.
                if (!newClaimedRewards.isEmpty()) {
                    for (Map.Entry<String, Long> entry : newClaimedRewards.entrySet()) {
                        claimedRewardsStore.edit().putLong(entry.getKey(), entry.getValue()).commit();
                    }
                }

                // Signatures older than ten refresh intervals are dropped. Example: a 3600 s
                // interval puts the cutoff 36,000,000 ms (10 h) before now.
                long cleanupLimit = System.currentTimeMillis() - (config.getRefreshIntervalSeconds() * 1000 * 10);

                if (!prevClaimedRewards.isEmpty()) {
                    for (Map.Entry<String, ?> entry : prevClaimedRewards.entrySet()) {
                        // Only the snapshot taken in claimRewards is pruned, so signatures added
                        // in this run are kept.
                        if (cleanupLimit > (Long) entry.getValue()) {
                            claimedRewardsStore.edit().remove(entry.getKey()).commit();
                        }
                    }
                }

                if (claimedRewards != null && !claimedRewards.isEmpty()) {
                    // The second pass waits the same delay and repeats every claim. Because it is
                    // called with repeat false, it then finishes with all accumulated rewards.
                    if (repeat) {
                        claimAllRewards(config, claimedRewardsStore, prevClaimedRewards,
                                newClaimedRewards, claimedRewards, ignoreUriResponseBody, feedback,
                                false);
                    } else {
                        // The final result merges everything claimed across claimRewards and both
                        // delayed passes.
                        RewardCollection batch = new RewardCollection(mergeRewards(claimedRewards));
                        wrapper.onFinish(batch);
                    }
                    return;
                }

                // Reached only when claimedRewards stayed empty through claimRewards and every
                // delayed pass.
                wrapper.onCancel();
                return;
            }
        }, timeOut);
    }

    /**
     * On the handler thread, reports which packages from the config's advertiser query are
     * installed. Only the STATE detail produces data. The result maps each package to its detail
     * and the value "installed", leaves out packages that are not installed, and is sent even when
     * empty.
     */
    public void queryAdvertisers(final PublisherConfiguration config) {
        // Offload to thread.
        handler.post(new Runnable() {

            public void run() {
                Logger.debug(logTag, "Query advertisers ...");

                if (config == null || !config.isEnabled()) {
                    Logger.debug(logTag, "Query advertisers aborted");
                    return;
                }

                if (config.getAdvertisersQuery() == null
                        || !config.getAdvertisersQuery().isEnabled()
                        || config.getAdvertisersQuery().getAdvertisers() == null
                        || config.getAdvertisersQuery().getAdvertisers().isEmpty()) {
                    Logger.debug(logTag, "Query advertisers aborted, no entries");
                    return;
                }

                Map<String, Map<QueryDetail, String>> result = new HashMap<String, Map<QueryDetail, String>>();
                try {
                    List<String> checkPackages = config.getAdvertisersQuery().getAdvertisers();
                    List<QueryDetail> details = config.getAdvertisersQuery().getDetails();
                    for (String advertiser : checkPackages) {
                        for (QueryDetail detail : details) {
                            // QueryDetail values other than STATE add nothing.
                            switch (detail) {
                                case STATE:
                                    if (Utils.isAppInstalled(getContext(), advertiser)) {
                                        Logger.debug(logTag, "Found installed advertiser " + advertiser);

                                        if (result.containsKey(advertiser)) {
                                            Map<QueryDetail, String> map = result.get(advertiser);
                                            map.put(detail, "installed");
                                        } else {
                                            Map<QueryDetail, String> map = new HashMap<QueryDetail, String>();
                                            map.put(detail, "installed");
                                            result.put(advertiser, map);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Any exception, including a failed send, is logged and ends the run without a
                    // retry.
                    String storeId = Utils.getStoreId(getContext());
                    serverClient.sendAdvertiserQueryResults(result, config.getConfigurationTimestamp(), false, storeId);
                } catch (Exception e) {
                    Logger.error(logTag, e, "Error querying advertisers");
                    return;
                }
                Logger.debug(logTag, "Query advertisers done");
            }
        });

    }


    /**
     * On the handler thread, uploads app metrics when the publisher is enabled and the metrics
     * monitor state is CONTEXT_ENABLED. metricsTracker prepares the payload from data since
     * lastSentTS.
     */
    public void postAppMetrics(final PublisherConfiguration config) {
        // Offload to thread.
        handler.post(new Runnable() {

            public void run() {
                Logger.debug(logTag, "postAppMetrics");

                if (config == null || !config.isEnabled()) {
                    Logger.debug(logTag, "postAppMetrics: publisher not enabled");
                    return;
                }

                AppMetricsConfig metricsConfig = config.getAppMetricsConfig();
                if(metricsConfig == null || !metricsConfig.getMonitorState().equals(AppMetricsConfig.MonitorState.CONTEXT_ENABLED)) {
                    Logger.debug(logTag, "postAppMetrics: disabled");
                    return;
                }

                try {
                    metricsTracker.setConfig(metricsConfig);
                    metricsTracker.setConnector(serverClient);
                    // 0 when nothing has been sent yet.
                    long lastSent = 0;
                    if(getContext().getSharedPreferences(STATE_TRACKING_PREFS, Context.MODE_PRIVATE).contains("lastSentTS")) {
                        lastSent = getContext().getSharedPreferences(STATE_TRACKING_PREFS, Context.MODE_PRIVATE).getLong("lastSentTS", lastSent);
                    }
                    Map<String, Object> payload = metricsTracker.prepareContextData(lastSent);
                    if(payload != null && !payload.isEmpty()) {
                        String storeId = Utils.getStoreId(getContext());
                        serverClient.sendAppMetrics(payload, false, storeId);
                        // The timestamp advances only after a successful send of a non-empty
                        // payload. A failed upload therefore covers the same window next time.
                        getContext().getSharedPreferences(STATE_TRACKING_PREFS, Context.MODE_PRIVATE).
                                edit().putLong("lastSentTS", System.currentTimeMillis()).commit();
                    }
                } catch (Exception e) {
                    Logger.debug(logTag, e, "Failed to process postAppMetrics");
                    return;
                }
            }
        });

    }

    /**
     * Sends conversions for pending-install packages that are now installed and not yet confirmed
     * in the tracking preferences. Each sent package is then marked as confirmed, so it is sent
     * once.
     */
    public void trackConversions() {
        handler.post(new Runnable() {

            public void run() {
                if (!pendingInstallPackages.isEmpty()) {
                    Set<String> trackedPackages = new HashSet<String>();
                    Set<String> confirmedPackages = new HashSet<String>();
                    // The keys of this preferences file are the confirmed packages. Their values
                    // are not read.
                    Map<String, ?> storedConvs = getContext().getSharedPreferences("bee7TrackingServiceConf",
                        Context.MODE_PRIVATE).getAll();
                    if (storedConvs != null && !storedConvs.isEmpty()) {
                        confirmedPackages = storedConvs.keySet();
                    }
                    for (String pending : pendingInstallPackages) {
                        if (Utils.isAppInstalled(getContext(), pending)) {
                            if (!confirmedPackages.contains(pending)){
                                trackedPackages.add(pending);
                            }
                        }
                    }
                    if (!trackedPackages.isEmpty()) {
                        // Push detected installs to service.
                        try {
                            String storeId = Utils.getStoreId(getContext());
                            // Packages are marked only after the send succeeds. If it fails, all
                            // of them are retried on the next call.
                            serverClient.sendConversions(trackedPackages, "", false, storeId);
                            for(String pending : trackedPackages){
                                getContext().getSharedPreferences("bee7TrackingServiceConf",
                                    Context.MODE_PRIVATE).edit().putBoolean(pending, true).commit();
                                Logger.debug(logTag, "Tracked conversion for: " + pending);
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, e, "Failed to send tracked conversions");
                        }
                    }
                }
            }
        });

    }

    /**
     * Sends one detailed impression per shown offer on the handler thread. The advertiser config
     * comes from the AppOfferImpl or from a config lookup. Offers of another type, or without a
     * config, are skipped.
     */
    public void postImpressions(final List<AppOfferWithResult> offers, final String adUnitId, final PublisherConfiguration config) {
        if(offers != null && offers.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String videoFlag = "";
                    for (AppOfferWithResult offer : offers) {
                        if (offer != null && offer.getAppOffer() != null) {

                            String applicationId = offer.getAppOffer().getId();
                            // Grid position: first is the row, second is the column.
                            int row = offer.getGameWallPosition().first;
                            int column = offer.getGameWallPosition().second;
                            if (offer.isVideoOffered()) {
                                videoFlag = "video";
                            } else {
                                videoFlag = "";
                            }
                            // Age in ms of the configuration the offer came from, measured from
                            // its timestamp.
                            long age = System.currentTimeMillis() - config.getConfigurationTimestamp();
                            if (offer.getAppOffer() instanceof AppOfferImpl) {
                                PublisherConfiguration.Advertiser advertiser = ((AppOfferImpl) offer.getAppOffer()).getConfiguration();
                                if(advertiser == null) {
                                    advertiser = findAdvertiserConfig(applicationId, config);
                                }
                                if(advertiser == null) {
                                    Logger.debug(logTag, "Failed to find advertiser configuration:" + applicationId);
                                    continue;
                                }
                                postPublisherImpression(applicationId, row, column, age,
                                        advertiser.getServingId(), advertiser.getCampaignId(), videoFlag,
                                        offer.getLayoutType().ordinal(), offer.getUnitType().ordinal(),
                                        offer.getAppOffer().getScore(), offer.getAppOffer().getAdjScore(),
                                        offer.getAppOffer().getImpCnt(),offer.getAppOffer().getImpProb(),
                                        adUnitId);
                            }
                        }
                    }
                }
            });
        }else{
            Logger.debug(logTag, "Impressions data not provided");
        }
    }

    /**
     * Looks up the serving and campaign ids for the package, then queues the watched event.
     * Unknown packages are logged and dropped.
     */
    public void postVideoWatched(final String packageName, final int progressPercent, final long reward,
                                 final PublisherConfiguration config, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = findAdvertiserConfig(packageName, config);
                if(advertiser == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }
                postVideoWatchedEvent(packageName, progressPercent, reward, advertiser.getServingId(), advertiser.getCampaignId(),
                        adUnitId);
            }
        });
    }

    /**
     * Finds a package's advertiser config in the ad-unit offers, then in the installed
     * advertisers, and returns null if neither has it. The break leaves only the inner loop, so a
     * match in a later ad unit replaces an earlier one.
     */
    public PublisherConfiguration.Advertiser findAdvertiserConfig(String packageName, PublisherConfiguration config) {
        Advertiser advConfig = null;

        for(String adUnitName : config.getAdUnitsConfig().keySet()) {
            for(Advertiser offer : config.getAdUnitsConfig().get(adUnitName).getOffers()) {
                if(packageName.equals(offer.getApplicationId())) {
                    advConfig = offer;
                    break;
                }
            }
        }

        if(advConfig == null) {
            for (PublisherConfiguration.Advertiser advertiser : config.getInstalledAdvertisers()) {
                if (packageName.equals(advertiser.getApplicationId())) {
                    advConfig = advertiser;
                    break;
                }
            }
        }
        return advConfig;
    }

    /**
     * Posts again, so the event is tracked in a later handler turn than the lookup that calls it.
     */
    public void postVideoWatchedEvent(final String packageName, final int progressPercent, final long reward,
                                      final String servingId, final long campaignId, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackVideoPrequalWatched(packageName, progressPercent, reward, adUnitId, servingId, campaignId);
            }
        });
    }

    /**
     * Tracks a video start with the advertiser's ids. Unknown packages are logged and dropped.
     */
    public void postVideoStart(final String packageName, final PublisherConfiguration config, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advertiser = findAdvertiserConfig(packageName, config);
                if(advertiser == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalStart(packageName, adUnitId, advertiser.getServingId(),
                        advertiser.getCampaignId());
            }
        });
    }

    /**
     * Queues a claim event. Callers in this class pass true only for SVC rewarding-click rewards.
     */
    public void postReward(final Reward reward, final boolean rewardingClick) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackClaim(reward, rewardingClick);
            }
        });
    }

    /**
     * Queues a claim-failure event with the reward attached to the exception and its message.
     */
    public void postRewardError(final ClaimRewardException error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackClaimFailed(error.getReward(), error.getMessage());
            }
        });
    }

    public void postServiceFailed(final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackServiceFailed(error);
            }
        });
    }

    public void postServiceCreateFailed(final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackServiceCreateFailed(error);
            }
        });
    }

    public void postTimedEvent(final String packageName, final long start, final long end,
                               final String servingId, final long campaignId, final String impressionToken) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackImpression(packageName, start, end, servingId, campaignId, impressionToken);
            }
        });
    }

    /**
     * Builds the serverInput JSON for a detailed impression, for example
     * {"com.example":{"probabilities":[{"impression":0.3}],"counts":[{"impression":2}]}}. JSON
     * errors are logged and the impression is dropped.
     */
    public void postPublisherImpression(final String packageName, final int gameWallPositionX, final int gameWallPositionY, final long offerAge,
                                        final String servingId, final long campaignId, final String videoFlag,
                                        final int layoutType, final int unitType, final double score,
                                        final double adjScore, final int impressionsCount,
                                        final double impressionProbability, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject secondObject = new JSONObject();

                    JSONObject probability = new JSONObject();
                    probability.put("impression", impressionProbability);
                    JSONArray probabArray = new JSONArray();
                    probabArray.put(probability);
                    secondObject.put("probabilities", probabArray);

                    JSONObject impressions = new JSONObject();
                    impressions.put("impression", impressionsCount);
                    JSONArray impArray = new JSONArray();
                    impArray.put(impressions);

                    secondObject.put("counts", impArray);
                    jsonObject.put(packageName, secondObject);
                    String serverInput = jsonObject.toString();
                    eventTracker.trackImpressionDetailed(packageName, gameWallPositionX,
                                                            gameWallPositionY, offerAge, servingId, campaignId,
                                                            videoFlag, layoutType, unitType, score,
                                                            adjScore, serverInput, adUnitId);

                } catch (Exception e) {
                    Logger.debug(logTag, e, "Failed to add publisher impression");
                }
            }
        });
    }

    public void postGameWallButtonImpression(final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackImpressionGatewayButton(adUnitId);

            }
        });
    }

    public void postGameWallImpression(final String eventInfo, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackImpressionGateway(eventInfo, adUnitId);
            }
        });
    }

    public void postGameWallCloseImpression(final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackImpressionGatewayClose(adUnitId);
            }
        });
    }

    public void postSessionStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackImpressionApp();
            }
        });
    }

    /**
     * Open event for an installed advertiser opened directly by startLocalAppOffer.
     */
    public void postOpen(final String packageName, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackOpen(packageName, adUnitId);
            }
        });
    }

    /**
     * First-open event, sent by startHtmlAppOffer when it opens the app directly.
     */
    public void postFirstOpen(final String packageName, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackFirstOpen(packageName, adUnitId);
            }
        });
    }

    public void postAppSession(final long start, final long end) {

        // A start of 0 means the session start was never recorded, so no event is queued.
        if(start == 0) {
            Logger.error(logTag, "Failed to fire app session event because start was not marked.");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackPublisherSession(start, end);
            }
        });
    }


    public void postSessionEvent(final String packageName, final long start, final long end) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackPublisherAdvertiserSession(packageName, start, end);

            }
        });
    }

    /**
     * Sends a single GMS failure event directly through a new PublisherApi, not through
     * eventTracker. It sends at most once per 5 days and only while online. The last-send time is
     * stored only after a successful send, so offline or failed attempts are retried on the next
     * error.
     */
    @Override
    protected void onPlayServicesError(int errorCodeGPlay) {
        // Do not send if an event was sent less than 5 days ago
        long lastTS = getContext().getSharedPreferences(GMS_EVENT_PREFS, Context.MODE_PRIVATE)
                .getLong("LAST_EVENT_TS", 0);
        // 432000 s × 1000 = 432,000,000 ms, or 5 days, computed as a long.
        if(lastTS > 0  && System.currentTimeMillis() - lastTS < 432000 * 1000l )
        {
            return;
        }

        // packageName stays "unknown". It is used as the event's package field and as the third
        // PublisherApi constructor argument below.
        String packageName = "unknown";
        String version = "";
        try {
            PackageInfo packageInfo = getContext().getPackageManager().
                    getPackageInfo(getContext().getPackageName(), 0);
            // Only the version name is read. If the lookup fails, the version stays empty.
            version = packageInfo.versionName;
        } catch (Exception e) {
            Logger.debug(logTag, "Failed to get app version" + e.getMessage());
        }

        // 2 for broadband, 1 for any other online connection.
        int connectionType = 0;
        if (Utils.isOnline(getContext())) {
            if (Utils.isBroadbandNetwork(getContext())) {
                connectionType = 2;
            } else {
                connectionType = 1;
            }
        } else {
            // Offline, nothing is sent.
            return;
        }

        boolean isRooted = Utils.isRooted();
        TrackingEvent event = new TrackingEvent(connectionType, isRooted, System.currentTimeMillis(),
                AbstractConfiguration.EventGroup.GMS.toString(),
                EventTracker.EventType.CLIENT_GMS_FAILED.toString(),
                Utils.getPlatform(), packageName, getContext().getPackageName(),
                "", "", "", "", getContext().getPackageName(), version, Bee7.LIB_VERSION,
                Build.VERSION.RELEASE, Build.MODEL, String.valueOf(errorCodeGPlay),
                "", 0l, 0l, "",
                "", 0l, -1, -1, -1, -1, "");

        // The current time also serves as the sequence number.
        event.setSequenceNumber(System.currentTimeMillis());

        ArrayList<TrackingEvent> events = new ArrayList<TrackingEvent>(1);
        events.add(event);
        // A separate client built with the same platform, debug mode and token as serverClient,
        // with the last constructor argument set to false.
        PublisherApi api = new PublisherApi(getContext(), getApiKey(), packageName, userAgent, false);
        api.setPlatform(platform);
        api.setDebugMode(isProxyEnabled());
        api.setToken(getTestVendorId());
        try {
            String storeId = Utils.getStoreId(getContext());
            api.sendTrackingEvents(events, packageName, EventTracker.Role.PUBLISHER.toString(), false, storeId);
            getContext().getSharedPreferences(GMS_EVENT_PREFS, Context.MODE_PRIVATE)
                    .edit().putLong("LAST_EVENT_TS", System.currentTimeMillis()).commit();
        } catch (Exception e) {
            Logger.error(logTag, e, "Failed to send gms failed event");
        }
    }

    /**
     * Appends the publisher SDK marker and the library version to the user agent.
     */
    @Override
    public String getSdkName() {
        return userAgent + " Bee7Publisher/" + Bee7.LIB_VERSION;
    }

    /**
     * Removes a delayed start that has not run yet, and sets startCancelled so that a running
     * start stops after click resolution. Does nothing if no local start was ever posted.
     * Otherwise the flag stays set until openAppOffer or the next start clears it.
     */
    public void cancelPendingStart() {
        if(pendingStart != null) {
            startCancelled = true;
            handler.removeCallbacks(pendingStart);
        }
    }

    /**
     * The video events below follow one pattern: look up the advertiser on the handler thread,
     * drop the event with a debug log if the package is unknown, otherwise track it with the
     * serving and campaign ids.
     */
    public void postVideoFailed(final String packageName, final String error,
                                final PublisherConfiguration config, final String adUnitId, final boolean immediateWatched) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalFailed(packageName, error, adUnitId, immediateWatched,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        });
    }

    public void postVideoMute(final String packageName, final boolean mute,
                              final PublisherConfiguration config, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalMute(packageName, mute, adUnitId,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        }
    );}

    public void postVideoFullscreen(final String packageName, final PublisherConfiguration config,
                                    final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalFullscreen(packageName, adUnitId,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        }
        );}

    public void postVideoClosed(final String packageName, final String adUnitId, final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalClosed(packageName, adUnitId,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        });
    }

    public void postVideoReplay(final String packageName, final String adUnitId, final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalReplay(packageName, adUnitId,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        });
    }

    /**
     * The milestone is passed to the tracker unchanged.
     */
    public void postVideoPaused(final String packageName, final String adUnitId, final PublisherConfiguration config, final int milestone) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoPrequalPaused(packageName, adUnitId,
                        advConfig.getServingId(), advConfig.getCampaignId(), milestone);
            }
        }
    );}

    public void postVideoAdPartViewCompleted(final String packageName, final String adUnitId, final int milestone, final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoAdPartViewCompleted(packageName, adUnitId, milestone,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        });
    }

    public void postVideoAdViewCompleted(final String packageName, final String adUnitId, final PublisherConfiguration config) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Advertiser advConfig = findAdvertiserConfig(packageName, config);

                if(advConfig == null) {
                    Logger.debug(logTag, "Failed to find advertiser configuration:" + packageName);
                    return;
                }

                eventTracker.trackVideoAdViewCompleted(packageName, adUnitId,
                        advConfig.getServingId(), advConfig.getCampaignId());
            }
        });
    }

    public void postBannerNotificationEvent(final int eventOriginLayout, final int layoutDisplayed, final int bannerEvent) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackBannerNotificationAction(eventOriginLayout, layoutDisplayed, bannerEvent);
            }
        });
    }

    public void postVideoAdLoadRequest(final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                eventTracker.trackVideoAdLoadRequested(adUnitId);
            }
        });
    }

    /**
     * Delegates to serverClient, which is assigned only in initEventTracker.
     */
    public void resetServerClient() {
        serverClient.reset();
    }

    /**
     * Base-class hook that routes parsing through the overridable parseConfiguration.
     */
    @Override
    protected AbstractConfiguration parseConfig(JSONObject schedulerConfigJOr, long ts) throws Exception {
        return parseConfiguration(schedulerConfigJOr, ts);
    }

    /**
     * Base-class hook that builds the configuration request body through buildConfigRequest.
     */
    @Override
    protected JSONObject toJson(AbstractConfiguration schedulerConfig) throws Exception {
        return buildConfigRequest((PublisherConfiguration) schedulerConfig);
    }

    // Wraps the base refresh with the publisher's advertiser updates.
    @Override
    protected AbstractConfiguration refreshConfig(AbstractConfiguration schedulerConfig) throws Exception {
        // processConfiguration calls super.refreshConfig, not this override, so the two do not
        // recurse into each other.
        return processConfiguration((PublisherConfiguration)schedulerConfig);
    }
}
