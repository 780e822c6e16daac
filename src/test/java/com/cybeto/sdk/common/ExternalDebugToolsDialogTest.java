/*
 * Checks the debug dialog on a started publisher. The app is marked debuggable, the dialog is
 * shown over a plain activity, and entry 5 is picked in its backend spinner. The pick saves a new
 * backend URL, and the config fetch from there fails with an error toast while the local server
 * gets no new config request.
 */
package com.cybeto.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.cybeto.sdk.Await;
import com.cybeto.sdk.Feedback;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.stub.BackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExternalDebugToolsDialogTest {

	/**
	 * Depth-first search for the first Spinner in the view tree; null if there is none.
	 */
	private static Spinner findSpinner(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Spinner spinner = findSpinner(((ViewGroup) view).getChildAt(i));
			if (spinner != null) {
				return spinner;
			}
		}
		return null;
	}

	/**
	 * Counts config requests, so a fetch after the pick would show up as a change in the count.
	 */
	private static int configFetches(BackendStub stub) {
		int count = 0;
		for (BackendStub.Request request : stub.requests()) {
			if (request.path.equals("/rest/publisher/v4/devices/")) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void aPickedDevBackendIsSavedAndTheConfigFetchedAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The app is marked debuggable here, and the spinner is later asserted to be enabled.
		app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		BackendStub stub = BackendStub.start(0);
		Utils.overrideBackendUrl(app, stub.getBaseUrl());
		DefaultPublisher publisher = DefaultPublisher.getInstance();
		// Stopped first since the singleton may still be running from another test.
		publisher.stop();
		publisher.setContext(app);
		publisher.setApiKey("publisher-demo-key");
		final Feedback<Boolean> started = new Feedback<Boolean>();
		publisher.start(started);
		// Waits for the finish value, not just done; an error would leave it null and the wait
		// would time out.
		Await.until(() -> started.finished != null);
		int configFetches = configFetches(stub);

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		ExternalDebugToolsDialog dialog = new ExternalDebugToolsDialog(host, publisher);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner backends = findSpinner(dialog.getWindow().getDecorView());
		assertTrue(backends.isEnabled());
		// A touch down on the spinner comes before setSelection, as it would in a pick made by
		// hand.
		backends.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
		backends.setSelection(5);
		// String.valueOf turns a missing toast into the text null instead of throwing, so polling
		// continues until an Error toast appears.
		Await.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error"));

		// The picked backend is now what getBackendUrl returns, rather than either URL passed in
		// or the local server's.
		assertEquals("https://dev-dot-sdk.example", Utils.getBackendUrl(app, "https://sdk.example", "https://api.example", 0));
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error fetching new config"));
		assertEquals("the stand-in is no longer asked", configFetches, configFetches(stub));
		publisher.stop();
		stub.stop();
	}
}
