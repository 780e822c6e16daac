/*
 * Each test reaches a started publisher through start, which waits on a Feedback and rethrows its
 * error. It then acts as the host app would and checks both the publisher's state and the requests
 * the local server recorded, which lastRequest finds by path and text. Installs are simulated
 * through Robolectric's package manager and broadcasts. Where events are batched, tests call
 * forceSendEvents inside Await until the expected request appears.
 */
package com.cybeto.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import com.cybeto.sdk.Await;
import com.cybeto.sdk.Feedback;
import com.cybeto.sdk.StubData;
import com.cybeto.sdk.common.AbstractBee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.OnReportingIdChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.util.FrequencyCappingStore;
import com.cybeto.sdk.common.util.IconCacheUtils;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResultImpl;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel.AppOffersState;
import com.cybeto.sdk.service.RewardingService;
import com.cybeto.stub.BackendStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's calls on DefaultPublisher.getInstance() against the backend
 * stand-in. The publisher is a singleton: each test starts it on the test's application and
 * stops it afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPublisherTest {

	/**
	 * Offer ids in the served config; the tests refer to offers only by these ids.
	 */
	private static final String GAME1 = "com.example.game1";
	private static final String GAME2 = "com.example.game2";
	private static final String GAME3 = "com.example.game3";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Application app;
	private BackendStub stub;
	private DefaultPublisher publisher;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// No Play services here: the SDK sends the device's Android ID instead.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		stub = BackendStub.start(0);
		Utils.overrideBackendUrl(app, stub.getBaseUrl());
		publisher = DefaultPublisher.getInstance();
		// Stopped first, in case an earlier test left it started.
		publisher.stop();
		publisher.setContext(app);
		publisher.setApiKey("publisher-demo-key");
	}

	@After
	public void tearDown() {
		publisher.stop();
		stub.stop();
	}

	/**
	 * Returns the finish value of start; an error in the feedback is thrown as it is.
	 */
	private boolean start() throws Exception {
		final Feedback<Boolean> feedback = new Feedback<Boolean>();
		publisher.start(feedback);
		Await.until(() -> feedback.done);
		if (feedback.error != null) {
			throw feedback.error;
		}
		return feedback.finished;
	}

	/**
	 * Installs the package together with an ApplicationInfo, so lookups of its application info
	 * find it too.
	 */
	private void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Starts an offer; clicks closer than 500 ms to the previous one are dropped. */
	private void startOffer(String id) throws Exception {
		// 600 ms leaves a margin over the 500 ms gap; the offer is then taken as the model
		// currently holds it.
		Thread.sleep(600);
		final Feedback<Void> feedback = new Feedback<Void>();
		publisher.startAppOffer(publisher.getAppOffersModel().getCurrentAppOffer(id), feedback);
		Await.until(() -> feedback.done);
	}

	/**
	 * The last matching request wins; the text may be in the query or the body, an empty text
	 * matches any request on the path, and null means none matched.
	 */
	private BackendStub.Request lastRequest(String path, String text) {
		BackendStub.Request found = null;
		for (BackendStub.Request request : stub.requests()) {
			if (request.path.equals(path) && (request.query + request.body).contains(text)) {
				found = request;
			}
		}
		return found;
	}

	private List<String> ids(List<AppOffer> offers) {
		List<String> ids = new ArrayList<String>();
		for (AppOffer offer : offers) {
			ids.add(offer.getId());
		}
		return ids;
	}

	/**
	 * Builds a one-offer impression list at position (0, 0), with no video, a portrait layout and
	 * the offer-list unit.
	 */
	private List<AppOfferWithResult> shown(String id) {
		AppOfferWithResultImpl offer = new AppOfferWithResultImpl(publisher.getAppOffersModel().getCurrentAppOffer(id));
		offer.setGameWallPosition(new Pair<Integer, Integer>(0, 0));
		offer.setVideoOffered(false);
		offer.setLayoutType(GameWallConfiguration.LayoutType.PORTRAIT);
		offer.setUnitType(GameWallConfiguration.UnitType.OFFER_LIST);
		return Collections.<AppOfferWithResult>singletonList(offer);
	}

	/**
	 * Builds the claim URI an advertiser would open: JSON with source, timestamp, amount and a
	 * SHA-1 of advertiser, host package, timestamp and points joined in that order, base64-encoded
	 * into the claim query field.
	 */
	private Uri claimUri(String advertiser, int points) throws Exception {
		long ts = System.currentTimeMillis();
		JSONObject claim = new JSONObject().put("source", advertiser).put("timestamp", ts).put("amount", points)
				.put("signature", Utils.encodeToSha1(advertiser + app.getPackageName() + ts + points));
		return Uri.parse("publisher://start?" + ClaimData.URI_QUERY_FIELD + "=" + Utils.encodeToBase64(claim.toString()));
	}

	@Test
	public void startEnablesFromTheServedConfigAndStartsTheRewardingService() throws Exception {
		final List<Boolean> changes = new ArrayList<Boolean>();
		publisher.setOnEnableChangeListener(new OnEnableChangeListener() {
			public void onEnableChange(boolean enabled) {
				changes.add(enabled);
			}
		});

		assertTrue(start());

		assertTrue(publisher.isEnabled());
		assertTrue(changes.contains(true));
		// The config request carries lastResponseTs in its query or body.
		assertNotNull(lastRequest("/rest/publisher/v4/devices/", "lastResponseTs="));
		// The rewarding service is started with its configuration as a string extra that names the
		// API key.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(RewardingService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getStringExtra("com.cybeto.sdk.service.RewardingConfiguration").contains("publisher-demo-key"));
		publisher.pause();
		publisher.resume();
		publisher.stop();
		// pause and resume on a started publisher do not throw, and stop disables it.
		assertFalse(publisher.isEnabled());
	}

	@Test
	public void offersAreOrderedWithFrequencyCappingAndTheirIconsCached() throws Exception {
		start();
		// By score (AppOfferSlotPlanner), not by priority (game3 has the lowest).
		assertEquals(Arrays.asList(GAME1, GAME2, GAME3), ids(publisher.getAppOffersModel()
				.getCurrentOrderedAppOffers(AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL)));
		// One impression of game1 raises its stored count to 1.
		publisher.onAppOffersImpression(shown(GAME1));
		assertEquals(Integer.valueOf(1), new FrequencyCappingStore(app).getImpressionCounts().get(GAME1));

		AppOffer offer = publisher.getAppOffersModel().getCurrentAppOffer(GAME1);
		// The cache file is named from the large icon URL; it is written in the background, so the
		// test waits for a non-empty file.
		final File icon = new File(new File(app.getCacheDir(), ".Bee7PublisherImgCache"),
				IconCacheUtils.getCacheFileName(offer.getIconUrl(AppOffer.IconUrlSize.LARGE).toString()));
		Await.until(() -> icon.length() > 0);
		assertNotNull(lastRequest("/icon/com.example.game1.png", ""));
	}

	@Test
	public void aServedConfigWithUnknownNamesKeepsItsOffersAndPutsATestOfferFirst() throws Exception {
		// An unknown slot type and layout unit, two offers that don't parse, game2 in test mode and
		// game1 rated while the config shows no ratings.
		stub.stop();
		// Each pair is old text then new text, applied to the publisher devices config in a copy
		// of the server's data; the new server takes the stopped one's place on a new port.
		stub = BackendStub.start(0, StubData.copy(temp.newFolder(), "rest/publisher/v4/devices", "\"AD_UNIT\"]", "\"BANNER_UNIT\"]",
				"\"redirectingSeconds\": 0", "\"redirectingSeconds\": 0, \"layouts\": {\"PORTRAIT\": {\"layoutUnits\": [\"OFFER_GRID\"]}}",
				"\"offerings\": [", "\"offerings\": [{\"applicationId\": \"com.example.game4\"}, {\"applicationId\": "
						+ "\"com.example.game5\", \"name\": \"Game Five\", \"assets\": {}, \"clickUrl\": \"ftp://example/game5\"}, ",
				"\"priority\": 2,", "\"priority\": 2, \"testMode\": true,",
				"\"priority\": 3,", "\"priority\": 3, \"userRatings\": 4.5,"));
		// The SDK must be pointed at the new port.
		Utils.overrideBackendUrl(app, stub.getBaseUrl());
		assertTrue(start());

		// The test offer first, then by score.
		assertEquals(Arrays.asList(GAME2, GAME1, GAME3), ids(publisher.getAppOffersModel()
				.getCurrentOrderedAppOffers(AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL)));
		// showUserRatings follows the config, not the rating the offer carries.
		assertFalse(publisher.getAppOffersModel().getCurrentAppOffer(GAME1).showUserRatings());
	}

	@Test
	public void startingAnOfferOpensTheStoreUrlAndKeepsThePendingInstall() throws Exception {
		start();
		startOffer(GAME1);

		assertEquals(Uri.parse("market://details?id=" + GAME1), shadowOf(app).getNextStartedActivity().getData());
		// The click request for game1 carries clickOrigin=0.
		assertNotNull(lastRequest("/click/" + GAME1, "clickOrigin=0"));
		publisher.stop();
		start();
		// After a stop and a fresh start, game1 is still pending install, so that state outlives
		// stop.
		assertEquals(AppOffer.State.NOT_CONNECTED_PENDING_INSTALL,
				publisher.getAppOffersModel().getCurrentAppOffer(GAME1).getState());

		// The game wall's deep link starts an offer too.
		Thread.sleep(600);
		// The link carries the offer id as base64 JSON in appOfferData; creating the receiver
		// activity acts on it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("gw://start?appOfferData="
				+ Utils.encodeToBase64(new JSONObject().put("id", GAME2).toString())));
		Robolectric.buildActivity(StartAppOfferReceiver.class, link).create();
		// Each getNextStartedActivity call takes one recorded start, so polling skips other starts
		// until game2's store URL appears.
		Await.until(() -> {
			Intent started = shadowOf(app).getNextStartedActivity();
			return started != null && Uri.parse("market://details?id=" + GAME2).equals(started.getData());
		});

		// A start for an ad unit the config lacks finishes too.
		Thread.sleep(600);
		Feedback<Void> unit = new Feedback<Void>();
		// The null argument and the BANNER_AD unit still lead to game3's store URL.
		publisher.startAppOffer(publisher.getAppOffersModel().getCurrentAppOffer(GAME3), null, "BANNER_AD", unit);
		Await.until(() -> unit.done);
		assertEquals(Uri.parse("market://details?id=" + GAME3), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void aClaimUriFromAnAdvertiserBecomesAReward() throws Exception {
		// Installed first, since game1 is the claim's advertiser.
		install(GAME1);
		start();

		Feedback<RewardCollection> claim = new Feedback<RewardCollection>();
		publisher.claimReward(claimUri(GAME1, 10), claim);
		Await.until(() -> !claim.results.isEmpty());
		Reward reward = claim.results.get(0).iterator().next();
		assertEquals(GAME1, reward.getAppId());
		assertEquals(10, reward.getBee7Points());
		// 10 points times the exchange rate of 2 give 20 in currency.
		assertEquals(20, reward.getVirtualCurrencyAmount());
		publisher.removePendingReward(reward.getPending());

		// A claim the rewarding service broadcasts is kept by RewardReceiver until the next claim.
		app.sendBroadcast(new Intent("com.cybeto.action.REWARD").setPackage(app.getPackageName())
				.putExtra("claimData", claimUri(GAME1, 7).toString()));
		// Idling delivers the broadcast to the receiver in the app.
		shadowOf(Looper.getMainLooper()).idle();
		Feedback<RewardCollection> pending = new Feedback<RewardCollection>();
		publisher.claimReward(null, pending);
		// A null URI still returns the broadcast claim; early results may be empty, so the wait is
		// for a non-empty last one.
		Await.until(() -> !pending.results.isEmpty() && !pending.results.get(pending.results.size() - 1).isEmpty());
		assertEquals(7, pending.results.get(pending.results.size() - 1).iterator().next().getBee7Points());

		Reward video = publisher.generateVideoReward(publisher.getAppOffersModel().getCurrentAppOffer(GAME1));
		// A video reward for game1 is 5 points and is flagged as a video reward.
		assertEquals(5, video.getBee7Points());
		assertTrue(video.isVideoReward());
	}

	@Test
	public void impressionsAndVideoEventsReachTheBackendInABatch() throws Exception {
		start();
		publisher.onAppOffersImpression(shown(GAME1));
		publisher.onVideoStartEvent(GAME1);

		// Sending is forced on every poll until both events have appeared in some events request.
		Await.until(() -> {
			publisher.forceSendEvents();
			return lastRequest("/rest/event/v3/events/", "\"type\":\"IMPRESSION\"") != null
					&& lastRequest("/rest/event/v3/events/", "VIDEO_PREQUALIFICATION_START") != null;
		});

		// The game-wall impression carries each offer's score and impression count.
		publisher.onGameWallImpression();
		Await.until(() -> {
			publisher.forceSendEvents();
			return lastRequest("/rest/event/v3/events/", "IMPRESSION_GW") != null;
		});
		// The game-wall impression body includes new_score.
		assertTrue(lastRequest("/rest/event/v3/events/", "IMPRESSION_GW").body.contains("new_score"));
	}

	@Test
	public void eventsKeptWhileTheBackendIsDownReachItOnceItIsBack() throws Exception {
		start();
		int port = Uri.parse(stub.getBaseUrl()).getPort();
		stub.stop();
		publisher.onBannerNotificationEvent(0, 1, 2);
		// The banner event is tracked and a send is forced while the server is down; after a
		// second, the main looper runs what that attempt posted.
		publisher.forceSendEvents();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();

		// Same port, so the URL the SDK holds is still right.
		stub = BackendStub.start(port);
		Await.until(() -> {
			publisher.forceSendEvents();
			return lastRequest("/rest/event/v3/events/", "BANNER_NOTIFICATION_ACTION") != null;
		});
	}

	@Test
	public void settingsReachTheConfigRequest() throws Exception {
		final List<String> reportingIds = new ArrayList<String>();
		publisher.setOnReportingIdChangeListener(new OnReportingIdChangeListener() {
			public void onReportingIdChange(String reportingId, long reportingIdTs) {
				reportingIds.add(reportingId);
			}
		});
		start();
		// The served exchange rate is 2, and the served reporting ID has reached the listener.
		assertEquals(2.0f, publisher.getExchangeRate(), 0);
		assertTrue(reportingIds.contains("stub-user-1"));

		// Each setting set here must show up in the query of the refreshed config request.
		publisher.setAgeGate(true);
		publisher.setTestVariant("variant-b");
		publisher.setStoreId("store-7");
		publisher.requestAppOffersOfType(Publisher.AppOffersType.XPROMO);
		Feedback<Boolean> refresh = new Feedback<Boolean>();
		publisher.forceRefresheConfiguration(refresh);
		Await.until(() -> refresh.done);
		// An empty text matches the last config request, which is the refresh's.
		BackendStub.Request request = lastRequest("/rest/publisher/v4/devices/", "");
		assertTrue(request.query, request.query.contains("ageGatePassed=true"));
		assertTrue(request.query.contains("testVariantId=variant-b"));
		assertTrue(request.query.contains("storeId=store-7"));
		assertTrue(request.query.contains("appOffersType=XPROMO"));

		Feedback<String> clear = new Feedback<String>();
		publisher.clearDeviceState("all", GAME1, clear);
		Await.until(() -> clear.done);
		// Clearing device state sends a devicedata request whose query or body carries the scope.
		assertNotNull(lastRequest("/rest/publisher/v3/devicedata/", "scope=all"));
	}

	@Test
	public void anInstallOfAStartedOfferIsReportedAsAConversion() throws Exception {
		start();
		// The offer is started before its install, so the PACKAGE_ADDED broadcast concerns a
		// started offer.
		startOffer(GAME2);

		install(GAME2);
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + GAME2)));
		// The conversion request names game2 in its query or body.
		Await.until(() -> lastRequest("/rest/publisher/v3/svc/", GAME2) != null);
	}

	@Test
	public void bannerNotificationOffersAndEvents() throws Exception {
		start();
		// Asked for two offers, the banner gets game1 then game2.
		assertEquals(Arrays.asList(GAME1, GAME2), ids(publisher.getNextOffersForBannerNotification(2, false, 0,
				true)));

		publisher.onBannerNotificationEvent(0, 1, 2);
		Await.until(() -> {
			publisher.forceSendEvents();
			return lastRequest("/rest/event/v3/events/", "BANNER_NOTIFICATION_ACTION") != null;
		});
	}

	@Test
	public void appMetricsAndAdvertiserQueryAreReportedAfterAFetch() throws Exception {
		install(GAME2);
		// One session is recorded before start, so the metrics report carries exactly one
		// publisherSessions entry.
		AppMetricsManager.recordPublisherSession(app);
		start();

		Await.until(() -> lastRequest("/rest/publisher/v3/query/", GAME2) != null);
		JSONObject query = new JSONObject(lastRequest("/rest/publisher/v3/query/", GAME2).body);
		// game2, installed before start, is reported with the state installed.
		assertEquals("installed", query.getJSONObject(GAME2).getString("STATE"));
		Await.until(() -> lastRequest("/rest/publisher/v3/metrics/", "publisherSessions") != null);
		JSONObject metrics = new JSONObject(lastRequest("/rest/publisher/v3/metrics/", "").body);
		assertEquals(1, metrics.getJSONArray("publisherSessions").length());
	}

	@Test
	public void anEmptyClaimUriGivesAnError() throws Exception {
		start();
		Feedback<Reward> claim = new Feedback<Reward>();
		// The URI has no claim data, so the claim ends in an error.
		publisher.claimLocalReward(Uri.parse("publisher://start"), claim);
		Await.until(() -> claim.done);
		assertNotNull(claim.error);
	}

	@Test
	public void aStartBeforeAContextIsRefused() throws Exception {
		// With a null context, start throws IllegalArgumentException on the calling thread.
		publisher.setContext(null);
		try {
			publisher.start(null);
			fail("started without a context");
		} catch (IllegalArgumentException expected) {
			// the worker checks its context
		}
		assertFalse(publisher.isEnabled());

		// The refused start left the publisher initializing; once reset it starts normally.
		publisher.setState(AbstractBee7.State.NONE);
		publisher.setContext(app);
		assertTrue(start());
	}
}
