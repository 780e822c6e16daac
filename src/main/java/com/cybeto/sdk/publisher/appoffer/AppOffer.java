package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;

import java.net.URL;

import org.json.JSONObject;

/**
 * An app offer.
 */
public interface AppOffer extends NonObfuscatable {

    /**
     * The connected state of the app offer.
     */
    enum State implements NonObfuscatable {

        /**
         * The app offer is not connected and not pending install.
         */
        NOT_CONNECTED,
        /**
         * The app offer is not connected and pending install.
         */
        NOT_CONNECTED_PENDING_INSTALL,
        /**
         * The app offer is connected.
         */
        CONNECTED;

        /**
         * Gives lower-case, underscore-separated names instead of the constant names, so
         * NOT_CONNECTED_PENDING_INSTALL becomes "not_connected_pending_install". Renaming a
         * constant does not change this text, but each new constant needs its own case here.
         */
        @Override
        public String toString() {
            switch (this) {
                case NOT_CONNECTED:
                    return "not_connected";

                case NOT_CONNECTED_PENDING_INSTALL:
                    return "not_connected_pending_install";

                case CONNECTED:
                    return "connected";

                // Reached only if a constant is added without a matching case above. It then fails
                // with an exception instead of returning some default name.
                default:
                    throw new IllegalStateException("Unknown state: " + this);
            }
        }
    }

    /**
     * Size of icon.
     */
    enum IconUrlSize implements NonObfuscatable {
        /**
         * Chooses which icon variant getIconUrl and getDefaultIconBitmap work with.
         */
        SMALL,
        LARGE,
    }

    /**
     * Get the id of the app offer.
     *
     * @return the id
     */
    String getId();

    /**
     * Get the campaign id for the app offer.
     *
     * @return the campaignId
     */
    long getCampaignId();

    /**
     * Get the localized name of the app offer.
     *
     * @return the name
     */
    String getLocalizedName();

    /**
     * Get the localized short name of the app offer.
     *
     * @return the short name
     */
    String getLocalizedShortName();

    /**
     * Get the localized description of the app offer.
     *
     * @return the description
     */
    String getLocalizedDescription();

    /**
     * Get the icon url for the app offer.
     *
     * @return URL of the icon image
     */
    URL getIconUrl(IconUrlSize size);

    /**
     * Get the app offer priority.
     *
     * @return the priority
     */
    int getPriority();

    /**
     * Set the app offer priority.
     *
     * @param priority the priority
     */
    void setPriority(int priority);

    /**
     * Get the app offer ranking score.
     *
     * @return the ranking score
     */
    double getScore();

    /**
     * Get the adjusted score.
     *
     * @return the ranking adjusted score
     */
    double getAdjScore();

    /**
     * Get the number of impressions.
     *
     * @return the number of impressions
     */
    int getImpCnt();

    /**
     * Get the impression probability.
     *
     * @return the impression probability
     */
    double getImpProb();

    /**
     * Get the offer type of the app offer.
     *
     * @return the offer type
     */
    FrequencyCappingConfiguration.OfferType getOfferType();

    /**
     * Get the pImp value for the index.
     *
     * @param index the index
     * @return the pImp
     */
    double getFreqCapProbImpForIdx(int index);

    /**
     * Get the state of the app offer.
     *
     * @return the state
     */
    State getState();

    /**
     * Whether the game wall title is shown for the app offer.
     *
     * @return true if the title is shown, false otherwise
     */
    boolean isShowGameWallTitle();

    /**
     * Get the json object that this app offer was made from.
     *
     * @return the json
     */
    JSONObject toJson();

    /**
     * Gets the default icon bitmap of the app offer and delivers it to the given listener.
     *
     * @param context the context
     * @param size the size of the icon to fetch
     * @param iconListener a callback listener which will receive the icon bitmap
     */
    void getDefaultIconBitmap(Context context, IconUrlSize size, AppOfferDefaultIconListener iconListener);

    /**
     * True if the app offer should show a video button.
     * 
     * @return true if the app offer should show a video button, false otherwise.
     */
    boolean showVideoButton();

    /**
     * Get the url of a video.
     *
     * @return url
     */
    String getVideoUrl();

    /**
     * Get the url of a creative.
     *
     * @return url
     */
    String getCreativeUrl();

    /**
     * Get the reward (points) for viewing a video.
     * 
     * @return points
     */
    int getVideoReward();

    /**
     * True if app offer is a inner app offer.
     * 
     * @return true if app offer is an inner app offer, false otherwise.
     */
    boolean isInnerApp();

    /**
     * Start an inner app offer.
     */
    void startInnerApp();

    /**
     * The app offer icon drawable.
     * 
     * @return the app offer icon drawable
     */
    Drawable getIconDrawable();

    /**
     * The time (ms since epoch) of when app offer was last played.
     * 
     * @param context the context
     * @return time (ms since epoch) of when app offer was last played
     */
    long getLastPlayedTimestamp(Context context);

    /**
     * Update time (ms since epoch) of when app offer was last played.
     * 
     * @param context the context
     */
    void updateLastPlayedTimestamp(Context context);

    /**
     * True if the app offer should show user ratings.
     * 
     * @return true if the app offer should show user ratings, false otherwise.
     * @see #getUserRating()
     */
    boolean showUserRatings();

    /**
     * Retrieves the user rating of the app.
     * 
     * @return the user rating
     */
    double getUserRating();

    /**
     * True if test mode.
     * @return test mode.
     */
    boolean getTestMode();
}
