package com.cybeto.sdk.adunit;

import android.content.Context;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;

/**
 * Provides init/load/show interface for video ad unit API.
 */
public final class VideoAdUnit implements NonObfuscatable {

    /**
     * Default ad unit for production
     */
    public static final String VIDEO_AD_ID = "VIDEO_AD";

    /**
     * Default ad unit for development, offers only test offers. Use it for development, don't use in production
     */
    public static final String TEST_VIDEO_AD_ID = "VIDEO_AD_TEST";

    /**
     * Ad unit callback interface
     */
    public interface VideoAdUnitCallbacks extends NonObfuscatable {

        /**
         * Ad unit load successful, ready to show unit
         *
         * @param adUnitId
         */
        void loadSucceeded(String adUnitId);

        /**
         * Ad unit load failed, no offers available to show unit
         *
         * @param adUnitId
         */
        void loadFailed(String adUnitId);

        /**
         * Reward set for ad unit
         *
         * @param adUnitId
         * @param amount
         */
        void issueReward(String adUnitId, int amount);

        /**
         * Ad unit screen closed
         *
         * @param adUnitId
         */
        void unitClosed(String adUnitId);
    }

    /**
     * One listener shared by all ad unit ids. The wrappers made in loadUnit read it when an event
     * arrives, so setting it after loadUnit still takes effect.
     */
    private static VideoAdUnitCallbacks callbacks = null;

    /**
     * Initializes ad unit with application level context.
     *
     * @param context
     */
    public synchronized static void init(Context context, String apiKey) {
        // Must run before loadUnit or showUnit, because the manager gets its context here.
        AdUnitManager.getInstance().init(context, apiKey);
    }

    /**
     * Initiates ad unit offer load
     *
     * @param adUnitId
     */
    public synchronized static void loadUnit(String adUnitId) {
        Logger.debug("TAG", "loadUnit {0}", adUnitId);
        // Replaces any wrapper registered earlier for the same id. It is registered before the
        // load starts so that load results find it.
        AdUnitManager.getInstance().registerCallbacks(adUnitId, new AdUnitManager.AdUnitCallbacks() {
            @Override
            public void onLoadSucceeded(String adUnitId) {
                if (callbacks != null) {
                    callbacks.loadSucceeded(adUnitId);
                }
            }

            @Override
            public void onLoadFailed(String adUnitId) {
                if (callbacks != null) {
                    callbacks.loadFailed(adUnitId);
                }
            }

            @Override
            public void onIssueReward(String adUnitId, Reward reward) {
                if (callbacks != null) {
                    // A null reward is reported as an amount of 0.
                    callbacks.issueReward(adUnitId, reward != null ? reward.getVirtualCurrencyAmount() : 0);
                }
            }

            @Override
            public void onUnitClosed(String adUnitId) {
                if (VideoAdUnit.callbacks != null) {
                    VideoAdUnit.callbacks.unitClosed(adUnitId);
                }
            }
        });
        AdUnitManager.getInstance().loadUnit(adUnitId);
    }

    /**
     * Shows pre-loaded ad unit offer, false if there are none
     *
     * @param adUnitId
     * @return
     */
    public synchronized static boolean showUnit(String adUnitId) {
        // False when offline, when the publisher is disabled, or when no offer has been loaded for
        // this id.
        return AdUnitManager.getInstance().showUnit(adUnitId);
    }

    /**
     * Set ad unit callbacks, use null to remove
     *
     * @param callbacks
     */
    public synchronized static void setVideoAdUnitCallbacks(VideoAdUnitCallbacks callbacks) {
        // With null, all unit events are dropped.
        VideoAdUnit.callbacks = callbacks;
    }


}
