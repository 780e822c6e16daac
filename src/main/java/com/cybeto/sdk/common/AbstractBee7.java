/*
 * Base class for the SDK entry points, holding the context, API key, advertising identity,
 * downloaded configuration and enabled flag that subclasses build on. setContext and setApiKey
 * take effect only while state is NONE, and the advertising setters work only before start sets
 * started; stop clears started, resets state to NONE and disables. The enabled flag changes
 * through changeEnabled or refreshEnabledState, after which notifyEnableListeners can report it.
 * Advertising info is fetched through worker, whose callback stores the result and forwards each
 * event to the caller's feedback.
 */
package com.cybeto.sdk.common;

import android.content.Context;

import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractBee7<T extends AbstractConfiguration, TW extends SdkService> implements Bee7 {

	public enum State {
		NONE,
		INIT,
		INIT_FAILED,
		START,
		START_FAILED,
		START_PENDING,
		STARTED
	}
	
	protected final String logTag = getClass().getName();

	/**
	 * fetchAdvertisingInfo calls this directly, so it must be assigned before that method runs.
	 */
	protected TW worker;	
	
	private Context context;	
	private String apiKey;	
	private String advertisingId;
	private boolean advertisingOptOut = false;	
	private boolean enabled;	
	private List<OnEnableChangeListener> enableListeners;	
	private boolean started;
	private T config;	
	private String testVendorId;
	private String platform = Utils.getPlatform();
	private boolean proxyEnabled = true;
	private State state = State.NONE;

	@Override
	public void start(TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
		Logger.debug(logTag, "start()");
		Preconditions.notNull(this.context, "context must not be null");
		Preconditions.hasText(this.apiKey, "apiKey must not be empty");	
		this.started = true;
	}
	
	@Override
	public void stop() {
		Utils.ensureMainThread();
		Logger.debug(logTag, "stop()");
		// The enabled flag is cleared without notifying listeners.
		this.started = false;
		setState(State.NONE);
		this.enabled = false;
	}
	
	@Override
	public void resume() {
		Utils.ensureMainThread();
		Logger.debug(logTag, "resume()");
	}

	@Override
	public void pause() {
		Utils.ensureMainThread();
		Logger.debug(logTag, "pause()");
	}
	
	@Override
	public void setOnEnableChangeListener(OnEnableChangeListener listener) {
		// The list is created on first use and listeners are appended, so one added twice is
		// notified twice.
		if (this.enableListeners == null) {
			this.enableListeners = new ArrayList<OnEnableChangeListener>(1);
		}
		this.enableListeners.add(listener);
	}
	
	protected boolean changeEnabled(boolean enabled) {
		Logger.debug(logTag, "changeEnabled " + enabled);
		// Returns false when the flag already matches, so callers can skip notifying listeners.
		if (this.enabled == enabled) {
			return false;
		}
		this.enabled = enabled;
		return true;
	}

	/**
	 * Takes the enabled flag from the config; true only when it changed.
	 */
	protected boolean refreshEnabledState() {
		return changeEnabled(getConfig() != null && getConfig().isEnabled());
	}
	
	protected void notifyEnableListeners() {
		if (this.enableListeners != null) {
			for (OnEnableChangeListener listener : this.enableListeners) {
				listener.onEnableChange(isEnabled());
			}
		}
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	protected boolean isConfigExpired() {
		if (getConfig() == null) {
			return true;
		}
		// A config saved by a different library version counts as expired whatever its timestamp.
		if (!getConfig().getLibVersion().equals(LIB_VERSION)) {			
			return true;
		}
		int refreshIntervalSeconds = getConfig().getRefreshIntervalSeconds();
		// On the dev backend or with a test vendor ID the interval is capped at 60 seconds: a
		// 3600-second config fetched at 1,000,000 ms expires at 1,060,000 ms instead of 4,600,000
		// ms.
		if (Utils.isDevBackendEnabled(this.context) || hasTestVendorId()) {
			if (refreshIntervalSeconds > 60) {
				refreshIntervalSeconds = 60;
			}
		}
		// Multiplying by 1000L does the arithmetic in long, so large intervals cannot overflow
		// int.
		return System.currentTimeMillis() >= (getConfig().getFetchTimestamp() + (refreshIntervalSeconds * 1000L));
	}
	
	protected void ensureNotStarted() {
		Preconditions.checkState(!started, "Must not be started");
	}
	
	public Context getContext() {
		return this.context;
	}

	@Override
	public void setContext(Context context) {
		// Silently ignored once the state leaves NONE, so the context and key must be set before
		// initialization.
		if (this.state != State.NONE) {
			return;
		}
		this.context = context;
	}

	public String getApiKey() {
		return this.apiKey;
	}

	@Override
	public void setApiKey(String apiKey) {
		if (this.state != State.NONE) {
			return;
		}
		this.apiKey = apiKey;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public void setAdvertisingId(String advertisingId) {
		// Fails after start; this also applies when the advertising callback below stores its
		// result.
		ensureNotStarted();
		this.advertisingId = advertisingId;
	}

	public boolean getAdvertisingOptOut() {
		return advertisingOptOut;
	}

	public void setAdvertisingOptOut(boolean advertisingOptOut) {
		ensureNotStarted();
		this.advertisingOptOut = advertisingOptOut;
	}
	
	@Override
	public boolean isEnabled() {
		return this.enabled;
	}
	
	protected boolean hasTestVendorId() {
		return Utils.hasText(this.testVendorId);
	}
	
	protected String getTestVendorId() {
		return this.testVendorId;
	}

	@Override
	public void setTestVendorId(String testVendorId) {
		this.testVendorId = testVendorId;
		// A non-empty ID raises logging to DEBUG; clearing the ID does not lower the level again.
		if (hasTestVendorId()) {
			Logger.setLevel(Logger.Level.DEBUG);
		}
	}

	protected T getConfig() {
		return config;
	}

	protected void setConfig(T config) {
		this.config = config;
	}
	
	@Override
	public void setAmazonPlatform() {
		this.platform = "ANDROID-AMAZON"; 
	}

	public String getPlatform() {
		return this.platform;
	}

	public boolean isProxyEnabled() {
		return this.proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}

	protected void fetchAdvertisingInfo(boolean persist, final TaskFeedback<Boolean> feedback) {
		// onResults is ignored, so only onFinish delivers the advertising info.
		this.worker.fetchAdvertisingInfo(persist, new TaskFeedback<AdvertisingIdClient.Info>() {
			@Override
			public void onError(Exception errorInfo) {
				Logger.warn(logTag, errorInfo, "No advertising ID");
				if (feedback != null) {
					feedback.onError(errorInfo);
				}
			}

			@Override
			public void onResults(AdvertisingIdClient.Info results) {
			}

			@Override
			public void onFinish(AdvertisingIdClient.Info results) {
				// Stores the ID and the limit-ad-tracking flag, then reports true; a null result
				// reports false. Both setters fail once started is true.
				if (results != null) {
					setAdvertisingId(results.getId());
					setAdvertisingOptOut(results.isLimitAdTrackingEnabled());
					if (feedback != null) {
						feedback.onFinish(true);
					}
				} else {
					if (feedback != null) {
						feedback.onFinish(false);
					}
					Logger.warn(logTag, "No advertising info");
				}
			}

			@Override
			public void onCancel() {
				Logger.warn(logTag, "No advertising ID");
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}
		});
	}
}
