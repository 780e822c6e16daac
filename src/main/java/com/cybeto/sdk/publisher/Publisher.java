/*
 * Extends the common SDK interface with publisher operations. These include reading the app offers
 * model, starting offers by offer object or click data, claiming rewards from URIs, and reporting
 * game wall, offer, banner and video events. It also covers settings such as age gate, test
 * variant and store id. Each nested enum pairs its constants with an int code returned by
 * getValue. Start and claim calls declare NotEnabledException, and their results are delivered
 * through TaskFeedback objects.
 */
package com.cybeto.sdk.publisher;

import android.net.Uri;

import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.OnReportingIdChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.util.List;

public interface Publisher extends Bee7 {



    /**
     * Offer category filter passed to requestAppOffersOfType; codes 0 to 3 follow declaration
     * order.
     */
    public static enum AppOffersType implements NonObfuscatable {
        ANY(0), XPROMO(1), OTHER(2), NONE(3);

        private final int value;

        AppOffersType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Where in the UI an offer start came from. Codes 0 to 15 follow declaration order, so an
     * added constant needs its own distinct code to keep existing codes unchanged.
     */
    public static enum AppOfferStartOrigin implements NonObfuscatable {
        DEFAULT_BTN(0), DEFAULT_VIDEO_BTN(1), INLINE_VIDEO_BTN(2), INLINE_VIDEO_IMG_BTN(3), VIDEO_BTN(4), VIDEO_IMG_BTN(5), VIDEO_ICON_BTN(6),
        OFFER_ICON(7), OFFER_TEXT(8), INLINE_VIDEO(9), DIALOG_VIDEO_BTN(10), DIALOG_OFFER_ICON(11), DIALOG_OFFER_TEXT(12),
        DIALOG_VIDEO_IMG_BTN(13), DIALOG_VIDEO_ICON_BTN(14), DIALOG_VIDEO(15);

        private final int value;

        AppOfferStartOrigin(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    AppOffersModel getAppOffersModel();
    /**
     * The overloads differ in how the offer is identified and in whether an AppOfferWithResult and
     * a prevalMillis value are passed.
     */
    void startAppOffer(AppOffer offer, TaskFeedback<Void> feedback) throws NotEnabledException;
    void startAppOffer(String clickData, TaskFeedback<Void> feedback) throws NotEnabledException;
    void startAppOffer(AppOffer offer, AppOfferWithResult awr, TaskFeedback<Void> feedback, long prevalMillis) throws NotEnabledException;
    void startAppOffer(AppOffer offer, AppOfferWithResult awr, TaskFeedback<Void> feedback) throws NotEnabledException;
    /**
     * claimReward yields a reward collection and claimLocalReward a single reward, both from a
     * URI.
     */
    void claimReward(Uri intent, TaskFeedback<RewardCollection> feedback) throws NotEnabledException;
    void claimLocalReward(Uri intent, TaskFeedback<Reward> feedback) throws NotEnabledException;
    public void clearDeviceState(String scope, String appId, TaskFeedback<String> feedback);
    public void onGameWallButtonImpression();
    public void onGameWallImpression();
    public void onGameWallCloseImpression();
    public void onAppOffersImpression(String zoneGroup);
    /**
     * Reports impressions either for a zone group name or for an explicit list of offers.
     */
    public void onAppOffersImpression(List<AppOfferWithResult> offers);
    public void setAgeGate(boolean ageGate);
    public void setTestVariant(final String testVariant);

    /**
     * Overrides the StoreId.
     * @param storeId StoreId to be overridden.
     */
    public void setStoreId(String storeId);

    /**
     * Disables the progress indicator when an offer is launched.
     */
    public void disableProgressIndicator();
    /**
     * Video events are keyed by the offer's click data. The watched event also carries progress as
     * a percentage, the reward amount and an ad unit id.
     */
    public void onVideoPrequalificationWatched(String clickData, int progressPercent, long reward, String adUnitId);
    public void onVideoStartEvent(String clickData);
    public void onVideoFailedEvent(String clickData, String message, boolean player);
    public void onVideoMuteEvent(String clickData, boolean muted);
    public void onVideoFullscreenEvent(String clickData);
    public void onVideoReplayEvent(String clickData);

    /**
     * Gets absolute value of exchange rate.
     *
     * @return absolute exchange rate value
     */
    float getExchangeRate();

    /**
     * Cancels installation of current app offer
     */
    void cancelAppOffer();

    Reward generateVideoReward(AppOffer appOffer);

    void setOnReportingIdChangeListener(OnReportingIdChangeListener listener);

    /**
     * Takes one of the AppOffersType filters declared above.
     */
    void requestAppOffersOfType(AppOffersType type);
    void onBannerNotificationEvent(int eventOriginLayout, int layoutDisplayed, int bannerEvent);
    void forceRefresheConfiguration(TaskFeedback<Boolean> feedback);


}
