package com.cybeto.sdk.common;

import com.cybeto.sdk.common.util.Utils;

import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a reward
 */
public class Reward implements NonObfuscatable {

    /**
     * Bee7 points and virtual currency amount of the reward
     */
    private int bee7Points;
    private int virtualCurrencyAmount;

    private String appId;
    private String name;
    private Map<String, String> l10nNames;
    private String shortName;
    private Map<String, String> l10nShortNames;
    private String description;
    private Map<String, String> l10nDescriptions;
    private Map<String, URL> sizeIconUrls;

    private String vcName;
    private Map<String, String> l10nVcNames;
    private Map<String, URL> sizeVcIconUrls;

    private boolean isCapped;
    private long campaignId;

    private boolean videoReward;
    private boolean hidden;
    private long pendingId;

    private boolean filterByMax;

    /**
     * Enum representing the possible icon sizes
     */
    public static enum IconUrlSize implements NonObfuscatable {
        SMALL,
        LARGE
    }

    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String name, Map<String, String> l10nNames,
            String shortName, Map<String, String> l10nShortNames, String description,
            Map<String, String> l10nDescriptions, Map<String, URL> sizeIconUrls, boolean isCapped, long campaignId) {
        this(bee7Points, virtualCurrencyAmount, appId, name, l10nNames, shortName, l10nShortNames, description, l10nDescriptions, sizeIconUrls,
                null, null, null, isCapped, campaignId);
    }

    public Reward(int bee7Points, int virtualCurrencyAmount, String appId, String name, Map<String, String> l10nNames,
            String shortName, Map<String, String> l10nShortNames, String description, Map<String, String> l10nDescriptions,
            Map<String, URL> sizeIconUrls, String vcName, Map<String, String> l10nVcNames, Map<String, URL> sizeVcIconUrls, boolean isCapped,
            long campaignId) {
        super();

        this.bee7Points = bee7Points;
        this.virtualCurrencyAmount = virtualCurrencyAmount;
        this.appId = appId;
        this.name = name;
        this.l10nNames = l10nNames;
        this.shortName = shortName;
        this.l10nShortNames = l10nShortNames;
        this.description = description;
        this.l10nDescriptions = l10nDescriptions;
        this.sizeIconUrls = sizeIconUrls;
        this.vcName = vcName;
        this.l10nVcNames = l10nVcNames;
        this.sizeVcIconUrls = sizeVcIconUrls;
        this.isCapped = isCapped;
        this.campaignId = campaignId;
        //New rewards have video not set
        videoReward = false;
        hidden = false;
        pendingId = System.currentTimeMillis();
        filterByMax = false;
    }

    public Reward(int bee7Points, String appId, long campaignId) {
        this.bee7Points = bee7Points;
        this.appId = appId;
        this.isCapped = false;
        this.campaignId = campaignId;
        videoReward = false;
        pendingId = System.currentTimeMillis();
        filterByMax = false;
    }

    public Reward(String json) {
        try {
            JSONObject data = new JSONObject(json);
            bee7Points = data.optInt("bee7Points", 0);
            virtualCurrencyAmount = data.optInt("virtualCurrencyAmount", 0);
            appId = data.optString("appId", "");
            name = data.optString("name", "");
            l10nNames = Utils.convertToStringMap(data.optJSONObject("l10nNames"));
            shortName = data.optString("shortName", "");
            l10nShortNames = Utils.convertToStringMap(data.optJSONObject("l10nShortNames"));
            description = data.optString("description", "");
            l10nDescriptions = Utils.convertToStringMap(data.optJSONObject("l10nDescriptions"));
            sizeIconUrls = Utils.convertToUrlMap(data.optJSONObject("sizeIconUrls"));
            vcName = data.optString("virtualCurrencyName", "");
            l10nVcNames = Utils.convertToStringMap(data.optJSONObject("l10nVirtualCurrencyNames"));
            sizeVcIconUrls = Utils.convertToUrlMap(data.optJSONObject("sizeVirtualCurrencyIconUrls"));
            isCapped = false;
            campaignId = 0l;
            videoReward = data.optBoolean("videoReward", false);
            hidden = data.optBoolean("hidden", false); //By default hidden is not present, which we consider false
            pendingId = data.optLong("pendingId", System.currentTimeMillis());
        }
        catch (Exception e) {
        }
    }

    /**
     * Adds the given reward amounts to this objects reward amounts.
     *
     * @param bee7Points the Bee7 points to add to the reward.
     * @param vcAmount the virtual currency amount to add to the reward.
     */
    public void addRewardAmount(int bee7Points, int vcAmount) {
        this.bee7Points += bee7Points;
        this.virtualCurrencyAmount += vcAmount;
    }

    /**
     * Returns the Bee7 reward.
     *
     * @return the bee7Points
     */
    public int getBee7Points() {
        return bee7Points;
    }

    /**
     * Returns the virtual currency reward.
     *
     * @return the virtual currency amount
     */
    public int getVirtualCurrencyAmount() {
        return virtualCurrencyAmount;
    }

    /**
     * Sets the virtual currency reward.
     *
     * @param vcAmount
     *            the virtual currency amount
     */
    public void setVirtualCurrencyAmount(int vcAmount) {
    	this.virtualCurrencyAmount = vcAmount;
    }
    
    /**
     * Returns the app ID of the app for which the reward was earned.
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @return The name of the app that gave the reward, in the device language,
     * or the default name if there is none for the device language. Might be the empty string
     * if the name isn't available.
     */
    public String getLocalizedName() {
        if (l10nNames == null) {
            return name;
        }

        String name = l10nNames.get( Utils.getLanguageCode() );
        if (name == null) {
            return this.name;
        }
        return name;
    }

    /**
     * @return A shortened version of the name of the app that gave the reward, in the device language,
     * or the default short name if there is none for the device language. Might be the empty string
     * if the name isn't available.
     */
    public String getLocalizedShortName() {
        if (l10nShortNames == null) {
            return shortName;
        }

        String name = l10nShortNames.get( Utils.getLanguageCode() );
        if (name == null) {
            return this.shortName;
        }
        return name;

    }

    /**
     * @return A description of the app that gave the reward, in the device language,
     * or the default description if there is none for the device language. Might be the empty string
     * if the description isn't available.
     */
    public String getLocalizedDescription() {
        if (l10nDescriptions == null) {
            return description;
        }

        String description = l10nDescriptions.get( Utils.getLanguageCode() );
        if (description == null) {
            return this.description;
        }
        return description;
    }

    /**
     * Return an icon image URL
     * @param size What size icon is needed
     * @return The icon image URL
     */
    public URL getIconUrl(IconUrlSize size) {
        if (sizeIconUrls == null) {
            return null;
        }
        String sizeString = null;
        switch (size) {
        case SMALL:
            sizeString = "small";
            break;
        case LARGE:
            sizeString = "large";
            break;
        default:
            return null;

        }
        return sizeIconUrls.get(sizeString);
    }

    /**
     * @return The name of the virtual currency, in the device language,
     * or the default name if there is none for the device language. Might be the empty string
     * if the name isn't available.
     */
    public String getLocalizedVirtualCurrencyName() {
        if (l10nVcNames == null) {
            return vcName;
        }

        String vcName = l10nVcNames.get( Utils.getLanguageCode() );
        if (vcName == null) {
            return this.vcName;
        }
        return vcName;
    }

    /**
     * Return an icon image URL for the Virtual Currency icon
     * @param size What size icon is needed
     * @return The icon image URL
     */
    public URL getVirtualCurrencyIconUrl(IconUrlSize size) {
        if (sizeVcIconUrls == null) {
            return null;
        }
        String sizeString = null;
        switch (size) {
        case SMALL:
            sizeString = "small";
            break;
        case LARGE:
            sizeString = "large";
            break;
        default:
            return null;

        }
        return sizeVcIconUrls.get(sizeString);
    }

    public boolean isCapped() {
        return isCapped;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public boolean isVideoReward() {
        return videoReward;
    }

    public void setVideoReward(boolean videoReward) {
        this.videoReward = videoReward;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getPending() {
        return String.valueOf(pendingId);
    }

    public void setFilterByMax(boolean filter) {
        this.filterByMax = filter;
    }

    public boolean isFilterByMax() {
        return filterByMax;
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            data.put("bee7Points", getBee7Points());
            data.put("virtualCurrencyAmount", getVirtualCurrencyAmount());
            data.put("appId", getAppId());

            data.put("name", name);
            if (l10nNames != null && !l10nNames.isEmpty()) {
                data.put("l10nNames", new JSONObject(l10nNames));
            }

            data.put("shortName", shortName);
            if (l10nShortNames != null && !l10nShortNames.isEmpty()) {
                data.put("l10nShortNames", new JSONObject(l10nShortNames));
            }

            data.put("description", description);
            if (l10nDescriptions != null && !l10nDescriptions.isEmpty()) {
                data.put("l10nDescriptions", new JSONObject(l10nDescriptions));
            }
            if (sizeIconUrls != null && !sizeIconUrls.isEmpty()) {
                data.put("sizeIconUrls", new JSONObject(sizeIconUrls));
            }

            data.put("virtualCurrencyName", vcName);
            if (l10nVcNames != null && !l10nVcNames.isEmpty()) {
                data.put("l10nVirtualCurrencyNames", new JSONObject(l10nVcNames));
            }
            if (sizeVcIconUrls != null && !sizeVcIconUrls.isEmpty()) {
                data.put("sizeVirtualCurrencyIconUrls", new JSONObject(sizeVcIconUrls));
            }
            data.put("videoReward", videoReward);
            data.put("hidden", hidden);
            data.put("pendingId", pendingId);
            return data;
        }
        catch (JSONException e) {
            throw new InternalError("Got impossible JSONException");
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append( "Reward [bee7Points=" );
        builder.append( bee7Points );
        builder.append( ", virtualCurrencyAmount=" );
        builder.append( virtualCurrencyAmount );
        builder.append( ", appId=" );
        builder.append( appId );
        builder.append( ", name=" );
        builder.append( name );
        builder.append( ", l10nNames=" );
        builder.append( l10nNames );
        builder.append( ", shortName=" );
        builder.append( shortName );
        builder.append( ", l10nShortNames=" );
        builder.append( l10nShortNames );
        builder.append( ", description=" );
        builder.append( description );
        builder.append( ", l10nDescriptions=" );
        builder.append( l10nDescriptions );
        builder.append( ", sizeIconUrls=" );
        builder.append( sizeIconUrls );
        builder.append( ", vcName=" );
        builder.append( vcName );
        builder.append( ", l10nVcNames=" );
        builder.append( l10nVcNames );
        builder.append( ", sizeVcIconUrls=" );
        builder.append( sizeVcIconUrls );
        builder.append( "]" );
        builder.append( ", video=" );
        builder.append( videoReward );
        builder.append( ", hidden=");
        builder.append( hidden );

        return builder.toString();
    }
}
