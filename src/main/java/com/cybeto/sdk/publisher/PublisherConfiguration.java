/*
 * Turns the publisher configuration JSON from the backend into typed settings exposed through
 * getters. AbstractConfiguration handles the common fields and the enabled state. The outer
 * constructor reads the top-level reward, notification, query and tracking values itself, and
 * hands each nested JSON section to a static nested class that parses that section and fills
 * defaults for missing keys. Offers are parsed by Advertiser in three places: the clicked list,
 * the installed list, and each ad unit's offerings inside AdUnitConfig. When the base class
 * reports the publisher disabled, most values keep their local defaults and several nested objects
 * stay null. addInstalledAdvertiserConfiguration later appends to both the installed list and the
 * kept source JSON.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.ActivityHost.AdSurface;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents publisher configuration fetched from backend.
 *
 */
public class PublisherConfiguration extends AbstractConfiguration implements NonObfuscatable {
    /**
     * JSON keys read from the top-level configuration object. The clickedAdvertisers key fills the
     * expiredAdvertisers field, and maxCappedAmount fills maxPointsPerReward, so field names and
     * key names do not always match.
     */
    private static final String CLICKED_ADVERTISERS_KEY = "clickedAdvertisers";
    private static final String INSTALLED_ADVERTISERS_KEY = "installedAdvertisers";
    private static final String DISABLED_ADVERTISERS_KEY = "disabledAdvertisers";
    private static final String MAX_CAPPED_AMOUNT_KEY = "maxCappedAmount";
    private static final String EXCHANGE_RATE_KEY = "exchangeRate";
    private static final String SERVER_REWARDS_ENABLED_KEY = "serverRewardsEnabled";
    private static final String LOCAL_ASYNC_REWARDS_ENABLED_KEY = "localAsyncRewardsEnabled";
    private static final String REWARD_STRATEGIES_KEY = "rewardStrategies";
    private static final String START_URI_KEY = "startURI";
    private static final String REWARDING_SVC_TIMEOUT_KEY = "rewardingSvcTimeout";
    private static final String REWARDING_SVC_NOTIFICATIONS_ENABLED_KEY = "rewardingSvcNotificationsEnabled";
    private static final String REWARD_NOTIFICATION_ASSETS_KEY = "rewardNotificationAssets";
    private static final String REWARD_NOTIFICATION_TIMEOUT_KEY = "rewardNotificationTimeout";
    private static final String ADVERTISERS_QUERY_KEY = "advertisersQuery";
    private static final String CONVERSION_TRACKING_ENABLED_KEY = "conversionTrackingEnabled";
    private static final String REWARDING_SVC_TASKS_ENABLED_KEY = "rewardingSvcTasksEnabled";
    private static final String GAME_WALL_DISABLED_KEY = "gameWallDisabled";
    private static final String ALLOW_APK_MARKET_URI_KEY = "allowApkMarketUri";
    private static final String VIDEO_PREQUAL_GLOBAL_CONFIG_KEY = "videoPrequalGlobalConfig";
    private static final String GAME_WALL_CONFIG_KEY = "gameWallConfig";
    private static final String SHOW_USER_RATINGS_KEY = "showUserRatings";
    private static final String REPORTING_ID_KEY = "reportingId";
    private static final String REPORTING_ID_TS_KEY = "reportingIdTs";
    private static final String REPORTING_ID_CHANGED_KEY = "reportingIdChanged";
    private static final String REWARDING_FAILED_EVENT_RETRY_INTERVAL_SECS_KEY = "rewardingFailedEventRetryIntervalSecs";
    private static final String CLICK_RESOLVE_ENABLED_KEY = "clickResolveEnabled";
    private static final String BANNER_NOTIFICATION_CONFIG_KEY = "bannerNotificationConfig";
    private static final String APP_METRICS_CONFIG_KEY = "appMetricsConfig";
    private static final String FREQUENCY_CAP_CONFIG_KEY = "frequencyCapConfig";
    private static final String PENDING_NBR_ENABLED_KEY = "pendingNBREnabled";
    private static final String AD_UNITS_KEY = "adUnits";
    /**
     * Read from the gameWallDisabled key; false when the key is absent or the publisher is
     * disabled.
     */
    private final boolean disableGameWall;
    private final boolean allowApkMarketUri;
    /**
     * Application ids from the disabledAdvertisers array, held in a HashSet, so duplicates
     * collapse and lookup is by exact string. It is empty, not null, when the key is missing or
     * the publisher is disabled.
     */
    private final Set<String> disabledAdvertisers;
    /**
     * Offers from the clickedAdvertisers array; empty when that array is absent or the publisher
     * is disabled.
     */
    private final List<Advertiser> expiredAdvertisers;
    /**
     * Grows after construction through addInstalledAdvertiserConfiguration, which also appends the
     * matching raw JSON to configJson.
     */
    private final List<Advertiser> installedAdvertisers;
    /**
     * Comes from the required maxCappedAmount key when enabled; 0 when disabled.
     */
    private final int maxPointsPerReward;
    private final float exchangeRate;
    private final boolean serverRewardsEnabled;
    private final boolean localAsyncRewardsEnabled;
    /**
     * Publisher-level strategies, separate from each Advertiser's own list; names that match no
     * DeliveryMode constant are dropped.
     */
    private final List<DeliveryMode> rewardStrategies;
    private final Uri startUri;
    private final int rewardingSvcTimeout;
    private final boolean rewardingSvcNotificationsEnabled;
    private final NotificationAssets notificationAssets;
    private final int notificationTimeout;
    private final AdvertisersQuery advertisersQuery;
    private final boolean conversionTrackingEnabled;
    private final boolean rewardingSvcTasksEnabled;
    /**
     * Configuration timestamp minus fetch timestamp, computed once in the constructor; 0 when
     * disabled.
     */
    private final long tsOffset;
    /**
     * Derived rather than read: true only when the advertisers query is enabled and its details
     * include SESSIONS.
     */
    private final boolean sessionTrackingEnabled;
    private final boolean showUserRatings;
    private final String reportingId;
    private final long reportingIdTs;
    private final boolean reportingIdChanged;
    /**
     * Stored in milliseconds, converted from the rewardingFailedEventRetryIntervalSecs value.
     */
    private final long rewardingFailedEventRetryInterval;
    private final boolean clickResolveEnabled;
    private final BannerNotificationConfig bannerNotificationConfig;
    private final AppMetricsConfig appMetricsConfig;
    private final FrequencyCappingConfiguration frequencyCappingConfiguration;
    private final boolean pendingNbrEnabled;
    /**
     * Ad units keyed by the property names of the adUnits object. When enabled, it also holds a
     * VIDEO_AD_TEST entry, added if the backend sent none.
     */
    private final Map<String, AdUnitConfig> adUnitsConfig;

    /**
     * The same JSONObject the constructor received, kept by reference.
     * addInstalledAdvertiserConfiguration writes into it, so the caller's object changes as well.
     */
    private JSONObject configJson;

    /**
     * Per-advertiser texts and icon URLs. Each map is converted by Utils from the JSON sub-object
     * under the matching key.
     */
    public static class AdvertiserAssets {
        private static final String NAME_KEY = "name";
        private static final String SHORT_NAME_KEY = "shortName";
        private static final String DESCRIPTION_KEY = "description";
        private static final String ICON_URL_KEY = "iconUrl";

        private final Map<String, String> l10nNames;
        private final Map<String, String> l10nShortNames;
        private final Map<String, String> l10nDescriptions;
        private final Map<String, URL> sizeIconUrls;

        public AdvertiserAssets(JSONObject assetsJ, boolean httpFallbackUrlEnabled) throws JSONException,
                MalformedURLException {
            // optJSONObject gives null for a missing or non-object entry, so Utils receives null
            // in that case. The resulting map depends on Utils.
            this.l10nNames = Utils.convertToStringMap(assetsJ.optJSONObject(NAME_KEY));
            this.l10nShortNames = Utils.convertToStringMap(assetsJ.optJSONObject(SHORT_NAME_KEY));
            this.l10nDescriptions = Utils.convertToStringMap(assetsJ.optJSONObject(DESCRIPTION_KEY));
            // The icon map is built before the host correction below, which rewrites the URLs in
            // this same map.
            this.sizeIconUrls = Utils.convertToUrlMap(assetsJ.optJSONObject(ICON_URL_KEY));

            // Convert sizeIconUrls to correct host url considering whether to use HTTP fallback URL
            // or not
            AbstractConfiguration.correctIconsHostUrl(this.sizeIconUrls, httpFallbackUrlEnabled);
        }

        public Map<String, String> getL10nNames() {
            return this.l10nNames;
        }

        public Map<String, String> getL10nShortNames() {
            return this.l10nShortNames;
        }

        public Map<String, String> getL10nDescriptions() {
            return this.l10nDescriptions;
        }

        public Map<String, URL> getSizeIconUrls() {
            return this.sizeIconUrls;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AdvertiserAssets [l10nNames=");
            sb.append(l10nNames);
            sb.append(", l10nShortNames=");
            sb.append(l10nShortNames);
            sb.append(", l10nDescriptions=");
            sb.append(l10nDescriptions);
            sb.append(", sizeIconUrls=");
            sb.append(sizeIconUrls);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * One offer as sent by the backend, used for the clicked and installed lists and for ad unit
     * offerings. The constructor needs applicationId, name, assets and, unless the offer is
     * hidden, a parseable clickUrl; every other field falls back to a default. Every *Secs timing
     * value is stored in milliseconds.
     */
    public static class Advertiser {
        private static final String APPLICATION_ID_KEY = "applicationId";
        private static final String NAME_KEY = "name";
        private static final String SHORT_NAME_KEY = "shortName";
        private static final String DESCRIPTION_KEY = "description";
        private static final String PRIORITY_KEY = "priority";
        private static final String ASSETS_KEY = "assets";
        private static final String CLICK_URL_KEY = "clickUrl";
        private static final String START_URI_KEY = "startURI";
        private static final String CLICK_OCCURRED_KEY = "clickOccurred";
        private static final String CUSTOM_DATA_KEY = "customData";
        private static final String REWARD_STRATEGY_KEY = "rewardStrategy";
        private static final String REWARD_STRATEGIES_KEY = "rewardStrategies";
        private static final String CLICK_REWARD_MAX_VALUE_KEY = "clickRewardMaxValue";
        private static final String CLICK_REWARD_MIN_VALUE_KEY = "clickRewardMinValue";
        private static final String CLICK_REWARD_MAX_TIME_SECS_KEY = "clickRewardMaxTimeSecs";
        private static final String CLICK_REWARD_MIN_TIME_SECS_KEY = "clickRewardMinTimeSecs";
        private static final String SHOW_GAME_WALL_TITLE_KEY = "showGameWallTitle";
        private static final String SVC_REWARD_MAX_VALUE_KEY = "svcRewardMaxValue";
        private static final String SVC_REWARD_MIN_VALUE_KEY = "svcRewardMinValue";
        private static final String SVC_REWARD_MAX_TIME_SECS_KEY = "svcRewardMaxTimeSecs";
        private static final String SVC_REWARD_MIN_TIME_SECS_KEY = "svcRewardMinTimeSecs";
        private static final String CAMPAIGN_ID_KEY = "campaignId";
        private static final String SERVING_ID_KEY = "servingId";
        private static final String CLICK_EXPIRATION_TIME_KEY = "clickExpirationTime";
        private static final String VIDEO_PREQUAL_CONFIG_KEY = "videoPrequalConfig";
        private static final String SHOW_VIDEO_BUTTON_KEY = "showVideoButton";
        private static final String VIDEO_URL_KEY = "videoUrl";
        private static final String CREATIVE_URL_KEY = "creativeUrl";
        private static final String VIDEO_REWARD_KEY = "videoReward";
        private static final String USER_RATINGS_KEY = "userRatings";
        private static final String HIDDEN_KEY = "hidden";
        private static final String SCORE_KEY = "score";
        private static final String FREQ_CAP_PROB_IMP_KEY = "freqCapProbImp";
        private static final String OFFER_TYPE_KEY = "offerType";
        private static final String TEST_MODE_KEY = "testMode";

        private final String applicationId;
        private final String name;
        private final String shortName;
        private final String description;
        private final int priority;
        private final AdvertiserAssets assets;
        private final URL clickUrl;
        private final Uri startUri;
        private final boolean clickOccurred;
        private final String customData;
        /**
         * Single preferred strategy, LOCAL_SYNC unless the offer names a valid one.
         */
        private final DeliveryMode rewardStrategy;
        /**
         * Strategies this offer accepts; checked by isRewardStrategySupported and
         * isAnyRewardStrategySupported.
         */
        private final List<DeliveryMode> rewardStrategies;
        private final int clickRewardMaxValue;
        private final int clickRewardMinValue;
        /**
         * Milliseconds, scaled from clickRewardMaxTimeSecs; the other three time fields follow the
         * same rule.
         */
        private final int clickRewardMaxTimeMs;
        private final int clickRewardMinTimeMs;
        private final boolean showGameWallTitle;
        private final int svcRewardMaxValue;
        private final int svcRewardMinValue;
        private final int svcRewardMaxTimeMs;
        private final int svcRewardMinTimeMs;
        private final long campaignId;
        private final String servingId;
        private final long clickExpirationTime;
        private final boolean showVideoButton;
        private final String videoUrl;
        private final String creativeUrl;
        private final int videoReward;
        private final boolean hidden;
        private final double userRatings;
        private final double score;
        /**
         * Numbers from freqCapProbImp in array order; empty when the key is missing.
         */
        private final List<Double> freqCapProbImp;
        private final FrequencyCappingConfiguration.OfferType offerType;
        private final boolean testMode;

        public Advertiser(JSONObject data, boolean httpFallbackUrlEnabled) throws JSONException, MalformedURLException {
            // getString throws JSONException when applicationId or name is missing, which aborts
            // this offer. getJSONObject does the same for a missing or non-object assets entry.
            this.applicationId = data.getString(APPLICATION_ID_KEY);
            this.name = data.getString(NAME_KEY);
            this.shortName = data.optString(SHORT_NAME_KEY);
            this.description = data.optString(DESCRIPTION_KEY);
            this.priority = data.optInt(PRIORITY_KEY);
            this.assets = new AdvertiserAssets(data.getJSONObject(ASSETS_KEY), httpFallbackUrlEnabled);
            // hidden is read before clickUrl because it decides whether a click URL is parsed at
            // all. A hidden offer keeps a null clickUrl and skips the scheme check further down.
            this.hidden = data.optBoolean(HIDDEN_KEY, false);
            this.testMode = data.optBoolean(TEST_MODE_KEY, false);
            if (hidden) {
                this.clickUrl = null;
            } else {
                // optString gives an empty string for a missing key, so a visible offer without
                // clickUrl fails here with MalformedURLException.
                this.clickUrl = new URL(data.optString(CLICK_URL_KEY));
            }
            // An empty string counts as absent and leaves startUri null; any non-empty text is
            // handed to Uri.parse as is.
            String startUriStr = data.optString(START_URI_KEY);
            if (startUriStr != null && !startUriStr.isEmpty()) {
                this.startUri = Uri.parse(startUriStr);
            } else {
                this.startUri = null;
            }
            this.clickOccurred = data.optBoolean(CLICK_OCCURRED_KEY);
            this.customData = data.optString(CUSTOM_DATA_KEY);

            // LOCAL_SYNC is kept both when the key is absent and when its value names no
            // DeliveryMode constant. Enum valueOf is case-sensitive, so "local_sync" also falls
            // back to the default.
            DeliveryMode strategy = DeliveryMode.LOCAL_SYNC; // Default
            try {
                if (data.has(REWARD_STRATEGY_KEY)) {
                    strategy = DeliveryMode.valueOf(data.optString(REWARD_STRATEGY_KEY));
                }
            } catch (Exception e) {
                Logger.debug("PublisherConfiguration", "Failed to parse reward strategy:{0}",
                        data.getString(REWARD_STRATEGY_KEY));
            }
            this.rewardStrategy = strategy;

            // The list starts empty. A missing or non-array rewardStrategies entry makes
            // getJSONArray throw, the catch leaves the list empty, and isRewardStrategySupported
            // then returns false for every strategy.
            this.rewardStrategies = new ArrayList<DeliveryMode>(4);
            JSONArray rewardStrategiesStr = null;
            try {
                rewardStrategiesStr = data.getJSONArray(REWARD_STRATEGIES_KEY);
            } catch (Exception e) {
                Logger.debug("PublisherConfiguration", "Failed to parse reward strategies");
                rewardStrategiesStr = null;
            }
            if (rewardStrategiesStr != null) {
                // Each element is matched on its own: for ["LOCAL_SYNC", "BOGUS"] only LOCAL_SYNC
                // is added and BOGUS is logged.
                for (int cnt = 0; cnt < rewardStrategiesStr.length(); cnt++) {
                    try {
                        this.rewardStrategies.add(DeliveryMode.valueOf(rewardStrategiesStr.get(cnt).toString()));
                    } catch (Exception e) {
                        Logger.debug("PublisherConfiguration", "Failed to parse reward strategy:{0}",
                                rewardStrategiesStr.get(cnt).toString());
                    }
                }
            }

            // Locals start at 0, and optInt also gives 0 for a missing key, so absent reward
            // bounds and times stay 0.
            int clickRewardMaxValue = 0;
            int clickRewardMinValue = 0;
            int clickRewardMaxTimeSecs = 0;
            int clickRewardMinTimeSecs = 0;
            try {
                clickRewardMaxValue = data.optInt(CLICK_REWARD_MAX_VALUE_KEY);
                clickRewardMinValue = data.optInt(CLICK_REWARD_MIN_VALUE_KEY);
                clickRewardMaxTimeSecs = data.optInt(CLICK_REWARD_MAX_TIME_SECS_KEY);
                clickRewardMinTimeSecs = data.optInt(CLICK_REWARD_MIN_TIME_SECS_KEY);
            } catch (Exception e) {
                Logger.debug("PublisherConfiguration", "Failed to parse click reward parameters");
            }
            this.clickRewardMaxValue = clickRewardMaxValue;
            this.clickRewardMinValue = clickRewardMinValue;
            // Seconds become milliseconds in int arithmetic, so 45 s gives 45000 ms. Inputs must
            // stay below 2147484 s for the product to fit in an int.
            this.clickRewardMaxTimeMs = clickRewardMaxTimeSecs * 1000;
            this.clickRewardMinTimeMs = clickRewardMinTimeSecs * 1000;

            // This is the only boolean in this constructor that defaults to true.
            this.showGameWallTitle = data.optBoolean(SHOW_GAME_WALL_TITLE_KEY, true);

            int svcRewardMaxValue = 0;
            int svcRewardMinValue = 0;
            int svcRewardMaxTimeSecs = 0;
            int svcRewardMinTimeSecs = 0;
            try {
                svcRewardMaxValue = data.optInt(SVC_REWARD_MAX_VALUE_KEY);
                svcRewardMinValue = data.optInt(SVC_REWARD_MIN_VALUE_KEY);
                svcRewardMaxTimeSecs = data.optInt(SVC_REWARD_MAX_TIME_SECS_KEY);
                svcRewardMinTimeSecs = data.optInt(SVC_REWARD_MIN_TIME_SECS_KEY);
            } catch (Exception e) {
                Logger.debug("PublisherConfiguration", "Failed to parse service reward parameters");
            }
            this.svcRewardMaxValue = svcRewardMaxValue;
            this.svcRewardMinValue = svcRewardMinValue;
            // Same seconds-to-milliseconds rule as the click times: 120 s gives 120000 ms.
            this.svcRewardMaxTimeMs = svcRewardMaxTimeSecs * 1000;
            this.svcRewardMinTimeMs = svcRewardMinTimeSecs * 1000;
            // campaignId is 0 when absent.
            this.campaignId = data.optLong(CAMPAIGN_ID_KEY, 0);

            // Only http and https click URLs are accepted. Any other protocol throws
            // IllegalArgumentException, which AdUnitConfig catches to skip the offer; the clicked
            // and installed advertisers are not guarded.
            if (clickUrl != null) {
                String scheme = clickUrl.getProtocol();
                if (!"http".equals(scheme) && !"https".equals(scheme)) {
                    throw new IllegalArgumentException("Unknown scheme '" + scheme + "' in clickUrl=" + clickUrl);
                }
            }
            // servingId is an empty string, not null, when absent.
            this.servingId = data.optString(SERVING_ID_KEY, "");
            // 0 when absent; the value is stored as sent, without unit conversion.
            this.clickExpirationTime = data.optLong(CLICK_EXPIRATION_TIME_KEY, 0);
            // All four video fields come from the nested videoPrequalConfig object. Without it,
            // the button is off, both URLs are null and the reward is 0. Inside it, a missing URL
            // becomes an empty string rather than null.
            JSONObject videoPrequalConfig = data.optJSONObject(VIDEO_PREQUAL_CONFIG_KEY);
            if (videoPrequalConfig != null) {
                this.showVideoButton = videoPrequalConfig.optBoolean(SHOW_VIDEO_BUTTON_KEY, false);
                this.videoUrl = videoPrequalConfig.optString(VIDEO_URL_KEY);
                this.creativeUrl = videoPrequalConfig.optString(CREATIVE_URL_KEY);
                this.videoReward = videoPrequalConfig.optInt(VIDEO_REWARD_KEY);
            } else {
                this.showVideoButton = false;
                this.videoUrl = null;
                this.creativeUrl = null;
                this.videoReward = 0;
            }
            // -1 marks a missing rating and passes through unchanged, as does any value at or
            // below 0.
            double tmpUserRatings = data.optDouble(USER_RATINGS_KEY, -1);
            if (tmpUserRatings > 0) {
                // A positive rating is snapped using its gap to the ceiling. A gap over 0.8 gives
                // the whole number below, a gap over 0.3 gives the half step below the ceiling,
                // otherwise the ceiling. So 4.1 (ceil 5, gap 0.9) becomes 4, 4.3 (gap 0.7) becomes
                // 4.5, 4.8 (gap 0.2) becomes 5, and 4.0 (gap 0) stays 4.
                double ratingCeil = Math.ceil(tmpUserRatings);
                if (ratingCeil - tmpUserRatings > 0.8) {
                    tmpUserRatings = ratingCeil - 1;
                } else if (ratingCeil - tmpUserRatings > 0.3) {
                    tmpUserRatings = ratingCeil - 0.5;
                } else {
                    tmpUserRatings = ratingCeil;
                }
            }
            this.userRatings = tmpUserRatings;

            // score is 0 when absent.
            this.score = data.optDouble(SCORE_KEY, 0);

            this.freqCapProbImp = new ArrayList<Double>(10);
            if (data.has(FREQ_CAP_PROB_IMP_KEY)) {
                try {
                    // A non-numeric element makes getDouble throw. Values before it are kept and
                    // the rest of the array is dropped, so [0.5, "x", 0.2] yields [0.5].
                    JSONArray fcpi = data.getJSONArray(FREQ_CAP_PROB_IMP_KEY);
                    for (int cnt = 0; cnt < fcpi.length(); cnt++) {
                        this.freqCapProbImp.add(fcpi.getDouble(cnt));
                    }
                } catch (Exception e) {
                    Logger.debug("PublisherConfiguration", e, "Failed to parse freqCapProbImp");
                }
            }
            // Defaults to REGULAR when the key is absent. A value naming no OfferType constant
            // makes valueOf throw IllegalArgumentException out of this constructor.
            this.offerType = FrequencyCappingConfiguration.OfferType.valueOf(data.optString(OFFER_TYPE_KEY, "REGULAR"));
        }

        public String getApplicationId() {
            return this.applicationId;
        }

        public String getName() {
            return this.name;
        }

        public String getShortName() {
            return this.shortName;
        }

        public String getDescription() {
            return this.description;
        }

        public int getPriority() {
            return this.priority;
        }

        public AdvertiserAssets getAssets() {
            return this.assets;
        }

        public URL getClickUrl() {
            return this.clickUrl;
        }

        public Uri getStartUri() {
            return this.startUri;
        }

        public boolean isClickOccurred() {
            return this.clickOccurred;
        }

        public String getCustomData() {
            return this.customData;
        }

        public DeliveryMode getRewardStrategy() {
            return this.rewardStrategy;
        }

        public boolean isRewardStrategySupported(DeliveryMode strategy) {
            // Checks only the rewardStrategies list; the single rewardStrategy field plays no part
            // here.
            return this.rewardStrategies.contains(strategy);
        }

        public boolean isAnyRewardStrategySupported(List<DeliveryMode> strategies) {
            // Returns true at the first argument strategy found in this offer's list. An empty
            // argument list gives false, and a null one throws NullPointerException in the loop.
            for (DeliveryMode strategy : strategies) {
                if (this.rewardStrategies.contains(strategy)) {
                    return true;
                }
            }
            return false;
        }

        public int getClickRewardMaxValue() {
            return clickRewardMaxValue;
        }

        public int getClickRewardMinValue() {
            return clickRewardMinValue;
        }

        public int getClickRewardMaxTime() {
            // Milliseconds, already multiplied by 1000 in the constructor.
            return clickRewardMaxTimeMs;
        }

        public int getClickRewardMinTime() {
            return clickRewardMinTimeMs;
        }

        public boolean isShowGameWallTitle() {
            return showGameWallTitle;
        }

        public int getSvcRewardMaxValue() {
            return svcRewardMaxValue;
        }

        public int getSvcRewardMinValue() {
            return svcRewardMinValue;
        }

        public int getSvcRewardMaxTime() {
            // Milliseconds, already multiplied by 1000 in the constructor.
            return svcRewardMaxTimeMs;
        }

        public int getSvcRewardMinTime() {
            return svcRewardMinTimeMs;
        }

        public String getServingId() {
            return servingId;
        }

        public long getCampaignId() {
            return campaignId;
        }

        public long getClickExpirationTime() {
            return clickExpirationTime;
        }

        public int getVideoReward() {
            return videoReward;
        }

        public String getCreativeUrl() {
            return creativeUrl;
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public boolean isShowVideoButton() {
            return showVideoButton;
        }

        public double getUserRatings() {
            // -1 when the backend sent no positive rating, otherwise a value snapped to whole or
            // half steps by the constructor.
            return userRatings;
        }

        public boolean isHidden() {
            return hidden;
        }

        public double getScore() {
            return score;
        }

        public List<Double> getFreqCapProbImp() {
            // Returns the internal list itself, so changes made by callers show up in this offer.
            return freqCapProbImp;
        }

        public FrequencyCappingConfiguration.OfferType getOfferType() {
            return offerType;
        }

        public boolean isTestMode() {
            return testMode;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Advertiser [id=");
            sb.append(applicationId);
            sb.append(", name=");
            sb.append(name);
            sb.append(", shortName=");
            sb.append(shortName);
            sb.append(", description=");
            sb.append(description);
            sb.append(", priority=");
            sb.append(priority);
            sb.append(", assets=");
            sb.append(assets);
            sb.append(", clickUrl=");
            sb.append(clickUrl);
            sb.append(", startUri=");
            sb.append(startUri);
            sb.append(", pendingInstall=");
            sb.append(clickOccurred);
            sb.append(", customData=");
            sb.append(customData);
            sb.append(", rewardStrategy=");
            sb.append(rewardStrategy);
            sb.append(", rewardStrategies=");
            sb.append(rewardStrategies);

            sb.append(", getClickRewardMaxValue=");
            sb.append(getClickRewardMaxValue());
            sb.append(", getClickRewardMinValue=");
            sb.append(getClickRewardMinValue());
            sb.append(", getClickRewardMaxTime=");
            sb.append(getClickRewardMaxTime());
            sb.append(", getClickRewardMinTime=");
            sb.append(getClickRewardMinTime());
            sb.append(", isShowGWTitle=");
            sb.append(isShowGameWallTitle());

            sb.append(", getSvcRewardMaxValue=");
            sb.append(getSvcRewardMaxValue());
            sb.append(", getClickRewardMinValue=");
            sb.append(getSvcRewardMinValue());
            sb.append(", getClickRewardMaxTime=");
            sb.append(getSvcRewardMaxTime());
            sb.append(", getSvcRewardMinTime=");
            sb.append(getSvcRewardMinTime());

            sb.append(", servingId=");
            sb.append(getServingId());
            sb.append(", campaignId=");
            sb.append(getCampaignId());
            sb.append(", servingId=");
            sb.append(getServingId());
            sb.append(", clickExpirationTime=");
            sb.append(getClickExpirationTime());

            sb.append(", showVideoButton=");
            sb.append(showVideoButton);
            sb.append(", videoUrl=");
            sb.append(videoUrl);
            sb.append(", creativeUrl=");
            sb.append(creativeUrl);
            sb.append(", videoReward=");
            sb.append(videoReward);
            sb.append(", userRatings=");
            sb.append(userRatings);
            sb.append(", hidden=");
            sb.append(hidden);
            sb.append(", score=");
            sb.append(score);
            sb.append(", freqCapProbImp=");
            sb.append(freqCapProbImp);
            sb.append(", offerType=");
            sb.append(offerType);
            sb.append(", testMode=");
            sb.append(testMode);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Texts, sound and icon settings for reward notifications. The three text maps can be resolved
     * per language through getLocalizedText. sound, icon, smallIcon and color are stored as raw
     * strings, empty when absent.
     */
    public static class NotificationAssets {
        private static final String TITLE_KEY = "title";
        private static final String SHORT_TITLE_KEY = "shortTitle";
        private static final String TEXT_KEY = "text";
        private static final String SOUND_KEY = "sound";
        private static final String ICON_KEY = "icon";
        private static final String SMALL_ICON_KEY = "smallIcon";
        private static final String COLOR_KEY = "color";

        private final Map<String, String> l10nTitles;
        private final Map<String, String> l10nShortTitles;
        private final Map<String, String> l10nTexts;
        private final String sound;
        private final String icon;
        private final String smallIcon;
        private final String color;

        /**
         * The argument is dereferenced straight away, so null throws NullPointerException. The
         * outer constructor catches that and leaves its notificationAssets null.
         */
        public NotificationAssets(JSONObject notificationAssetsJ) throws JSONException {
            this.l10nTitles = Utils.convertToStringMap(notificationAssetsJ.optJSONObject(TITLE_KEY));
            this.l10nShortTitles = Utils.convertToStringMap(notificationAssetsJ.optJSONObject(SHORT_TITLE_KEY));
            this.l10nTexts = Utils.convertToStringMap(notificationAssetsJ.optJSONObject(TEXT_KEY));
            this.sound = notificationAssetsJ.optString(SOUND_KEY, "");
            this.icon = notificationAssetsJ.optString(ICON_KEY, "");
            this.smallIcon = notificationAssetsJ.optString(SMALL_ICON_KEY, "");
            this.color = notificationAssetsJ.optString(COLOR_KEY, "");
        }

        public Map<String, String> getL10nTitles() {
            return this.l10nTitles;
        }

        public Map<String, String> getL10nShortTitles() {
            return this.l10nShortTitles;
        }

        public Map<String, String> getL10nTexts() {
            return this.l10nTexts;
        }

        // Picks the text for the current language, falling back to English, then to an empty string
        public String getLocalizedText(Map<String, String> titles) {
            // A null map gives an empty string rather than an exception.
            if (titles == null) {
                return "";
            }
            // For the map {en=Hi, de=Hallo}, language code de gives Hallo and fr gives Hi; a map
            // without the current language or en gives an empty string.
            String title = titles.get(Utils.getLanguageCode());
            if (title == null) {
                title = titles.get("en");
                if (title == null) {
                    title = "";
                }
            }
            return title;
        }

        public String getSound() {
            return this.sound;
        }

        public String getIcon() {
            return this.icon;
        }

        public String getSmallIcon() {
            return this.smallIcon;
        }

        public String getColor() {
            return this.color;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("NotificationAssets [l10nTitles=");
            sb.append(l10nTitles);
            sb.append(", l10nShortTitles=");
            sb.append(l10nShortTitles);
            sb.append(", l10nTexts=");
            sb.append(l10nTexts);
            sb.append(", sound=");
            sb.append(sound);
            sb.append(", icon=");
            sb.append(icon);
            sb.append(", smallIcon=");
            sb.append(smallIcon);
            sb.append(", color=");
            sb.append(color);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Settings for querying advertiser apps and their sessions. The query counts as enabled only
     * when a non-empty details array is present. Missing values fall back to defaults: a
     * three-entry black list, a six-hour refresh interval and a 15-second minimum session.
     */
    public static class AdvertisersQuery {
        public enum QueryDetail {
            STATE, SESSIONS
        }

        private final List<String> advertisers;
        private final List<QueryDetail> details;
        private final boolean enabled;
        private final long refreshIntervalSeconds;
        private final int minSessionLengthMs;
        private final List<String> blackList;

        /**
         * Only a null argument skips parsing entirely; any JSON object, even an empty one, goes
         * through the defaults below.
         */
        public AdvertisersQuery(JSONObject query) throws JSONException {
            // No query section: disabled, with null lists and zero intervals. Callers must check
            // isEnabled before using getDetails or getBlackList.
            if (query == null) {
                enabled = false;
                advertisers = null;
                details = null;
                refreshIntervalSeconds = 0;
                minSessionLengthMs = 0;
                blackList = null;
            } else {
                advertisers = Utils.convertToStrings(query, "advertisers");
                List<String> blackListTemp = Utils.convertToStrings(query, "blackList");
                // When Utils gives no black list, three default package names are used instead.
                if (blackListTemp == null) {
                    blackListTemp = new ArrayList<String>();
                    blackListTemp.add("com.android");
                    blackListTemp.add("com.google.android.googlequicksearchbox");
                    blackListTemp.add("com.google.android.gms");
                }
                // Default 6 * 60 * 60 = 21600 seconds, stored in seconds without scaling.
                refreshIntervalSeconds = query.optLong("refreshIntervalSeconds", 6 * 60 * 60);
                blackList = blackListTemp;
                // Seconds to milliseconds in int arithmetic, so the default 15 gives 15000.
                minSessionLengthMs = query.optInt("minSessionLengthSeconds", 15) * 1000;
                List<String> detailStr = Utils.convertToStrings(query, "details");
                // enabled follows the presence of a non-empty details array, not whether its
                // entries parse. ["FOO"] gives enabled true with an empty details list, while []
                // gives enabled false and null details.
                if (detailStr != null && !detailStr.isEmpty()) {
                    details = new ArrayList<AdvertisersQuery.QueryDetail>();
                    for (int cnt = 0; cnt < detailStr.size(); cnt++) {
                        try {
                            details.add(QueryDetail.valueOf(detailStr.get(cnt).toString()));
                        } catch (Exception e) {
                            Logger.debug("PublisherConfiguration", "Failed to parse query field:{0}",
                                    detailStr.get(cnt).toString());
                        }
                    }
                    enabled = true;
                } else {
                    details = null;
                    enabled = false;
                }
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("AdvertisersQuery =");
            sb.append(", enabled=");
            sb.append(enabled);
            sb.append(", advertisers=");
            sb.append(advertisers);
            sb.append(", details=");
            sb.append(details);
            sb.append("]");
            return sb.toString();
        }

        public List<String> getAdvertisers() {
            return advertisers;
        }

        public List<QueryDetail> getDetails() {
            return details;
        }

        /**
         * Whenever this returns true, getDetails is non-null.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public long getRefreshIntervalSeconds() {
            return refreshIntervalSeconds;
        }

        public int getMinSessionLength() {
            return minSessionLengthMs;
        }

        public List<String> getBlackList() {
            return blackList;
        }
    }

    /**
     * Metrics monitoring settings, read from appMetricsConfig. Fixed defaults are used when that
     * object is missing or the publisher is disabled.
     */
    public static class AppMetricsConfig {
        public enum MonitorState {
            DISABLED, ENABLED, CONTEXT_ENABLED
        }

        private static final String MONITOR_STATE_KEY = "monitorState";
        private static final String MONITOR_DAYS_DELTA_KEY = "monitorDaysDelta";
        private static final String MONITOR_DAYS_DELTA_MAX_KEY = "monitorDaysDeltaMax";
        private static final String MONITOR_REPORT_FREQUENCY_KEY = "monitorReportFrequency";
        private static final String MONITOR_REPORT_LIMIT_KEY = "monitorReportLimit";
        private static final String MAX_SESSION_LENGTH_KEY = "maxSessionLength";
        private static final String MONITOR_LIST_URL_KEY = "monitorListUrl";
        private static final String MONITOR_LIST_URL_MD5_KEY = "monitorListUrlMD5";
        private static final String MONITOR_LIST_URL_TIMESTAMP_KEY = "monitorListUrlTimestamp";
        private static final String MIN_SESSION_LENGTH_KEY = "minSessionLength";
        private static final String REENGAGE_ENABLED_KEY = "reengageEnabled";
        private static final String REENGAGE_THRESHOLD_DAYS_KEY = "reengageThresholdDays";
        private static final String TRACKING_ENABLED_KEY = "trackingEnabled";
        private MonitorState monitorState;
        private int monitorDaysDelta;
        private int monitorDaysDeltaMax;
        private int monitorReportFrequency;
        private int monitorReportLimit;
        private long maxSessionLength;
        private String monitorListUrl;
        private String monitorListUrlMd5;
        private long monitorListUrlTimestamp;
        private long minSessionLength;
        private boolean reengageEnabled;
        private int reengageThresholdDays;
        private boolean trackingEnabled;

        public AppMetricsConfig(JSONObject appMetricsJ) throws JSONException {
            // No section given: monitoring is DISABLED with fixed values. trackingEnabled is not
            // assigned on this path, so it keeps the Java default false.
            if (appMetricsJ == null) {
                monitorState = MonitorState.DISABLED;
                monitorDaysDelta = 7;
                monitorDaysDeltaMax = 14;
                monitorReportFrequency = 2;
                monitorReportLimit = 40;
                maxSessionLength = 20000;
                monitorListUrl = "";
                monitorListUrlMd5 = "";
                monitorListUrlTimestamp = 1;
                minSessionLength = 0;
                reengageEnabled = false;
                reengageThresholdDays = 14;
            } else {
                // Defaults to DISABLED when the key is absent. A name matching no MonitorState
                // constant throws IllegalArgumentException, which nothing in this file catches, so
                // the outer constructor fails too.
                monitorState = MonitorState.valueOf(appMetricsJ.optString(MONITOR_STATE_KEY, MonitorState.DISABLED
                        .toString()));
                monitorDaysDelta = appMetricsJ.optInt(MONITOR_DAYS_DELTA_KEY, 7);
                monitorDaysDeltaMax = appMetricsJ.optInt(MONITOR_DAYS_DELTA_MAX_KEY, 14);
                monitorReportFrequency = appMetricsJ.optInt(MONITOR_REPORT_FREQUENCY_KEY, 1);
                monitorReportLimit = appMetricsJ.optInt(MONITOR_REPORT_LIMIT_KEY, 40);
                // Stored as sent with no unit conversion, unlike minSessionLength below.
                maxSessionLength = appMetricsJ.optLong(MAX_SESSION_LENGTH_KEY, 20000);
                monitorListUrl = appMetricsJ.optString(MONITOR_LIST_URL_KEY, "");
                // Stored lowercased, so "AB12" and "ab12" from the backend end up identical.
                monitorListUrlMd5 = appMetricsJ.optString(MONITOR_LIST_URL_MD5_KEY, "").toLowerCase();
                monitorListUrlTimestamp = appMetricsJ.optLong(MONITOR_LIST_URL_TIMESTAMP_KEY, 0);
                // Seconds to milliseconds in long arithmetic, so 5 gives 5000. The default 0 means
                // no minimum.
                minSessionLength = appMetricsJ.optLong(MIN_SESSION_LENGTH_KEY, 0) * 1000L;
                reengageEnabled = appMetricsJ.optBoolean(REENGAGE_ENABLED_KEY, false);
                reengageThresholdDays = appMetricsJ.optInt(REENGAGE_THRESHOLD_DAYS_KEY, 14);
                // trackingEnabled is off unless the section sets it explicitly.
                trackingEnabled = appMetricsJ.optBoolean(TRACKING_ENABLED_KEY, false);
            }
        }

        public MonitorState getMonitorState() {
            return monitorState;
        }

        public int getMonitorDaysDelta() {
            return monitorDaysDelta;
        }

        public int getMonitorDaysDeltaMax() {
            return monitorDaysDeltaMax;
        }

        public int getMonitorReportFrequency() {
            return monitorReportFrequency;
        }

        public int getMonitorReportLimit() {
            return monitorReportLimit;
        }

        public long getMaxSessionLength() {
            return maxSessionLength;
        }

        public String getMonitorListUrl() {
            return monitorListUrl;
        }

        public String getMonitorListUrlMd5() {
            return monitorListUrlMd5;
        }

        public long getMonitorListUrlTimestamp() {
            return monitorListUrlTimestamp;
        }

        public long getMinSessionLength() {
            return minSessionLength;
        }

        public boolean isReengageEnabled() {
            return reengageEnabled;
        }

        public int getReengageThresholdDays() {
            return reengageThresholdDays;
        }

        public boolean isTrackingEnabled() {
            return trackingEnabled;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AppMetricsConfig [");
            sb.append(MONITOR_STATE_KEY + "=" + monitorState);
            sb.append(MONITOR_DAYS_DELTA_KEY + "=" + monitorDaysDelta);
            sb.append(MONITOR_DAYS_DELTA_MAX_KEY + "=" + monitorDaysDeltaMax);
            sb.append(MONITOR_REPORT_FREQUENCY_KEY + "=" + monitorReportFrequency);
            sb.append(MONITOR_REPORT_LIMIT_KEY + "=" + monitorReportLimit);
            sb.append(MAX_SESSION_LENGTH_KEY + "=" + maxSessionLength);
            sb.append(MONITOR_LIST_URL_KEY + "=" + monitorListUrl);
            sb.append(MONITOR_LIST_URL_MD5_KEY + "=" + monitorListUrlMd5);
            sb.append(MONITOR_LIST_URL_TIMESTAMP_KEY + "=" + monitorListUrlTimestamp);
            sb.append(MIN_SESSION_LENGTH_KEY + "=" + minSessionLength);
            sb.append(REENGAGE_ENABLED_KEY + "=" + reengageEnabled);
            sb.append(REENGAGE_THRESHOLD_DAYS_KEY + "=" + reengageThresholdDays);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Timing and count settings for banner notifications. When the section is missing, the outer
     * constructor rebuilds this from an empty JSONObject, so every default below applies.
     */
    public static class BannerNotificationConfig implements NonObfuscatable {
        private static final String ENABLED_KEY = "enabled";
        private static final String DISPLAY_TIME_SECS_KEY = "displayTimeSecs";
        private static final String GW_SESSION_REMINDER_TIMEOUT_SECS_KEY = "gwSessionReminderTimeoutSecs";
        private static final String BANNERS_PER_SESSION_KEY = "bannersPerSession";
        private static final String NOTIFICATION_REPEAT_INTERVAL_SECS_KEY = "notificationRepeatIntervalSecs";
        private static final String SESSION_TIMEOUT_SECS_KEY = "sessionTimeoutSecs";
        private static final String GW_SESSION_REMINDER_COUNT_KEY = "gwSessionReminderCount";
        private static final String GW_SESSION_REMINDER_COUNT_FIRST_KEY = "gwSessionReminderCountFirst";
        private static final String DISPLAY_TIME_SECS_MULTIPLE_KEY = "displayTimeSecsMultiple";
        private static final String NOTIFICATION_SHOW_AGAIN_KEY = "notificationShowAgain";

        private final boolean enabled;
        /**
         * Milliseconds; the default 8 s becomes 8000.
         */
        private final long displayTime;
        private final long gwSessionTimeout;
        @Deprecated
        private final int bannersPerSession;
        private final long notificationRepeatInterval;
        private final long sessionTimeout;
        /**
         * Default 5, and 2 for the first-session count below.
         */
        private final long gwSessionReminderCount;
        private final long gwSessionReminderCountFirst;
        /**
         * Milliseconds despite the Secs in the key name; the default 3 becomes 3000.
         */
        private final long displayTimeSecsMultiple;
        private final boolean notificationShowAgain;

        /**
         * Every *Secs input is stored in milliseconds. gwSessionReminderTimeoutSecs defaults to
         * 259200 s (three days), or 259,200,000 ms. notificationRepeatIntervalSecs defaults to
         * 86400 s, or 86,400,000 ms. sessionTimeoutSecs defaults to 30 s, or 30,000 ms. The
         * reminder counts are stored unscaled, and bannerNotificationJ must not be null.
         */
        public BannerNotificationConfig(JSONObject bannerNotificationJ) throws JSONException {
            // enabled defaults to false. The outer constructor also uses it as the default for
            // pendingNbrEnabled.
            this.enabled = bannerNotificationJ.optBoolean(ENABLED_KEY, false);
            this.displayTime = bannerNotificationJ.optLong(DISPLAY_TIME_SECS_KEY, 8) * 1000L;
            this.gwSessionTimeout = bannerNotificationJ.optLong(GW_SESSION_REMINDER_TIMEOUT_SECS_KEY, 259200) * 1000L;
            this.bannersPerSession = bannerNotificationJ.optInt(BANNERS_PER_SESSION_KEY, 1);
            this.notificationRepeatInterval = bannerNotificationJ.optLong(NOTIFICATION_REPEAT_INTERVAL_SECS_KEY, 86400) * 1000L;
            this.sessionTimeout = bannerNotificationJ.optLong(SESSION_TIMEOUT_SECS_KEY, 30) * 1000L;
            this.gwSessionReminderCount = bannerNotificationJ.optLong(GW_SESSION_REMINDER_COUNT_KEY, 5);
            this.gwSessionReminderCountFirst = bannerNotificationJ.optLong(GW_SESSION_REMINDER_COUNT_FIRST_KEY, 2);
            this.displayTimeSecsMultiple = bannerNotificationJ.optLong(DISPLAY_TIME_SECS_MULTIPLE_KEY, 3) * 1000L;
            // The only field here besides enabled that is a boolean; it defaults to true.
            this.notificationShowAgain = bannerNotificationJ.optBoolean(NOTIFICATION_SHOW_AGAIN_KEY, true);
        }

        public boolean isEnabled() {
            return enabled;
        }

        public long getDisplayTime() {
            return displayTime;
        }

        public long getGwSessionTimeout() {
            return gwSessionTimeout;
        }

        @Deprecated
        public int getBannersPerSession() {
            return bannersPerSession;
        }

        public long getNotificationRepeatInterval() {
            return notificationRepeatInterval;
        }

        public long getSessionTimeout() {
            return sessionTimeout;
        }

        public long getDisplayTimeSecsMultiple() {
            return displayTimeSecsMultiple;
        }

        public long getGwSessionReminderCount() {
            return gwSessionReminderCount;
        }

        public long getGwSessionReminderCountFirst() {
            return gwSessionReminderCountFirst;
        }

        public boolean getNotificationShowAgain() {
            return notificationShowAgain;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BannerNotification [enabled=");
            sb.append(enabled);
            sb.append(", displayTime=");
            sb.append(displayTime);
            sb.append(", gwSessionTimeout=");
            sb.append(gwSessionTimeout);
            sb.append(", bannersPerSession=");
            sb.append(bannersPerSession);
            sb.append(", notificationRepeatInterval=");
            sb.append(notificationRepeatInterval);
            sb.append(", sessionTimeout=");
            sb.append(sessionTimeout);
            sb.append(", gwSessionReminderCount=");
            sb.append(gwSessionReminderCount);
            sb.append(", gwSessionReminderCountFirst=");
            sb.append(gwSessionReminderCountFirst);
            sb.append(", displayTimeSecsMultiple=");
            sb.append(displayTimeSecsMultiple);
            sb.append(", notificationShowAgain=");
            sb.append(notificationShowAgain);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Display and capping settings for video ad units. Fixed defaults apply when no config object
     * is given, including default download button styling.
     */
    public static class VideoAdUnitConfig {
        private static final String OFFERS_TYPE_KEY = "offersType";
        private static final String CLOSE_BTN_SECS_KEY = "closeBtnSecs";
        private static final String DOWNLOAD_BTN_SECS_KEY = "downloadBtnSecs";
        private static final String MUTE_ON_KEY = "muteOn";
        private static final String SHOW_RATINGS_MIN_VALUE_KEY = "showRatingsMinValue";
        private static final String TOTAL_DAILY_CAP_KEY = "totalDailyCap";
        private static final String OFFER_DAILY_CAP_KEY = "offerDailyCap";
        private static final String CLOSE_BUTTON_AFTER_SECS_KEY = "closeButtonAfterSecs";
        private static final String CLOSE_BUTTON_AFTER_SECS_FACTOR_KEY = "closeButtonAfterSecsFactor";
        private static final String DOWNLOAD_BUTTON_UI_PARAMETERS_KEY = "downloadButtonUiParameters";

        private OffersType offersType;
        private int closeBtnSecs;
        private int downloadBtnSecs;

        /**
         * A non-static inner class, so it can only be created through a VideoAdUnitConfig
         * instance, as both constructor branches below do.
         */
        public class DownloadButtonUiParameters {
            private static final String CORNER_RADIUS_KEY = "cornerRadius";
            private static final String START_COLOR_KEY = "startColor";
            private static final String END_COLOR_KEY = "endColor";
            private static final String STROKE_WIDTH_KEY = "strokeWidth";
            private static final String STROKE_COLOR_KEY = "strokeColor";
            private static final String OVERLAY_COLOR_KEY = "overlayColor";
            float cornerRadius;
            int startColor;
            int endColor;
            float strokeWidth;
            int strokeColor;
            int overlayColor;

            public DownloadButtonUiParameters(JSONObject data) {
                // No styling object given: the fixed corner radius, stroke width and colors below
                // are used.
                if (data == null) {
                    cornerRadius = 12.5f;
                    startColor = Color.parseColor("#6cc422");
                    endColor = Color.parseColor("#448618");
                    strokeWidth = 1.3f;
                    strokeColor = Color.parseColor("#90e514");
                    overlayColor = Color.parseColor("#ffffff");
                } else {
                    cornerRadius = (float) data.optDouble(CORNER_RADIUS_KEY, 12.5);
                    // Color.parseColor throws IllegalArgumentException for an unrecognized color
                    // string. Nothing in this file catches it, so a bad color aborts the enclosing
                    // AdUnitConfig and the outer constructor.
                    startColor = Color.parseColor(data.optString(START_COLOR_KEY, "#6cc422"));
                    endColor = Color.parseColor(data.optString(END_COLOR_KEY, "#448618"));
                    // optDouble returns a double, narrowed to float here; the default is 1.3.
                    strokeWidth = (float) data.optDouble(STROKE_WIDTH_KEY, 1.3);
                    strokeColor = Color.parseColor(data.optString(STROKE_COLOR_KEY, "#90e514"));
                    overlayColor = Color.parseColor(data.optString(OVERLAY_COLOR_KEY, "#ffffff"));
                }
            }

            public float getCornerRadius() {
                return cornerRadius;
            }

            public int getStartColor() {
                return startColor;
            }

            public int getEndColor() {
                return endColor;
            }

            public float getStrokeWidth() {
                return strokeWidth;
            }

            public int getStrokeColor() {
                return strokeColor;
            }

            public int getOverlayColor() {
                return overlayColor;
            }

        }

        private boolean muteOn;
        private double showRatingsMinValue;
        private int totalDailyCap;
        private int offerDailyCap;
        private int closeButtonAfterSecs;
        private float closeButtonAfterSecsFactor;
        private DownloadButtonUiParameters downloadButtonUiParameters;

        public enum OffersType {
            OWN, GW_REGULAR, GW_ALL
        }

        public VideoAdUnitConfig(JSONObject config) {
            if (config == null) {
                // With no config object the offers type is GW_ALL, but a config object that merely
                // lacks offersType gets GW_REGULAR from the branch below.
                offersType = OffersType.GW_ALL;
                closeBtnSecs = 0;
                downloadBtnSecs = 3;
                muteOn = false;
                showRatingsMinValue = 3.5;
                totalDailyCap = 2;
                offerDailyCap = 1;
                // closeButtonAfterSecs stays in seconds, without the millisecond scaling used
                // elsewhere in this file.
                closeButtonAfterSecs = 8;
                closeButtonAfterSecsFactor = 2.0f;
                downloadButtonUiParameters = new DownloadButtonUiParameters(null);
            } else {
                // A value naming no OffersType constant makes valueOf throw
                // IllegalArgumentException out of this constructor.
                offersType = OffersType.valueOf(config.optString(OFFERS_TYPE_KEY, OffersType.GW_REGULAR.toString()));
                closeBtnSecs = config.optInt(CLOSE_BTN_SECS_KEY, 0);
                downloadBtnSecs = config.optInt(DOWNLOAD_BTN_SECS_KEY, 3);
                muteOn = config.optBoolean(MUTE_ON_KEY, false);
                showRatingsMinValue = config.optDouble(SHOW_RATINGS_MIN_VALUE_KEY, 3.5);
                totalDailyCap = config.optInt(TOTAL_DAILY_CAP_KEY, 2);
                offerDailyCap = config.optInt(OFFER_DAILY_CAP_KEY, 1);
                closeButtonAfterSecs = config.optInt(CLOSE_BUTTON_AFTER_SECS_KEY, 8);
                closeButtonAfterSecsFactor = (float) config.optDouble(CLOSE_BUTTON_AFTER_SECS_FACTOR_KEY, 2.0);
                // A missing downloadButtonUiParameters object passes null, which selects the fixed
                // styling defaults.
                downloadButtonUiParameters = new DownloadButtonUiParameters(config
                        .optJSONObject(DOWNLOAD_BUTTON_UI_PARAMETERS_KEY));
            }
        }

        public OffersType getOffersType() {
            return offersType;
        }

        public int getCloseBtnSecs() {
            return closeBtnSecs;
        }

        public int getDownloadBtnSecs() {
            return downloadBtnSecs;
        }

        public boolean isMuteOn() {
            return muteOn;
        }

        public double getShowRatingsMinValue() {
            return showRatingsMinValue;
        }

        public int getTotalDailyCap() {
            return totalDailyCap;
        }

        public int getOfferDailyCap() {
            return offerDailyCap;
        }

        public int getCloseButtonAfterSecs() {
            return closeButtonAfterSecs;
        }

        public float getCloseButtonAfterSecsFactor() {
            return closeButtonAfterSecsFactor;
        }

        public DownloadButtonUiParameters getDownloadButtonUiParameters() {
            return downloadButtonUiParameters;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("VideoAdUnitConfig [");
            sb.append(OFFERS_TYPE_KEY);
            sb.append(offersType);
            sb.append(", ");
            sb.append(CLOSE_BTN_SECS_KEY);
            sb.append(closeBtnSecs);
            sb.append(", ");
            sb.append(DOWNLOAD_BTN_SECS_KEY);
            sb.append(downloadBtnSecs);
            sb.append(", ");
            sb.append(MUTE_ON_KEY);
            sb.append(muteOn);
            sb.append(", ");
            sb.append("ratingsMin");
            sb.append(showRatingsMinValue);
            sb.append(", ");
            sb.append(TOTAL_DAILY_CAP_KEY);
            sb.append(totalDailyCap);
            sb.append(", ");
            sb.append(OFFER_DAILY_CAP_KEY);
            sb.append(offerDailyCap);
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * One ad unit: its surface type, its parsed offers, and a surface-specific config object.
     * Callers cast that object by type: GameWallConfiguration for GW, VideoAdUnitConfig for VIDEO.
     */
    public static class AdUnitConfig {
        private static final String TYPE_KEY = "type";
        private static final String OFFERINGS_KEY = "offerings";
        private static final String CONFIG_KEY = "config";

        private AdSurface adUnitType;
        private List<Advertiser> offers;
        /**
         * Holds a GameWallConfiguration or a VideoAdUnitConfig. It is null for any other surface
         * and after a failed parse.
         */
        private Object config;

        /**
         * Builds a default unit with no offers, used by the outer constructor for VIDEO_AD_TEST. A
         * surface other than GW or VIDEO leaves config null.
         */
        public AdUnitConfig(AdSurface type) {
            adUnitType = type;
            switch (adUnitType) {
                case GW:
                    config = new GameWallConfiguration(null);
                    break;
                case VIDEO:
                    config = new VideoAdUnitConfig(null);
                    break;
            }
            this.offers = new ArrayList<PublisherConfiguration.Advertiser>();
        }

        public AdUnitConfig(JSONObject conf, boolean httpFallbackUrlEnabled, JSONObject videoPrequalGlobalConfig) {
            try {
                // A missing type makes getString throw JSONException; the outer catch logs it and
                // leaves adUnitType, offers and config null. A type naming no AdSurface constant
                // throws IllegalArgumentException, which this catch does not cover.
                adUnitType = AdSurface.valueOf(conf.getString(TYPE_KEY));
                this.offers = new ArrayList<PublisherConfiguration.Advertiser>(15);
                JSONArray offers = conf.optJSONArray(OFFERINGS_KEY);
                if (offers != null) {
                    for (int cnt = 0; cnt < offers.length(); cnt++) {
                        // The cast assumes every offerings element is a JSON object; any other
                        // element throws ClassCastException, which is not caught here.
                        JSONObject offerJson = (JSONObject) offers.get(cnt);
                        // Each offer is parsed separately, so a bad one is skipped. With three
                        // offers where the second lacks a name, the list ends up holding the first
                        // and third.
                        try {
                            Advertiser offer = new Advertiser(offerJson, httpFallbackUrlEnabled);
                            this.offers.add(offer);
                        } catch (MalformedURLException | JSONException | IllegalArgumentException e) {
                            Logger.debug("AdUnitConfig", e, "Offer parse fail");
                        }
                    }
                }

                switch (adUnitType) {
                    case GW:
                        // The unit's own config section goes to GameWallConfiguration, and the
                        // global videoPrequalConfig is then set on it. The global value may be
                        // null when the top-level key is absent.
                        config = new GameWallConfiguration(conf.optJSONObject(CONFIG_KEY));
                        ((GameWallConfiguration) config).setVideoPrequalConfig(videoPrequalGlobalConfig);
                        break;
                    case VIDEO:
                        // A missing config section passes null, which selects VideoAdUnitConfig's
                        // fixed defaults.
                        config = new VideoAdUnitConfig(conf.optJSONObject(CONFIG_KEY));
                        break;
                }
            } catch (JSONException e) {
                Logger.debug("AdUnitConfig", e, "Failed parse");
            }
        }

        public AdSurface getAdUnitType() {
            return adUnitType;
        }

        public List<Advertiser> getOffers() {
            return offers;
        }

        public Object getConfig() {
            return config;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AdUnitConfig [");
            sb.append(TYPE_KEY);
            sb.append(adUnitType);
            sb.append(", ");
            sb.append("offers");
            sb.append(offers);
            sb.append(", ");
            sb.append(CONFIG_KEY);
            sb.append(config);
            sb.append("]");
            return sb.toString();
        }
    }

    public PublisherConfiguration(Context ctx, JSONObject data, long fetchTimestamp) throws JSONException,
            MalformedURLException {
        // super receives data and fetchTimestamp before anything here is read. isEnabled,
        // getConfigurationTimestamp and getDisabledReason below come from the base class.
        super(data, fetchTimestamp);

        configJson = data;

        // Locals hold defaults that survive when the publisher is disabled. They are copied to the
        // final fields once at the end, so each final field is assigned exactly once on either
        // branch.
        Set<String> disabledAdvertisers = new HashSet<String>();
        List<Advertiser> expiredAdvertisers = new ArrayList<Advertiser>();
        List<Advertiser> installedAdvertisers = new ArrayList<Advertiser>();
        int maxPointsPerReward = 0;
        float exchangeRate = 1;
        boolean serverRewardsEnabled = false;
        boolean localAsyncRewardsEnabled = false;
        Uri startUri = null;
        int rewardingSvcTimeout = 0;
        boolean rewardingSvcNotificationsEnabled = false;
        NotificationAssets notificationAssets = null;
        int notificationTimeout = 0;
        AdvertisersQuery advertisersQuery = null;
        boolean conversionTrackingEnabled = false;
        // rewardingSvcTasksEnabled, clickResolveEnabled and pendingNbrEnabled start true, so a
        // disabled configuration reports them as on.
        boolean rewardingSvcTasksEnabled = true;
        long tsOffset = 0;
        boolean disableGameWall = false;
        boolean allowApkMarketUri = false;
        boolean sessionTrackingEnabled = false;
        boolean showUserRatings = false;
        String reportingId = "";
        long reportingIdTs = 0;
        boolean reportingIdChanged = false;
        long rewardingFailedEventRetryInterval = 0;
        boolean clickResolveEnabled = true;
        BannerNotificationConfig bannerNotifications = null;
        AppMetricsConfig appMetricsConfig = null;
        FrequencyCappingConfiguration frequencyCappingConfig = null;
        boolean pendingNbrEnabled = true;
        Map<String, AdUnitConfig> adUnitsConfig = new HashMap<String, AdUnitConfig>(2);

        List<DeliveryMode> rewardStrategies = new ArrayList<DeliveryMode>(3);

        // Enabled branch: every top-level key is read here. exchangeRate comes first, defaulting
        // to 1 when absent.
        if (isEnabled()) {
            // Convert exchangeRate
            exchangeRate = (float) data.optDouble(EXCHANGE_RATE_KEY, 1);

            // Convert disabledAdvertisers
            List<String> disabledAdvertisersList = Utils.convertToStrings(data, DISABLED_ADVERTISERS_KEY);
            // Without the key, the empty set created above is kept.
            if (disabledAdvertisersList != null) {
                disabledAdvertisers = new HashSet<String>(disabledAdvertisersList);
            }

            // Read once from shared preferences and passed to every Advertiser and AdUnitConfig
            // parsed below, so all icon URLs get the same host handling.
            boolean httpFallbackUrlEnabled = SharedPreferencesHelper.isHttpFallbackUrlEnabled(ctx);

            // Convert clickedAdvertisers
            JSONArray expiredAdvertisersJ = data.optJSONArray(CLICKED_ADVERTISERS_KEY);
            if (expiredAdvertisersJ != null) {
                // Capacity matches the array length, since each element becomes one Advertiser.
                expiredAdvertisers = new ArrayList<Advertiser>(expiredAdvertisersJ.length());
                for (int cnt = 0; cnt < expiredAdvertisersJ.length(); cnt++) {
                    JSONObject offer = (JSONObject) expiredAdvertisersJ.get(cnt);
                    expiredAdvertisers.add(new Advertiser(offer, httpFallbackUrlEnabled));
                }
            }

            // Convert installedAdvertisers
            JSONArray installedAdvertisersJ = data.optJSONArray(INSTALLED_ADVERTISERS_KEY);
            if (installedAdvertisersJ != null) {
                installedAdvertisers = new ArrayList<PublisherConfiguration.Advertiser>(installedAdvertisersJ.length());
                for (int cnt = 0; cnt < installedAdvertisersJ.length(); cnt++) {
                    JSONObject offer = (JSONObject) installedAdvertisersJ.get(cnt);
                    installedAdvertisers.add(new Advertiser(offer, httpFallbackUrlEnabled));
                }
            }

            // These three keys are required. getInt and getBoolean throw JSONException when one is
            // missing, which aborts the whole constructor.
            maxPointsPerReward = data.getInt(MAX_CAPPED_AMOUNT_KEY);
            serverRewardsEnabled = data.getBoolean(SERVER_REWARDS_ENABLED_KEY);
            localAsyncRewardsEnabled = data.getBoolean(LOCAL_ASYNC_REWARDS_ENABLED_KEY);

            // Same tolerant parsing as in Advertiser: unknown names are skipped one by one, and a
            // missing array leaves no supported strategies.
            JSONArray rewardStrategiesStr = null;
            try {
                rewardStrategiesStr = data.getJSONArray(REWARD_STRATEGIES_KEY);
            } catch (Exception e) {
                Logger.debug("PublisherConfiguration", "Failed to parse reward strategies");
                rewardStrategiesStr = null;
            }
            if (rewardStrategiesStr != null) {
                for (int cnt = 0; cnt < rewardStrategiesStr.length(); cnt++) {
                    try {
                        rewardStrategies.add(DeliveryMode.valueOf(rewardStrategiesStr.get(cnt).toString()));
                    } catch (Exception e) {
                        Logger.debug("PublisherConfiguration", "Failed to parse reward strategy:{0}",
                                rewardStrategiesStr.get(cnt).toString());
                    }
                }
            } else {
                // Replaces the list with a new empty one; the effect matches the empty list
                // created before the branch.
                rewardStrategies = new ArrayList<DeliveryMode>(0);
            }

            String startUriStr = data.optString(START_URI_KEY);
            if (startUriStr != null && !startUriStr.isEmpty()) {
                // Reached only for a non-empty value, so getString here cannot hit a missing key.
                startUri = Uri.parse(data.getString(START_URI_KEY));
            } else {
                startUri = null;
            }

            try {
                // optInt and optBoolean give 0 and false for missing keys, so both stay at their
                // defaults when absent.
                rewardingSvcTimeout = data.optInt(REWARDING_SVC_TIMEOUT_KEY);
                rewardingSvcNotificationsEnabled = data.optBoolean(REWARDING_SVC_NOTIFICATIONS_ENABLED_KEY);
            } catch (Exception e) {
                Logger.debug("Publisher configuration", "Failed to parse service parameters");
            }
            try {
                // When rewardNotificationAssets is missing, optJSONObject gives null and the
                // NotificationAssets constructor throws NullPointerException. The catch then
                // leaves notificationAssets null, so callers must handle null.
                notificationAssets = new NotificationAssets(data.optJSONObject(REWARD_NOTIFICATION_ASSETS_KEY));
            } catch (Exception e) {
                Logger.debug("Publisher configuration", "Failed to parse notification assets");
            }
            try {
                // A missing section throws inside the constructor, and the catch rebuilds from an
                // empty JSONObject. On this branch bannerNotifications is therefore non-null,
                // which the pendingNbrEnabled default below relies on.
                bannerNotifications = new BannerNotificationConfig(data.optJSONObject(BANNER_NOTIFICATION_CONFIG_KEY));
            } catch (Exception e) {
                Logger.debug("Banner notif. config.", "Failed to parse banner notification config");
                bannerNotifications = new BannerNotificationConfig(new JSONObject());
            }
            // Defaults to 30 when absent; stored as sent.
            notificationTimeout = data.optInt(REWARD_NOTIFICATION_TIMEOUT_KEY, 30);
            // AdvertisersQuery handles a null section itself, so advertisersQuery is non-null on
            // this branch.
            advertisersQuery = new AdvertisersQuery(data.optJSONObject(ADVERTISERS_QUERY_KEY));
            conversionTrackingEnabled = data.optBoolean(CONVERSION_TRACKING_ENABLED_KEY, false);
            rewardingSvcTasksEnabled = data.optBoolean(REWARDING_SVC_TASKS_ENABLED_KEY, true);
            // For a configuration timestamp of 1500 and a fetch timestamp of 1200, the offset is
            // 300, in whatever unit both timestamps share.
            tsOffset = getConfigurationTimestamp() - fetchTimestamp;
            disableGameWall = data.optBoolean(GAME_WALL_DISABLED_KEY, false);
            allowApkMarketUri = data.optBoolean(ALLOW_APK_MARKET_URI_KEY, false);

            // isEnabled is checked first because getDetails is null whenever the query is
            // disabled. Only then is the SESSIONS lookup made.
            if (advertisersQuery.isEnabled()
                    && advertisersQuery.getDetails().contains(AdvertisersQuery.QueryDetail.SESSIONS)) {
                sessionTrackingEnabled = true;
            }

            showUserRatings = data.optBoolean(SHOW_USER_RATINGS_KEY, false);
            reportingId = data.optString(REPORTING_ID_KEY, "");
            reportingIdTs = data.optLong(REPORTING_ID_TS_KEY, 0);
            reportingIdChanged = data.optBoolean(REPORTING_ID_CHANGED_KEY, false);
            // Default 24 * 60 * 60 = 86400 seconds, which becomes 86,400,000 ms after the long
            // multiplication.
            rewardingFailedEventRetryInterval = data.optLong(REWARDING_FAILED_EVENT_RETRY_INTERVAL_SECS_KEY,
                    24 * 60 * 60) * 1000L; // 24 hours
            clickResolveEnabled = data.optBoolean(CLICK_RESOLVE_ENABLED_KEY, true);
            // Both constructors accept a null section and fall back to defaults. An unknown
            // monitorState still throws out of here.
            appMetricsConfig = new AppMetricsConfig(data.optJSONObject(APP_METRICS_CONFIG_KEY));
            frequencyCappingConfig = new FrequencyCappingConfiguration(data.optJSONObject(FREQUENCY_CAP_CONFIG_KEY));
            // The default follows the banner config: with banners enabled and pendingNBREnabled
            // absent, this is true. The banner config must be built first for that reason.
            pendingNbrEnabled = data.optBoolean(PENDING_NBR_ENABLED_KEY, bannerNotifications.isEnabled());

            // A missing or empty adUnits object adds no units, leaving only the VIDEO_AD_TEST
            // entry added below.
            JSONObject adUnitsJ = data.optJSONObject(AD_UNITS_KEY);
            if (adUnitsJ != null && adUnitsJ.length() > 0) {
                // Property names become map keys; entries whose value is not a JSON object are
                // skipped.
                for (Iterator<String> cmp = adUnitsJ.keys(); cmp.hasNext();) {
                    String componentName = cmp.next();
                    JSONObject cfg = adUnitsJ.optJSONObject(componentName);
                    if (cfg != null) {
                        // The global videoPrequalGlobalConfig is looked up again for each unit,
                        // and every GW unit receives it.
                        adUnitsConfig.put(componentName, new AdUnitConfig(cfg, httpFallbackUrlEnabled, data
                                .optJSONObject(VIDEO_PREQUAL_GLOBAL_CONFIG_KEY)));
                    }
                }
            }
            // Guarantees a VIDEO_AD_TEST unit with default video settings and no offers. A backend
            // entry under that name is kept as sent.
            if (!adUnitsConfig.containsKey("VIDEO_AD_TEST")) {
                adUnitsConfig.put("VIDEO_AD_TEST", new AdUnitConfig(AdSurface.VIDEO));
            }
        } else {
            // Disabled branch: only app metrics and frequency capping are built.
            // bannerNotificationConfig, notificationAssets and advertisersQuery stay null, and
            // adUnitsConfig stays empty.
            Logger.error("PublisherConfiguration", "Publisher is disabled: {0}", getDisabledReason());

            // A null section gives monitoring DISABLED with the fixed defaults.
            appMetricsConfig = new AppMetricsConfig(null);
            frequencyCappingConfig = new FrequencyCappingConfiguration(null);
        }

        // Single copy of the locals into the final fields, shared by both branches.
        this.disabledAdvertisers = disabledAdvertisers;
        this.expiredAdvertisers = expiredAdvertisers;
        this.installedAdvertisers = installedAdvertisers;
        this.maxPointsPerReward = maxPointsPerReward;
        this.exchangeRate = exchangeRate;
        this.serverRewardsEnabled = serverRewardsEnabled;
        this.localAsyncRewardsEnabled = localAsyncRewardsEnabled;
        this.rewardStrategies = rewardStrategies;
        this.startUri = startUri;
        this.rewardingSvcTimeout = rewardingSvcTimeout;
        this.rewardingSvcNotificationsEnabled = rewardingSvcNotificationsEnabled;
        this.notificationAssets = notificationAssets;
        this.notificationTimeout = notificationTimeout;
        this.advertisersQuery = advertisersQuery;
        this.conversionTrackingEnabled = conversionTrackingEnabled;
        this.rewardingSvcTasksEnabled = rewardingSvcTasksEnabled;
        this.tsOffset = tsOffset;
        this.disableGameWall = disableGameWall;
        this.allowApkMarketUri = allowApkMarketUri;
        this.sessionTrackingEnabled = sessionTrackingEnabled;
        this.showUserRatings = showUserRatings;
        this.reportingId = reportingId;
        this.reportingIdTs = reportingIdTs;
        this.reportingIdChanged = reportingIdChanged;
        this.rewardingFailedEventRetryInterval = rewardingFailedEventRetryInterval;
        this.clickResolveEnabled = clickResolveEnabled;
        this.bannerNotificationConfig = bannerNotifications;
        this.appMetricsConfig = appMetricsConfig;
        this.frequencyCappingConfiguration = frequencyCappingConfig;
        this.pendingNbrEnabled = pendingNbrEnabled;
        this.adUnitsConfig = adUnitsConfig;
    }

    public boolean isAllowApkMarketUri() {
        return allowApkMarketUri;
    }

    public boolean isDisableGameWall() {
        return disableGameWall;
    }

    public JSONObject getConfigJOr() {
        // Returns the live source object, including any entries appended by
        // addInstalledAdvertiserConfiguration.
        return configJson;
    }

    /**
     * Returns Set of advertiser ids disabled for publisher.
     *
     */
    public Set<String> getDisabledAdvertisers() {
        // Empty, not null, when the key was missing or the publisher is disabled.
        return disabledAdvertisers;
    }

    /**
     * Returns List of clicked advertisers received from publisher configuration fetch.
     *
     */
    public List<Advertiser> getExpiredAdvertisers() {
        // Parsed from the clickedAdvertisers key; empty when absent or disabled.
        return expiredAdvertisers;
    }

    /**
     * Returns List of installed advertisers received from publisher configuration fetch.
     *
     */
    public List<Advertiser> getInstalledAdvertisers() {
        // The same list that addInstalledAdvertiserConfiguration appends to.
        return installedAdvertisers;
    }

    /**
     * Returns maximum points publisher allows users to earn per reward.
     *
     */
    public int getMaxPointsPerReward() {
        // 0 when the publisher is disabled.
        return maxPointsPerReward;
    }

    /**
     * Returns conversion rate between points and currency used in publisher app.
     *
     */
    public float getExchangeRate() {
        // 1 when the key is absent or the publisher is disabled.
        return exchangeRate;
    }

    /**
     * Returns whether server rewards are enabled or not.
     *
     * @return whether server rewards are enabled or not.
     */
    public boolean isServerRewardsEnabled() {
        return serverRewardsEnabled;
    }

    public boolean isLocalAsyncRewardsEnabled() {
        return localAsyncRewardsEnabled;
    }

    /**
     * Returns whether the strategy is supported by publisher.
     *
     */
    public boolean isRewardStrategySupported(DeliveryMode strategy) {
        // Returns false for every strategy when the list is empty, which happens when the key is
        // missing or the publisher is disabled.
        return rewardStrategies.contains(strategy);
    }

    /**
     * Returns the start Uri set in publisher configuration.
     *
     */
    public Uri getStartUri() {
        // null when the key is absent, empty or the publisher is disabled.
        return startUri;
    }

    public int getRewardingSvcTimeout() {
        return rewardingSvcTimeout;
    }

    public boolean isRewardingSvcNotificationsEnabled() {
        return rewardingSvcNotificationsEnabled;
    }

    public NotificationAssets getNotificationAssets() {
        // null when the notification assets section is missing or the publisher is disabled.
        return notificationAssets;
    }

    public int getNotificationTimeout() {
        // 30 when the key is absent, 0 when the publisher is disabled.
        return notificationTimeout;
    }

    public AdvertisersQuery getAdvertisersQuery() {
        // Non-null only for an enabled publisher.
        return advertisersQuery;
    }

    public boolean isConversionTrackingEnabled() {
        return conversionTrackingEnabled;
    }

    public boolean isRewardingSvcTasksEnabled() {
        return rewardingSvcTasksEnabled;
    }

    public long getTsOffset() {
        // 0 for a disabled publisher; otherwise the difference computed in the constructor.
        return tsOffset;
    }

    public boolean isSessionTrackingEnabled() {
        // True only for an enabled query whose details include SESSIONS.
        return sessionTrackingEnabled;
    }

    public boolean isShowUserRatings() {
        return showUserRatings;
    }

    @Override
    public String getReportingId() {
        // Empty string when the key is missing or the publisher is disabled.
        return reportingId;
    }

    public long getReportingIdTs() {
        return reportingIdTs;
    }

    public boolean isReportingIdChanged() {
        return reportingIdChanged;
    }

    public long getRewardingFailedEventRetryInterval() {
        // Milliseconds; 86,400,000 by default, 0 when the publisher is disabled.
        return rewardingFailedEventRetryInterval;
    }

    public boolean isClickResolveEnabled() {
        return clickResolveEnabled;
    }

    public BannerNotificationConfig getBannerNotificationConfig() {
        // null only when the publisher is disabled.
        return bannerNotificationConfig;
    }

    public AppMetricsConfig getAppMetricsConfig() {
        // Always non-null, since both constructor branches build one.
        return appMetricsConfig;
    }

    public FrequencyCappingConfiguration getFrequencyCappingConfiguration() {
        return frequencyCappingConfiguration;
    }

    public void addInstalledAdvertiserConfiguration(Advertiser advertiser, JSONObject advCfg) {
        // Keeps the parsed list and the source JSON in step. The Advertiser goes into
        // installedAdvertisers and advCfg into the installedAdvertisers array of configJson, so a
        // later parse of getConfigJOr would list it too.
        installedAdvertisers.add(advertiser);
        JSONArray arr = configJson.optJSONArray(INSTALLED_ADVERTISERS_KEY);
        // Without an existing array, a new one is created and registered before being filled.
        if (arr == null) {
            arr = new JSONArray();
            try {
                // JSONObject keeps a reference to arr, so the put at the end still lands inside
                // configJson. If this put fails, the failure is logged and advCfg goes into a
                // detached array.
                configJson.put(INSTALLED_ADVERTISERS_KEY, arr);
            } catch (Exception e) {
                Logger.error("PublisherConfiguration", e, "Failed to add advertiser configuration");
            }
        }
        // advCfg is appended as given, without being compared to the Advertiser added above.
        arr.put(advCfg);
    }

    public boolean isPendingNBREnabled() {
        // Defaults to the banner notification enabled flag when the key is absent, and is true for
        // a disabled publisher.
        return pendingNbrEnabled;
    }

    public Map<String, AdUnitConfig> getAdUnitsConfig() {
        // Returns the internal map itself. When enabled it holds at least VIDEO_AD_TEST; when
        // disabled it is empty.
        return adUnitsConfig;
    }

    @Override
    public String toString() {
        // Reads inherited values such as getFetchTimestamp and getActiveEventGroups alongside this
        // class's own fields.
        StringBuilder sb = new StringBuilder();
        sb.append("PublisherConfiguration [");
        sb.append("disabledAdvertisers=");
        sb.append(disabledAdvertisers);
        sb.append(", expiredAdvertisers=");
        sb.append(expiredAdvertisers);
        sb.append(", installedAdvertisers=");
        sb.append(installedAdvertisers);
        sb.append(", maxPointsPerReward=");
        sb.append(maxPointsPerReward);
        sb.append(", exchangeRate=");
        sb.append(exchangeRate);
        sb.append(", getFetchTimestamp()=");
        sb.append(getFetchTimestamp());
        sb.append(", isEnabled()=");
        sb.append(isEnabled());
        sb.append(", getConfigurationTimestamp()=");
        sb.append(getConfigurationTimestamp());
        sb.append(", getRefreshIntervalSeconds()=");
        sb.append(getRefreshIntervalSeconds());
        sb.append(", getActiveEventGroups()=");
        sb.append(getActiveEventGroups());
        sb.append(", isServerRewardsEnabled()=");
        sb.append(isServerRewardsEnabled());
        sb.append(", isLocalAsyncRewardsEnabled()=");
        sb.append(isLocalAsyncRewardsEnabled());
        sb.append(", rewardStrategies=");
        sb.append(rewardStrategies);
        sb.append(", startUri=");
        sb.append(startUri);
        sb.append(", rewardingSvcTimeout=");
        sb.append(rewardingSvcTimeout);
        sb.append(", rewardingSvcNotificationsEnabled=");
        sb.append(rewardingSvcNotificationsEnabled);
        sb.append(", notificationAssets=");
        sb.append(notificationAssets);
        sb.append(", notificationTimeout=");
        sb.append(notificationTimeout);
        sb.append(", advertisersQuery");
        sb.append(advertisersQuery);
        sb.append(", conversionTrackingEnabled");
        sb.append(conversionTrackingEnabled);
        sb.append(", rewardingSvcTasksEnabled");
        sb.append(rewardingSvcTasksEnabled);
        sb.append(", tsOffset");
        sb.append(tsOffset);
        sb.append(", disableGameWall");
        sb.append(disableGameWall);
        sb.append(", allowApkMarketUri");
        sb.append(allowApkMarketUri);
        sb.append(", sessionTrackingEnabled");
        sb.append(sessionTrackingEnabled);
        sb.append(", showUserRatings");
        sb.append(showUserRatings);
        sb.append(", reportingId");
        sb.append(reportingId);
        sb.append(", reportingIdTs");
        sb.append(reportingIdTs);
        sb.append(", reportingIdChanged");
        sb.append(reportingIdChanged);
        sb.append(", rewardingFailedEventRetryInterval");
        sb.append(rewardingFailedEventRetryInterval);
        sb.append(", clickResolveEnabled");
        sb.append(clickResolveEnabled);
        sb.append(", bannerNotificationConfig=");
        sb.append(bannerNotificationConfig);
        sb.append(", appMetricsConfig=");
        sb.append(appMetricsConfig);
        sb.append(", frequencyCappingConfiguration=");
        sb.append(frequencyCappingConfiguration);
        sb.append(", adUnitsConfig=");
        sb.append(adUnitsConfig);
        sb.append("]");
        return sb.toString();
    }
}
