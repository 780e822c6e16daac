/*
 * Keeps one shared manager that loads video ad offers per ad unit id, launches the video activity
 * to show one, and turns that activity's playback events into publisher reports and app callbacks.
 * init stores the application context, sets a publisher enable listener and posts the publisher
 * start. loadUnit either requests offers at once or queues the id until the publisher reports
 * enabled, and a loaded list lands in pendingOffers. showUnit resets the per-show flags, takes the
 * first pending offer, bumps the daily and per-offer caps in shared preferences and starts the
 * activity on the main thread. The listener methods then use the VideoState field and the
 * sent/issued flags so that impression, completion and reward each go out at most once per show.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.ActivityHost;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Coordinates between Exoplayer activity, default publisher and application
 */
public class AdUnitManager implements Bee7VideoUnitActivity.VideoUnitListener, ActivityHost {

    /**
     * Package-visible so PublisherStartTask logs under the same tag.
     */
    final String logTag = getClass().getName();

    /**
     * Preference file holding the "totalCap" show count and "totalCapTs", the time of the last
     * increment.
     */
    private final String totalCapPrefsName = "bee7VUTotalCap";
    /**
     * Preference file mapping each shown offer id to how many times it was shown; it is cleared
     * together with the total cap file when the day changes.
     */
    private final String offerCapPrefsName = "bee7VUOfferCap";

    /**
     * Created lazily by getInstance under the class lock and never replaced.
     */
    private static AdUnitManager instance = null;

    /**
     * Application context
     */
    private Context context;

    /**
     * Queue to wait for publisher enable
     */
    private List<String> pendingAdUnitIds;

    /**
     * Loaded offers to be shown
     */
    private Map<String, List<AppOffer>> pendingOffers;

    /**
     * Currently displayed offer
     */
    private Map<String, AppOffer> shownOffers;

    /**
     * Ad unit -> activity state
     */
    private Map<String, ActivityState> adUnitStates;

    /**
     * Callbacks to send after ad unit shown and finished
     */
    private Map<String, AdUnitCallbacks> callbacks;

    /**
     * Main handler to run things on main thread
     */
    private Handler mainHandler;

    /**
     * App click already processed
     */
    private boolean offerClicked = false;

    /**
     * Reward issued already
     */
    private boolean rewardIssued = false;

    /**
     * Impression sent
     */
    private boolean impressionSent = false;

    /**
     * Complete sent
     */
    private boolean completeSent = false;


    /**
     * States that the video activity can have
     */
    private enum VideoState {
        STARTED,
        PAUSED,
        ENDED,
        FAILED,
        CLOSED,
        CLICKED
    }

    /**
     * Starts as CLOSED and is set back to CLOSED by every showUnit. Because onVideoFinished
     * returns early while CLOSED, an end is reported only after a start, pause, click or failure
     * has moved the state.
     */
    private VideoState state = VideoState.CLOSED;

    /**
     * Callbacks to be send to Java API
     */
    public interface AdUnitCallbacks {
        /**
         * Sent from postLoadUnit's feedback only when the load was made with notify and callbacks
         * are registered for the id.
         */
        void onLoadSucceeded(String adUnitId);

        void onLoadFailed(String adUnitId);

        /**
         * Sent at most once per show, from onVideoFinished, when the video reached 90 percent and
         * the unit is STARTING or RESUMED.
         */
        void onIssueReward(String adUnitId, Reward reward);

        /**
         * Sent on every close event, and also when the activity could not be started.
         */
        void onUnitClosed(String adUnitId);
    }

    /**
     * Private, so all access goes through getInstance. The handler is bound to the main looper, so
     * everything posted to it runs on the UI thread.
     */
    private AdUnitManager() {
        pendingAdUnitIds = new ArrayList<String>(1);
        mainHandler = new Handler(Looper.getMainLooper());
        callbacks = new HashMap<String, AdUnitCallbacks>(1);
        pendingOffers = new HashMap<String, List<AppOffer>>(1);
        shownOffers = new HashMap<String, AppOffer>(1);
        adUnitStates = new HashMap<String, ActivityState>(1);
    }

    /**
     * Locking on the class makes concurrent first calls share a single instance.
     */
    public static AdUnitManager getInstance() {
        synchronized (AdUnitManager.class) {
            if (instance == null) {
                instance = new AdUnitManager();
            }
            return instance;
        }
    }

    /**
     * Initializes context and start Default Publisher
     *
     * @param context
     * @param apiKey
     */
    public void init(Context context, String apiKey) {
        // Stores the application context, which outlives any activity passed in; it is later used
        // to start the video activity and read the cap preferences.
        this.context = context.getApplicationContext();
        DefaultPublisher.getInstance().setContext(context);
        DefaultPublisher.getInstance().setApiKey(apiKey);
        // When the publisher turns enabled, every id queued by loadUnit is loaded with notify. The
        // queue is cleared in either case, so ids queued before a disable event are dropped and
        // need a new loadUnit.
        DefaultPublisher.getInstance().setOnEnableChangeListener(new OnEnableChangeListener() {
            @Override
            public void onEnableChange(boolean enabled) {
                Logger.debug(logTag, "Publisher enabled {0}", enabled);
                if (enabled && !pendingAdUnitIds.isEmpty()) {
                    for (final String id : pendingAdUnitIds) {
                        postLoadUnit(id, true);
                    }
                }
                pendingAdUnitIds.clear();
            }
        });
        // The start runs later on the main thread; the enable listener above fires once the
        // publisher reports its state.
        mainHandler.post(new PublisherStartTask(this));
    }

    /**
     * Posts to the main thread so the enabled check and the queue changes happen there. An id that
     * is already queued is not added twice.
     */
    public void loadUnit(final String adUnitId) {
        Logger.debug(logTag, "Received load unit id request {0}", adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (DefaultPublisher.getInstance().isEnabled()) {
                    postLoadUnit(adUnitId, true);
                } else {
                    if (!pendingAdUnitIds.contains(adUnitId)) {
                        pendingAdUnitIds.add(adUnitId);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when an offer was found and the activity launch was scheduled. A failed
     * launch is reported later through onUnitClosed, not through this return value.
     */
    public boolean showUnit(final String adUnitId) {
        Logger.debug(logTag, "Received show unit id request {0}", adUnitId);
        // Reset all click/impression/reward/complete data
        offerClicked = false;
        rewardIssued = false;
        impressionSent = false;
        completeSent = false;
        // Resets the state even when the checks below fail, so a late event from an earlier show
        // is ignored.
        state = VideoState.CLOSED;

        if (!Utils.isOnline(context)) {
            Logger.debug(logTag, "Can't show unit, offline");
            return false;
        }

        if (!DefaultPublisher.getInstance().isEnabled()) {
            Logger.error(logTag, "Can't show unit, disabled");
            return false;
        }

        // Only the first offer of the list is shown, and the list is not consumed. Calling
        // showUnit again without a reload shows the same offer and raises the caps again.
        if (pendingOffers.containsKey(adUnitId) && !pendingOffers.get(adUnitId).isEmpty()) {
            // Get the first one
            final AppOffer offer = pendingOffers.get(adUnitId).get(0);
            if (offer == null) {
                Logger.error(logTag, "Can't show unit, empty offer");
                return false;
            }

            // getShownOffer reads this map under the same lock.
            synchronized (shownOffers) {
                shownOffers.put(adUnitId, offer);
            }

            Logger.debug(logTag, "Show offer {0}", offer.getId());

            // STARTING makes isShowing true and lets onVideoFinished issue a reward before the
            // activity reports a resume.
            adUnitStates.put(adUnitId, ActivityState.STARTING);

            // Caps count shows, not completed views. The next postLoadUnit sends the raised counts
            // to the publisher.
            incrementCaps(offer.getId());

            // true is returned before this runs, so the activity starts after showUnit has
            // returned.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context, Bee7VideoUnitActivity.class);
                    i.putExtra("adUnitId", adUnitId);
                    // The context is the application context, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK to start an activity from outside an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.startActivity(i);

                    } catch (Exception e) {
                        Logger.error(logTag, e, "Failed to start video activity");
                        // Fail safe
                        if (callbacks.containsKey(adUnitId)) {
                            callbacks.get(adUnitId).onUnitClosed(adUnitId);
                        }
                    }
                }
            });
            return true;
        }
        Logger.error(logTag, "Can't show unit, no offers");
        return false;
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getPrequalConfig() {
        if (DefaultPublisher.getInstance().isEnabled()) {
            return DefaultPublisher.getInstance().getVideoPrequalGlobalConfig();
        }
        // Null while the publisher is disabled, the same as getAdUnitConfig.
        return null;
    }

    /**
     * Returns null while the publisher is disabled. When enabled, the cast expects the config for
     * this id to be a VideoAdUnitConfig.
     */
    public PublisherConfiguration.VideoAdUnitConfig getAdUnitConfig(String adUnitId) {
        if (DefaultPublisher.getInstance().isEnabled()) {
            return (PublisherConfiguration.VideoAdUnitConfig) DefaultPublisher.getInstance().getAdUnitConfig(adUnitId).getConfig();
        }
        return null;
    }

    /**
     * Returns null until an offer has been shown for the id. After that it keeps returning the
     * last shown offer, because nothing here removes entries.
     */
    public AppOffer getShownOffer(String adUnitId) {
        synchronized (shownOffers) {
            if (shownOffers.containsKey(adUnitId)) {
                return shownOffers.get(adUnitId);
            }
        }
        return null;
    }

    /**
     * Drops the previous offers first, so showUnit fails for this id until the new list arrives.
     * notify controls both the publisher's load-request event and the app callbacks. Every caller
     * here passes true.
     */
    private void postLoadUnit(final String adUnitId, final boolean notify) {
        Logger.debug(logTag, "Post load unit {0}", adUnitId);
        pendingOffers.remove(adUnitId);
        if (notify) {
            Logger.debug(logTag, "postLoadVideoAdUnit {0}", adUnitId);
            DefaultPublisher.getInstance().onVideoAdLoadRequest(adUnitId);
        }
        // The daily count is read before the offer caps because getDailyCapCount may clear both
        // files on a new day. The test flag is true only for TEST_VIDEO_AD_ID.
        DefaultPublisher.getInstance().postLoadVideoAdUnit(adUnitId, getDailyCapCount(), getOfferCaps(), VideoAdUnit.TEST_VIDEO_AD_ID.equals(adUnitId), new TaskFeedback<List<AppOffer>>() {
            @Override
            public void onStart() {
                Logger.debug(logTag, "Started loading ad unit {0}", adUnitId);
            }

            @Override
            public void onCancel() {
                Logger.debug(logTag, "Failed to ad unit offers {0}", adUnitId);
                if (notify && callbacks.containsKey(adUnitId)) {
                    callbacks.get(adUnitId).onLoadFailed(adUnitId);
                }
            }

            // Left empty; only onFinish stores offers.
            @Override
            public void onResults(List<AppOffer> appOffers) {

            }

            @Override
            public void onFinish(List<AppOffer> appOffers) {
                // A null or empty list counts as a failed load and leaves no pending offers for
                // the id.
                if (appOffers != null && !appOffers.isEmpty()) {
                    Logger.debug(logTag, "Added pending offers for {0}", adUnitId);
                    pendingOffers.put(adUnitId, appOffers);
                    if (notify && callbacks.containsKey(adUnitId)) {
                        callbacks.get(adUnitId).onLoadSucceeded(adUnitId);
                    }
                } else {
                    Logger.debug(logTag, "Failed to load ad unit offers, no offers {0}", adUnitId);
                    if (notify && callbacks.containsKey(adUnitId)) {
                        callbacks.get(adUnitId).onLoadFailed(adUnitId);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.debug(logTag, e, "Failed to ad unit offers {0}", adUnitId);
                if (notify && callbacks.containsKey(adUnitId)) {
                    callbacks.get(adUnitId).onLoadFailed(adUnitId);
                }
            }
        });
    }

    /**
     * Get daily cap execution count
     *
     * @return
     */
    private int getDailyCapCount() {
        // Returns 0 when no count is stored, the timestamp is 0, or the last increment fell on
        // another local calendar day. For example, with a count of 5 last written at 23:50 and a
        // load at 00:10, the yyyyMMdd strings differ, so both files are cleared and 0 is returned.
        int result = 0;
        if (context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).contains("totalCap")) {
            long ts = context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).getLong("totalCapTs", 0);
            if (ts != 0) {
                String dayFormat = "yyyyMMdd";
                if (DateFormat.format(dayFormat, ts).toString().equals(DateFormat.format(dayFormat, System.currentTimeMillis()).toString())) {
                    result = context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).getInt("totalCap", 0);
                    Logger.debug(logTag, "Total daily cap {0}", result);
                } else { // Clear, different days
                    Logger.debug(logTag, "Resetting daily cap");
                    // Offer caps are cleared too, so per-offer counts also restart each day.
                    context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).edit().clear().commit();
                    context.getSharedPreferences(offerCapPrefsName, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        return result;
    }

    /**
     * Copies every stored entry into a new map. The Integer cast relies on incrementCaps storing
     * only ints in this file. An empty file yields an empty map.
     */
    private Map<String, Integer> getOfferCaps() {
        Map<String, ?> all = context.getSharedPreferences(offerCapPrefsName, Context.MODE_PRIVATE).getAll();
        Map<String, Integer> result = new HashMap<String, Integer>(2);
        if (all != null && !all.isEmpty()) {
            for (Map.Entry<String, ?> item : all.entrySet()) {
                result.put(item.getKey(), (Integer) item.getValue());
            }
            Logger.debug(logTag, "Offer caps {0}", result);
        }
        return result;
    }

    /**
     * Reads the current value, adds one and writes it back. A missing key starts from 0, so the
     * first show writes 1, and a stored 2 becomes 3. The count and the timestamp are committed
     * separately.
     */
    private void incrementCaps(String offerId) {
        // Total cap
        int totalCap = 0;
        if (context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).contains("totalCap")) {
            totalCap = context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).getInt("totalCap", 0);
        }
        totalCap++;
        Logger.debug(logTag, "Incremented daily cap {0}", totalCap);
        context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).edit().putInt("totalCap", totalCap).commit();
        // Rewritten on every show, so getDailyCapCount compares today with the day of the last
        // show.
        context.getSharedPreferences(totalCapPrefsName, Context.MODE_PRIVATE).edit().putLong("totalCapTs", System.currentTimeMillis()).commit();

        // Offer cap
        int offerCap = 0;
        if (context.getSharedPreferences(offerCapPrefsName, Context.MODE_PRIVATE).contains(offerId)) {
            offerCap = context.getSharedPreferences(offerCapPrefsName, Context.MODE_PRIVATE).getInt(offerId, 0);
        }
        offerCap++;
        Logger.debug(logTag, "Incremented offer cap {0}", offerCap);
        context.getSharedPreferences(offerCapPrefsName, Context.MODE_PRIVATE).edit().putInt(offerId, offerCap).commit();
    }

    /**
     * offerClicked lets only the first click start the offer until onResumed clears the flag. The
     * callable runs on cancel, finish or error alike, and an exception it throws is only logged.
     */
    private void startOffer(final String adUnitId, final AppOfferWithResult offerResult, final Callable<Void> callable) {
        if (offerClicked) {
            Logger.debug(logTag, "Offer already clicked");
            return; // Clicked once
        }
        offerClicked = true;

        DefaultPublisher.getInstance().startAppOffer(offerResult.getAppOffer(), offerResult, adUnitId, new TaskFeedback<Void>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onCancel() {
                Logger.debug(logTag, "Canceled start offer");
                if (callable != null) {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        Logger.error(logTag, e, "Failed to call on finished");
                    }
                }
            }

            @Override
            public void onResults(Void aVoid) {

            }

            @Override
            public void onFinish(Void aVoid) {
                Logger.debug(logTag, "Finished start offer");
                if (callable != null) {
                    try {
                        callable.call();
                    } catch (Exception e) {
                        Logger.error(logTag, e, "Failed to call on finished");
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.debug(logTag, "Failed to start offer");
                if (callable != null) {
                    try {
                        callable.call();
                    } catch (Exception e2) {
                        Logger.error(logTag, e2, "Failed to call on finished");
                    }
                }
            }
        });
    }

    /**
     * False for PAUSED, DESTROYED or an id with no recorded state. This keeps rewards to a unit
     * whose activity is starting or in the foreground.
     */
    private boolean isStarting(String adUnitId) {
        if (!adUnitStates.isEmpty() && adUnitStates.containsKey(adUnitId)) {
            ActivityState activityState = adUnitStates.get(adUnitId);
            return activityState == ActivityState.STARTING || activityState == ActivityState.RESUMED;
        }
        return false;
    }

    /**
     * Replaces any earlier callbacks for the id. Without an entry, load, reward and close events
     * for that id reach no one.
     */
    public void registerCallbacks(final String adUnitId, final AdUnitCallbacks callback) {
        callbacks.put(adUnitId, callback);
    }

    //------------- From Video Activity ------------------------

    @Override
    public void onVideoFinished(int percent, boolean completed, final String adUnitId, AppOfferWithResult offer) {
        // Ignored once ENDED or CLOSED. At 90 percent or more, the completion event goes out
        // unless onSkipAvailable already set completeSent, watched is reported as 100, and a
        // reward is issued once. For percent 95 that means watched 100 plus a reward if the unit
        // is STARTING or RESUMED; for 40, only watched 40 is reported. Events are then flushed.
        if (state == VideoState.ENDED) {
            Logger.debug(logTag, "onVideoEnd, ended before");
            return;
        }
        if (state == VideoState.CLOSED) {
            Logger.debug(logTag, "onVideoEnd, closed before");
            return;
        }
        Logger.debug(logTag, "onVideoEnd {0}", state);
        state = VideoState.ENDED;

        if (offer != null && offer.getAppOffer() != null) {
            if (!completeSent && percent >= 90) {
                DefaultPublisher.getInstance().onVideoAdViewCompleted(offer.getAppOffer().getId(), adUnitId);
                completeSent = true;
            }

            // A progress of 0 sends no watched event.
            if (percent > 0) {
                // 100 to indicate completed, not UI progress
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), (percent >= 90) ? 100 : percent, offer.getAppOffer().getVideoReward(), adUnitId);
            }

            if (percent >= 90 && !rewardIssued) {
                if (callbacks.containsKey(adUnitId) && isStarting(adUnitId)) {
                    rewardIssued = true;
                    Reward reward = DefaultPublisher.getInstance().generateVideoReward(offer.getAppOffer(), adUnitId);
                    callbacks.get(adUnitId).onIssueReward(adUnitId, reward);
                }
            }
            DefaultPublisher.getInstance().forceSendEvents();
        }
    }

    /**
     * A repeated start is ignored. The impression goes out once per show, while the start event is
     * sent on every move into STARTED, for example after a pause.
     */
    @Override
    public void onVideoStarted(String adUnitId, AppOfferWithResult offer) {
        if (state == VideoState.STARTED) {
            Logger.debug(logTag, "onVideoStarted, started before");
            return;
        }
        Logger.debug(logTag, "onVideoEnd {0}", state);
        state = VideoState.STARTED;

        if (!impressionSent) {
            impressionSent = true;
            List<AppOfferWithResult> results = new ArrayList<AppOfferWithResult>(1);
            results.add(offer);
            DefaultPublisher.getInstance().onAppOffersImpression(results, adUnitId);
        }
        DefaultPublisher.getInstance().onVideoStartEvent(offer.getAppOffer().getId(), adUnitId);
    }

    /**
     * Only the first failure in a row is handled. Progress is reported before the state changes,
     * and the fatal flag is passed on as is.
     */
    @Override
    public void onVideoError(String errorMessage, boolean fatal, String adUnitId, AppOfferWithResult offer, int percent) {
        if (state == VideoState.FAILED) {
            Logger.debug(logTag, "onError, failed before");
            return;
        }

        if (percent > 0) {
            DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), percent, offer.getAppOffer().getVideoReward(), adUnitId);
        }

        Logger.debug(logTag, "onError {0}", state);
        state = VideoState.FAILED;
        DefaultPublisher.getInstance().onVideoFailedEvent(offer.getAppOffer().getId(), errorMessage, adUnitId, fatal);

    }


    /**
     * The parameter shadows the state field; the mute value is forwarded unchanged.
     */
    @Override
    public void onSoundToggled(boolean state, String adUnitId, AppOfferWithResult offer) {
        DefaultPublisher.getInstance().onVideoMuteEvent(offer.getAppOffer().getId(), state, adUnitId);
    }

    /**
     * Has no state guard, so every close reaches the app. Watched is reported only for 1 to 89
     * percent, because 90 and above is reported as 100 by onVideoFinished.
     */
    @Override
    public void onVideoClosed2(String adUnitId, AppOfferWithResult offer, int progress) {
        Logger.debug(logTag, "onClose {0}", state);
        state = VideoState.CLOSED;
        if (offer != null && offer.getAppOffer() != null) {
            if (progress > 0 && progress < 90) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), progress, offer.getAppOffer().getVideoReward(), adUnitId);
            }
            DefaultPublisher.getInstance().onVideoClosed(offer.getAppOffer().getId(), adUnitId);
        }
        if (callbacks.containsKey(adUnitId)) {
            callbacks.get(adUnitId).onUnitClosed(adUnitId);
        }
    }

    /**
     * CLICKED is set even when startOffer ignores a repeated click. It keeps onVideoPaused2 from
     * moving the state to PAUSED.
     */
    @Override
    public void onOfferClicked(String adUnitId, AppOfferWithResult offer, final Callable<Void> callable) {
        Logger.debug(logTag, "onEndScreenClick {0}", state);
        state = VideoState.CLICKED;
        startOffer(adUnitId, offer, callable);
    }

    /**
     * Takes the same path as an end-screen click, for a click made while the video plays.
     */
    @Override
    public void onVideoDownloadClicked(String adUnitId, AppOfferWithResult offer, final Callable<Void> callable) {
        Logger.debug(logTag, "onVideoScreenClick {0}", state);
        state = VideoState.CLICKED;
        startOffer(adUnitId, offer, callable);
    }

    /**
     * Only reports the replay; the state is left unchanged.
     */
    @Override
    public void onReplayClicked(String unitId, AppOfferWithResult offer) {
        Logger.debug(logTag, "onVideoReplay {0}", state);
        DefaultPublisher.getInstance().onVideoReplayEvent(offer.getAppOffer().getId(), unitId);
    }

    /**
     * The activity state becomes PAUSED first, even when closed, which stops rewards through
     * isStarting. With STARTED and progress 50, the paused event and watched 50 are sent, the
     * publisher pauses, and the state becomes PAUSED. Pausing again at 50 sends only the paused
     * event, because watched requires STARTED or CLICKED.
     */
    @Override
    public void onVideoPaused2(int progress, String adUnitId, AppOfferWithResult offer) {
        Logger.debug(logTag, "onPause {0}", adUnitStates.get(adUnitId));
        adUnitStates.put(adUnitId, ActivityState.PAUSED);

        if (state == VideoState.CLOSED) {
            Logger.debug(logTag, "onPause, closed before");
            return;
        }

        if (progress > 0 && progress < 90) {
            DefaultPublisher.getInstance().onVideoPaused(offer.getAppOffer().getId(), adUnitId, progress);
        }

        if (progress > 0 && progress < 90 && (state == VideoState.STARTED || state == VideoState.CLICKED)) {
            DefaultPublisher.getInstance().onVideoPrequalificationWatched(offer.getAppOffer().getId(), progress, offer.getAppOffer().getVideoReward(), adUnitId);
        }

        DefaultPublisher.getInstance().pause();

        if (state == VideoState.PAUSED) {
            Logger.debug(logTag, "onPause, paused before");
            return;
        }
        if (state == VideoState.CLICKED) {
            Logger.debug(logTag, "onPause, clicked before");
            return;
        }

        Logger.debug(logTag, "onPause {0}", state);
        state = VideoState.PAUSED;
    }

    /**
     * RESUMED allows rewards again, and clearing offerClicked lets a new click start the offer.
     */
    @Override
    public void onResumed(String adUnitId) {
        Logger.debug(logTag, "onResume {0}", adUnitStates.get(adUnitId));
        adUnitStates.put(adUnitId, ActivityState.RESUMED);
        offerClicked = false;
    }

    /**
     * The entry is kept as DESTROYED, so isShowing and isStarting both return false for it.
     */
    @Override
    public void onDestroyed(String adUnitId) {
        Logger.debug(logTag, "onDestroy {0}", adUnitStates.get(adUnitId));
        adUnitStates.put(adUnitId, ActivityState.DESTROYED);
    }

    /**
     * Sends the part-view completion with the given percent once per show. It shares completeSent
     * with onVideoFinished, so whichever comes first is the only completion sent.
     */
    @Override
    public void onSkipAvailable(String adUnitId, AppOfferWithResult offer, int percent) {
        Logger.debug(logTag, "onVideoClickEnabled {0} {1} {2}", adUnitId, offer.getAppOffer().getId(), percent);

        if (!completeSent) {
            DefaultPublisher.getInstance().onVideoAdPartViewCompleted(offer.getAppOffer().getId(), adUnitId, percent);
            completeSent = true;
        }
    }


    /**
     * True when any unit is STARTING or RESUMED.
     */
    @Override
    public boolean isShowing() {
        if (!adUnitStates.isEmpty()) {
            for (Map.Entry<String, ActivityState> entry : adUnitStates.entrySet()) {
                if (entry.getValue() == ActivityState.STARTING || entry.getValue() == ActivityState.RESUMED) {
                    return true;
                }
            }
        }
        return false;

    }
}
