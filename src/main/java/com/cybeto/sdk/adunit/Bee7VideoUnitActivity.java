/*
 * Plays one offer's video full screen and reports each step to AdUnitManager through
 * VideoUnitListener. onCreate reads the shown offer, the unit config and the prequal config from
 * AdUnitManager, and gives up on the unit if any of them is missing. Otherwise it tags a copy of
 * the offer for impression and click reporting, builds the views, starts the icon and image loads,
 * and hands the video to a VideoPlayerController that calls back through the VideoCallbackListener
 * methods. Progress ticks open the side panel and then the close button at the config's
 * thresholds. A video end or error runs ShowEndScreenStep. The step classes below read and write
 * the activity's package-private fields, and their animation listeners set flags such as endShown.
 */
package com.cybeto.sdk.adunit;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.Publisher;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * The full-screen video unit AdUnitManager.showUnit starts with the extra "adUnitId". It plays the
 * shown offer's video under an overlay (time left, mute) with a close button, slides in a side
 * panel (icon, name, rating, info text, download button) and ends on an end screen (offer image,
 * install, replay). Its views are built in code; every step is reported to VideoUnitListener.
 */
public class Bee7VideoUnitActivity extends Activity implements NonObfuscatable, VideoCallbackListener, View.OnClickListener {

    /**
     * What the screen reports; AdUnitManager implements it.
     */
    public interface VideoUnitListener {
        /**
         * percent is the player's 0–100 progress; completed is true only on a natural end, and it
         * is false when the close button reports a finish at 90 % or more.
         */
        void onVideoFinished(int percent, boolean completed, String adUnitId, AppOfferWithResult offer);

        /**
         * Fired on every onVideoStart, which the controller sends again after a pause or a replay.
         */
        void onVideoStarted(String adUnitId, AppOfferWithResult offer);

        /**
         * fatal carries the player's finished flag, which VideoPlayerController always passes as
         * true.
         */
        void onVideoError(String errorMessage, boolean fatal, String adUnitId, AppOfferWithResult offer, int percent);

        /**
         * state is the negation of the new muted state, so true means the sound is now on.
         */
        void onSoundToggled(boolean state, String adUnitId, AppOfferWithResult offer);

        /**
         * onCreate's abort path calls this with a null offer and progress 0.
         */
        void onVideoClosed2(String adUnitId, AppOfferWithResult offer, int progress);

        /**
         * Sent by the end screen's install button; calling the callable dismisses the loading
         * spinner.
         */
        void onOfferClicked(String adUnitId, AppOfferWithResult offer, Callable<Void> callable);

        /**
         * Sent by the side panel's download button; the callable dismisses the spinner as in
         * onOfferClicked.
         */
        void onVideoDownloadClicked(String adUnitId, AppOfferWithResult offer, Callable<Void> callable);

        void onReplayClicked(String unitId, AppOfferWithResult offer);

        /**
         * Reported on every onPause with the current progress percent.
         */
        void onVideoPaused2(int progress, String adUnitId, AppOfferWithResult offer);

        void onResumed(String adUnitId);

        void onDestroyed(String adUnitId);

        /**
         * Fired once, when the close button is first offered during playback.
         */
        void onSkipAvailable(String adUnitId, AppOfferWithResult offer, int percent);
    }

    /**
     * Package-private so that the step classes log under the same tag.
     */
    final String logTag = getClass().getName();
    /**
     * Taken from the AdUnitManager singleton when the activity is constructed.
     */
    private final VideoUnitListener listener = AdUnitManager.getInstance();
    private String adUnitId;
    /**
     * Checked for null in onCreate; every later read assumes it is set.
     */
    private PublisherConfiguration.VideoAdUnitConfig config;
    /**
     * Stays null when onCreate aborts, which is why the lifecycle methods check it.
     */
    private VideoPlayerInterface player;
    /**
     * Holds only the most recent spinner, and onDestroy dismisses only that one.
     */
    private LoadingSpinnerDialog spinner;
    private FrameLayout videoFrame;
    private ProgressBar bufferingView;
    private TextView timeView;
    private Button muteButton, closeButton, downloadButton, installButton, replayButton;
    /**
     * Set once, so onSkipAvailable fires once and the close button stays visible after that.
     */
    private boolean skipAvailable;

    // Read and written by the screen's steps and their animation listeners.
    int panelWidth;
    AppOfferWithResult currentOffer;
    ImageView appIconView;
    ImageView offerImageView;
    View sidePanel;
    View sidePanelContainer;
    /**
     * Set when ShowSidePanelStep starts, so onProgress starts the step only once.
     */
    boolean sidePanelShown;
    View overlayLayout;
    View infoView;
    View endLayout;
    /**
     * Set when the end layout's reveal begins and cleared by replay. While it is set, onResume
     * does not resume the video and close reports no early finish.
     */
    boolean endShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView in buildViews, because the window features are fixed
        // once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The mask equals the flags, so both flags are set and no other flag changes.
        getWindow().setFlags(flags, flags);
        adUnitId = getIntent().getStringExtra("adUnitId");
        AppOffer offer = AdUnitManager.getInstance().getShownOffer(adUnitId);
        config = AdUnitManager.getInstance().getAdUnitConfig(adUnitId);
        GameWallConfiguration.VideoPrequalGlobalConfig prequal = AdUnitManager.getInstance().getPrequalConfig();
        // On this path player stays null and no views exist, which the null checks in
        // onBackPressed and the lifecycle methods rely on.
        if (offer == null || config == null || prequal == null) {
            // Nothing to show (publisher disabled since showUnit, or the process was restarted).
            Logger.error(logTag, "No offer to show for {0}", adUnitId);
            listener.onVideoClosed2(adUnitId, null, 0);
            finish();
            return;
        }
        // The values the impression and click paths read.
        currentOffer = new AppOfferWithResultImpl(offer);
        currentOffer.setGameWallPosition(new Pair<Integer, Integer>(0, 0));
        currentOffer.setVideoOffered(true);
        // Only portrait maps to PORTRAIT; every other orientation is reported as LANDSCAPE_LEFT.
        currentOffer.setLayoutType(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? GameWallConfiguration.LayoutType.PORTRAIT : GameWallConfiguration.LayoutType.LANDSCAPE_LEFT);
        currentOffer.setUnitType(GameWallConfiguration.UnitType.OFFER_VIDEO);
        currentOffer.setClickOrigin(Publisher.AppOfferStartOrigin.DIALOG_VIDEO);
        // Must run before the loads and the player: the steps fill appIconView and offerImageView,
        // and the player's constructor calls onSurfaceView, which uses videoFrame.
        buildViews(offer);
        new LoadAppIconStep(this).run();
        new LoadOfferImageStep(this).run();
        // The constructor adds its TextureView to videoFrame synchronously through onSurfaceView.
        player = new VideoPlayerController(this, offer.getVideoUrl(), prequal, config.isMuteOn(), this);
        player.showVideo();
    }

    /**
     * The root lays out a weighted stage beside a side panel container of zero width. On the
     * stage, later children draw on top: video, buffering spinner, end screen, overlay, then the
     * close button.
     */
    private void buildViews(AppOffer offer) {
        float dp = getResources().getDisplayMetrics().density;
        panelWidth = (int) (180 * dp);
        LinearLayout root = new LinearLayout(this);
        root.setBackgroundColor(Color.BLACK);
        FrameLayout stage = new FrameLayout(this);
        // Width 0 with weight 1 lets the stage take all space left over by the side panel
        // container.
        root.addView(stage, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        videoFrame = new FrameLayout(this);
        stage.addView(videoFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        bufferingView = new ProgressBar(this);
        stage.addView(bufferingView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout end = new LinearLayout(this);
        end.setOrientation(LinearLayout.VERTICAL);
        end.setGravity(Gravity.CENTER);
        // INVISIBLE rather than GONE, so the end screen keeps its layout while hidden, before its
        // reveal fades it in.
        end.setVisibility(View.INVISIBLE);
        offerImageView = new ImageView(this);
        // Height 0 with weight 1 gives the image all vertical space left above the two buttons.
        end.addView(offerImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        end.addView(installButton = button("Install"));
        end.addView(replayButton = button("Replay"));
        stage.addView(endLayout = end, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout overlay = new LinearLayout(this);
        overlay.setGravity(Gravity.CENTER_VERTICAL);
        overlay.setVisibility(View.INVISIBLE);
        overlay.addView(timeView = text(""));
        // The label names the action, so a unit that starts muted shows "Unmute".
        overlay.addView(muteButton = button(config.isMuteOn() ? "Unmute" : "Mute"));
        stage.addView(overlayLayout = overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT));
        stage.addView(closeButton = button("Close"), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        // Hidden until closeBtnSecs have played, or until the video ends or fails.
        closeButton.setVisibility(View.INVISIBLE);

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.DKGRAY);
        // GONE until ShowSidePanelStep makes it visible and slides it in.
        panel.setVisibility(View.GONE);
        panel.addView(appIconView = new ImageView(this), new LinearLayout.LayoutParams((int) (96 * dp), (int) (96 * dp)));
        panel.addView(text(offer.getLocalizedName()));
        // The rating row is added only if the offer allows ratings and meets the minimum. A 4.25
        // rating with minimum 4.0 shows "4.2 / 5"; Locale.US keeps the decimal point.
        if (offer.showUserRatings() && offer.getUserRating() >= config.getShowRatingsMinValue()) {
            panel.addView(text(String.format(Locale.US, "%.1f / 5", offer.getUserRating())));
        }
        panel.addView(infoView = text(offer.getLocalizedDescription()));
        // INVISIBLE keeps its space in the panel; ShowSidePanelStep fades it in after the slide.
        infoView.setVisibility(View.INVISIBLE);
        panel.addView(downloadButton = button("Download"));
        FrameLayout container = new FrameLayout(this);
        container.addView(sidePanel = panel, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Zero width, so the stage fills the screen until ShowSidePanelStep sets panelWidth.
        root.addView(sidePanelContainer = container, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT));

        // The download button's look from the unit's config.
        PublisherConfiguration.VideoAdUnitConfig.DownloadButtonUiParameters ui = config.getDownloadButtonUiParameters();
        // Download and install get the same gradient, corners and stroke, each through its own
        // drawable.
        for (Button button : new Button[]{downloadButton, installButton}) {
            GradientDrawable look = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{ui.getStartColor(), ui.getEndColor()});
            // Config sizes are in dp and are scaled to pixels: a radius of 4 at density 2 gives 8
            // px. The stroke width is truncated to an int.
            look.setCornerRadius(ui.getCornerRadius() * dp);
            look.setStroke((int) (ui.getStrokeWidth() * dp), ui.getStrokeColor());
            button.setBackgroundDrawable(look);
            button.setTextColor(ui.getOverlayColor());
        }
        setContentView(root);
    }

    /**
     * Every button shares the activity as its click listener, so onClick tells them apart by
     * identity.
     */
    private Button button(String word) {
        Button button = new Button(this);
        button.setText(word);
        button.setOnClickListener(this);
        return button;
    }

    private TextView text(String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * Hides the video and overlay once the end screen has faded in, and shows them again on
     * replay.
     */
    void toggleVideoFrame(boolean show) {
        videoFrame.setVisibility(show ? View.VISIBLE : View.GONE);
        overlayLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == muteButton) {
            // Passes the opposite of the current state as the new muted state and labels the
            // button from the returned value.
            boolean muted = player.toggleSound(!player.isVideoMuted());
            muteButton.setText(muted ? "Unmute" : "Mute");
            listener.onSoundToggled(!muted, adUnitId, currentOffer);
        } else if (v == closeButton) {
            int progress = player.getProgress();
            // Closed at 90 % or more before the end screen: the finish (reward) is reported first.
            if (!endShown && progress >= 90) {
                listener.onVideoFinished(progress, false, adUnitId, currentOffer);
            }
            listener.onVideoClosed2(adUnitId, currentOffer, progress);
            finish();
        } else if (v == replayButton) {
            // The end screen is hidden before the restart. The controller then reports a new
            // start, and the overlay fades in again.
            endLayout.setVisibility(View.INVISIBLE);
            endShown = false;
            toggleVideoFrame(true);
            player.replayVideo();
            listener.onReplayClicked(adUnitId, currentOffer);
        } else {
            // Download (side panel) or install (end screen): the spinner shows until the click resolves.
            currentOffer.setClickOrigin(v == downloadButton ? Publisher.AppOfferStartOrigin.VIDEO_BTN : Publisher.AppOfferStartOrigin.DIALOG_VIDEO_BTN);
            // A final local, so the callable dismisses the spinner made for this click even if a
            // later click replaces the field.
            final LoadingSpinnerDialog shown = spinner = new LoadingSpinnerDialog(this, true);
            shown.show();
            // Listeners call this once the click is handled, to remove the spinner.
            Callable<Void> done = new Callable<Void>() {
                @Override
                public Void call() {
                    shown.dismiss();
                    return null;
                }
            };
            if (v == downloadButton) {
                listener.onVideoDownloadClicked(adUnitId, currentOffer, done);
            } else {
                listener.onOfferClicked(adUnitId, currentOffer, done);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the unit only once the close button is offered.
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            onClick(closeButton);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on every resume.
        Utils.setImmersiveModeFlags(getWindow().getDecorView());
        listener.onResumed(adUnitId);
        // After the end screen is shown, the video is left paused behind it.
        if (player != null && !endShown) {
            player.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.onPause();
            // Reported on every pause, including when the end screen is showing.
            listener.onVideoPaused2(player.getProgress(), adUnitId, currentOffer);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.onDestroy();
        }
        // Only the latest spinner is dismissed here.
        if (spinner != null) {
            spinner.dismiss();
        }
        listener.onDestroyed(adUnitId);
    }

    //------------- From the video player ------------------------

    @Override
    public ViewGroup onSurfaceView(TextureView textureView) {
        // Called from the controller's constructor; the texture fills videoFrame.
        videoFrame.addView(textureView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        return videoFrame;
    }

    @Override
    public void onError(String errorMessage, boolean finished) {
        Logger.error(logTag, "Video error {0}", errorMessage);
        // The player's progress at the moment of the error is reported with it.
        listener.onVideoError(errorMessage, finished, adUnitId, currentOffer, player.getProgress());
        // Offers a way out, since the video will not go on.
        closeButton.setVisibility(View.VISIBLE);
        // Skips the end-screen transition if it has already begun.
        if (!endShown) {
            new ShowEndScreenStep(this).run();
        }
    }

    @Override
    public void onVideoEnd(int totalProgressPercent, boolean removeListeners) {
        // The controller sets its ended flag before calling, so a natural end reports completed as
        // true.
        listener.onVideoFinished(totalProgressPercent, player.isFinishedPlaying(), adUnitId, currentOffer);
        closeButton.setVisibility(View.VISIBLE);
        if (!endShown) {
            new ShowEndScreenStep(this).run();
        }
    }

    @Override
    public void onVideoStart() {
        listener.onVideoStarted(adUnitId, currentOffer);
        // Runs on each start, so the overlay fades in again after a resume or a replay.
        new ShowOverlayStep(this).run();
    }

    @Override
    public void onBuffer(boolean on) {
        // Shown while the player is preparing or buffering, and hidden otherwise.
        bufferingView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onTimeToEndUpdate(long timeLeft) {
        // Rounds up to whole seconds: 1500 ms shows 2, 1000 ms shows 1, and 0 shows 0.
        timeView.setText(String.valueOf((timeLeft + 999) / 1000));
    }

    @Override
    public void onProgress(long viewed, long duration) {
        // With downloadBtnSecs 5, the panel opens at the first tick at or past 5000 ms.
        if (!sidePanelShown && viewed >= config.getDownloadBtnSecs() * 1000L) {
            new ShowSidePanelStep(this).run();
        }
        if (!skipAvailable && viewed >= config.getCloseBtnSecs() * 1000L) {
            skipAvailable = true;
            closeButton.setVisibility(View.VISIBLE);
            // The controller sends progress only when the duration is positive. Integer division
            // applies: 5000 of 30000 ms gives 16.
            listener.onSkipAvailable(adUnitId, currentOffer, (int) (viewed * 100 / duration));
        }
    }
}

/**
 * Step: slides the side panel in (the overlay shows when it is in), then fades the info text in.
 */
class ShowSidePanelStep implements Runnable {
    /**
     * Read by the animation listeners to reach the activity's views and flags.
     */
    final Bee7VideoUnitActivity activity;

    ShowSidePanelStep(Bee7VideoUnitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Set before the animations, so the next progress tick does not start this step again.
        activity.sidePanelShown = true;
        // Widening the container takes space from the weighted stage, so the video area narrows.
        activity.sidePanelContainer.setLayoutParams(new LinearLayout.LayoutParams(activity.panelWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        activity.sidePanel.setVisibility(View.VISIBLE);
        // Slides in from one panel width to the right of its place over 400 ms.
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, 0, 0f, 0, 0f);
        slide.setDuration(400);
        slide.setAnimationListener(new ShowPanelAnimationListener(this));
        activity.sidePanel.startAnimation(slide);
        Animation fade = new AlphaAnimation(0f, 1f);
        // The offset equals the slide duration, so the text fades only once the panel is in place.
        fade.setStartOffset(400);
        fade.setDuration(400);
        fade.setAnimationListener(new ShowTextViewAnimationListener(this));
        activity.infoView.startAnimation(fade);
    }
}

/**
 * Step: fades the overlay (time left, mute) in over the playing video.
 */
class ShowOverlayStep implements Runnable {
    final Bee7VideoUnitActivity activity;

    ShowOverlayStep(Bee7VideoUnitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Animation fade = new AlphaAnimation(0f, 1f);
        fade.setDuration(400);
        fade.setAnimationListener(new ShowVideoPanelAnimationListener(this));
        // The overlay is INVISIBLE until the listener runs; the fade lasts 400 ms.
        activity.overlayLayout.startAnimation(fade);
    }
}

/**
 * Step: loads the offer's image (its creative) for the end screen.
 */
class LoadOfferImageStep implements Runnable {
    final Bee7VideoUnitActivity activity;

    LoadOfferImageStep(Bee7VideoUnitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // If the creative URL is malformed, the error is only logged at debug level and the
            // end screen keeps an empty image.
            new BitmapLoadCallback(this, new URL(activity.currentOffer.getAppOffer().getCreativeUrl()), activity);
        } catch (MalformedURLException e) {
            Logger.debug(activity.logTag, "No offer image {0}", e.getMessage());
        }
    }
}

/**
 * Step: loads the offer's app icon, large on dense screens, else small.
 */
class LoadAppIconStep implements Runnable {
    final Bee7VideoUnitActivity activity;

    LoadAppIconStep(Bee7VideoUnitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The test is strict: density 2.0 loads the large icon, while 1.5 loads the small one.
        if (activity.getResources().getDisplayMetrics().density > 1.5f) {
            new AppOfferIconLoadTask(this, AppOffer.IconUrlSize.LARGE).run();
        } else {
            new AppOfferIconLoadTask(this, AppOffer.IconUrlSize.SMALL).run();
        }
    }
}

/**
 * Step: collapses the side panel and fades the end screen in (its alpha follows the animation).
 */
class ShowEndScreenStep implements Runnable {
    final Bee7VideoUnitActivity activity;

    ShowEndScreenStep(Bee7VideoUnitActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Shrinks the panel's width to 0 around its right edge over 300 ms, leaving the height
        // unchanged.
        Animation collapse = new ScaleAnimation(1f, 0f, 1f, 1f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        collapse.setDuration(300);
        collapse.setAnimationListener(new CollapseAnimationListener(this));
        activity.sidePanel.startAnimation(collapse);
        // Sets the end layout's alpha from the animation's progress on each frame, from 0 up to 1
        // over 500 ms.
        Animation reveal = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                activity.endLayout.setAlpha(interpolatedTime);
            }
        };
        reveal.setDuration(500);
        reveal.setAnimationListener(new ShowEndLayoutAnimationListener(this));
        activity.endLayout.startAnimation(reveal);
    }
}
