/*
 * Exercises DefaultAdvertiser against a BackendStub server. start fetches config, a rewarded
 * session builds up points, and claimReward hands them to the publisher app, either by opening its
 * start URI or by broadcasting. Each test builds its own advertiser, and asynchronous results come
 * back through Feedback, which await polls until done. Whether the advertiser is enabled follows
 * whether the publisher package is installed in Robolectric's package manager.
 */
package com.cybeto.sdk.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.cybeto.sdk.Await;
import com.cybeto.sdk.Feedback;
import com.cybeto.sdk.StubData;
import com.cybeto.sdk.common.AbstractBee7;
import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.ClaimRewardNotInstalledException;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.stub.BackendStub;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultAdvertiserTest {

    /**
     * Package that claims go to: the broadcast targets it, and claim data is decoded with it as
     * the receiver.
     */
    private static final String PUBLISHER = "com.example.publisher";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application context;
    private BackendStub stub;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without Play services the SDK identifies the device by its Android ID.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        stub = BackendStub.start(0);
        Utils.overrideBackendUrl(context, stub.getBaseUrl());
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /**
     * Polls until the feedback reports a finish, an error or a cancel, all of which set done.
     */
    private static void await(final Feedback<?> result) throws Exception {
        Await.until(() -> result.done);
    }

    /**
     * Registers the publisher package with Robolectric's package manager, which the enable and
     * claim checks below depend on.
     */
    private void installPublisher() {
        PackageInfo info = new PackageInfo();
        info.packageName = PUBLISHER;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Runs start to completion and returns the advertiser even when start failed; the caller reads
     * the result or the error from the feedback.
     */
    private DefaultAdvertiser start(String apiKey, Feedback<Boolean> result) throws Exception {
        DefaultAdvertiser advertiser = new DefaultAdvertiser();
        advertiser.setContext(context);
        advertiser.setApiKey(apiKey);
        advertiser.start(result);
        await(result);
        return advertiser;
    }

    /** Started with the publisher installed, after a session that earned 100 points. */
    private DefaultAdvertiser startWithReward() throws Exception {
        installPublisher();
        DefaultAdvertiser advertiser = start("advertiser-demo-key", new Feedback<Boolean>());
        advertiser.startOrResumeRewardedSession();
        // A session ending with 100 points fills the accumulated reward that the claim tests hand
        // over, 120 after the adjustment and the cap.
        advertiser.endRewardedSession(100);
        return advertiser;
    }

    private ClaimData claimDataIn(String uri) throws Exception {
        // The claim data travels base64-encoded in one query parameter of the start URI, and the
        // broadcast extra carries the same kind of URI.
        String encoded = Uri.parse(uri).getQueryParameter(ClaimData.URI_QUERY_FIELD);
        return new ClaimData(Utils.decodeFromBase64(encoded), PUBLISHER);
    }

    @Test
    public void startEnablesOnlyWhileThePublisherAppIsInstalled() throws Exception {
        Feedback<Boolean> result = new Feedback<Boolean>();
        DefaultAdvertiser advertiser = start("advertiser-demo-key", result);
        // With no publisher installed, start finishes with false but still reaches STARTED, and
        // its first request is the advertiser config.
        assertEquals(Boolean.FALSE, result.finished);
        assertEquals(AbstractBee7.State.STARTED, advertiser.getState());
        assertEquals("/rest/advertiser/v1/devices/", stub.requests().get(0).path);

        installPublisher();
        // After the install, resume alone is enough to enable it; no second start is needed.
        advertiser.resume();
        assertTrue(advertiser.isEnabled());
    }

    @Test
    public void startWithAnUnknownApiKeyIsRejected() throws Exception {
        installPublisher();
        Feedback<Boolean> result = new Feedback<Boolean>();
        DefaultAdvertiser advertiser = start("unknown-key", result);
        // The unknown key gets a not-found config error, which leaves the advertiser START_FAILED
        // and disabled.
        assertTrue(result.error instanceof ConfigFetcher.NotFoundException);
        assertEquals(AbstractBee7.State.START_FAILED, advertiser.getState());
        assertFalse(advertiser.isEnabled());
    }

    @Test
    public void aStartThatFailedIsRetriedOnResume() throws Exception {
        installPublisher();
        // The port is kept so the server can come back at the same URL the SDK was given.
        int port = Uri.parse(stub.getBaseUrl()).getPort();
        stub.stop();
        final DefaultAdvertiser advertiser = start("advertiser-demo-key", new Feedback<Boolean>());
        assertEquals(AbstractBee7.State.START_FAILED, advertiser.getState());

        stub = BackendStub.start(port);
        advertiser.resume();
        // The retry runs asynchronously, so the state is polled.
        Await.until(() -> advertiser.getState() == AbstractBee7.State.STARTED);
        assertTrue(advertiser.isEnabled());
    }

    @Test
    public void sessionEndsInTheAdjustedCappedExchangedReward() throws Exception {
        DefaultAdvertiser advertiser = startWithReward();
        // 100 points * 1.5 = 150, capped to 120, * 0.5 = 60
        Reward reward = advertiser.getAccumulatedReward();
        assertEquals(120, reward.getBee7Points());
        assertEquals(60, reward.getVirtualCurrencyAmount());
        assertTrue(reward.isCapped());
        assertEquals("Gems", reward.getLocalizedVirtualCurrencyName());
        // Under the same served config, 10 points convert to 7 units of currency.
        assertEquals(7, advertiser.getVirtualReward(10).getVirtualCurrencyAmount());
        try {
            // A second end, with no session started since the last one, throws
            // RewardedSessionException.
            advertiser.endRewardedSession(5);
            fail();
        } catch (RewardedSessionException expected) {
        }
        advertiser.clearReward();
        assertEquals(0, advertiser.getAccumulatedReward().getBee7Points());
    }

    @Test
    public void claimOpensThePublisherStartUriWithClaimData() throws Exception {
        DefaultAdvertiser advertiser = startWithReward();
        Feedback<Reward> result = new Feedback<Reward>();
        // claimReward returns the reward at once, and the feedback later reports that same reward.
        Reward claimed = advertiser.claimReward(result);
        await(result);
        assertEquals(claimed, result.finished);

        Intent opened = shadowOf(context).getNextStartedActivity();
        assertTrue(opened.getDataString().startsWith("publisher://start?"));
        ClaimData claim = claimDataIn(opened.getDataString());
        assertEquals(120, claim.getPoints());
        assertEquals(context.getPackageName(), claim.getAppId());
        // A successful claim resets the accumulated points to zero.
        assertEquals(0, advertiser.getAccumulatedReward().getBee7Points());

        // The claim event carries the campaign of the config fetched at start.
        advertiser.resume();
        // The claim event is awaited among all recorded requests after resume.
        Await.until(() -> stub.requests().stream().anyMatch(r -> r.body.contains("CLIENT_CLAIM")));
        // The regex requires CLIENT_CLAIM and campaignId 42 to sit in the same flat JSON object,
        // with no braces between them.
        assertTrue(stub.requests().stream().anyMatch(r -> r.body.matches(".*\\{[^{}]*CLIENT_CLAIM[^{}]*\"campaignId\":42[^{}]*}.*")));
    }

    @Test
    public void claimBroadcastsClaimDataToThePublisherInAsyncMode() throws Exception {
        stub.stop();
        // Restarts the server on a copy of its data in which the advertiser devices config has
        // LOCAL_SYNC replaced by LOCAL_ASYNC.
        stub = BackendStub.start(0, StubData.copy(tmp.newFolder("data"), "rest/advertiser/v1/devices", "LOCAL_SYNC", "LOCAL_ASYNC"));
        // The new server has a new port, so the SDK is pointed at it again.
        Utils.overrideBackendUrl(context, stub.getBaseUrl());

        DefaultAdvertiser advertiser = startWithReward();
        Feedback<Reward> result = new Feedback<Reward>();
        advertiser.claimReward(result);
        await(result);
        // Success means done with no error; the reward itself is not compared here.
        assertTrue(result.done && result.error == null);

        // Robolectric records sent broadcasts; the first one recorded is the claim, aimed at the
        // publisher's package.
        Intent broadcast = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals("com.cybeto.action.REWARD", broadcast.getAction());
        assertEquals(PUBLISHER, broadcast.getPackage());
        assertEquals(120, claimDataIn(broadcast.getStringExtra("claimData")).getPoints());
    }

    @Test
    public void claimFailsWhenThePublisherIsNotInstalled() throws Exception {
        DefaultAdvertiser advertiser = startWithReward();
        // Removing the package after start makes the claim fail, and the 120 points stay
        // accumulated.
        shadowOf(context.getPackageManager()).removePackage(PUBLISHER);
        Feedback<Reward> result = new Feedback<Reward>();
        advertiser.claimReward(result);
        await(result);
        assertTrue(result.error instanceof ClaimRewardNotInstalledException);
        assertEquals(120, advertiser.getAccumulatedReward().getBee7Points());
    }

    @Test
    public void pauseRecordsTheSessionEventThatIsSentWithTheNextBatch() throws Exception {
        installPublisher();
        DefaultAdvertiser advertiser = start("advertiser-demo-key", new Feedback<Boolean>());
        advertiser.resume();
        advertiser.pause();
        // The pause between two resumes should yield a CLIENT_ADVERTISER_SESSION event in a later
        // events request.
        advertiser.resume();
        Await.until(new Callable<Boolean>() {
            public Boolean call() {
                // Only the first events request that carries a session event is judged: if it
                // lacks appType=ADVERTISER or the publisher package, false keeps coming back and
                // the wait times out.
                for (BackendStub.Request request : stub.requests()) {
                    if (request.path.equals("/rest/event/v3/events/") && request.body.contains("CLIENT_ADVERTISER_SESSION")) {
                        return request.query.contains("appType=ADVERTISER") && request.body.contains(PUBLISHER);
                    }
                }
                return false;
            }
        });
    }
}
