/*
 * Holds one advertiser app offer: its texts with per-language variants, icon URLs, display flags,
 * ranking score and frequency-capping data taken from an optional
 * PublisherConfiguration.Advertiser. The package-private constructor builds it. applyChanges later
 * merges a fresh set of the same values and reports whether anything changed, and updateScore
 * stores impression data and derives the adjusted score. The localized getters pick the entry for
 * the current language code and fall back to the default text. isValid decides whether the offer
 * can still be used, toJson serialises it, and getDefaultIconBitmap loads a placeholder icon from
 * a disk cache or the network on a worker thread and delivers the Bitmap on the main thread.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;

import com.cybeto.sdk.common.util.IconCacheUtils;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.SharedPreferencesHistoryHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an advertiser app offer
 * 
 */
public final class AppOfferImpl implements AppOffer {

    private String id;
    private long campaignId;
    private String name;
    private Map<String, String> l10nNames;
    private String shortName;
    private Map<String, String> l10nShortNames;
    private String description;
    private Map<String, String> l10nDescriptions;
    /**
     * Icon URLs keyed by "small" and "large", the keys that getIconUrl maps IconUrlSize to;
     * isValid rejects the offer when this map is null or empty.
     */
    private Map<String, URL> sizeIconUrls;
    private int priority;
    /**
     * Base ranking score from the configuration, or 1.0 without one; adjScore is this score times
     * impProb and is computed only in updateScore.
     */
    private double score;
    private double adjScore;
    /**
     * Impression count and probability passed to updateScore; they start at 0 and 1.0 and are only
     * stored and returned through getters.
     */
    private int impCnt;
    private double impProb;
    private FrequencyCappingConfiguration.OfferType offerType;
    /**
     * Per-impression probabilities read by getFreqCapProbImpForIdx with 1-based indices; null when
     * there is no configuration.
     */
    private List<Double> freqCapProbs;
    private State state;
    private boolean showGameWallTitle;
    /**
     * Limit checked by isValid against the caller's current time; a value of 0 or less means the
     * offer does not expire.
     */
    private long clickExpirationTime;
    /**
     * Placeholder icon URLs under the same "small" and "large" keys, chosen once in the
     * constructor and read by getDefaultIconBitmap.
     */
    private Map<String, URL> defaultIconUrls;
    private boolean showUserRatings;
    private double userRating;
    private boolean hidden;
    private boolean testMode;
    private boolean showVideoButton;
    private String videoUrl;
    private String creativeUrl;
    private int videoReward;
    
    /**
     * Source of score, freqCapProbs, offerType and testMode; both the constructor and applyChanges
     * re-derive those four fields from it and use defaults when it is null.
     */
    private PublisherConfiguration.Advertiser configuration;

    private static final String DEFAULT_SMALL_ICON_URL = "https://storage.example/gamewall.default.icon/icon120.png";
    private static final String DEFAULT_LARGE_ICON_URL = "https://storage.example/gamewall.default.icon/icon240.png";

    /**
     * Alternative placeholder icon locations, used instead of the defaults when
     * SharedPreferencesHelper reports the HTTP fallback URL as enabled.
     */
    private static final String FALLBACK_SMALL_ICON_URL = "http://stg-proxy.example/gamewall.default.icon/icon120.png";
    private static final String FALLBACK_LARGE_ICON_URL = "http://stg-proxy.example/gamewall.default.icon/icon240.png";

    /**
     * Subdirectory of the app's cache directory where fetchDefaultIcon keeps placeholder icons.
     */
    private static final String IMAGE_CACHE_DIR_NAME = ".Bee7PublisherImgCache";

    /**
     * Stores the values as given, assigning the maps without copying them, so later changes a
     * caller makes to those maps show through this offer. The context is used only to choose
     * between the default and fallback icon URLs.
     */
    AppOfferImpl(String id, long campaignId, String name, Map<String, String> l10nNames, String shortName, Map<String, String> l10nShortNames,
                 String description, Map<String, String> l10nDescriptions, Map<String, URL> sizeIconUrls, int priority,
                 State state, boolean showGWTitle, long clickExpirationTime, boolean showVideoButton,
                 String videoUrl, String creativeUrl, int videoReward, boolean showUserRatings, double userRatings,
                 boolean hidden, PublisherConfiguration.Advertiser configuration, Context context) {
        super();
        this.id = id;
        this.campaignId = campaignId;
        this.name = name;
        this.l10nNames = l10nNames;
        this.shortName = shortName;
        this.l10nShortNames = l10nShortNames;
        this.description = description;
        this.l10nDescriptions = l10nDescriptions;
        this.sizeIconUrls = sizeIconUrls;
        this.priority = priority;
        this.state = state;
        this.showGameWallTitle = showGWTitle;
        this.clickExpirationTime = clickExpirationTime;
        this.showVideoButton = showVideoButton;
        this.videoUrl = videoUrl;
        this.creativeUrl = creativeUrl;
        this.videoReward = videoReward;
        this.showUserRatings = showUserRatings;
        this.hidden = hidden;
        this.userRating = userRatings;
        this.defaultIconUrls = new HashMap<String, URL>();
        try {
            // The choice between default and fallback URLs is made only here; applyChanges does
            // not touch defaultIconUrls, so a later change to the preference affects only offers
            // built afterwards.
            if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
                this.defaultIconUrls.put("small", new URL(FALLBACK_SMALL_ICON_URL));
                this.defaultIconUrls.put("large", new URL(FALLBACK_LARGE_ICON_URL));
            } else {
                this.defaultIconUrls.put("small", new URL(DEFAULT_SMALL_ICON_URL));
                this.defaultIconUrls.put("large", new URL(DEFAULT_LARGE_ICON_URL));
            }
        } catch (MalformedURLException e) {
            // do nothing
        }
        this.configuration = configuration;
        // Without a configuration the offer gets score 1.0, no frequency-cap list, the REGULAR
        // offer type and test mode off.
        this.score = this.configuration != null ? this.configuration.getScore() : 1.0;
        this.freqCapProbs = this.configuration != null ? this.configuration.getFreqCapProbImp() : null;
        this.offerType = this.configuration != null ? this.configuration.getOfferType() : FrequencyCappingConfiguration.OfferType.REGULAR;
        // A new offer starts at zero impressions with probability 1.0; adjScore keeps its default
        // of 0 until updateScore first runs.
        this.impCnt = 0;
        this.impProb = 1.0;
        this.testMode = this.configuration != null && this.configuration.isTestMode();
    }

    /**
     * Allows to apply changes based on passed parameters.
     *
     * @return true - if anything changed
     */
    boolean applyChanges(String name, Map<String, String> l10nNames, String shortName, Map<String, String> l10nShortNames, String description,
                         Map<String, String> l10nDescriptions, Map<String, URL> sizeIconUrls, int priority, State state, boolean showGWTitle,
                         long clickExpirationTime, boolean showVideoButton, String videoUrl, String creativeUrl, int videoReward,
                         boolean showUserRatings, double userRating, boolean hidden, PublisherConfiguration.Advertiser configuration) {
        // Each field is replaced only when the new value differs. name, shortName and description
        // are compared by calling equals on the current value, so those current values must be
        // non-null here.
        boolean changed = false;

        if (!this.name.equals(name)) {
            this.name = name;
            changed = true;
        }
        // Taken together, the three branches replace the map when exactly one side is null or when
        // both are non-null and unequal by Map.equals; two nulls leave it as it is. The same
        // pattern repeats for the other three maps.
        if (this.l10nNames == null && l10nNames != null) {
            this.l10nNames = l10nNames;
            changed = true;
        } else if (this.l10nNames != null && l10nNames == null) {
            this.l10nNames = l10nNames;
            changed = true;
        } else if (this.l10nNames != null && l10nNames != null && !this.l10nNames.equals(l10nNames)) {
            this.l10nNames = l10nNames;
            changed = true;
        }
        if (!this.shortName.equals(shortName)) {
            this.shortName = shortName;
            changed = true;
        }
        if (this.l10nShortNames == null && l10nShortNames != null) {
            this.l10nShortNames = l10nShortNames;
            changed = true;
        } else if (this.l10nShortNames != null && l10nShortNames == null) {
            this.l10nShortNames = l10nShortNames;
            changed = true;
        } else if (this.l10nShortNames != null && l10nShortNames != null && !this.l10nShortNames.equals(l10nShortNames)) {
            this.l10nShortNames = l10nShortNames;
            changed = true;
        }
        if (!this.description.equals(description)) {
            this.description = description;
            changed = true;
        }
        if (this.l10nDescriptions == null && l10nDescriptions != null) {
            this.l10nDescriptions = l10nDescriptions;
            changed = true;
        } else if (this.l10nDescriptions != null && l10nDescriptions == null) {
            this.l10nDescriptions = l10nDescriptions;
            changed = true;
        } else if (this.l10nDescriptions != null && l10nDescriptions != null && !this.l10nDescriptions.equals(l10nDescriptions)) {
            this.l10nDescriptions = l10nDescriptions;
            changed = true;
        }
        if (this.sizeIconUrls == null && sizeIconUrls != null) {
            this.sizeIconUrls = sizeIconUrls;
            changed = true;
        } else if (this.sizeIconUrls != null && sizeIconUrls == null) {
            this.sizeIconUrls = sizeIconUrls;
            changed = true;
        } else if (this.sizeIconUrls != null && sizeIconUrls != null && !this.sizeIconUrls.equals(sizeIconUrls)) {
            this.sizeIconUrls = sizeIconUrls;
            changed = true;
        }
        // Priority and state go through setPriority and updateState rather than the fields;
        // updateState itself returns whether the state differed.
        if (this.getPriority() != priority) {
            this.setPriority(priority);
            changed = true;
        }
        if (this.updateState(state)) {
            changed = true;
        }
        if (this.showGameWallTitle != showGWTitle) {
            this.showGameWallTitle = showGWTitle;
            changed = true;
        }
        // The expiration time is always overwritten but never counts as a change.
        this.clickExpirationTime = clickExpirationTime;
        if (this.showVideoButton != showVideoButton) {
            this.showVideoButton = showVideoButton;
            changed = true;
        }
        // URLs are compared ignoring case, so a new value that differs only in letter case keeps
        // the old string and reports no change. A non-null old URL replaced by null counts as a
        // change, while null to null does not.
        if (this.videoUrl == null && videoUrl != null) {
            this.videoUrl = videoUrl;
            changed = true;
        } else if (this.videoUrl != null && !this.videoUrl.equalsIgnoreCase(videoUrl)) {
            this.videoUrl = videoUrl;
            changed = true;
        }
        if (this.creativeUrl == null && creativeUrl != null) {
            this.creativeUrl = creativeUrl;
            changed = true;
        } else if (this.creativeUrl != null && !this.creativeUrl.equalsIgnoreCase(creativeUrl)) {
            this.creativeUrl = creativeUrl;
            changed = true;
        }
        if (this.videoReward != videoReward) {
            this.videoReward = videoReward;
            changed = true;
        }
        if (this.showUserRatings != showUserRatings) {
            this.showUserRatings = showUserRatings;
            changed = true;
        }
        if (this.userRating != userRating) {
            this.userRating = userRating;
            changed = true;
        }
        if (this.hidden != hidden) {
            this.hidden = hidden;
            changed = true;
        }
        // The configuration and the score, freqCapProbs and offerType derived from it are
        // refreshed without affecting the result; only a flip of test mode counts as a change
        // here. adjScore keeps its last value until updateScore runs again.
        this.configuration = configuration;
        this.score = this.configuration != null ? this.configuration.getScore() : 1.0;
        this.freqCapProbs = this.configuration != null ? this.configuration.getFreqCapProbImp() : null;
        this.offerType = this.configuration != null ? this.configuration.getOfferType() : FrequencyCappingConfiguration.OfferType.REGULAR;
        if (this.testMode != (this.configuration != null && this.configuration.isTestMode())) {
            this.testMode = this.configuration != null && this.configuration.isTestMode();
            changed = true;
        }

        return changed;
    }

    /**
     * Allows to update state of Offer
     *
     * @return true - if state changed
     */
    boolean updateState(State state) {
        // Compares by reference with ==, so passing the state the offer already holds, including
        // null when it holds null, returns false and leaves it unchanged.
        if (this.getState() == state) {
            return false;
        }
        this.setState(state);
        return true;
    }

    /**
     * Stores the impression data and derives adjScore = score * impProb; for example, score 2.0
     * and impProb 0.25 give 0.5. impCnt plays no part in the product.
     */
    public void updateScore(int impCnt, double impProb) {
        this.impCnt = impCnt;
        this.impProb = impProb;
        this.adjScore = this.score * this.impProb;
    }

    @Override
    public boolean showUserRatings() {
        // Both the configuration's showUserRatings flag and a rating above 0 are needed.
        return this.showUserRatings && (this.userRating > 0.);
    }

    @Override
    public double getUserRating() {
        return this.userRating;
    }

    @Override
    public boolean getTestMode() {
        return this.testMode;
    }

    @Override
    public String getId() {
        return id;
    }

    void setId(String id) {
        this.id = id;
    }

    @Override
    public long getCampaignId() {
        return campaignId;
    }

    @Override
    public String getLocalizedName() {
        // Looks up the entry for Utils.getLanguageCode() and falls back to the default name when
        // there is no map or no entry for that code; the short-name and description getters below
        // follow the same rule.
        if (l10nNames == null) {
            return this.name;
        } else {
            String name = l10nNames.get(Utils.getLanguageCode());
            if (name == null) {
                return this.name;
            } else {
                return name;
            }
        }
    }

    @Override
    public String getLocalizedShortName() {
        if (l10nShortNames == null) {
            return this.shortName;
        } else {
            String shortName = l10nShortNames.get(Utils.getLanguageCode());
            if (shortName == null) {
                return this.shortName;
            } else {
                return shortName;
            }
        }
    }

    @Override
    public String getLocalizedDescription() {
        if (l10nDescriptions == null) {
            return this.description;
        } else {
            String description = l10nDescriptions.get(Utils.getLanguageCode());
            if (description == null) {
                return this.description;
            } else {
                return description;
            }
        }
    }

    @Override
    public URL getIconUrl(IconUrlSize size) {
        // Returns null when there is no URL map or the size is neither SMALL nor LARGE; otherwise
        // it returns the map entry, which is itself null if that key is absent.
        if (sizeIconUrls == null) {
            return null;
        } else {
            String sizeStr = null;
            switch (size) {
                case SMALL:
                    sizeStr = "small";
                    break;
                case LARGE:
                    sizeStr = "large";
                    break;
                default:
                    return null;
            }
            return sizeIconUrls.get(sizeStr);
        }
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public double getScore() {
        return score;
    }

    @Override
    public double getAdjScore() {
        return adjScore;
    }

    @Override
    public int getImpCnt() {
        return impCnt;
    }

    @Override
    public double getImpProb() {
        return impProb;
    }

    @Override
    public FrequencyCappingConfiguration.OfferType getOfferType() {
        return offerType;
    }

    @Override
    public double getFreqCapProbImpForIdx(int impIdx) {
        // Indices start at 1. With freqCapProbs [0.9, 0.5], index 1 gives 0.9 and index 2 gives
        // 0.5. Index 5 also gives 0.5, because the last value repeats past the end. Index 0 or a
        // negative index gives 1.0, as does a null or empty list.
        if (impIdx <= 0 || freqCapProbs == null || freqCapProbs.isEmpty()) {
            return 1.;
        } else if (freqCapProbs.size() >= impIdx) {
            return freqCapProbs.get(impIdx - 1);
        } else {
            return freqCapProbs.get(freqCapProbs.size() - 1);
        }
    }

    @Override
    public State getState() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    @Override
    public boolean isShowGameWallTitle() {
        return showGameWallTitle;
    }

    public long getClickExpirationTime() {
        return clickExpirationTime;
    }

    public boolean isValid(long currentTime) {
        // An offer without icons, id, name or state is invalid whatever the time.
        if (sizeIconUrls == null || sizeIconUrls.isEmpty() ||
                TextUtils.isEmpty(id) ||
                TextUtils.isEmpty(name) ||
                state == null) {
            return false;
        }
        // Offers in the CONNECTED state, and offers with no positive expiration time, stay valid.
        // Otherwise the current time must be strictly earlier: with expiration 1000, time 999 is
        // valid and time 1000 is not.
        if (state == State.CONNECTED || clickExpirationTime <= 0) {
            return true;
        }
        return clickExpirationTime > currentTime;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Optional maps are written only when non-empty, and the user rating goes under the key
        // "userRatings", the same label toString uses.
        try {
            json.put("id", getId());
            json.put("campaignId", getCampaignId());
            json.put("name", name);
            if (l10nNames != null && !l10nNames.isEmpty()) {
                json.put("l10nNames", new JSONObject(l10nNames));
            }
            json.put("shortName", shortName);
            if (l10nShortNames != null && !l10nShortNames.isEmpty()) {
                json.put("l10nShortNames", new JSONObject(l10nShortNames));
            }
            json.put("description", description);
            if (l10nDescriptions != null && !l10nDescriptions.isEmpty()) {
                json.put("l10nDescriptions", new JSONObject(l10nDescriptions));
            }
            if (sizeIconUrls != null && !sizeIconUrls.isEmpty()) {
                json.put("sizeIconUrls", new JSONObject(sizeIconUrls));
            }
            json.put("priority", getPriority());
            json.put("state", getState());
            json.put("showGameWallTitle", isShowGameWallTitle());
            json.put("clickExpirationTime", getClickExpirationTime());
            json.put("showVideoButton", showVideoButton);
            // org.json's put with a null value removes the key, so a null videoUrl or creativeUrl
            // is left out of the output.
            json.put("videoUrl", videoUrl);
            json.put("creativeUrl", creativeUrl);
            json.put("videoReward", videoReward);
            json.put("showUserRatings", showUserRatings);
            json.put("userRatings", userRating);
            json.put("hidden", hidden);
            json.put("testMode", testMode);
        } catch (JSONException e) {
            throw new InternalError("Got impossible JSONException");
        }
        return json;
    }

    @Override
    public boolean isInnerApp() {
        // Advertiser offers are never inner apps, and startInnerApp below does nothing for them.
        return false;
    }

    @Override
    public void startInnerApp() {

    }

    @Override
    public void getDefaultIconBitmap(final Context context, final IconUrlSize size,
            final AppOfferDefaultIconListener  listener) {
        // A missing listener throws at once. A missing context or icon map instead reports null
        // synchronously on the calling thread, not through the main thread.
        if (listener == null) {
            throw new RuntimeException("AppOfferDefaultIconListener should not be null");
        }
        if(defaultIconUrls == null || context == null) {
            listener.onDefaultIcon(null);
            return;
        }
        fetchDefaultIcon(context, size, listener, defaultIconUrls);
    }

    protected void fetchDefaultIcon(final Context context, final IconUrlSize size, final AppOfferDefaultIconListener listener,
                                    final Map<String, URL> map) {
        // Repeats the null checks for callers that pass their own map, and a null listener here
        // simply means every callback is skipped.
        if (map == null || context == null) {
            if (listener != null) {
                listener.onDefaultIcon(null);
            }
            return;
        }

        // Handler on the main looper: the lookup and download run on the new thread, while results
        // posted through this handler run on the UI thread.
        final Handler handler = new Handler(context.getMainLooper());
        // Target size is 160 density-independent pixels converted to pixels, e.g. 320 at density
        // 2.0, passed to decodeBitmap for both cached and downloaded bytes.
        final int iconSizePx = (int) (160 * context.getResources().getDisplayMetrics().density);

        // Every return path of this worker hands one callback to the UI thread, carrying either a
        // Bitmap or null.
        new Thread(new Runnable() {
            @Override public void run() {
                String sizeStr = null;
                switch (size) {
                case SMALL:
                    sizeStr = "small";
                    break;
                case LARGE:
                    sizeStr = "large";
                    break;
                // These two early exits deliver null through runOnUiThread, treating the context
                // as an Activity, while the later results go through the main-looper handler.
                default:
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDefaultIcon(null);
                            }
                        }
                    });
                    return;
                }

                // Same "small" and "large" keys that the constructor used when filling
                // defaultIconUrls.
                final URL iconUrl = map.get(sizeStr);
                if (iconUrl == null) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDefaultIcon(null);
                            }
                        }
                    });
                    return;
                }

                // Check if we have the appropriate image in the cache.
                File cacheDir = new File(context.getCacheDir(), IMAGE_CACHE_DIR_NAME);
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // The cache file name is derived from the URL string, so each distinct icon URL
                // gets its own file and a changed URL leads to a fresh download.
                File cacheFile = new File(cacheDir, IconCacheUtils.getCacheFileName(iconUrl.toString()));

                byte[] icon = IconCacheUtils.readFile(cacheFile);

                // A null read means no cached copy was available, which sends control straight to
                // the download.
                if (icon != null) {
                    try {
                        // Try to construct the Bitmap
                        final Bitmap bitmap = IconCacheUtils.decodeBitmap(icon, iconSizePx, context);
                        if (bitmap != null) {
                            // Return it in the callback
                            handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null) {
                                            listener.onDefaultIcon(bitmap);
                                        }
                                    }
                                });
                            // Exit this method.
                            return;
                        }
                        // The cached icon could not be used, so delete it.
                        IconCacheUtils.deleteCachedFile(cacheDir, iconUrl);
                    } catch (OutOfMemoryError e) {
                        // An OutOfMemoryError is only logged and leaves the cached file in place,
                        // whereas any other failure also deletes it; both cases fall through to
                        // the download.
                        Logger.error(AppOfferImpl.class.getSimpleName(), e, "Failed to get bitmap ", iconUrl);
                    } catch (Throwable t) {
                        Logger.error(AppOfferImpl.class.getSimpleName(), t, "Failed to get bitmap ", iconUrl);
                        IconCacheUtils.deleteCachedFile(cacheDir, iconUrl);
                    }
                }

                // No usable cached icon, so go and download the icon.
                Logger.debug(AppOfferImpl.class.getSimpleName(), "Downloading icon started: ", iconUrl);

                // The downloaded bytes are written to the cache before decoding, so a later call
                // can read them without the network.
                final byte[] iconBytes = IconCacheUtils.downloadBytes(iconUrl);
                if (iconBytes != null) {
                    IconCacheUtils.saveToCache(cacheDir, iconBytes, iconUrl);

                    final Bitmap bitmap = IconCacheUtils.decodeBitmap(iconBytes, iconSizePx, context);
                    if (bitmap != null) {
                        // Return it in the callback
                        handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onDefaultIcon(bitmap);
                                    }
                                }
                            });
                        // Exit this method.
                        return;
                    }
                    // The downloaded bytes stay cached even though no bitmap was made.
                } else {
                    Logger.error(AppOfferImpl.class.getSimpleName(), "Can't get icon ", iconUrl);
                }

                // Reached when the download returned null or its bytes did not decode; the
                // listener gets null on the main thread.
                handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDefaultIcon(null);
                            }
                        }
                    });
            }
        }).start();
    }

    @Override
    public Drawable getIconDrawable() {
        // This method is unsupported for advertiser offers.
        return null;
    }

    @Override
    public boolean showVideoButton() {
        return showVideoButton;
    }

    @Override
    public String getVideoUrl() {
        return videoUrl;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public String getCreativeUrl() {
        return creativeUrl;
    }

    @Override
    public int getVideoReward() {
        return videoReward;
    }

    @Override
    public long getLastPlayedTimestamp(Context context) {
        // The timestamp is looked up in stored history by this offer's id, and
        // updateLastPlayedTimestamp below writes under the same id.
        return SharedPreferencesHistoryHelper.getLastPlayedTimestamp(context, getId());
    }

    @Override
    public void updateLastPlayedTimestamp(Context context) {
        SharedPreferencesHistoryHelper.updateLastPlayedTimestamp(context, getId());
    }

    public PublisherConfiguration.Advertiser getConfiguration() {
        return this.configuration;
    }

    @Override
    public String toString() {
        // Lists the same fields toJson writes, under the same labels, but prints null values and
        // lets each map print through its own toString.
        StringBuilder builder = new StringBuilder();
        builder.append("AppOfferImpl [id=");
        builder.append(id);
        builder.append(", campaignId=");
        builder.append(campaignId);
        builder.append(", name=");
        builder.append(name);
        builder.append(", l10nNames=");
        builder.append(l10nNames);
        builder.append(", shortName=");
        builder.append(shortName);
        builder.append(", l10nShortNames=");
        builder.append(l10nShortNames);
        builder.append(", description=");
        builder.append(description);
        builder.append(", l10nDescriptions=");
        builder.append(l10nDescriptions);
        builder.append(", sizeIconUrls=");
        builder.append(sizeIconUrls);
        builder.append(", priority=");
        builder.append(priority);
        builder.append(", state=");
        builder.append(state);
        builder.append(", showGameWallTitle=");
        builder.append(showGameWallTitle);
        builder.append(", clickExpirationTime=");
        builder.append(clickExpirationTime);
        builder.append(", showVideoButton=");
        builder.append(showVideoButton);
        builder.append(", videoUrl=");
        builder.append(videoUrl);
        builder.append(", creativeUrl=");
        builder.append(creativeUrl);
        builder.append(", videoReward=");
        builder.append(videoReward);
        builder.append(", showUserRatings=");
        builder.append(showUserRatings);
        builder.append(", userRatings=");
        builder.append(userRating);
        builder.append(", hidden=");
        builder.append(hidden);
        builder.append(", testMode=");
        builder.append(testMode);
        builder.append("]");
        return builder.toString();
    }
}
