/*
 * Builds the game wall display settings from JSON: footer, virtual currency, offer text and
 * description flags, an ordered list of unit types per screen orientation, offer text strings,
 * tutorial flags and a redirect timeout. Missing keys fall back to defaults, and a null object
 * yields the same defaults. The nested VideoPrequalGlobalConfig holds video buffering and
 * prequalification settings. It starts from its own defaults and is replaced only through
 * setVideoPrequalConfig, the only field set after construction.
 */
package com.cybeto.sdk.publisher;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameWallConfiguration implements NonObfuscatable {

    /**
     * Kinds of unit a layout can contain; names in the layoutUnits arrays must match these
     * constants exactly.
     */
    public enum UnitType implements NonObfuscatable {
        OFFER_BANNER, OFFER_LIST, OFFER_VIDEO, CONNECTED_BANNER, CONNECTED_LIST
    }


    /**
     * Orientations used as layout map keys; the keys of the layouts JSON object must match these
     * names exactly.
     */
    public enum LayoutType implements NonObfuscatable {
        PORTRAIT, LANDSCAPE_LEFT, LANDSCAPE_RIGHT
    }


    private static final String KEY_SHOW_FOOTER = "showFooter";
    private static final String KEY_OFFER_SHOW_VC = "offerShowVc";
    private static final String KEY_OFFER_TEXT = "offerText";
    private static final String KEY_OFFER_SHOW_TEXT = "offerShowText";
    private static final String KEY_OFFER_SHOW_DSC = "offerShowDsc";
    private static final String KEY_HEADER_SHOW_VC = "headerShowVc";
    private static final String KEY_LAYOUTS = "layouts";
    private static final String KEY_LAYOUT_UNITS = "layoutUnits";
    private static final String KEY_TUTORIAL_ENABLED = "tutorialEnabled";
    private static final String KEY_TUTORIAL_ENABLED_REDIRECTING = "tutorialEnabledRedirecting";
    private static final String KEY_REDIRECTING_SECONDS = "redirectingSeconds";

    private final boolean showFooter;
    private final boolean showOfferVc;
    private final boolean showOfferText;
    /**
     * Offer text strings read from the offerText object; this is never null after construction.
     */
    private final Map<String, String> l10OfferText;
    private final boolean showOfferDescription;
    private final boolean showHeaderVc;
    /**
     * Ordered unit list per orientation. An orientation absent from a supplied layouts object has
     * no entry.
     */
    private final Map<LayoutType, List<UnitType>> layoutMap;
    /**
     * Starts from the nested class defaults, so the getter returns a usable object even before
     * setVideoPrequalConfig is called.
     */
    private VideoPrequalGlobalConfig videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(null);

    private final boolean tutorialEnabled;
    private final boolean tutorialEnabledRedirecting;
    /**
     * Held in milliseconds, although the JSON value is given in seconds.
     */
    private final int redirectingTimeout;


    public GameWallConfiguration(JSONObject json) {

        if (json != null) {
            showFooter = json.optBoolean(KEY_SHOW_FOOTER, true);
            showOfferVc = json.optBoolean(KEY_OFFER_SHOW_VC, false);
            showOfferText = json.optBoolean(KEY_OFFER_SHOW_TEXT, false);
            showOfferDescription = json.optBoolean(KEY_OFFER_SHOW_DSC, false);
            showHeaderVc = json.optBoolean(KEY_HEADER_SHOW_VC, true);
            layoutMap = new HashMap<LayoutType, List<UnitType>>();
            // When the key is present, only the orientations it lists are filled. The hard-coded
            // layouts below apply only when the key is missing entirely.
            if (json.has(KEY_LAYOUTS)) {
                try {
                    JSONObject layoutsJson = json.getJSONObject(KEY_LAYOUTS);
                    Iterator<String> iterator = layoutsJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // An unknown orientation or unit name throws IllegalArgumentException, and
                        // a missing layoutUnits array throws JSONException. Either one ends the
                        // loop, so layouts stored before the failure stay in the map and the rest
                        // are absent. Which layouts survive depends on the key iteration order.
                        LayoutType lt = LayoutType.valueOf(key);
                        JSONObject layoutJson = layoutsJson.getJSONObject(key);
                        JSONArray layoutUnitsJson = layoutJson.getJSONArray(KEY_LAYOUT_UNITS);
                        List<UnitType> layoutUnits = new ArrayList<UnitType>();
                        for (int i=0; i<layoutUnitsJson.length(); i++) {
                            UnitType ut = UnitType.valueOf(layoutUnitsJson.getString(i));
                            layoutUnits.add(ut);
                        }
                        layoutMap.put(lt, layoutUnits);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    Logger.error("GameWallConfig", e, "Failed to parse game wall configuration");
                }
            }
            else {
                // set defaults
                List<UnitType> portraitUnits = new ArrayList<UnitType>();
                // Portrait alternates offer lists and connected lists over seven units, starting
                // and ending with an offer list. Both landscape layouts get four units: offer,
                // connected, offer, offer.
                portraitUnits.add(UnitType.OFFER_LIST);
                portraitUnits.add(UnitType.CONNECTED_LIST);
                portraitUnits.add(UnitType.OFFER_LIST);
                portraitUnits.add(UnitType.CONNECTED_LIST);
                portraitUnits.add(UnitType.OFFER_LIST);
                portraitUnits.add(UnitType.CONNECTED_LIST);
                portraitUnits.add(UnitType.OFFER_LIST);
                layoutMap.put(LayoutType.PORTRAIT, portraitUnits);
                List<UnitType> lLeftUnits = new ArrayList<UnitType>();
                lLeftUnits.add(UnitType.OFFER_LIST);
                lLeftUnits.add(UnitType.CONNECTED_LIST);
                lLeftUnits.add(UnitType.OFFER_LIST);
                lLeftUnits.add(UnitType.OFFER_LIST);
                layoutMap.put(LayoutType.LANDSCAPE_LEFT, lLeftUnits);
                List<UnitType> lRightUnits = new ArrayList<UnitType>();
                lRightUnits.add(UnitType.OFFER_LIST);
                lRightUnits.add(UnitType.CONNECTED_LIST);
                lRightUnits.add(UnitType.OFFER_LIST);
                lRightUnits.add(UnitType.OFFER_LIST);
                layoutMap.put(LayoutType.LANDSCAPE_RIGHT, lRightUnits);

            }

            // optJSONObject gives null when the key is missing or does not hold an object.
            JSONObject offerTextObj = json.optJSONObject(KEY_OFFER_TEXT);
            Map<String, String> l10OfferText = null;
            try {
                l10OfferText = Utils.convertToStringMap(offerTextObj);
            }
            catch (JSONException e) {
                Logger.error("GameWallConfig", e, "Failed to parse offer text configuration");
            }
            // Keeps the map non-null whether the conversion failed or returned null.
            this.l10OfferText =  (l10OfferText == null) ? new HashMap<String, String>() : l10OfferText;

            tutorialEnabled = json.optBoolean(KEY_TUTORIAL_ENABLED, true);
            tutorialEnabledRedirecting = json.optBoolean(KEY_TUTORIAL_ENABLED_REDIRECTING, true);
            // Converts seconds to milliseconds: the default 3 gives 3000, and a value of 5 gives
            // 5000.
            redirectingTimeout = json.optInt(KEY_REDIRECTING_SECONDS, 3)*1000;
        }
        else {
            // These values duplicate the defaults of the JSON branch, so a change to one set of
            // defaults needs the same change here.
            this.showFooter = true;
            this.showOfferVc = false;
            this.showOfferText = false;
            this.showOfferDescription = false;
            this.showHeaderVc = true;
            this.tutorialEnabled = true;
            this.tutorialEnabledRedirecting = true;
            this.redirectingTimeout = 3000;

            this.layoutMap = new HashMap<LayoutType, List<UnitType>>();
            List<UnitType> portraitUnits = new ArrayList<UnitType>();
            portraitUnits.add(UnitType.OFFER_LIST);
            portraitUnits.add(UnitType.CONNECTED_LIST);
            portraitUnits.add(UnitType.OFFER_LIST);
            portraitUnits.add(UnitType.CONNECTED_LIST);
            portraitUnits.add(UnitType.OFFER_LIST);
            portraitUnits.add(UnitType.CONNECTED_LIST);
            portraitUnits.add(UnitType.OFFER_LIST);
            this.layoutMap.put(LayoutType.PORTRAIT, portraitUnits);
            List<UnitType> lLeftUnits = new ArrayList<UnitType>();
            lLeftUnits.add(UnitType.OFFER_LIST);
            lLeftUnits.add(UnitType.CONNECTED_LIST);
            lLeftUnits.add(UnitType.OFFER_LIST);
            lLeftUnits.add(UnitType.OFFER_LIST);
            this.layoutMap.put(LayoutType.LANDSCAPE_LEFT, lLeftUnits);
            List<UnitType> lRightUnits = new ArrayList<UnitType>();
            lRightUnits.add(UnitType.OFFER_LIST);
            lRightUnits.add(UnitType.CONNECTED_LIST);
            lRightUnits.add(UnitType.OFFER_LIST);
            lRightUnits.add(UnitType.OFFER_LIST);
            this.layoutMap.put(LayoutType.LANDSCAPE_RIGHT, lRightUnits);


            this.l10OfferText = new HashMap<String, String>();

        }

    }


    public boolean isShowFooter() {
        return showFooter;
    }


    public boolean isShowOfferVC() {
        return showOfferVc;
    }


    public boolean isShowOfferText() {
        return showOfferText;
    }


    /**
     * Returns the internal map itself, so changes made by a caller alter this configuration.
     */
    public Map<String, String> getL10OfferText() {
        return l10OfferText;
    }


    public boolean isShowOfferDescription() {
        return showOfferDescription;
    }


    public boolean isShowHeaderVC() {
        return showHeaderVc;
    }


    /**
     * Returns the internal map and lists, so caller changes alter the layouts this object reports.
     */
    public Map<LayoutType, List<UnitType>> getLayoutMap() {
        return layoutMap;
    }

    public VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return videoPrequalGlobalConfig;
    }

    /**
     * Replaces all video prequal settings at once. A null argument restores the defaults.
     */
    public void setVideoPrequalConfig(JSONObject videoPrequalConfig) {
        videoPrequalGlobalConfig = new VideoPrequalGlobalConfig(videoPrequalConfig);
    }

    public boolean isTutorialEnabled() {
        return tutorialEnabled;
    }

    public boolean isTutorialEnabledRedirecting() {
        return tutorialEnabledRedirecting;
    }

    public int getRedirectingTimeout() {
        return redirectingTimeout;
    }

    @Override
    public String toString() {

        StringBuilder buf = new StringBuilder();
        buf.append("GameWallConfig [showFooter=")
                .append(showFooter)
                .append(", showOfferVC=")
                .append(showOfferVc)
                .append(", showOfferText=")
                .append(showOfferText)
                .append(", l10OfferText=")
                .append(l10OfferText)
                .append(", showOfferDescription=")
                .append(showOfferDescription)
                .append(", showHeaderVC=")
                .append(showHeaderVc)
                .append(", layoutMap=")
                .append(layoutMap)
                .append(", videoPrequalGlobalConfig=")
                .append(videoPrequalGlobalConfig)
                .append(", tutorialEnabled=")
                .append(tutorialEnabled)
                .append(", tutorialEnabledRedirecting=")
                .append(tutorialEnabledRedirecting)
                .append(", redirectingTimeout=")
                .append(redirectingTimeout)
                .append("]");
        return buf.toString();
    }


    /**
     * Video buffer thresholds in milliseconds, prequalification type, video button position and
     * maximum daily reward frequency. Any key missing from the JSON keeps its default.
     */
    public static class VideoPrequalGlobalConfig implements NonObfuscatable, Serializable {


        private static final String KEY_TARGET_BUFFER_DURATION_MILLIS = "targetBufferDurationMillis";
        private static final String KEY_MIN_BUFFER_TO_SWITCH_UP_MILLIS = "minBufferToSwitchUpMillis";
        private static final String KEY_MAX_BUFFER_TO_SWITCH_DOWN_MILLIS = "maxBufferToSwitchDownMillis";
        private static final String KEY_MIN_BUFFER_MILLIS = "minBufferMillis";
        private static final String KEY_MIN_REBUFFER_MILLIS = "minRebufferMillis";
        private static final String KEY_TYPE = "type";
        private static final String KEY_VIDEO_BUTTON_POSITION = "videoButtonPosition";
        private static final String KEY_MAX_DAILY_REWARD_FREQ = "maxDailyRewardFreq";

        private final int targetBufferDurationMillis;
        private final int minBufferToSwitchUpMillis;
        private final int maxBufferToSwitchDownMillis;
        private final int minBufferMillis;
        private final int minRebufferMillis;
        private final AppOffersModel.VideoPrequalType videoPrequalType;
        private final AppOffersModel.VideoButtonPosition videoButtonPosition;
        private final int maxDailyRewardFreq;

        /**
         * Local variables start at their defaults and are overridden only for non-null JSON, so
         * each final field is assigned exactly once in both cases. The defaults are: target buffer
         * 10000, switch up 2000, switch down 7000, minimum buffer 1000, rebuffer 5000, NO_VIDEO,
         * RIGHT and max daily reward frequency 1.
         */
        public VideoPrequalGlobalConfig(JSONObject json) {
            int targetBufferDurationMillis = 10000;
            int minBufferToSwitchUpMillis = 2000;
            int maxBufferToSwitchDownMillis = 7000;
            int minBufferMillis = 1000;
            int minRebufferMillis = 5000;
            AppOffersModel.VideoPrequalType videoPrequalType = AppOffersModel.VideoPrequalType.NO_VIDEO;
            AppOffersModel.VideoButtonPosition videoButtonPosition = AppOffersModel.VideoButtonPosition.RIGHT;
            int maxDailyRewardFreq = 1;
            if (json != null) {
                targetBufferDurationMillis = json.optInt(KEY_TARGET_BUFFER_DURATION_MILLIS, targetBufferDurationMillis);
                minBufferToSwitchUpMillis = json.optInt(KEY_MIN_BUFFER_TO_SWITCH_UP_MILLIS, minBufferToSwitchUpMillis);
                maxBufferToSwitchDownMillis = json.optInt(KEY_MAX_BUFFER_TO_SWITCH_DOWN_MILLIS, maxBufferToSwitchDownMillis);
                minBufferMillis = json.optInt(KEY_MIN_BUFFER_MILLIS, minBufferMillis);
                minRebufferMillis = json.optInt(KEY_MIN_REBUFFER_MILLIS, minRebufferMillis);
                // Unlike the int keys, these two ignore the defaults above. A missing key makes
                // optString pass an empty string to the parse method, and that method's result is
                // used as returned.
                videoPrequalType = AppOffersModel.VideoPrequalType.parseVideoPrequalType(json.optString(KEY_TYPE));
                videoButtonPosition = AppOffersModel.VideoButtonPosition.parseVideoButtonPosition(json.optString(KEY_VIDEO_BUTTON_POSITION));
                maxDailyRewardFreq = json.optInt(KEY_MAX_DAILY_REWARD_FREQ, maxDailyRewardFreq);
            }


            this.targetBufferDurationMillis = targetBufferDurationMillis;
            this.minBufferToSwitchUpMillis = minBufferToSwitchUpMillis;
            this.maxBufferToSwitchDownMillis = maxBufferToSwitchDownMillis;
            this.minBufferMillis = minBufferMillis;
            this.minRebufferMillis = minRebufferMillis;
            this.videoPrequalType = videoPrequalType;
            this.videoButtonPosition = videoButtonPosition;
            this.maxDailyRewardFreq = maxDailyRewardFreq;
        }

        public int getTargetBufferDurationMillis() {
            return targetBufferDurationMillis;
        }

        public int getMinBufferToSwitchUpMillis() {
            return minBufferToSwitchUpMillis;
        }

        public int getMaxBufferToSwitchDownMillis() {
            return maxBufferToSwitchDownMillis;
        }

        public int getMinBufferMillis() {
            return minBufferMillis;
        }

        public int getMinRebufferMillis() {
            return minRebufferMillis;
        }

        public AppOffersModel.VideoPrequalType getVideoPrequalType() {
            return videoPrequalType;
        }

        public AppOffersModel.VideoButtonPosition getVideoButtonPosition() {
            return videoButtonPosition;
        }

        public int getMaxDailyRewardFreq() {
            return maxDailyRewardFreq;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("VideoPrequalGlobalConfig =")
                    .append(", targetBufferDurationMillis=")
                    .append(targetBufferDurationMillis)
                    .append(", minBufferToSwitchUpMillis=")
                    .append(minBufferToSwitchUpMillis)
                    .append(", maxBufferToSwitchDownMillis=")
                    .append(maxBufferToSwitchDownMillis)
                    .append(", minBufferMillis=")
                    .append(minBufferMillis)
                    .append(", minRebufferMillis=")
                    .append(minRebufferMillis)
                    .append(", videoPrequalType=")
                    .append(videoPrequalType)
                    .append(", videoButtonPosition=")
                    .append(videoButtonPosition)
                    .append(", maxDailyRewardFreq=")
                    .append(maxDailyRewardFreq)
                    .append("]");
            return buf.toString();
        }
    }

}
