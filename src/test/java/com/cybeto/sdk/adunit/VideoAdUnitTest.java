/*
 * Drives the static VideoAdUnit API end to end. setUp points the SDK at a fresh BackendStub and
 * records each callback as a string in events. load and show wait on those strings, and the tests
 * move the video forward by advancing the main looper's clock with play. tearDown destroys the
 * activities that show built before it stops the publisher singleton and the server.
 */
package com.cybeto.sdk.adunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybeto.sdk.Await;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.stub.BackendStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * VideoAdUnit's load and show, from its own calls against the backend stand-in. The stand-in's player
 * loads the offer's video (15 s long) from it and plays it on the main looper's clock; its config
 * gives the video offer a reward of 5 points at an exchange rate of 2, and the VIDEO_AD unit the
 * defaults (download button after 3 s, two shows a day).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdUnitTest {

    private Application app;
    private BackendStub stub;
    /**
     * Callbacks may arrive off the test thread, hence the copy-on-write list; tests assert its
     * exact order, for example loaded, reward 10, closed.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Every screen that show built, so tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<Bee7VideoUnitActivity>> screens = new ArrayList<ActivityController<Bee7VideoUnitActivity>>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // Port 0 asks for any free port; the URL actually bound is read back through getBaseUrl.
        stub = BackendStub.start(0);
        // Done before init and before any load, so those calls reach the local server.
        Utils.overrideBackendUrl(app, stub.getBaseUrl());
        VideoAdUnit.init(app, "publisher-demo-key");
        VideoAdUnit.setVideoAdUnitCallbacks(new VideoAdUnit.VideoAdUnitCallbacks() {
            public void loadSucceeded(String adUnitId) {
                events.add("loaded " + adUnitId);
            }

            public void loadFailed(String adUnitId) {
                events.add("failed " + adUnitId);
            }

            public void issueReward(String adUnitId, int amount) {
                events.add("reward " + amount);
            }

            public void unitClosed(String adUnitId) {
                events.add("closed " + adUnitId);
            }
        });
    }

    @After
    public void tearDown() {
        for (ActivityController<Bee7VideoUnitActivity> screen : screens) {
            screen.pause().stop().destroy();
        }
        // DefaultPublisher is a process-wide singleton, so it is stopped here rather than left
        // running into the next test.
        DefaultPublisher.getInstance().stop();
        stub.stop();
    }

    private void load(final String adUnitId, final String event) throws Exception {
        // The count is taken first so the wait is only for the event this load produces, which
        // must then be exactly loaded or failed for this id.
        final int before = events.size();
        VideoAdUnit.loadUnit(adUnitId);
        Await.until(() -> events.size() > before);
        assertEquals(event + " " + adUnitId, events.get(before));
    }

    /** Loads and shows the video unit, and starts the screen showUnit asked for. */
    private Bee7VideoUnitActivity show() throws Exception {
        load(VideoAdUnit.VIDEO_AD_ID, "loaded");
        assertTrue(VideoAdUnit.showUnit(VideoAdUnit.VIDEO_AD_ID));
        // Runs what showUnit posted to the main looper, so the activity start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        // setup takes the activity through create, start and resume with the intent that showUnit
        // started.
        screens.add(Robolectric.buildActivity(Bee7VideoUnitActivity.class, started).setup());
        final Bee7VideoUnitActivity screen = screens.get(screens.size() - 1).get();
        // The video loads off the main thread: wait until it plays (overlay shown) or fails (end screen).
        Await.until(() -> screen.overlayLayout.getVisibility() == View.VISIBLE || screen.endShown);
        return screen;
    }

    private static void play(long millis) {
        // Advances the looper's fake clock and runs every callback due within millis; the player
        // runs on this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the button carrying the word. */
    private static boolean click(View view, String word) {
        // Depth-first search for the first TextView whose text equals word; returns that view's
        // performClick result, or false if no view matches.
        if (view instanceof TextView && word.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), word)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loadSucceedsForTheVideoOfferAndFailsWithNoneOrPastTheDailyCap() throws Exception {
        load(VideoAdUnit.VIDEO_AD_ID, "loaded");
        // An id with no config gets loadFailed, and showUnit refuses it.
        load("NO_SUCH_UNIT", "failed");
        assertFalse(VideoAdUnit.showUnit("NO_SUCH_UNIT"));

        // Each show loads and shows once; two shows use up the daily two, so the third load of the
        // same unit fails.
        show();
        show();
        load(VideoAdUnit.VIDEO_AD_ID, "failed");
    }

    @Test
    public void videoPlaysToTheEndScreenIssuesTheRewardAndCloses() throws Exception {
        Bee7VideoUnitActivity screen = show();
        // 16 s covers the whole 15 s video; the reward is 5 points times rate 2, so reward 10 is
        // issued before any close.
        play(16000);
        assertTrue(screen.endShown);
        assertEquals(View.VISIBLE, screen.endLayout.getVisibility());
        assertEquals(1f, screen.endLayout.getAlpha(), 0f);
        assertEquals(Arrays.asList("loaded VIDEO_AD", "reward 10"), events);

        // Close on the end screen finishes the activity and adds closed after the reward.
        assertTrue(click(screen.getWindow().getDecorView(), "Close"));
        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("loaded VIDEO_AD", "reward 10", "closed VIDEO_AD"), events);
    }

    @Test
    public void closingEarlyGivesNoReward() throws Exception {
        Bee7VideoUnitActivity screen = show();
        // 2 s of 15 s is about 13 percent, so this close pays nothing; the further 16 s shows that
        // no reward arrives late either.
        play(2000);
        assertTrue(click(screen.getWindow().getDecorView(), "Close"));
        play(16000);
        assertEquals(Arrays.asList("loaded VIDEO_AD", "closed VIDEO_AD"), events);
    }

    @Test
    public void closingAtNinetyPercentOrMoreGivesTheReward() throws Exception {
        Bee7VideoUnitActivity screen = show();
        // 14 s of 15 s is about 93 percent: the end screen is not up yet, but closing still issues
        // reward 10 before closed.
        play(14000);
        assertFalse(screen.endShown);
        assertTrue(click(screen.getWindow().getDecorView(), "Close"));
        assertEquals(Arrays.asList("loaded VIDEO_AD", "reward 10", "closed VIDEO_AD"), events);
    }

    @Test
    public void aVideoThatCannotBeLoadedEndsOnTheEndScreenWithNoReward() throws Exception {
        load(VideoAdUnit.VIDEO_AD_ID, "loaded");
        // The load has already succeeded, then the server goes away, so the video cannot be
        // fetched; show waits for endShown instead of the overlay.
        stub.stop();
        Bee7VideoUnitActivity screen = show();
        play(1000);
        assertTrue(screen.endShown);
        assertTrue(click(screen.getWindow().getDecorView(), "Close"));
        // show loads again, and that second load still succeeds with the server down; no reward is
        // issued.
        assertEquals(Arrays.asList("loaded VIDEO_AD", "loaded VIDEO_AD", "closed VIDEO_AD"), events);
    }

    @Test
    public void downloadClickOpensTheOfferStoreUrl() throws Exception {
        Bee7VideoUnitActivity screen = show();
        // 4 s is past the 3 s before the download button is shown.
        play(4000);
        assertTrue(screen.sidePanelShown);
        assertTrue(click(screen.getWindow().getDecorView(), "Download"));
        final Intent[] store = new Intent[1];
        // The one-element array lets the lambda pass out the intent it found; polling goes on
        // until some activity is started.
        Await.until(() -> (store[0] = shadowOf(app).getNextStartedActivity()) != null);
        // The data string is the failure message, and the market URL must name the offer's
        // package.
        assertTrue(store[0].getDataString(), store[0].getDataString().startsWith("market://details?id=com.example.game"));
    }
}
