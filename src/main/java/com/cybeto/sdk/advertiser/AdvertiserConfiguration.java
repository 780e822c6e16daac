/*
 * Turns the backend's advertiser config JSON into final values, on top of the fields
 * AbstractConfiguration reads. The publisher block is parsed only while the config is enabled. Its
 * applicationId, maxCappedAmount and assets must be present, or a JSONException ends the parse.
 * The other fields fall back to defaults: an empty string, a factor or rate of 1, campaign 0, and
 * LOCAL_SYNC delivery.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;

import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Advertiser configuration fetched from the backend: the publisher that receives the rewards (required
 * while enabled), the campaign, the factor applied to session points and the reward delivery mode.
 */
final class AdvertiserConfiguration extends AbstractConfiguration {

    /**
     * The publisher's texts and icons, read as a publisher reads an advertiser's, plus its localized
     * virtual currency names and icons.
     */
    static final class PublisherAssets extends PublisherConfiguration.AdvertiserAssets {
        private final Map<String, String> l10nVcNames;
        private final Map<String, URL> sizeVcIconUrls;

        PublisherAssets(JSONObject assetsJ, boolean httpFallbackUrlEnabled) throws JSONException, MalformedURLException {
            super(assetsJ, httpFallbackUrlEnabled);
            // optJSONObject gives null when the key is absent.
            l10nVcNames = Utils.convertToStringMap(assetsJ.optJSONObject("l10nVirtualCurrencyNames"));
            sizeVcIconUrls = Utils.convertToUrlMap(assetsJ.optJSONObject("sizeVirtualCurrencyIconUrls"));
            // The currency icon map goes through the inherited correctIconsHostUrl with the same
            // fallback flag the super constructor received.
            correctIconsHostUrl(sizeVcIconUrls, httpFallbackUrlEnabled);
        }

        public Map<String, String> getL10nVcNames() {
            return l10nVcNames;
        }

        public Map<String, URL> getSizeVcIconUrls() {
            return sizeVcIconUrls;
        }
    }

    /**
     * The publisher app that receives the rewards. The keys read with getString, getInt and
     * getJSONObject are required, while optString gives an empty string when a key is absent.
     */
    static final class Publisher {
        private final String applicationId;
        private final String name;
        private final String shortName;
        private final String description;
        private final String virtualCurrencyName;
        private final int maxPointsPerReward;
        private final float exchangeRate;
        private final String startUri;
        private final PublisherAssets assets;

        Publisher(JSONObject data, boolean httpFallbackUrlEnabled) throws JSONException, MalformedURLException {
            applicationId = data.getString("applicationId");
            name = data.optString("name");
            shortName = data.optString("shortName");
            description = data.optString("description");
            virtualCurrencyName = data.optString("virtualCurrencyName");
            // Read from the JSON key maxCappedAmount.
            maxPointsPerReward = data.getInt("maxCappedAmount");
            // Defaults to 1 and is narrowed from double to float.
            exchangeRate = (float) data.optDouble("exchangeRate", 1);
            startUri = data.optString("startURI");
            assets = new PublisherAssets(data.getJSONObject("assets"), httpFallbackUrlEnabled);
        }

        public String getApplicationId() {
            return applicationId;
        }

        public String getName() {
            return name;
        }

        public String getShortName() {
            return shortName;
        }

        public String getDescription() {
            return description;
        }

        public String getVirtualCurrencyName() {
            return virtualCurrencyName;
        }

        public int getMaxPointsPerReward() {
            return maxPointsPerReward;
        }

        public float getExchangeRate() {
            return exchangeRate;
        }

        public String getStartUri() {
            return startUri;
        }

        public PublisherAssets getAssets() {
            return assets;
        }
    }

    private final Publisher publisher;
    private final long campaignId;
    private final double adjustFactor;
    private final DeliveryMode rewardStrategy;

    AdvertiserConfiguration(Context context, JSONObject json, long fetchTimestamp) throws JSONException, MalformedURLException {
        super(json, fetchTimestamp);
        // A disabled config has a null publisher, so callers must check for null before using it.
        publisher = isEnabled() ? new Publisher(json.getJSONObject("publisher"),
                SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) : null;
        // 0 when the backend sends no campaign.
        campaignId = json.optLong("campaignId", 0);
        // 1 when absent.
        adjustFactor = json.optDouble("adjustFactor", 1);
        // The string must match a DeliveryMode constant exactly. A missing value means LOCAL_SYNC,
        // and an unknown name throws IllegalArgumentException out of the constructor.
        rewardStrategy = DeliveryMode.valueOf(json.optString("rewardStrategy", DeliveryMode.LOCAL_SYNC.name()));
    }

    public Publisher getPublisher() {
        return publisher;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public double getAdjustFactor() {
        return adjustFactor;
    }

    public DeliveryMode getRewardStrategy() {
        return rewardStrategy;
    }
}
