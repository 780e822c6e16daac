/*
 * Runs the publisher side of the SDK as one shared instance. It starts a worker, loads a cached or
 * freshly fetched configuration, keeps an app-offers model in step with that configuration and
 * drives a background rewarding service. start hands off to continueStart once an advertising ID
 * is known or its lookup ends, and the lifecycle state moves through INIT, START, START_PENDING
 * and STARTED, or START_FAILED on failure. Each new configuration passes through
 * fetchConfigIfNeeded, which updates the model, fires its event, restarts the rewarding service
 * and notifies listeners. Offer clicks, reward claims and video or game-wall events check the
 * enabled state and then go to the worker along with the current configuration.
 */
package com.cybeto.sdk.publisher;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Pair;
import android.view.Window;
import android.widget.ProgressBar;

import com.cybeto.sdk.adunit.AdUnitManager;
import com.cybeto.sdk.common.AbstractBee7;
import com.cybeto.sdk.common.AbstractConfiguration;
import com.cybeto.sdk.common.NotEnabledException;
import com.cybeto.sdk.common.OnReportingIdChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.RewardCollection;
import com.cybeto.sdk.common.task.TaskFeedback;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.SharedPreferencesNotificationsHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelEvent;
import com.cybeto.sdk.publisher.appoffer.AppOffersModelImpl;
import com.cybeto.sdk.service.NotificationHelper;
import com.cybeto.sdk.service.RewardingService;
import com.cybeto.sdk.service.ServiceConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The default {@link Publisher} implementation.
 */
public final class DefaultPublisher extends AbstractBee7<PublisherConfiguration, PublisherWorker>
		implements Publisher, PackageAddedListener {
	/**
	 * Set by the private constructor and read by getInstance, so one object serves the whole
	 * process.
	 */
	private static DefaultPublisher instance;

	/**
	 * Default ad unit id used by the overloads that take no ad unit, so game-wall calls and
	 * ad-unit calls share one code path.
	 */
	public static final String gwUnitId = "GAMEWALL_AD";

	/** GameWall list changes */
	private final AppOffersModelImpl appOffersModel = new AppOffersModelImpl();
	/**
	 * Dialog currently on screen, or null; hideProgressDialog nulls it, so repeated hide calls do
	 * nothing.
	 */
	private Dialog progressDialog = null;
	/**
	 * While true, startAppOfferById skips the progress dialog; clearDeviceState shows it
	 * regardless of this flag.
	 */
	private boolean progressIndicatorDisabled = true;
	/**
	 * Guards only the branch of startRewardingService that sends a disabled configuration, so that
	 * intent is sent at most once per instance.
	 */
	private boolean rewardingServiceStarted = false;
	/**
	 * Snapshot of whether the service was found running, taken at start and resume and passed to
	 * the worker on each reward claim.
	 */
	private boolean rewardingServiceRunning = true;
	private AppInfoReceiver appInfoReceiver = null;

	/**
	 * Set when a user setting changes while the publisher is disabled; the next
	 * fetchConfigIfNeeded call treats it like a forced fetch and clears it.
	 */
	private boolean configRefreshPending = false;

	/**
	 * Start of the current foreground session; pause reports the span from this value to the pause
	 * time.
	 */
	private long resumeTimestamp = 0L;
	/**
	 * Pending rewards stored by earlier runs are merged into only the first reward claim result of
	 * this instance; the flag is cleared at that point.
	 */
	private boolean pendingRewardsCheckNeeded = true;
	private OnReportingIdChangeListener reportingIdChangeListener = null;
	private OnOfferListener offerListener;

	/**
	 * Private so instances come only from getInstance; assigning the static here keeps the field
	 * set even if the constructor is reached by another route.
	 */
	private DefaultPublisher() {
		instance = this;
	}

	/**
	 * <p>Gets the single {@link DefaultPublisher} instance.</p>
	 *
	 * @return instance (never null)
	 */
	public static DefaultPublisher getInstance() {
		// Locks on the class so two threads cannot each create an instance; the same lock guards
		// the state check in start.
		synchronized (DefaultPublisher.class) {
			if (instance == null) {
				instance = new DefaultPublisher();
			}
			return instance;
		}
	}

	/**
	 * <p>Starts the publisher. Calls after the first one are ignored.</p>
	 */
	@Override
	public void start(final TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
		// Must run on the main thread; the check runs before the state lock, so a call from
		// another thread fails without moving the state out of NONE.
		Utils.ensureMainThread();

		// Checking NONE and setting INIT under one lock makes a second concurrent start return
		// early instead of creating a second worker.
		synchronized (DefaultPublisher.class) {
			if (getState() != State.NONE) {
				Logger.debug(logTag, "Publisher already started {0}", getState());
				return;
			}
			setState(State.INIT);
		}

		// The first session starts counting here, before any asynchronous work, so the time spent
		// in the ID lookup and config load is included.
		resumeTimestamp = System.currentTimeMillis();
		if (feedback != null) {
			feedback.onStart();
		}
		// A new worker gets context, API key and proxy setting before initialize, since later
		// worker calls depend on these values.
		worker = new PublisherWorker();
		worker.setContext(getContext());
		worker.setApiKey(getApiKey());
		worker.setProxyEnabled(isProxyEnabled());
		worker.initialize();
		if (Utils.isDevBackendEnabled(getContext())) {
			Logger.setLevel(Logger.Level.DEBUG);
		}

		// Only a missing advertising ID triggers the lookup; every outcome of the lookup (cancel,
		// finish, error) still calls continueStart, so start always goes on, with or without an
		// ID.
		if (!Utils.hasText(getAdvertisingId())) {
			fetchAdvertisingInfo(true, new TaskFeedback<Boolean>() {
				@Override
				public void onStart() {
				}

				@Override
				public void onCancel() {
					Logger.warn(logTag, "No advertising ID");
					continueStart(feedback);
				}

				@Override
				public void onResults(Boolean result) {
				}

				@Override
				public void onFinish(Boolean success) {
					// The ID and opt-out flag are copied to the worker only on success; on failure
					// the worker keeps running without them.
					if (success) {
						worker.setAdvertisingId(getAdvertisingId());
						worker.setAdvertisingOptOut(getAdvertisingOptOut());
					} else {
						Logger.warn(logTag, "Empty advertising ID");
					}
					continueStart(feedback);
				}

				@Override
				public void onError(Exception ex) {
					Logger.warn(logTag, "No advertising ID, error {0}", ex);
					continueStart(feedback);
				}
			});

		} else {
			// An ID already known skips the lookup and continues synchronously.
			worker.setAdvertisingId(getAdvertisingId());
			worker.setAdvertisingOptOut(getAdvertisingOptOut());
			continueStart(feedback);
		}
	}

	/**
	 * Second half of startup, reached once per successful start call. It sets START, registers the
	 * package-added receiver and asks the worker for cached state; scheduleRewardingService runs
	 * right after the loadState request is issued.
	 */
	private void continueStart(final TaskFeedback<Boolean> feedback) throws IllegalArgumentException {
		setState(State.START);
		super.start(feedback);
		appOffersModel.setContext(getContext());
		worker.setTestVendorId(getTestVendorId());
		worker.setPlatform(getPlatform());
		worker.initEventTracker();
		// Taken before the first reward claim can run, so claimRewards sees a value for this
		// session.
		rewardingServiceRunning = isRewardingServiceRunning();

		// Package-added broadcasts carry a package: data URI, so the filter needs the data scheme
		// to match them; a failed registration is logged and start continues, and packageAdded
		// will then not be called.
		appInfoReceiver = new AppInfoReceiver(this);
		try {
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addDataScheme("package");
			getContext().registerReceiver(appInfoReceiver, intentFilter);
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to register app info receiver");
		}
		worker.loadState(new TaskFeedback<Pair<PublisherConfiguration, Set<String>>>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onCancel() {
				// A cancelled load is final: the state becomes START_FAILED and no fetch is
				// attempted here; resume retries a fetch from that state.
				setState(State.START_FAILED);
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(Pair<PublisherConfiguration, Set<String>> pair) {
			}

			@Override
			public void onFinish(Pair<PublisherConfiguration, Set<String>> result) {
				// No cached state means no configuration yet, so the state waits in START_PENDING
				// while a forced fetch runs with the caller's feedback, which then receives the
				// fetch outcome instead of this one.
				if (result == null) {
					setState(State.START_PENDING);
					fetchConfigIfNeeded(true, feedback);
				} else {
					// With cached state the publisher is STARTED at once; the cached configuration
					// and the cached set of strings seed the offers model before the caller hears
					// about it.
					setState(State.STARTED);
					setConfig(result.first);
					// changeEnabled reports whether the enabled flag flipped; listeners are
					// notified only then, and after the caller's onFinish.
					boolean enableStatusChanged = changeEnabled(getConfig().isEnabled());
					AppOffersModelEvent appOffersModelEvent = appOffersModel.updateConfiguration(getConfig(),
							result.second, offerListener);
					worker.postSessionStart();

					// The caller learns the enabled flag before the model event fires, so the
					// caller's callback runs before model listeners see the new offers.
					if (feedback != null) {
						feedback.onFinish(isEnabled());
					}
					if (enableStatusChanged) {
						notifyEnableListeners();
					}
					appOffersModel.fireAppOffersModelEvent(appOffersModelEvent);
					// Non-forced check: may still trigger a fetch if the cached configuration has
					// expired or advertisers changed.
					fetchConfigIfNeeded(false, null);
					boolean isMultiAdUnits = false;
					// More than one ad unit configured is passed to the worker as a flag; for
					// example two entries give true, one or none give false.
					if (getConfig() != null && getConfig().getAdUnitsConfig() != null) {
						isMultiAdUnits = getConfig().getAdUnitsConfig().size() > 1;
					}
					worker.refreshIfChanged(isMultiAdUnits);
					// Persisting right after applying cached state keeps saved state in line with
					// what the model now holds.
					worker.saveState(getConfig());
					startRewardingService();
				}
			}

			@Override
			public void onError(Exception ex) {
				// Same recovery as an empty cache: a load error falls back to a forced network
				// fetch.
				setState(State.START_PENDING);
				fetchConfigIfNeeded(true, feedback);
			}
		});
		scheduleRewardingService();
	}

	@Override
	public void pause() {

		// While an ad unit is on screen the whole pause is skipped, so no close timestamp is
		// saved, super.pause is not called and no session is reported.
		if (AdUnitManager.getInstance().isShowing()) {
			return;
		}
		// Runs before super.pause; it does nothing when no configuration is loaded yet.
		saveAppCLoseTimestamp();
		super.pause();
		// Reports the session from the last start or resume to now, only when enabled and a worker
		// exists.
		if (worker != null && isEnabled()) {
			worker.postAppSession(resumeTimestamp, System.currentTimeMillis());
		}
	}

	@Override
	public void stop() {
		// super.stop runs first and even when no worker was ever created, so the base class always
		// sees the stop.
		super.stop();
		if (worker == null) {
			Logger.debug(logTag, "No worker");
			return;
		}
		try {
			// Unregistering a receiver that failed to register throws; the exception is logged at
			// debug level and the worker is still closed.
			if (appInfoReceiver != null) {
				getContext().unregisterReceiver(appInfoReceiver);
			}
		} catch (Exception ex) {
			Logger.debug(logTag, "Failed to unregister app info receiver", ex);
		}

		worker.close();
	}

	@Override
	public void resume() {
		super.resume();
		// A new session window starts on every resume, whatever the configuration state.
		resumeTimestamp = System.currentTimeMillis();
		// Without a configuration most states only log; START_FAILED is the one state that
		// retries, with a forced fetch.
		if (getConfig() == null) {
			Logger.debug(logTag, "No configuration");
			switch (getState()) {
				case NONE:
					Logger.debug(logTag, "Not legal state NONE on resume");
					break;
				case INIT:
					Logger.debug(logTag, "INIT state in resume");
					break;
				case INIT_FAILED:
					Logger.debug(logTag, "INIT_FAILED state in resume");
					break;
				case START:
					Logger.debug(logTag, "START state in resume");
					break;
				case START_FAILED:
					Logger.debug(logTag, "START_FAILED state in resume");
					fetchConfigIfNeeded(true, new TaskFeedback<Boolean>() {
						@Override
						public void onStart() {
							// Moving to START_PENDING in onStart lets fetchConfigIfNeeded's own
							// handlers turn the state into STARTED on success or back into
							// START_FAILED on cancel or error.
							setState(State.START_PENDING);
						}

						@Override
						public void onCancel() {
							Logger.warn(logTag, "No configuration available");
						}

						@Override
						public void onResults(Boolean result) {
						}

						@Override
						public void onFinish(Boolean result) {
							Logger.debug(logTag, "Fetched configuration after resume");
						}

						@Override
						public void onError(Exception ex) {
							Logger.warn(logTag, ex, "Failed to get configuration");
						}
					});
					break;
				case START_PENDING:
					Logger.debug(logTag, "START_PENDING state in resume");
					break;
				case STARTED:
					Logger.error(logTag, "Not legal state STARTED on resume without configuration");
					break;
			}
			return;
		}
		// With a configuration, resume repeats the steady-state steps of continueStart: session
		// start, service check, non-forced config check, save and rewarding-service restart.
		worker.postSessionStart();
		rewardingServiceRunning = isRewardingServiceRunning();
		fetchConfigIfNeeded(false, null);
		scheduleRewardingService();
		worker.saveState(getConfig());

		boolean isMultiAdUnits = false;
		if (getConfig() != null && getConfig().getAdUnitsConfig() != null) {
			isMultiAdUnits = getConfig().getAdUnitsConfig().size() > 1;
		}
		worker.refreshIfChanged(isMultiAdUnits);
		startRewardingService();
	}

	@Override
	public void setOnReportingIdChangeListener(OnReportingIdChangeListener onReportingIdChangeListener) {
		// The listener is called from fetchConfigIfNeeded only after a fetched configuration
		// reports a changed reporting ID with a timestamp above zero.
		this.reportingIdChangeListener = onReportingIdChangeListener;
	}

	/**
	 * <p>Checks configuration cache expiration and initiates fetch of configuration from API.</p>
	 * @param force force refresh configuration, otherwise refresh only if needed
	 */
	private void fetchConfigIfNeeded(boolean force, final TaskFeedback<Boolean> feedback) {
		// A forced call or a pending refresh fetches now and clears the pending flag; otherwise it
		// checks expiry and asks the worker whether advertisers changed, which may lead back here
		// with force set.
		Logger.debug(logTag, "checkAndFetchNewConfig(force={0}", force);

		boolean configExpired = false;
		if (force || configRefreshPending) {
			configRefreshPending = false;

			// The current configuration, possibly null during startup, is passed so the worker can
			// build the request from it.
			worker.fetchConfig(getConfig(), new TaskFeedback<PublisherConfiguration>() {
				@Override
				public void onStart() {
					if (feedback != null) {
						feedback.onStart();
					}
				}

				@Override
				public void onCancel() {
					if (feedback != null) {
						feedback.onCancel();
					}
					// Failure leaves STARTED alone; only a start that was waiting on this fetch
					// becomes START_FAILED.
					if (getState() == State.START_PENDING) {
						setState(State.START_FAILED);
					}
				}

				@Override
				public void onResults(PublisherConfiguration result) {
				}

				@Override
				public void onFinish(PublisherConfiguration publisherConfiguration) {
					// Any successful fetch completes a pending start, whoever asked for it.
					if (getState() == State.START_PENDING) {
						setState(State.STARTED);
					}
					setConfig(publisherConfiguration);
					boolean enableStatusChanged = changeEnabled(getConfig().isEnabled());
					// A null second argument means the model keeps whatever it has beyond the
					// configuration, unlike the cached-start path which passes the stored set.
					AppOffersModelEvent appOffersModelEvent = appOffersModel
							.updateConfiguration(getConfig(), null, offerListener);
					if (feedback != null) {
						feedback.onFinish(isEnabled());
					}
					if (enableStatusChanged) {
						notifyEnableListeners();
					}
					appOffersModel.fireAppOffersModelEvent(appOffersModelEvent);
					// The rewarding service is rebuilt from the new configuration before metrics
					// and advertiser queries are sent.
					startRewardingService();
					worker.postAppMetrics(getConfig());
					worker.queryAdvertisers(getConfig());
					// The reporting listener fires only when the configuration says the ID changed
					// and carries a positive timestamp, for example a timestamp of 0 suppresses
					// it.
					final boolean isReportingIdChanged = getConfig().isReportingIdChanged();
					if (reportingIdChangeListener != null && isReportingIdChanged && getConfig()
							.getReportingIdTs() > 0) {
						reportingIdChangeListener.onReportingIdChange(getConfig().getReportingId(), getConfig()
								.getReportingIdTs());
					}
				}

				@Override
				public void onError(Exception ex) {
					if (getState() == State.START_PENDING) {
						setState(State.START_FAILED);
					}
					if (feedback != null) {
						feedback.onError(ex);
					}
				}
			});
		} else {
			// Expiry is computed here and passed along, since checkAdvertisers decides whether to
			// fetch.
			configExpired = isConfigExpired();
			checkAdvertisers(configExpired);
		}
	}

	/**
	 * Asks the worker whether the advertiser set changed; a change or an expired configuration
	 * ends in a forced fetch. Does nothing when no configuration is loaded.
	 */
	private void checkAdvertisers(final boolean configExpired) {
		Logger.debug(logTag, "checkAdvertisers()");
		if (getConfig() == null) {
			Logger.debug(logTag, "No configuration");
			return;
		}

		worker.checkAdvertisers(getConfig(), new TaskFeedback<Pair<Boolean, Set<String>>>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onResults(Pair<Boolean, Set<String>> result) {
			}

			@Override
			public void onFinish(Pair<Boolean, Set<String>> result) {

				// Changed advertisers update and fire the model first, then fetch; an expired
				// configuration with no change only fetches. Neither case leaves everything as it
				// is.
				if (result.first || configExpired) {
					if (result.first) {
						AppOffersModelEvent appOffersModelEvent = appOffersModel.updateConfiguration(getConfig(),
								result.second, offerListener);
						appOffersModel.fireAppOffersModelEvent(appOffersModelEvent);
					}
					fetchConfigIfNeeded(true, null);
				}
			}

			@Override
			public void onError(Exception ex) {
			}
		});
	}

	@Override
	public AppOffersModel getAppOffersModel() {
		return appOffersModel;
	}

	@Override
	public void cancelAppOffer() {
		// Passes straight to the worker; no state in this class is reset.
		worker.cancelPendingStart();
	}

	@Override
	public void startAppOffer(final AppOffer appOffer, final TaskFeedback<Void> feedback)
			throws NotEnabledException {
		// A null offer still gives the caller a start and a cancel pair, so callers waiting on the
		// feedback are released.
		if (appOffer == null) {
			if (feedback != null) {
				feedback.onStart();
				feedback.onCancel();
			}
			Logger.error(logTag, "Missing appOffer");
			return;
		}
		// Two-argument form: no result holder and the default game-wall ad unit.
		startAppOffer(appOffer, null, feedback);
	}

	@Override
	public void startAppOffer(String campaignId, final TaskFeedback<Void> feedback) throws NotEnabledException {
		// A campaign-id start has no AppOffer and no result holder.
		startAppOfferById(campaignId, null, null, gwUnitId, feedback);
	}

	/**
	 * Event time of the most recent click given through the timestamped overload; it is not reset,
	 * so later starts through other overloads send this same value.
	 */
	long startAppOfferTimestamp;

	@Override
	public void startAppOffer(AppOffer appOffer, AppOfferWithResult withResult, TaskFeedback<Void> feedback,
			long eventTS)
			throws NotEnabledException {
		// Stored before the null check, so even a rejected call updates the timestamp used by
		// later starts.
		this.startAppOfferTimestamp = eventTS;
		if (appOffer == null) {
			if (feedback != null) {
				feedback.onStart();
				feedback.onCancel();
			}
			Logger.error(logTag, "Missing appOffer");
			return;
		}
		startAppOffer(appOffer, withResult, feedback);
	}

	/**
	 * Wall-clock time of the last accepted offer start, or -1 before the first; used to ignore
	 * clicks that come too close together.
	 */
	long lastOfferClickTimestamp = -1;

	@Override
	public void startAppOffer(AppOffer appOffer, AppOfferWithResult withResult, TaskFeedback<Void> feedback)
			throws
			NotEnabledException {
		// Fills in the default game-wall ad unit.
		startAppOffer(appOffer, withResult, gwUnitId, feedback);
	}

	public void startAppOffer(final AppOffer appOffer, final AppOfferWithResult appOfferWithResult,
			final String
					adUnitId, final TaskFeedback<Void> feedback) throws NotEnabledException {

		if (appOffer == null) {
			if (feedback != null) {
				feedback.onStart();
				feedback.onCancel();
			}
			Logger.error(logTag, "Missing appOffer");
			return;
		}

		// The offer's id becomes the campaign id; the offer itself is passed along so its
		// configuration can be used.
		startAppOfferById(appOffer.getId(), appOffer, appOfferWithResult, adUnitId, feedback);
	}

	/**
	 * Shared by every offer-start overload. Only an AppOfferImpl contributes its configuration to
	 * the worker; any other AppOffer type is used for its id only.
	 */
	protected void startAppOfferById(final String appOfferId, AppOffer appOfferParam,
			final AppOfferWithResult appOfferWithResult, final String adUnitId, final TaskFeedback<Void> feedback)
			throws NotEnabledException {
		AppOfferImpl appOffer;
		if (appOfferParam != null && appOfferParam instanceof AppOfferImpl) {
			appOffer = (AppOfferImpl) appOfferParam;
		} else {
			appOffer = null;
		}

		// Debounce window in milliseconds. Example: last click at 1000, new click at 1400 gives
		// 1000 > 900, so it is dropped; a click at 1600 gives 1000 > 1100 false and goes through.
		int DELAY_BETWEEN_CLICKS = 500;
		long now = System.currentTimeMillis();
		if (lastOfferClickTimestamp > (now - DELAY_BETWEEN_CLICKS)) {
			Logger.warn(logTag, "Preventing clicks within " + DELAY_BETWEEN_CLICKS + "ms timeframe");
			return;
		}
		// The timestamp updates before the thread and enabled checks, so a click that then fails
		// still blocks further clicks for the window.
		lastOfferClickTimestamp = System.currentTimeMillis();

		// Failures here go to feedback.onError and the method returns, instead of the declared
		// NotEnabledException reaching the caller.
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to start app offer {0}", appOfferId);
			if (feedback != null) {
				feedback.onError(ex);
			}
			return;
		}
		Logger.debug(logTag, "startAppOffer({0})", appOfferId);

		if (!progressIndicatorDisabled) {
			showProgressDialog();
		}

		// The worker receives the offer configuration if known, the current publisher
		// configuration and the stored click timestamp; its callbacks hide the dialog on cancel,
		// finish and error.
		worker.startLocalAppOffer(appOfferId,
				(appOffer != null ? appOffer.getConfiguration() : null), appOfferWithResult, getConfig
						(), startAppOfferTimestamp, adUnitId,
				new TaskFeedback<Boolean>() {
					@Override
					public void onStart() {
						if (feedback != null) {
							feedback.onStart();
						}
					}

					@Override
					public void onCancel() {
						hideProgressDialog();
						if (feedback != null) {
							feedback.onCancel();
						}
					}

					@Override
					public void onResults(Boolean result) {
					}

					@Override
					public void onFinish(Boolean result) {

						hideProgressDialog();

						AppOffersModelEvent appOffersModelEvent = null;
						// A true result marks the offer as pending install for this ad unit; false
						// leaves the model unchanged and no event fires.
						if (result) {
							appOffersModelEvent = appOffersModel.changeAppOfferToPendingInstall(appOfferId,
									adUnitId);
						}

						// The caller hears onFinish before the model event fires and the rewarding
						// service is rebuilt.
						if (feedback != null) {
							feedback.onFinish(null);
						}
						if (appOffersModelEvent != null) {
							appOffersModel.fireAppOffersModelEvent(appOffersModelEvent);
							// Rebuilding the service config picks up the offer that just became
							// pending install.
							startRewardingService();
						}
						// Runs on every finish, whether or not the offer changed state.
						worker.refreshIfChanged(true);
					}

					@Override
					public void onError(Exception ex) {
						hideProgressDialog();
						if (feedback != null) {
							feedback.onError(ex);
						}
					}
				});
	}

	@Override
	public float getExchangeRate() {
		// Falls back to 1.0 with no configuration, so point values pass through unchanged.
		if (getConfig() != null) {
			return getConfig().getExchangeRate();
		} else {
			return 1.0f;
		}
	}

	@Override
	public void claimReward(Uri uri, final TaskFeedback<RewardCollection> feedback) throws
			NotEnabledException {
		// Thread and enabled failures are reported through the feedback, not thrown.
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to claim reward");
			if (feedback != null) {
				feedback.onError(ex);
			}
			return;
		}
		// Passes the service-running snapshot taken at start or resume, not a fresh check.
		worker.claimRewards(uri, getConfig(), rewardingServiceRunning, new
				TaskFeedback<RewardCollection>() {

					@Override
					public void onStart() {
						if (feedback != null) {
							feedback.onStart();
						}
					}

					@Override
					public void onCancel() {
						if (feedback != null) {
							feedback.onCancel();
						}
					}

					@Override
					public void onResults(RewardCollection result) {
						// Builds a fresh collection for each result: pending rewards from earlier
						// runs (first result only) followed by the new ones.
						final RewardCollection rewardCollection =
								new RewardCollection(new ArrayList<Reward>());
						if (pendingRewardsCheckNeeded) {
							pendingRewardsCheckNeeded = false;
							RewardCollection pendingRewards = loadPendingRewards();
							if (pendingRewards != null) {
								rewardCollection.addAll(pendingRewards);
							}
						}
						// New rewards are stored as pending before being handed to the caller, so
						// they survive until removePendingReward marks them done.
						if (result != null && !result.isEmpty()) {
							storePendingRewards(result);
							rewardCollection.addAll(result);
						}
						if (feedback != null) {
							feedback.onResults(rewardCollection);
						}
					}

					@Override
					public void onFinish(RewardCollection rewardCollection) {
						if (feedback != null) {
							feedback.onFinish(rewardCollection);
						}
					}

					@Override
					public void onError(Exception ex) {
						if (feedback != null) {
							feedback.onError(ex);
						}
					}
				});
	}

	@Override
	public void claimLocalReward(Uri uri, final TaskFeedback<Reward> feedback) throws NotEnabledException {
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to claim local reward");
			if (feedback != null) {
				feedback.onError(ex);
			}
			return;
		}
		// Runs after the enabled check, so a null uri fails only once the publisher is enabled and
		// on the main thread.
		Preconditions.checkNotNull(uri, "claimData must not be null");
		Logger.debug(logTag, "claimLocalReward({0})", uri);

		worker.claimUriReward(uri, getConfig(), new TaskFeedback<Reward>() {

			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}

			@Override
			public void onCancel() {
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			// Intermediate results are dropped; the caller gets the reward only through onFinish.
			@Override
			public void onResults(Reward result) {
			}

			@Override
			public void onFinish(Reward result) {
				if (feedback != null) {
					feedback.onFinish(result);
				}
			}

			@Override
			public void onError(Exception ex) {
				if (feedback != null) {
					feedback.onError(ex);
				}
			}
		});
	}

	@Override
	public void packageAdded() {
		Logger.debug(logTag, "Received notification packageAdded");
		// Called by the package-added receiver; conversion tracking runs only with a worker
		// present, the publisher enabled and tracking allowed by the configuration.
		if (isEnabled() && worker != null && getConfig().isConversionTrackingEnabled()) {
			worker.trackConversions();
		}
	}

	@Override
	public void clearDeviceState(String oldBee7VendorId, String newBee7VendorId, final
							TaskFeedback<String> feedback) {
		try {
			Utils.ensureMainThread();
			ensureEnabled();
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to clear device state");
			if (feedback != null) {
				feedback.onError(ex);
			}
			return;
		}
		// The dialog is shown here whatever progressIndicatorDisabled says, and every worker
		// callback hides it.
		showProgressDialog();
		this.worker.clearDeviceData(oldBee7VendorId, newBee7VendorId, new
				TaskFeedback<String>() {
					@Override
					public void onStart() {
						if (feedback != null) {
							feedback.onStart();
						}
					}

					@Override
					public void onCancel() {
						hideProgressDialog();
						if (feedback != null) {
							feedback.onCancel();
						}
					}

					@Override
					public void onResults(String result) {
						// Hiding on results and again on finish is harmless because
						// hideProgressDialog nulls the dialog after the first dismiss.
						hideProgressDialog();
						if (feedback != null) {
							feedback.onResults(result);
						}
					}

					@Override
					public void onFinish(String result) {
						hideProgressDialog();
						if (feedback != null) {
							feedback.onFinish(result);
						}
					}

					@Override
					public void onError(Exception ex) {
						hideProgressDialog();
						if (feedback != null) {
							feedback.onError(ex);
						}
					}
				});
	}

	/**
	 * Shared guard; callers that catch it turn it into feedback.onError.
	 */
	private void ensureEnabled() {
		if (!isEnabled()) {
			throw new NotEnabledException("Publisher must be enabled");
		}
	}

	@Override
	public void setTestVendorId(String testVendorId) {
		// The base class keeps the value for later workers; a running worker is updated directly.
		super.setTestVendorId(testVendorId);
		if (worker != null) {
			worker.setTestVendorId(testVendorId);
		}
	}

	@Override
	public void requestAppOffersOfType(AppOffersType appOffersType) {
		Utils.ensureMainThread();
		if (appOffersType == null) {
			return;
		}

		Logger.info(logTag, "Request app offers of type: {0}", appOffersType);
		boolean changed = false;
		// An unset preference counts as ANY, so requesting ANY with nothing stored changes nothing
		// and skips the fetch; requesting another type is a change. A stored name is turned back
		// into the enum with valueOf.
		if (getContext().getSharedPreferences("bee7OffersType", Context.MODE_PRIVATE).contains("offerType")) {
			String type = getContext().getSharedPreferences("bee7OffersType", Context.MODE_PRIVATE).getString
					("offerType", AppOffersType.ANY.toString());
			AppOffersType currentType = AppOffersType.valueOf(type);
			if (!appOffersType.equals(currentType)) {
				changed = true;
			}
		} else {
			if (!appOffersType.equals(AppOffersType.ANY)) {
				changed = true;
			}
		}

		// A change is written synchronously with commit, then either fetches now or marks the
		// fetch as pending until enabled.
		if (changed) {
			getContext().getSharedPreferences("bee7OffersType", Context.MODE_PRIVATE).edit().putString
					("offerType", appOffersType.toString()).commit();
			if (isEnabled()) {
				fetchConfigIfNeeded(true, null);
			} else {
				configRefreshPending = true;
			}
		}
	}

	@Override
	public void disableProgressIndicator() {
		// Only turns the dialog off; no method here turns it back on.
		this.progressIndicatorDisabled = true;
	}

	@Override
	public void onVideoPrequalificationWatched(String offerId, int progressPercent, long reward, String
			adUnitId) {
		// Disabled publishers drop video events silently.
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app video watched event progress: " + progressPercent + ", rewardGiven: " +
				+reward);
		worker.postVideoWatched(offerId, progressPercent, reward, getConfig(), adUnitId);
	}

	@Override
	public void onVideoStartEvent(String offerId) {
		// Single-argument video overloads use the default game-wall ad unit.
		onVideoStartEvent(offerId, gwUnitId);
	}

	public void onVideoStartEvent(String offerId, String adUnitId) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app video start event");
		worker.postVideoStart(offerId, getConfig(), adUnitId);
	}

	@Override
	public void onVideoFailedEvent(String offerId, String error, boolean immediateWatched) {
		onVideoFailedEvent(offerId, error, gwUnitId, immediateWatched);
	}

	public void onVideoFailedEvent(String offerId, String error, String adUnitId,
			boolean immediateWatched) {
		if (!isEnabled()) {
			return;
		}
		Logger.debug(logTag, "Received app video failed event: " + error);
		worker.postVideoFailed(offerId, error, getConfig(), adUnitId, immediateWatched);
	}

	@Override
	public void onVideoMuteEvent(String offerId, boolean isUnMute) {
		onVideoMuteEvent(offerId, isUnMute, gwUnitId);
	}

	public void onVideoMuteEvent(String offerId, boolean isUnMute, String adUnitId) {
		if (!isEnabled()) {
			return;
		}
		Logger.debug(logTag, "Received app video mute event: " + isUnMute);
		worker.postVideoMute(offerId, isUnMute, getConfig(), adUnitId);
	}

	@Override
	public void onVideoFullscreenEvent(String offerId) {
		if (!isEnabled()) {
			return;
		}
		Logger.debug(logTag, "Received app video fullscreen event");

		// Always reports against the default game-wall ad unit; there is no ad-unit variant.
		worker.postVideoFullscreen(offerId, getConfig(), gwUnitId);
	}

	@Override
	public void onVideoReplayEvent(String offerId) {
		onVideoReplayEvent(offerId, gwUnitId);
	}

	public void onVideoReplayEvent(String offerId, String adUnitId) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app video fullscreen event");
		worker.postVideoReplay(offerId, adUnitId, getConfig());
	}

	public void onVideoClosed(String offerId, String adUnitId) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app ad unit closed event");
		worker.postVideoClosed(offerId, adUnitId, getConfig());
	}

	public void onVideoPaused(String offerId, String adUnitId, int milestone) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app ad unit paused event");
		worker.postVideoPaused(offerId, adUnitId, getConfig(), milestone);
	}

	public void onVideoAdLoadRequest(String adUnitId) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app ad unit load request event");
		worker.postVideoAdLoadRequest(adUnitId);
	}

	public void onVideoAdViewCompleted(String offerId, String adUnitId) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app ad unit view completed event");
		worker.postVideoAdViewCompleted(offerId, adUnitId, getConfig());
	}

	public void onVideoAdPartViewCompleted(String offerId, String adUnitId, int milestone) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received app ad unit part view completed event");
		worker.postVideoAdPartViewCompleted(offerId, adUnitId, milestone, getConfig());
	}

	@Override
	public void onAppOffersImpression(String appOffersJson) {
		// The JSON string form only logs an error and posts nothing.
		Logger.error(logTag, "onAppOffersImpression(String offers) not implemented");
	}

	@Override
	public void onAppOffersImpression(List<AppOfferWithResult> appOffersWithResult) {
		onAppOffersImpression(appOffersWithResult, gwUnitId);
	}

	public void onAppOffersImpression(List<AppOfferWithResult> appOffersWithResult, final String adUnitId) {
		if (!isEnabled()) {
			return;
		}

		// A null list is ignored; otherwise a copy is posted so changes to the caller's list after
		// this call do not reach the worker.
		if (appOffersWithResult == null) {
			return;
		}

		List<AppOfferWithResult> offersSnapshot = new ArrayList<AppOfferWithResult>(appOffersWithResult);
		Logger.debug(logTag, "Received app offers impression notice size: " + offersSnapshot.size());

		worker.postImpressions(offersSnapshot, adUnitId, getConfig());

		// The same copy is checked against offer caps after the impressions are posted.
		AppOfferSlotPlanner.isAnyOfferCapped(this.getContext(), offersSnapshot);
	}

	@Override
	public void setAgeGate(boolean ageGate) {
		Utils.ensureMainThread();
		Logger.info(logTag, "Setting age gate: {0}", ageGate);
		boolean changed = false;
		// With no stored value any ageGate, true or false, counts as a change, so the first call
		// always triggers a fetch or a pending refresh.
		if (getContext().getSharedPreferences("bee7AgeGate", Context.MODE_PRIVATE).contains("hasPassed")) {
			if (getContext().getSharedPreferences("bee7AgeGate", Context.MODE_PRIVATE).getBoolean("hasPassed", false
			) != ageGate) {
				changed = true;
			}
		} else {
			changed = true;
		}

		if (changed) {
			getContext().getSharedPreferences("bee7AgeGate", Context.MODE_PRIVATE).edit().putBoolean("hasPassed",
					ageGate).commit();
			if (isEnabled()) {
				fetchConfigIfNeeded(true, null);
			} else {
				configRefreshPending = true;
			}
		}
	}

	@Override
	public void setTestVariant(String testVariant) {
		Utils.ensureMainThread();
		// A null variant is ignored; an unset stored value counts as a change.
		if (testVariant == null) {
			return;
		}

		Logger.info(logTag, "Setting test variant: {0}", testVariant);
		boolean changed = false;
		if (getContext().getSharedPreferences("bee7TestVar", Context.MODE_PRIVATE).contains("variantId")) {
			if (!testVariant.equals(getContext().getSharedPreferences("bee7TestVar", Context.MODE_PRIVATE).getString
					("variantId", ""))) {
				changed = true;
			}
		} else {
			changed = true;
		}

		if (changed) {
			getContext().getSharedPreferences("bee7TestVar", Context.MODE_PRIVATE).edit().putString("variantId",
					testVariant).commit();
			if (isEnabled()) {
				fetchConfigIfNeeded(true, null);
			} else {
				configRefreshPending = true;
			}
		}
	}

	@Override
	public void setStoreId(String storeId) {
		Utils.ensureMainThread();
		// A missing or empty store id is ignored; a null stored id counts as unset.
		if (!Utils.hasText(storeId)) {
			return;
		}

		Logger.info(logTag, "Setting store id: {0}", storeId);
		boolean changed = false;
		if (Utils.getStoreId(getContext()) != null) {
			if (!storeId.equals(Utils.getStoreId(getContext()))) {
				changed = true;
			}
		} else {
			changed = true;
		}

		if (changed) {
			Utils.setStoreId(getContext(), storeId);
			if (isEnabled()) {
				fetchConfigIfNeeded(true, null);
			} else {
				configRefreshPending = true;
			}
		}
	}

	@Override
	public void onGameWallButtonImpression() {
		if (!isEnabled()) {
			return;
		}
		Logger.debug(logTag, "Received GW button impression notice");
		worker.postGameWallButtonImpression(gwUnitId);
	}

	@Override
	public void onGameWallImpression() {
		if (!isEnabled()) {
			return;
		}
		Logger.debug(logTag, "Received GW impression notice");

		// Only offers not yet connected or pending install are described in the event.
		List<AppOffer> orderedAppOffers = appOffersModel.getCurrentOrderedAppOffers(AppOffersModel
				.AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL);
		// Stays empty when there are no offers or building the JSON fails, and the event is still
		// posted.
		String eventInfo = "";
		try {
			if (orderedAppOffers != null && !orderedAppOffers.isEmpty()) {
				JSONArray jsonArray = new JSONArray();
				// Each offer becomes one object keyed by its id, holding its adjusted score and a
				// one-element counts array with its impression count.
				for (AppOffer appOffer : orderedAppOffers) {
					JSONObject json = new JSONObject();
					json.put("new_score", appOffer.getAdjScore());

					JSONArray jsonCounters = new JSONArray();
					JSONObject impressionObject = new JSONObject();
					impressionObject.put("impression", appOffer.getImpCnt());
					jsonCounters.put(impressionObject);
					json.put("counts", jsonCounters);

					JSONObject object = new JSONObject();
					object.put(appOffer.getId(), json);
					jsonArray.put(object);
				}

				eventInfo = jsonArray.toString();
			}
		} catch (Exception e) {
			Logger.debug(logTag, e, "Failed to prepare data for gw impression event");
		}

		worker.postGameWallImpression(eventInfo, gwUnitId);
	}

	@Override
	public void onGameWallCloseImpression() {
		if (!isEnabled()) {
			return;
		}
		Logger.debug(logTag, "Received GW close impression notice");
		worker.postGameWallCloseImpression(gwUnitId);
		// Closing the wall also asks the worker to send anything changed.
		worker.refreshIfChanged(true);
	}

	@Override
	public Reward generateVideoReward(final AppOffer appOffer) {
		return generateVideoReward(appOffer, gwUnitId);
	}

	/**
	 * Builds a reward for a watched video, or returns null when disabled, when the offer is null
	 * or unknown in this ad unit, when no advertiser matches, or on any exception.
	 */
	public Reward generateVideoReward(final AppOffer appOffer, final String adUnitId) {
		Utils.ensureMainThread();
		if (!isEnabled()) {
			Logger.error(logTag, "Failed to prepare video reward, not enabled");
			return null;
		}

		if (appOffer == null) {
			Logger.error(logTag, "Failed to prepare video reward, no offer");
			return null;
		}

		try {
			AppOffer offer = appOffersModel.getCurrentAppOffer(appOffer.getId(), adUnitId);
			if (offer == null) {
				Logger.error(logTag, "Failed to find offer for video reward: {0}", appOffer.getId());
				return null;
			}

			// The offer's video points are capped to the configured maximum per reward, for
			// example 500 points with a cap of 300 become 300.
			int rewardValue = getConfig().getMaxPointsPerReward();
			int points = offer.getVideoReward();
			if (points > rewardValue) {
				Logger.debug(logTag, "Capping reward {0} to {1}", points, rewardValue);
				points = rewardValue;
			}

			// Converts points with the exchange rate, truncating. If that yields 0 the reward is
			// raised to 1 and points are recomputed to match; for example 1 point at rate 0.5
			// gives 0, so it becomes 1 with ceil(1 / 0.5) = 2 points.
			int beePoints = (int) (points * getConfig().getExchangeRate());
			if (beePoints < 1) {
				beePoints = 1;
				points = (int) Math.ceil(beePoints / getConfig().getExchangeRate());
			}

			// Advertiser details come from the worker's lookup in the configuration, not from the
			// offer model.
			PublisherConfiguration.Advertiser advertiser = worker.findAdvertiserConfig(appOffer.getId
					(), getConfig());

			if (advertiser == null) {
				Logger.error(logTag, "Failed to find offer for video reward: {0}", appOffer.getId());
				return null;
			}
			Reward reward = new Reward(points, beePoints, advertiser.getApplicationId(), advertiser.getName(), advertiser
					.getAssets().getL10nNames(),
					advertiser.getShortName(), advertiser.getAssets().getL10nShortNames(), advertiser
					.getDescription(),
					advertiser.getAssets().getL10nDescriptions(), advertiser.getAssets().getSizeIconUrls(), false, advertiser
					.getCampaignId());
			// Marked as a video reward so it can be told apart from install rewards.
			reward.setVideoReward(true);
			return reward;
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to generate video reward {0}", appOffer.getId());
			return null;
		}

	}

	/**
	 * <p>Shows a progress dialog.</p>
	 */
	protected void showProgressDialog() {
		// Any failure, such as a context that cannot host a dialog, is logged and the caller
		// continues without a dialog.
		try {
			progressDialog = new Dialog(getContext());
			progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			ProgressBar pBar = new ProgressBar(getContext(), null,
					android.R.attr.progressBarStyleLarge);
			// The no-title feature is requested before setContentView, as Android requires
			// features to be set before content is added.
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			progressDialog.setContentView(pBar);
			// Not cancelable, so only hideProgressDialog removes it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		} catch (Exception e) {
			Logger.error(logTag, "bee7 show progress dialog");
		}
	}

	/**
	 * <p>Hides the progress dialog.</p>
	 */
	protected void hideProgressDialog() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
			Logger.error(logTag, "bee7 hide progress dialog");
		}
	}

	/**
	 * <p>Starts rewarding service with configuration from {@link #getConfig()}.</p>
	 */
	private void startRewardingService() {
		// Reads the configuration without a null check, so it must run only after a configuration
		// has been set.
		PublisherConfiguration publisherConfiguration = getConfig();

		boolean rewardingServiceEnabled = publisherConfiguration.isRewardStrategySupported(AbstractConfiguration
				.DeliveryMode.LOCAL_REWARDING_CLICK_SVC);

		// With click-service rewarding, conversion tracking and session tracking all off, a
		// disabled config with no advertisers is sent once and the created flag is cleared; the
		// method always returns here in that case.
		if (!rewardingServiceEnabled && !publisherConfiguration.isConversionTrackingEnabled() &&
				!publisherConfiguration.isSessionTrackingEnabled()) {
			Logger.debug(logTag, "Publisher configuration not set for rewarding service");

			if (!rewardingServiceStarted) {
				ServiceConfig serviceConfig = new ServiceConfig();
				serviceConfig.setEnabled(false);
				serviceConfig.setAdvertisers(new Hashtable<String, ServiceConfig.RewardedAppConfig>());
				rewardingServiceStarted = true;

				Intent intent = new Intent(getContext(), RewardingService.class);
				intent.putExtra("com.cybeto.sdk.service.RewardingConfiguration", serviceConfig.toJsonString());
				try {
					getContext().startService(intent);
				} catch (SecurityException ex) {
					Logger.error(logTag, ex, "Failed to stop rewarding service");
					worker.postServiceFailed("Failed to stop rewarding service" + ex.getMessage());
				}

				// Clearing the flag means the next enabled start is treated as the first creation
				// and does not report a failure.
				getContext().getSharedPreferences("bee7RewardingServiceCreated", Context.MODE_PRIVATE).edit()
						.putBoolean("serviceCreated", false).commit();
			}
			return;
		}

		// Enabled path: copies identity, timing, notification, tracking and session settings into
		// the service config, which is serialized to JSON in the intent.
		ServiceConfig serviceConfig = new ServiceConfig();
		serviceConfig.setEnabled(true);
		serviceConfig.setTimeout(publisherConfiguration.getRewardingSvcTimeout());
		serviceConfig.setId(getContext().getPackageName());
		serviceConfig.setStartUri(publisherConfiguration.getStartUri() == null ? "" : publisherConfiguration
				.getStartUri().toString());
		serviceConfig.setNotificationsEnabled(publisherConfiguration.isRewardingSvcNotificationsEnabled());
		serviceConfig.setNotificationTimeout(publisherConfiguration.getNotificationTimeout());
		serviceConfig.setEnableTracking(publisherConfiguration.isConversionTrackingEnabled());
		serviceConfig.setApiKey(getApiKey());
		serviceConfig.setAdvertisingId(getAdvertisingId());
		serviceConfig.setUserAgent(worker.getSdkName());
		serviceConfig.setTestVendorId(getTestVendorId());
		serviceConfig.setTasksEnabled(publisherConfiguration.isRewardingSvcTasksEnabled());
		serviceConfig.setSessionEventEnabled(publisherConfiguration.getActiveEventGroups().contains
				(AbstractConfiguration.EventGroup.ADVERTISER_SESSION));
		serviceConfig.setClientServiceEventGroupEnabled(publisherConfiguration.getActiveEventGroups()
				.contains(AbstractConfiguration.EventGroup.CLIENT_SERVICE));
		serviceConfig.setPlatform(getPlatform());
		serviceConfig.setProxyEnabled(isProxyEnabled());
		serviceConfig.setSessionTracking(publisherConfiguration.isSessionTrackingEnabled());
		serviceConfig.setSessionTrackingApps(publisherConfiguration.getAdvertisersQuery().getAdvertisers());
		// the query interval is in seconds, the service expects milliseconds
		serviceConfig.setSessionTrackingRefresh(publisherConfiguration.getAdvertisersQuery().getRefreshIntervalSeconds() * 1000L);
		serviceConfig.setSessionTrackingMin(publisherConfiguration.getAdvertisersQuery().getMinSessionLength());
		serviceConfig.setSessionTrackingBlackList(publisherConfiguration.getAdvertisersQuery().getBlackList());
		serviceConfig.setRewardingFailedEventRetryInterval(publisherConfiguration
				.getRewardingFailedEventRetryInterval());
		serviceConfig.setStoreId(Utils.getStoreId(getContext()));
		serviceConfig.setExchangeRate(publisherConfiguration.getExchangeRate());

		// Without notification assets the texts are empty strings and sound, icons and color stay
		// at their defaults.
		PublisherConfiguration.NotificationAssets assets = publisherConfiguration.getNotificationAssets();
		if (assets == null) {
			serviceConfig.setShortTitle("");
			serviceConfig.setTitle("");
			serviceConfig.setText("");
		} else {
			serviceConfig.setShortTitle(assets.getLocalizedText(assets.getL10nShortTitles()));
			serviceConfig.setTitle(assets.getLocalizedText(assets.getL10nTitles()));
			serviceConfig.setText(assets.getLocalizedText(assets.getL10nTexts()));
			serviceConfig.setSound(assets.getSound());
			serviceConfig.setIcon(assets.getIcon());
			serviceConfig.setSmallIcon(assets.getSmallIcon());
			serviceConfig.setColor(assets.getColor());
		}

		// Only offers already connected or pending install are considered for service entries.
		Map<String, AppOffer> appOffers =
				appOffersModel.getCurrentAppOffers(AppOffersModel.AppOffersState.CONNECTED_AND_PENDING_INSTALL);
		Map<String, ServiceConfig.RewardedAppConfig> appConfig = new Hashtable<String, ServiceConfig
				.RewardedAppConfig>();
		Map<String, ServiceConfig.RewardedAppConfig> otherAdvertisersAppConfig = new Hashtable<String,
				ServiceConfig
				.RewardedAppConfig>();
		if (appOffers != null && !appOffers.isEmpty()) {
			for (AppOffer appOffer : appOffers.values()) {

				PublisherConfiguration.Advertiser advertiser = null;
				// Lookup order: installed advertisers, then expired ones, which replace an
				// installed match, then ad-unit offers only if nothing matched; across ad units a
				// later match replaces an earlier one, since the break leaves only the inner loop.
				for (PublisherConfiguration.Advertiser adv : publisherConfiguration.getInstalledAdvertisers()) {
					if (appOffer.getId().equals(adv.getApplicationId())) {
						advertiser = adv;
						break;
					}
				}

				for (PublisherConfiguration.Advertiser adv : publisherConfiguration
						.getExpiredAdvertisers()) {
					if (appOffer.getId().equals(adv.getApplicationId())) {
						advertiser = adv;
						break;
					}
				}

				if (advertiser == null) {
					for (PublisherConfiguration.AdUnitConfig adUnit : publisherConfiguration.getAdUnitsConfig()
							.values()) {
						for (PublisherConfiguration.Advertiser adv : adUnit.getOffers()) {
							if (appOffer.getId().equals(adv.getApplicationId())) {
								advertiser = adv;
								break;
							}
						}
					}
				}

				// Advertisers supporting click-service rewarding get a full entry with their value
				// and time limits and installed flag; with tracking on, uninstalled others get a
				// zeroed tracking entry; the rest go to the other-advertisers map. Offers with no
				// matching advertiser are left out.
				if (advertiser != null) {
					if (advertiser.isRewardStrategySupported(AbstractConfiguration.DeliveryMode
							.LOCAL_REWARDING_CLICK_SVC)) {
						ServiceConfig.RewardedAppConfig rewarding = new ServiceConfig.RewardedAppConfig(
								advertiser.getApplicationId(), advertiser.getSvcRewardMaxValue(),
								advertiser.getSvcRewardMinValue(), advertiser.getSvcRewardMaxTime(), advertiser
								.getSvcRewardMinTime(), Utils.isAppInstalled(getContext(), advertiser
								.getApplicationId()),
								rewardingServiceEnabled, false);
						appConfig.put(advertiser.getApplicationId(), rewarding);
						Logger.debug(logTag, "added advertiser to rewarding service: " + advertiser
								.getApplicationId());
					} else if (publisherConfiguration.isConversionTrackingEnabled()
							&& !Utils.isAppInstalled(getContext(), advertiser.getApplicationId())) {
						ServiceConfig.RewardedAppConfig rewarding = new ServiceConfig.RewardedAppConfig(
								advertiser.getApplicationId(), 0, 0, 0, 0, false, false, false);
						appConfig.put(advertiser.getApplicationId(), rewarding);
						Logger.debug(logTag, "added advertiser to rewarding service for tracking: " + advertiser
								.getApplicationId());
					} else {
						ServiceConfig.RewardedAppConfig rewarding = new ServiceConfig.RewardedAppConfig(
								advertiser.getApplicationId(), 0, 0, 0, 0, false, false, false);
						otherAdvertisersAppConfig.put(advertiser.getApplicationId(), rewarding);
						Logger.debug(logTag, "added other advertiser to rewarding service: " + advertiser
								.getApplicationId());
					}
				}
			}
		}

		// First start records the flag; on later starts, a service not found running is reported
		// to the worker as a creation failure, and the service is started anyway.
		boolean serviceCreated = getContext().getSharedPreferences("bee7RewardingServiceCreated", Context
				.MODE_PRIVATE).getBoolean("serviceCreated", false);

		if (!serviceCreated) {
			getContext().getSharedPreferences("bee7RewardingServiceCreated", Context.MODE_PRIVATE).edit()
					.putBoolean("serviceCreated",
							true).commit();
		} else if (!isRewardingServiceRunning()) {
			Logger.debug(logTag, "Rewarding service should already be created");
			worker.postServiceCreateFailed("Rewarding service should already be created");
		}

		serviceConfig.setAdvertisers(appConfig);
		serviceConfig.setOtherAdvertisers(otherAdvertisersAppConfig);

		// Every start sends the full config again, so the service always gets the latest
		// advertisers.
		try {
			Intent intent = new Intent(getContext(), RewardingService.class);
			Logger.debug(logTag, "Starting rewarding service");
			intent.putExtra("com.cybeto.sdk.service.RewardingConfiguration", serviceConfig.toJsonString());

			getContext().startService(intent);
		} catch (SecurityException ex) {
			Logger.error(logTag, ex, "Failed to start rewarding service");
			worker.postServiceFailed("Failed to start rewarding service" + ex.getMessage());
		} catch (Exception ex) {
			Logger.error(logTag, ex, "Failed to start rewarding service");
			worker.postServiceFailed("Failed to start rewarding service" + ex.getMessage());
		}
	}

	/**
	 * <p>Call this to check if {@link RewardingService} is running.</p>
	 *
	 * @return true if running or if it cannot be determined
	 */
	private boolean isRewardingServiceRunning() {
		// Treats unknown as running: a null service list or any exception returns true, and false
		// comes only when the list is read and has no RewardingService entry.
		try {
			ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(Integer.MAX_VALUE);
			if (list != null) {
				for (ActivityManager.RunningServiceInfo service : list) {
					if (RewardingService.class.getName().equals(service.service.getClassName())) {
						return true;
					}
				}
			} else {
				return true;
			}
		} catch (Exception ex) {
			Logger.debug(logTag, "Failed to query running services");
			return true;
		}
		return false;
	}

	/**
	 * <p>Schedule/reschedule service.</p>
	 */
	private void scheduleRewardingService() {
		// Clears notifications; no scheduling happens in this class.
		NotificationHelper.clearAllNotifications(getContext());
	}

	public void setOnOfferListener(OnOfferListener offerListener) {
		// Stored here too so later updateConfiguration calls pass the same listener to the model.
		this.offerListener = offerListener;
		if (appOffersModel != null) {
			appOffersModel.setOnOfferListener(offerListener);
		}
	}

	public PublisherConfiguration.BannerNotificationConfig getBannerNotificationConfig() {
		if (getConfig() != null) {
			return getConfig().getBannerNotificationConfig();
		}
		return null;
	}

	public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
		// Null when disabled, even if the model holds a value.
		if (isEnabled()) {
			return appOffersModel.getVideoPrequalGlobalConfig();
		} else {
			return null;
		}
	}

	/**
	 * Returns the ad unit configuration details
	 *
	 * @param adUnitId
	 * @return adUnitConfig if present, else null
	 */
	public PublisherConfiguration.AdUnitConfig getAdUnitConfig(String adUnitId) {
		// Null when there is no configuration, no ad-unit map, or no entry for the id.
		if (getConfig() != null && getConfig().getAdUnitsConfig() != null) {
			return getConfig().getAdUnitsConfig().get(adUnitId);
		}

		return null;
	}

	/**
	 * Saves timestamp when gamewall is opened
	 */
	public void saveGameWallOpenTimestamp() {
		Logger.debug(logTag, "saveGameWallOpenTimestamp");
		// A new helper is made on each call; the helper receives this publisher along with the
		// context.
		SharedPreferencesNotificationsHelper prefHelper = new SharedPreferencesNotificationsHelper(getContext(),
				this);
		prefHelper.saveGameWallOpenTimestamp();
	}

	/**
	 * Saves timestamp when app is opened
	 */
	public boolean saveAppStartTimestamp() {
		Logger.debug(logTag, "saveAppStartTimestamp");
		SharedPreferencesNotificationsHelper prefHelper = new SharedPreferencesNotificationsHelper(getContext(),
				this);
		return prefHelper.saveAppStartTimestamp();
	}

	/**
	 * Saves timestamp when gamewall close is called
	 */
	public void saveGameWallCloseTimestamp() {
		Logger.debug(logTag, "saveGameWallCloseTimestamp");
		// Skipped until a configuration exists, like saveAppCLoseTimestamp.
		if (getConfig() == null) {
			return;
		}

		SharedPreferencesNotificationsHelper prefHelper = new SharedPreferencesNotificationsHelper(getContext(),
				this);
		prefHelper.saveGameWallCloseTimestamp();
	}

	/**
	 * Saves timestamp when app close is called
	 */
	public void saveAppCLoseTimestamp() {
		Logger.debug(logTag, "saveAppCLoseTimestamp");
		if (getConfig() == null) {
			return;
		}
		SharedPreferencesNotificationsHelper prefHelper = new SharedPreferencesNotificationsHelper(getContext(),
				this);
		prefHelper.saveAppCLoseTimestamp();
	}

	/**
	 * Picks up to offerSize offers for a banner from the offers the game wall does not already
	 * show, in the order the preferences helper returns; with isVideoOffer only offers whose video
	 * can play are taken.
	 */
	public List<AppOffer> getNextOffersForBannerNotification(int offerSize, boolean isVideoOffer, int
			listViewSize, boolean isPortrait) {
		List<AppOffer> orderedAppOffers = getAppOffersModel().getCurrentOrderedAppOffers(AppOffersModel
				.AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL);
		orderedAppOffers = adjustShownOffers(orderedAppOffers, listViewSize, isPortrait);

		List<AppOffer> appOffersForBanner = new ArrayList<>();
		SharedPreferencesNotificationsHelper prefHelper = new SharedPreferencesNotificationsHelper(getContext(),
				this);
		List<AppOffer> sortedOffers = prefHelper.getOrderedOffers(orderedAppOffers);

		for (int i = 0; i < sortedOffers.size(); i++) {
			final AppOffer appOffer = sortedOffers.get(i);
			if (isVideoOffer) {
				if (Utils.canVideoBePlayed(getContext(), appOffer, getAppOffersModel()
						.getVideoPrequaificationlType())) {
					appOffersForBanner.add(sortedOffers.get(i));
				}
			} else {
				appOffersForBanner.add(appOffer);
			}

			// Stops as soon as enough offers are collected; fewer are returned if the list runs
			// out.
			if (appOffersForBanner.size() >= offerSize) {
				break;
			}
		}

		return appOffersForBanner;
	}

	/**
	 * Drops the offers the current game-wall layout already shows from the front of the list.
	 * Banner and video units count one each, a list unit counts listViewSize. Landscape uses only
	 * the LANDSCAPE_LEFT layout; a missing layout counts zero.
	 */
	private List<AppOffer> adjustShownOffers(List<AppOffer> orderedAppOffers, int listViewSize, boolean
			isPortrait) {

		// Count the offers shown by the game wall layout

		Map<GameWallConfiguration.LayoutType, List<GameWallConfiguration.UnitType>> layoutUnitTypeMap = getAppOffersModel()
				.getLayoutUnitTypeMap();

		int numberOfShownOffers = 0;

		if (isPortrait && layoutUnitTypeMap != null && layoutUnitTypeMap.get(GameWallConfiguration.LayoutType
				.PORTRAIT) != null) {

			List<GameWallConfiguration.UnitType> unitTypes = layoutUnitTypeMap.get(GameWallConfiguration
					.LayoutType
					.PORTRAIT);
			for (GameWallConfiguration.UnitType unitType : unitTypes) {
				if (unitType == GameWallConfiguration.UnitType.OFFER_BANNER) {
					numberOfShownOffers = numberOfShownOffers + 1;
				} else if (unitType == GameWallConfiguration.UnitType.OFFER_LIST) {
					numberOfShownOffers = numberOfShownOffers + listViewSize;
				} else if (unitType == GameWallConfiguration.UnitType.OFFER_VIDEO) {
					numberOfShownOffers = numberOfShownOffers + 1;
				}
			}
		} else if (!isPortrait && layoutUnitTypeMap != null && layoutUnitTypeMap.containsKey
				(GameWallConfiguration.LayoutType.LANDSCAPE_LEFT)) {

			List<GameWallConfiguration.UnitType> unitTypes =
					layoutUnitTypeMap.get(GameWallConfiguration.LayoutType.LANDSCAPE_LEFT);
			for (GameWallConfiguration.UnitType unitType : unitTypes) {
				if (unitType == GameWallConfiguration.UnitType.OFFER_BANNER) {
					numberOfShownOffers = numberOfShownOffers + 1;
				} else if (unitType == GameWallConfiguration.UnitType.OFFER_LIST) {
					numberOfShownOffers = numberOfShownOffers + listViewSize;
				} else if (unitType == GameWallConfiguration.UnitType.OFFER_VIDEO) {
					numberOfShownOffers = numberOfShownOffers + 1;
				}

			}
		}
		Logger.debug(logTag, "numberOfShownOffers " + numberOfShownOffers + " " + orderedAppOffers.size());

		// Example: banner, list and video units with listViewSize 4 count 6, so 10 offers become
		// the last 4; with 6 or fewer offers the list is returned unchanged.
		if ((orderedAppOffers.size() > numberOfShownOffers)) {
			orderedAppOffers = orderedAppOffers.subList(numberOfShownOffers, (orderedAppOffers.size()));
		}

		Logger.debug(logTag, "numberOfShownOffers " + numberOfShownOffers + " " + orderedAppOffers.size());
		return orderedAppOffers;
	}

	@Override
	public void onBannerNotificationEvent(int eventOriginLayout, int layoutDisplayed, int bannerEvent) {
		if (!isEnabled()) {
			return;
		}

		Logger.debug(logTag, "Received banner notification event");
		// Codes 0 to 4 are logged as show, click, close, dismiss and timeout; every code,
		// including unknown ones, is then forwarded to the worker.
		switch (bannerEvent) {
			case 0:
				Logger.debug(logTag, "BannerNotification Show    : " + eventOriginLayout + " " + layoutDisplayed);
				break;
			case 1:
				Logger.debug(logTag, "BannerNotification Click   : " + eventOriginLayout + " " + layoutDisplayed);
				break;
			case 2:
				Logger.debug(logTag, "BannerNotification Close   : " + eventOriginLayout + " " + layoutDisplayed);
				break;
			case 3:
				Logger.debug(logTag, "BannerNotification Dismiss : " + eventOriginLayout + " " + layoutDisplayed);
				break;
			case 4:
				Logger.debug(logTag, "BannerNotificationTimeout : " + eventOriginLayout + " " + layoutDisplayed);
				break;
			default:
				break;
		}
		worker.postBannerNotificationEvent(eventOriginLayout, layoutDisplayed, bannerEvent);
	}

	@Override
	public void forceRefresheConfiguration(final TaskFeedback<Boolean> feedback) {
		// The backend addresses are read again before the forced fetch. Enable listeners are notified on
		// both finish and error, whether or not the state changed.
		worker.resetServerClient();
		// Goes through the forced fetch path, so a pending start is completed or failed by this
		// fetch as well.
		fetchConfigIfNeeded(true, new TaskFeedback<Boolean>() {
			@Override
			public void onStart() {
				if (feedback != null) {
					feedback.onStart();
				}
			}

			@Override
			public void onCancel() {
				if (feedback != null) {
					feedback.onCancel();
				}
			}

			@Override
			public void onResults(Boolean result) {
				if (feedback != null) {
					feedback.onResults(result);
				}
			}

			@Override
			public void onFinish(Boolean result) {
				notifyEnableListeners();
				if (feedback != null) {
					feedback.onFinish(result);
				}
			}

			@Override
			public void onError(Exception e) {
				notifyEnableListeners();
				if (feedback != null) {
					feedback.onError(e);
				}
			}
		});
	}

	private void storePendingRewards(RewardCollection rewards) {
		// Stores only when the configuration enables pending rewards; each reward is kept under
		// its pending id, so storing the same id again overwrites the entry.
		if (getConfig() != null && getConfig().isPendingNBREnabled() && rewards != null && !rewards.isEmpty()) {
			try {
				for (Reward reward : rewards) {
					Logger.debug(logTag, "store pending {0}", reward.getPending());
					final String encoded = encodeReward(reward);
					if (Utils.hasText(encoded)) {
						getContext().getSharedPreferences("bee7PendingNBR", Context.MODE_PRIVATE)
								.edit().putString(reward.getPending(), encoded).commit();
					}
				}
			} catch (Exception e) {
				Logger.debug(logTag, e, "storePendingRewards");
			}
		}
	}

	/**
	 * Returns all stored rewards whose signature checks out and which are not marked notified;
	 * null when nothing is stored. Entries that fail to decode are skipped one by one.
	 */
	private RewardCollection loadPendingRewards() {
		Map<String, ?> allPending =
				getContext().getSharedPreferences("bee7PendingNBR", Context.MODE_PRIVATE).getAll();
		if (allPending != null && !allPending.isEmpty()) {
			final List<Reward> rewards = new ArrayList<Reward>();

			for (Map.Entry<String, ?> entry : allPending.entrySet()) {
				try {
					final Reward reward = decodeReward((String) entry.getValue());
					if (reward != null && !getContext().getSharedPreferences("bee7NotifiedNBR", Context
							.MODE_PRIVATE).contains(reward.getPending())) {
						Logger.debug(logTag, "Loaded pending {0}", reward.getPending());
						rewards.add(reward);
					}
				} catch (Exception e) {
					Logger.debug(logTag, e, "Failed to load pending reward");
				}
			}

			return new RewardCollection(rewards);
		}

		return null;
	}

	/**
	 * Removes the stored entry and marks the id as notified, so loadPendingRewards skips it even
	 * if a copy is stored again later.
	 */
	public void removePendingReward(String pending) {
		if (Utils.hasText(pending)) {
			getContext().getSharedPreferences("bee7PendingNBR", Context.MODE_PRIVATE).edit()
					.remove(pending).commit();
			getContext().getSharedPreferences("bee7NotifiedNBR", Context.MODE_PRIVATE).edit()
					.putBoolean(pending, true).commit();
		}
	}

	/**
	 * Adds a SHA-1 signature over app id, API key, pending id, points and currency amount to the
	 * reward JSON, then Base64-encodes the whole; returns an empty string on failure, which
	 * storePendingRewards skips.
	 */
	String encodeReward(Reward reward) {
		try {
			final JSONObject json = reward.toJson();
			json.put("signature", Utils.encodeToSha1(reward.getAppId() + getApiKey() + reward.getPending() +
					+reward.getBee7Points() + reward.getVirtualCurrencyAmount()));
			return Utils.encodeToBase64(json.toString());
		} catch (Exception e) {
			Logger.debug(logTag, e, "Failed to encode pending");
		}

		return "";
	}

	Reward decodeReward(String encoded) {
		try {
			final String decoded = Utils.decodeFromBase64(encoded);
			final JSONObject object = new JSONObject(decoded);
			// Recomputes the signature from the decoded fields and the current API key; a
			// mismatch, for example after the API key changes, makes the entry undecodable and
			// null is returned.
			final String sha1 = Utils.encodeToSha1(object.optString("appId") + getApiKey() + object.optString
					("pendingId") +
					object.optInt("bee7Points", 0) + object.optInt("virtualCurrencyAmount", 0));

			if (!sha1.equals(object.optString("signature", ""))) {
				return null;
			}

			return new Reward(object.toString());
		} catch (Exception e) {
			Logger.debug(logTag, e, "Failed to decode pending");
		}

		return null;
	}

	/**
	 * Picks video offers for an ad unit. The feedback gets onCancel if disabled, if video cannot
	 * play, if there is no config or video cap for the unit, or if no offers exist; otherwise
	 * onStart and then onFinish with the possibly empty list.
	 */
	public void postLoadVideoAdUnit(String adUnitId, int totalDailyCap, Map<String, Integer> dailyOfferCaps,
			boolean isTest, final TaskFeedback<List<AppOffer>> feedback) {
		if (!isEnabled()) {
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}

		if (feedback != null) {
			feedback.onStart();
		}

		if (!Utils.isHardwareVideoCapable() || SharedPreferencesHelper.isVideoDisabled(getContext())) {
			Logger.debug(logTag, "Hardware not video capable");
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}

		if (getConfig().getAdUnitsConfig() == null) {
			Logger.debug(logTag, "Configurations not available");
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}

		PublisherConfiguration.AdUnitConfig adUnit = getConfig().getAdUnitsConfig().get(adUnitId);
		if (adUnit == null) {
			Logger.debug(logTag, "Configuration not available");
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}

		// The ad unit's config is cast to the video type, so this path expects a video ad unit id.
		PublisherConfiguration.VideoAdUnitConfig videoConfig = (PublisherConfiguration.VideoAdUnitConfig)
				adUnit.getConfig();
		// The total daily cap is skipped in test mode; for example 10 plays against a cap of 10
		// cancels unless isTest.
		if (totalDailyCap >= videoConfig.getTotalDailyCap() && !isTest) {
			Logger.debug(logTag, "Total daily cap reached {0}", totalDailyCap);
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}

		List<AppOffer> appOffers = appOffersModel.getCurrentOrderedAppOffers(AppOffersModel.AppOffersState
				.NOT_CONNECTED_AND_PENDING_INSTALL, adUnitId);
		if (appOffers == null || appOffers.isEmpty()) {
			Logger.debug(logTag, "Offers not available");
			if (feedback != null) {
				feedback.onCancel();
			}
			return;
		}

		List<AppOffer> offers = new ArrayList<>(appOffers.size());

		// in test mode a second pass without the per-offer caps runs when the first finds nothing
		boolean validateDailyCaps = true;
		// The first pass applies per-offer caps; a second pass, run only in test mode when the
		// first found nothing, ignores them because the increment clears validateDailyCaps.
		for (int i = 0; i < 1 || (i < 2 && offers.isEmpty() && isTest); i++, validateDailyCaps = false) {
			for (AppOffer appOffer : appOffers) {
				// Offers without a video URL are never added, in either pass.
				if (!Utils.hasText(appOffer.getVideoUrl())) {
					Logger.debug(logTag, "Not video offer {0}", appOffer.getId());
					continue;
				}

				if (dailyOfferCaps != null && !dailyOfferCaps.isEmpty()) {
					if (dailyOfferCaps.containsKey(appOffer.getId()) && validateDailyCaps) {
						// An offer is skipped once its count reaches the per-offer daily cap, for
						// example 3 plays with a cap of 3.
						if (dailyOfferCaps.get(appOffer.getId()) >= videoConfig.getOfferDailyCap()) {
							Logger.debug(logTag, "Reached daily cap for {0} {1}", appOffer.getId(),
									dailyOfferCaps.get
											(appOffer.getId()));
							continue;
						}
					}
				}

				Logger.debug(logTag, "Added valid video offer {0}", appOffer.getId());
				offers.add(appOffer);
			}
		}

		if (feedback != null) {
			feedback.onFinish(offers);
		}
	}

	public void forceSendEvents() {
		// Does nothing before start creates a worker or while disabled.
		if (!isEnabled() || worker == null) {
			return;
		}

		Logger.debug(logTag, "Force send events to BE");
		worker.refreshIfChanged(true);
	}
}
