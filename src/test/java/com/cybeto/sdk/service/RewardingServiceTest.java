/*
 * Runs RewardingService under Robolectric against a real loopback BackendStub whose answers come
 * from files in a per-test temporary folder, then checks what the service produces: reward
 * broadcasts, notifications, restart alarms and event posts the server records. setUp writes the
 * key and device-config files, points the SDK at the server's base URL and sets up device state
 * (Android ID, phone-state permission, interactive screen, a launcher activity). Each test builds
 * a ServiceConfig with config(), starts the service with start(), drives it with broadcasts or a
 * helper process, and polls with the await helpers. tearDown ends any helper process, destroys the
 * service and stops the server.
 */
package com.cybeto.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.cybeto.sdk.common.ClaimData;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.stub.BackendStub;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Starts RewardingService the way DefaultPublisher does (a ServiceConfig as the intent extra) against
 * the backend stand-in. Foreground detection scans the real /proc of the machine: the tests start a
 * process whose command line is the app's package name, and the session tracker config served by the
 * stand-in names a cgroup pattern that every process here matches, so the started process counts as
 * the foreground app while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardingServiceTest {

    private static final String ADVERTISER = "com.example.advertiser";
    private static final String OTHER_PUBLISHER = "com.example.otherpublisher";
    /**
     * Served as the device configuration. Tests that need extra keys prepend them and append
     * TRACKER_CONFIG.substring(1), which drops only the opening brace, so the result is still one
     * JSON object.
     */
    private static final String TRACKER_CONFIG = "{\"enabled\":true,\"lastResponseTs\":1,\"refreshInterval\":3600,"
            + "\"cgMatcher\":\"\\\\d+:.*\",\"appMetricsConfig\":{\"monitorState\":\"ENABLED\"},"
            + "\"svcRewardMinTimeSecs\":1,\"svcRewardMaxTimeSecs\":60,\"activeEventGroups\":[\"REENGAGEMENT\"]}";

    /**
     * Serves as the server's data directory; it is recreated for every test, so a config variant
     * written by one test never reaches another.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private Application app;
    private BackendStub stub;
    private ServiceController<RewardingService> controller;
    private Process process;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each non-blank line is a key the server accepts in its signature check; "unknown-key",
        // used by one test, is not listed, so that test's config requests get 404.
        write("apikeys", "publisher-demo-key\n");
        // The server trims leading and trailing slashes from the request path, so both
        // /rest/publisher/v4/devices and /rest/publisher/v4/devices/ read this file.
        write("rest/publisher/v4/devices", TRACKER_CONFIG);
        // Port 0 lets the system pick a free port, which getBaseUrl then reports.
        stub = BackendStub.start(0, data.getRoot());
        Utils.overrideBackendUrl(app, stub.getBaseUrl());
        // When the query has no advertisingId, the server's signature check uses the androidId
        // parameter instead.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The screen starts interactive; later tests switch it off and on to mimic screen-off and
        // unlock.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // NotificationHelper opens the publisher through its launch intent
        ComponentName launcher = new ComponentName(app.getPackageName(), app.getPackageName() + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Null when the test never called useApp.
        if (process != null) {
            process.destroy();
        }
        if (controller != null) {
            controller.destroy();
        }
        stub.stop();
    }

    @Test
    public void advertiserUsedInForegroundIsRewardedWithBroadcastAndNotification() throws Exception {
        Map<String, ServiceConfig.RewardedAppConfig> advertisers = new Hashtable<String, ServiceConfig.RewardedAppConfig>();
        advertisers.put(ADVERTISER, new ServiceConfig.RewardedAppConfig(ADVERTISER, 50, 5, 60000, 1000, true, true, false));
        start(config(true, "publisher-demo-key", advertisers, true));

        useApp(ADVERTISER);

        ClaimData claim = awaitReward(ADVERTISER);
        assertFalse(claim.isHidden());
        assertTrue(claim.getPoints() >= 5);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // await gives up after about ten seconds and returns false, which fails the assertion.
        assertTrue(await(() -> shadowOf(notifications).getAllNotifications().size() == 1));
        // the alarm that restarts the service
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm must lead to a start request for RewardingService
        // itself.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        assertEquals(RewardingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void engageDataFromAnotherPublisherMakesItsSessionARewardedReengagement() throws Exception {
        start(config(true, "publisher-demo-key", new Hashtable<String, ServiceConfig.RewardedAppConfig>(), true));
        Intent engage = new Intent(RewardingService.INTENT_ACTION_KEY);
        engage.putExtra("sender", OTHER_PUBLISHER);
        // The data extra is Base64-encoded JSON naming this app's package under "connect", sent as
        // if from OTHER_PUBLISHER.
        engage.putExtra("data", Utils.encodeToBase64("{\"connect\":[{\"app\":\"" + app.getPackageName() + "\",\"days\":1}]}"));
        app.sendBroadcast(engage);
        // Idling the main looper delivers the broadcast to the service's receiver before the
        // helper process starts.
        shadowOf(Looper.getMainLooper()).idle();

        useApp(OTHER_PUBLISHER);

        assertTrue(awaitReward(OTHER_PUBLISHER).isHidden());
        awaitEvent("REENGAGEMENT_CONNECT_SUCCEEDED");
    }

    @Test
    public void disabledConfigStopsTheServiceAndItsAlarm() throws Exception {
        start(config(false, "publisher-demo-key", new Hashtable<String, ServiceConfig.RewardedAppConfig>(), false));
        // The service must stop itself, and no alarm may remain scheduled afterwards.
        assertTrue(await(() -> shadowOf(controller.get()).isStoppedBySelf()));
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void screenOffAndUserPresentWakeThePausedLoopWhichSendsQueuedEvents() throws Exception {
        // Queued before the service starts, so it only gets sent once the loop runs.
        SharedPreferencesHelper.addProcFailEvent(app, "queued before start");
        start(config(true, "publisher-demo-key", new Hashtable<String, ServiceConfig.RewardedAppConfig>(), false));
        awaitEvent("queued before start");
        Thread.sleep(1500);

        // no advertisers: the loop has paused and sends nothing until the receiver wakes it
        SharedPreferencesHelper.addProcFailEvent(app, "queued while paused");
        Thread.sleep(2000);
        // Still unsent after two seconds, which shows the loop is paused and not just slow.
        assertFalse(sent("queued while paused"));
        // The power state is set before the broadcast, so the woken service sees a screen that is
        // really off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        awaitEvent("queued while paused");

        Thread.sleep(1500);
        SharedPreferencesHelper.addProcFailEvent(app, "queued before unlock");
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        awaitEvent("queued before unlock");
    }

    @Test
    public void unknownApiKeyLeavesSessionTrackingOffAndReportsTheFailure() throws Exception {
        start(config(true, "unknown-key", new Hashtable<String, ServiceConfig.RewardedAppConfig>(), true));
        awaitEvent("RS Failed to refresh configuration");
    }

    @Test
    public void moreEarnEventsThanOneBatchAreAllSent() throws Exception {
        // Adds svcEarnEvent ALL in front of the normal tracker keys.
        write("rest/publisher/v4/devices", "{\"svcEarnEvent\":\"ALL\"," + TRACKER_CONFIG.substring(1));
        // 102 queued earn entries, more than the one batch named in the test's title.
        for (int i = 0; i < 102; i++) {
            SharedPreferencesHelper.addProcEarnData(app, "earn" + i + ";1;false");
            Thread.sleep(1);
        }
        start(config(true, "publisher-demo-key", new Hashtable<String, ServiceConfig.RewardedAppConfig>(), true));
        for (int i = 0; i < 102; i++) {
            // The quotes make the match exact: "earn1" alone would also be found inside "earn10"
            // to "earn19".
            awaitEvent("\"earn" + i + "\"");
        }
    }

    @Test
    public void destroyWhileTheWorkerWaitsOutANewSessionsRewardDelayEndsTheWorker() throws Exception {
        // A zero session timeout and a 60-second delay keep the worker asleep long enough for the
        // test to destroy the service during the wait.
        write("rest/publisher/v4/devices", "{\"randomNotificationsImproved\":true,\"randomNotificationImprovedDelaySecs\":60,"
                + "\"sessionTimeoutSecs\":0," + TRACKER_CONFIG.substring(1));
        start(config(true, "publisher-demo-key", new Hashtable<String, ServiceConfig.RewardedAppConfig>(), true));
        // worker is private, so reflection reads the service's thread.
        Field field = RewardingService.class.getDeclaredField("worker");
        field.setAccessible(true);
        final Thread worker = (Thread) field.get(controller.get());
        // the loop marks the session's end while the screen is off; the unlock starts a new session
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIsInteractive(false);
        Thread.sleep(2000);
        shadowOf(power).setIsInteractive(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits until the worker's stack shows Thread.sleep, meaning it is inside the delay.
        assertTrue(await(() -> Arrays.toString(worker.getStackTrace()).contains("Thread.sleep")));

        controller.destroy();
        // A five-second join is far shorter than the 60-second delay, so a live thread here means
        // destroy did not end the worker.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    /**
     * Only the enabled flag, API key, advertisers and session tracking change between tests; every
     * other field is fixed, including a one-second timeout and the package name as the id.
     */
    private ServiceConfig config(boolean enabled, String apiKey, Map<String, ServiceConfig.RewardedAppConfig> advertisers,
            boolean sessionTracking) {
        ServiceConfig config = new ServiceConfig();
        config.setEnabled(enabled);
        config.setTimeout(1);
        config.setId(app.getPackageName());
        config.setStartUri("");
        config.setNotificationsEnabled(true);
        config.setNotificationTimeout(300);
        config.setApiKey(apiKey);
        config.setAdvertisingId("");
        config.setUserAgent("test");
        config.setTestVendorId("");
        config.setClientServiceEventGroupEnabled(true);
        config.setPlatform("ANDROID");
        config.setSessionTracking(sessionTracking);
        config.setSessionTrackingApps(new ArrayList<String>());
        config.setSessionTrackingRefresh(3600000);
        config.setSessionTrackingMin(0);
        config.setSessionTrackingBlackList(new ArrayList<String>());
        config.setRewardingFailedEventRetryInterval(0);
        config.setStoreId("");
        config.setExchangeRate(1);
        config.setShortTitle("Reward");
        config.setTitle("Reward");
        config.setText("Reward");
        config.setIcon("notification_icon");
        config.setSmallIcon("notification_small_icon");
        config.setColor("notification_color");
        config.setAdvertisers(advertisers);
        config.setOtherAdvertisers(new Hashtable<String, ServiceConfig.RewardedAppConfig>());
        return config;
    }

    private void start(ServiceConfig config) {
        Intent intent = new Intent(app, RewardingService.class);
        // The config travels as a JSON string; create() then startCommand(0, 1) runs onCreate and
        // then onStartCommand with no flags and start id 1.
        intent.putExtra(RewardingService.INTENT_EXTRA_KEY, config.toJsonString());
        controller = Robolectric.buildService(RewardingService.class, intent).create().startCommand(0, 1);
    }

    // A process whose command line is the package name runs for a few loop rounds, then ends
    private void useApp(String packageName) throws Exception {
        // exec -a sets the process's argv[0] to the package name, so its /proc command line reads
        // as that app; cat waits on stdin, so the process lives until it is destroyed.
        process = new ProcessBuilder("/bin/bash", "-c", "exec -a " + packageName + " cat").start();
        Thread.sleep(3500);
        process.destroy();
        // Waiting for exit ensures the app counts as gone before the test checks for a reward.
        process.waitFor();
    }

    /**
     * Polls the recorded broadcasts up to 100 times, 100 ms apart (about ten seconds), and decodes
     * the first REWARD broadcast found. Its claimData extra is a URI whose query parameter carries
     * the Base64 claim.
     */
    private ClaimData awaitReward(String source) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if ("com.cybeto.action.REWARD".equals(intent.getAction())) {
                    String data = Uri.parse(intent.getStringExtra("claimData")).getQueryParameter(ClaimData.URI_QUERY_FIELD);
                    ClaimData claim = new ClaimData(Utils.decodeFromBase64(data), app.getPackageName());
                    // Checked inside the loop, so a first reward from another source fails at once
                    // instead of waiting for a later match.
                    assertEquals(source, claim.getAppId());
                    return claim;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no reward broadcast");
    }

    private void awaitEvent(final String text) throws Exception {
        // On failure the message lists every request recorded so far, for diagnosis.
        assertTrue("not sent: " + text + " in " + stub.requests(), await(() -> sent(text)));
    }

    private static boolean await(Callable<Boolean> condition) throws Exception {
        // The result comes from one last call after the loop. A condition that turns true on round
        // 50 ends the loop early and returns true; one that is still false after 100 rounds
        // returns false.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        return condition.call();
    }

    private boolean sent(String text) {
        for (BackendStub.Request request : stub.requests()) {
            // Only event posts count, so the same text in a config or click request does not
            // match.
            if (request.path.startsWith("/rest/event/") && request.body.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private void write(String path, String text) throws Exception {
        File file = new File(data.getRoot(), path);
        // Creates nested folders such as rest/publisher/v4 before writing the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
