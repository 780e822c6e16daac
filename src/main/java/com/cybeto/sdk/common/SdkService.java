/*
 * Base for an SDK's service object. It holds the injected context, API key, state database, state
 * store and backend client, and runs config fetches, event flushing, server pings and
 * advertising-info lookups on one background handler thread. Callers set these collaborators
 * through the setters, then call initialize, then initEventTracker, before posting any work. Work
 * posted through handler runs one task at a time in posting order, so those tasks never run
 * concurrently with each other. Subclasses supply config parsing, serialization and Play Services
 * error handling, and results reach callers through HandlerTaskFeedbackWrapper callbacks.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.cybeto.sdk.common.task.HandlerTaskFeedbackWrapper;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.tracking.EventTracker;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class SdkService<T extends AbstractConfiguration> {
	
	protected final String logTag = getClass().getName();
	
	private Context context;
	private String apiKey;
	private String advertisingId;
	private boolean advertisingOptOut;
	private String testVendorId;

	private StateDatabaseHelper database;
	private PersistentStateStore stateStore;
	private BaseApiClient backendCommunication;

	protected Handler handler;
	protected String userAgent;
	protected String platform = Utils.getPlatform();
	private boolean proxyEnabled = false;

	/**
	 * Fails fast through Preconditions if a required collaborator was not set; the backend client
	 * is not checked here but in initEventTracker.
	 */
	protected void initialize(String handlerName) {
		Preconditions.checkNotNull(context, "context must not be null");
		Preconditions.checkNotEmpty(apiKey, "apiKey must not be empty");
		Preconditions.checkNotNull(database, "database must not be null");
		Preconditions.checkNotNull(stateStore, "stateStore must not be null");
		// initialize user-agent header info
		try {
			userAgent = System.getProperty("http.agent");
		} catch (Exception e) {
			Logger.error(logTag, e, "Exception retrieving user agent: {0}", e.getMessage());
		} finally {
			// This runs in finally, so a missing property or one blocked by an exception still
			// ends with a usable value; values over 10000 characters are also replaced by the
			// platform string.
			if (userAgent == null || userAgent.length() > 10000) {
				userAgent = Utils.getPlatform();
			}
		}

		// The thread runs at background priority until close quits its looper; getLooper waits
		// until the started thread has prepared it.
		HandlerThread handlerThread = new HandlerThread(handlerName, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		Looper looper = handlerThread.getLooper();
		this.handler = new Handler(looper);
	}

	public abstract String getSdkName();

	protected abstract T parseConfig(JSONObject config, long fetchTimestamp) throws Exception;

	protected abstract JSONObject toJson(T config) throws Exception;

	protected abstract void onPlayServicesError(int error);

	protected EventTracker eventTracker;

	/**
	 * Needs backendCommunication set. fetchConfig and refreshIfChanged use eventTracker, so this
	 * must run before them.
	 */
	protected void initEventTracker() {
		Preconditions.checkNotNull(backendCommunication, "backendCommunication must not be null");
		this.eventTracker = new EventTracker(getContext(), database, backendCommunication, stateStore, getAdvertisingId());
	}

	public void close() {
		// The close is posted rather than run directly, so it happens after tasks already queued;
		// quitSafely then lets those queued tasks, including this one, finish before the looper
		// stops, and later posts are not run.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(logTag, "Closing DB...");
				database.close();
				Logger.debug(logTag, "Closed DB");
			}
		});
		handler.getLooper().quitSafely();
	}

	public void fetchConfig(final T config, final TaskFeedback<T> feedback) {
		final HandlerTaskFeedbackWrapper<T> wrapper = new HandlerTaskFeedbackWrapper<T>(feedback);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(logTag, "Fetching new config...");
				wrapper.onStart();
				T newConfig;
				try {
					// Any exception, including a parse or storage failure, ends the task with
					// onError and leaves the tracker settings unchanged.
					newConfig = refreshConfig(config);
				} catch (Exception e) {
					Logger.error(logTag, e, "Error fetching new config");
					wrapper.onError(e);
					return;
				}
				if (newConfig == null) {
					Logger.warn(logTag, "Fetching new config canceled: got null config");
					wrapper.onCancel();
				} else {
					Logger.debug(logTag, "Fetched new config {0}", newConfig);
					// Tracker settings are applied before onFinish, so when the caller receives
					// the new config the tracker already follows it.
					applyEventSettings(newConfig);
					wrapper.onFinish(newConfig);
				}
			}
		});
	}

	/**
	 * Hands the config's event settings to the tracker.
	 */
	protected void applyEventSettings(T config) {
		eventTracker.setEnabledCategories(config.getActiveEventGroups());
		eventTracker.setEnabled(config.isEventsEnabled());
		eventTracker.setSendInterval(config.getEventsIntervalSeconds());
		eventTracker.setReportingId(config.getReportingId());
		eventTracker.setBatchSize(config.getEventsBatchSize());
	}

	public void pingServerIfStale(final AbstractConfiguration configuration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				long ts = SharedPreferencesHelper.getDefaultHttpRetryIntervalTimestamp(context);
				Logger.debug(logTag, "Checking if we should ping the server");
				// Pings only when the device is online, the HTTP fallback is on, the config is
				// enabled, and the seconds since the stored timestamp exceed the config's retry
				// interval; for example, a timestamp 90000 seconds old against the default 86400
				// pings, while one 80000 seconds old does not.
				if (Utils.isOnline(context) && SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)
						&& configuration.isEnabled() 
						&& TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() 
								- ts) > configuration.getDefaultHttpRetryIntervalSecs()) {
					backendCommunication.ping();
				}
			}
		});
	}

	protected T loadStoredConfig() throws Exception {
		// ExpiredValueException and JSONException from the store propagate to the caller; the
		// fetch timestamp is read only when a config exists.
		JSONObject configJson = stateStore.loadConfiguration();
		if (configJson == null) {
			return null;
		} else {
			long fetchTimestamp = stateStore.loadConfigFetchTimestamp();
			return parseConfig(configJson, fetchTimestamp);
		}
	}

	protected T refreshConfig(T oldConfig) throws Exception {
		// The config is turned back into JSON and reparsed with the current time as its fetch
		// timestamp, so the returned object is a fresh instance of the same settings.
		JSONObject configJson = toJson(oldConfig);
		long now = System.currentTimeMillis();
		// Parsing happens before saving, so a config that fails to parse throws without
		// overwriting what is stored.
		T newConfig = parseConfig(configJson, now);
		stateStore.saveConfiguration(configJson);
		stateStore.saveConfigFetchTimestamp(now);
		return newConfig;
	}

	public void refresh() {
		refreshIfChanged(false);
	}

	public void refreshIfChanged(final boolean force) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// When flushEvents returns true, the task posts itself again with force true
				// instead of recursing, so it repeats on the queue until a flush returns false.
				if (eventTracker.flushEvents(force)) {
					refreshIfChanged(true);
				}
			}
		});
	}

	public void fetchAdvertisingInfo(final boolean persist, final TaskFeedback<AdvertisingIdClient.Info> feedback) {
		final HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info> wrapper = new HandlerTaskFeedbackWrapper<AdvertisingIdClient.Info>(feedback);
		handler.post(new Runnable() {
			@Override
			public void run() {
				Logger.debug(logTag, "Retrieving advertising info...");
				wrapper.onStart();
				try {
					// The live Play Services lookup is tried first; on a non-success status the
					// subclass is told through onPlayServicesError and the stored values are tried
					// instead.
					int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
					AdvertisingIdClient.Info info = null;
					if (status == ConnectionResult.SUCCESS) {
						info = AdvertisingIdClient.getAdvertisingIdInfo(context);
						if (info != null) {
							Logger.debug(logTag, "Retrieved advertising id: {0}", info.getId());
							// Persisting lets a later lookup without Play Services fall back to
							// this ID and opt-out flag.
							if (persist) {
								stateStore.saveAdvertisingId(info.getId());
								stateStore.saveAdvertisingOptOut(info.isLimitAdTrackingEnabled());
							}
							wrapper.onFinish(info);
						}
					} else {
						onPlayServicesError(status);
					}
					// Also reached when Play Services reports success but returns null info; with
					// no stored ID the task cancels rather than erroring.
					if (info == null) {
						Logger.error(logTag, "Google Play Service not available: {0}", status);
						String storedId = stateStore.loadAdvertisingId();
						if (Utils.hasText(storedId)) {
							boolean storedOptOut = stateStore.loadAdvertisingOptOut();
							info = new AdvertisingIdClient.Info(storedId, storedOptOut);
							wrapper.onFinish(info);
						} else {
							wrapper.onCancel();
						}
					}
				} catch (Exception e) {
					Logger.error(logTag, e, "Failed to get advertising info");
					// On an exception the stored ID is still tried first; only when none is saved
					// does the caller get onError with the original exception.
					String storedId = stateStore.loadAdvertisingId();
					if (Utils.hasText(storedId)) {
						boolean storedOptOut = stateStore.loadAdvertisingOptOut();
						AdvertisingIdClient.Info info = new AdvertisingIdClient.Info(storedId, storedOptOut);
						wrapper.onFinish(info);
					} else {
						wrapper.onError(e);
					}
				}
			}
		});
	}

	public Context getContext() {
		return context;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	public String getApiKey() {
		return apiKey;
	}
	
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}
	
	public void setAdvertisingId(String advertisingId) {
		this.advertisingId = advertisingId;
	}

	public boolean getAdvertisingOptOut() {
		return advertisingOptOut;
	}
	
	public void setAdvertisingOptOut(boolean advertisingOptOut) {
		this.advertisingOptOut = advertisingOptOut;
	}
	
	public String getTestVendorId() {
		return testVendorId;
	}
	
	public void setTestVendorId(String testVendorId) {
		this.testVendorId = testVendorId;
		// The token is pushed only if a backend is already set; setting the backend later does not
		// apply an earlier test vendor ID.
		if (backendCommunication != null) {
			backendCommunication.setToken(testVendorId);
		}
	}
	
	public StateDatabaseHelper getDatabase() {
		return database;
	}
	
	public void setDatabase(StateDatabaseHelper database) {
		this.database = database;
	}
	
	public PersistentStateStore getStateStore() {
		return stateStore;
	}
	
	public void setStateStore(PersistentStateStore stateStore) {
		this.stateStore = stateStore;
	}
	
	public BaseApiClient getBackendCommunication() {
		return backendCommunication;
	}
	
	public void setBackendCommunication(BaseApiClient backendCommunication) {
		this.backendCommunication = backendCommunication;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public boolean isProxyEnabled() {
		return proxyEnabled;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}
	
}
