/*
 * Runs a publisher, the video ad unit and an advertiser end to end inside one Robolectric test,
 * with the SDK's backend URL pointed at BackendStub before any SDK object is started. Each
 * asynchronous step is waited for by polling a flag or list that its callbacks set, and the
 * outcomes are printed rather than asserted. Activities the SDK starts are read back in order from
 * the shadow application.
 */
package com.cybeto.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.cybeto.sdk.Await;
import com.cybeto.sdk.adunit.Bee7VideoUnitActivity;
import com.cybeto.sdk.adunit.VideoAdUnit;
import com.cybeto.sdk.advertiser.DefaultAdvertiser;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;
import com.cybeto.stub.BackendStub;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's part, run under Robolectric against the backend stand-in:
 * mvn -B -ntp test -Dtest=ExampleHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

	/** Prints each callback of a task and remembers when it is done. */
	static class Printer<T> implements TaskFeedback<T> {
		final String step;
		/**
		 * Written on the callback's thread and read by the Await polling on the test thread, so it
		 * is volatile.
		 */
		volatile boolean done;

		Printer(String step) {
			this.step = step;
		}

		/**
		 * onStart and onResults end no wait; only finish, cancel and error mark the step done.
		 */
		public void onStart() {
		}

		public void onCancel() {
			print(step + ": canceled");
			done = true;
		}

		public void onResults(T result) {
		}

		public void onFinish(T result) {
			print(step + ": finished " + result);
			done = true;
		}

		public void onError(Exception e) {
			print(step + ": error " + e);
			done = true;
		}
	}

	static void print(String line) {
		System.out.println("[host] " + line);
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Gives the emulated device a fixed ANDROID_ID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		BackendStub backend = BackendStub.start(0);
		// Must come before the publisher and the advertiser start, so that their requests go to
		// the stub.
		Utils.overrideBackendUrl(app, backend.getBaseUrl());

		// A publisher app: start, offers, start an offer.
		final DefaultPublisher publisher = DefaultPublisher.getInstance();
		publisher.setContext(app);
		publisher.setApiKey("publisher-demo-key");
		final Printer<Boolean> started = new Printer<Boolean>("publisher start");
		publisher.start(started);
		Await.until(() -> started.done);
		print("publisher enabled: " + publisher.isEnabled());
		AppOffersModel model = publisher.getAppOffersModel();
		for (AppOffer offer : model.getCurrentOrderedAppOffers(AppOffersModel.AppOffersState.ANY)) {
			print("offer " + offer.getId() + " \"" + offer.getLocalizedName() + "\"");
		}
		// get(0) throws if the backend returned no offers.
		AppOffer first = model.getCurrentOrderedAppOffers(AppOffersModel.AppOffersState.ANY).get(0);
		final Printer<Void> offerStarted = new Printer<Void>("start offer " + first.getId());
		publisher.startAppOffer(first, offerStarted);
		Await.until(() -> offerStarted.done);
		// getNextStartedActivity removes the intent it returns, so each later call sees the next
		// activity started.
		print("store opened: " + shadowOf(app).getNextStartedActivity().getDataString());

		// A game with the video unit: load, show, play to the end, close.
		final List<String> videoEvents = new CopyOnWriteArrayList<String>();
		VideoAdUnit.init(app, "publisher-demo-key");
		VideoAdUnit.setVideoAdUnitCallbacks(new VideoAdUnit.VideoAdUnitCallbacks() {
			public void loadSucceeded(String adUnitId) {
				print("video unit loaded: " + adUnitId);
				videoEvents.add("loaded");
			}

			public void loadFailed(String adUnitId) {
				print("video unit failed to load: " + adUnitId);
				videoEvents.add("failed");
			}

			public void issueReward(String adUnitId, int amount) {
				print("video reward: " + amount);
				videoEvents.add("reward");
			}

			public void unitClosed(String adUnitId) {
				print("video unit closed: " + adUnitId);
				videoEvents.add("closed");
			}
		});
		VideoAdUnit.loadUnit(VideoAdUnit.VIDEO_AD_ID);
		// Ends on the first event, whether the load succeeded or failed.
		Await.until(() -> !videoEvents.isEmpty());
		print("video unit shown: " + VideoAdUnit.showUnit(VideoAdUnit.VIDEO_AD_ID));
		// Running the main looper's pending tasks lets the activity start from showUnit be
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent screenIntent = shadowOf(app).getNextStartedActivity();
		Bee7VideoUnitActivity screen = Robolectric.buildActivity(Bee7VideoUnitActivity.class, screenIntent).setup().get();
		// At most 20 rounds, each a 100 ms real sleep plus one second of looper time, stopping
		// early once the reward arrives.
		for (int second = 0; second < 20 && !videoEvents.contains("reward"); second++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		screen.onBackPressed();
		// Idling after the back press lets the close reach the callbacks.
		shadowOf(Looper.getMainLooper()).idle();

		// An advertiser app: a rewarded session, then its claim handed to the publisher app.
		PackageInfo publisherApp = new PackageInfo();
		publisherApp.packageName = "com.example.publisher";
		// Installs a publisher package, so the claim has an app to be handed to.
		shadowOf(app.getPackageManager()).installPackage(publisherApp);
		DefaultAdvertiser advertiser = new DefaultAdvertiser();
		advertiser.setContext(app);
		advertiser.setApiKey("advertiser-demo-key");
		final Printer<Boolean> advertiserStarted = new Printer<Boolean>("advertiser start");
		advertiser.start(advertiserStarted);
		Await.until(() -> advertiserStarted.done);
		print("advertiser enabled: " + advertiser.isEnabled());
		advertiser.startOrResumeRewardedSession();
		print("session reward: " + advertiser.endRewardedSession(100));
		final Printer<Reward> claimed = new Printer<Reward>("claim");
		advertiser.claimReward(claimed);
		Await.until(() -> claimed.done);
		print("claim handed to the publisher: " + shadowOf(app).getNextStartedActivity().getDataString());

		// The SDK parts are stopped before the backend they talk to.
		advertiser.stop();
		publisher.stop();
		backend.stop();
	}
}
