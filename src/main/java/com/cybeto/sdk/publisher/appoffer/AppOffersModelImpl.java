/*
 * Keeps the app offers for each ad unit in memory, keyed first by ad unit name and then by
 * application id, rebuilds them from a publisher configuration and answers queries about them.
 * updateConfiguration first runs updateAdUnitOffers for every configured unit and then runs
 * syncOffers. syncOffers copies game wall offers into video units that don't carry their own
 * offers, and copies their connected offers back into the game wall map, so one AppOfferImpl
 * instance can sit in several maps. Every query first drops offers that have expired against the
 * device clock plus a server offset. Ordered queries then filter by state, sort by priority and
 * let the slot planner reorder the result. Connect and disconnect events go to an OnOfferListener
 * at most once per app id, with shared preferences remembering which ids were reported, while
 * model events reach registered listeners only through fireAppOffersModelEvent.
 */
package com.cybeto.sdk.publisher.appoffer;

import android.content.Context;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.ActivityHost;
import com.cybeto.sdk.publisher.AppOfferSlotPlanner;
import com.cybeto.sdk.publisher.FrequencyCappingConfiguration;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.OnOfferListener;
import com.cybeto.sdk.publisher.PublisherConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * The maps and the listener list are plain HashMap and ArrayList with no locking, and most public
 * methods call Utils.ensureMainThread before touching them.
 */
public final class AppOffersModelImpl implements AppOffersModel
{
    private static final String TAG = AppOffersModelImpl.class.getName();

    /**
     * fireAppOffersModelEvent iterates over a copy of this list, so a listener may add or remove
     * listeners from inside its own callback.
     */
    private final List<AppOffersModelListener> listeners = new ArrayList<AppOffersModelListener>();
    /**
     * Set from the configuration's disable-game-wall flag. Only the no-argument hasAnyAppOffers,
     * getAppOffersSize and getCurrentOrderedAppOffers (and the JSON variant through it) check it;
     * the overloads that take an ad unit, getCurrentAppOffer and getCurrentAppOffers ignore it.
     */
    private boolean enabled = true;
    /**
     * Stays null until the first updateAdUnitOffers call, and every query treats null as having no
     * offers. Entries in video unit maps may be the same objects as in the game wall map, so a
     * state change made through one map shows in the other.
     */
    private Map<String, Map<String, AppOfferImpl>> offersByAdUnit;
    private Context context;
    /**
     * Created lazily by updateConfiguration. Until then, ordered queries return the plain priority
     * order.
     */
    private AppOfferSlotPlanner frequencyCapper;
    /**
     * Milliseconds added to System.currentTimeMillis() before any validity check. For example, a
     * clock of 1,000,000 and an offset of -5,000 test expiry at 995,000.
     */
    private long timeOffset = 0;
    /**
     * Seeded with an empty configuration so the getters below have an object to read before the
     * first configuration arrives. It is replaced when the game wall unit is processed.
     */
    private GameWallConfiguration gameWallConfiguration;
    /**
     * Read only by checkOffersState; updateConfiguration takes its own listener argument instead.
     */
    private OnOfferListener offerListener;

    public AppOffersModelImpl()
    {
        gameWallConfiguration = new GameWallConfiguration(null);
    }

    /**
     * The context is used for install checks, icon fetches, shared preferences and the slot
     * planner, which receives whatever context is set when updateConfiguration first runs, so it
     * should be set before that call.
     */
    public void setContext(Context ctx)
    {
        context = ctx;
    }

    @Override
    public boolean hasAnyAppOffers()
    {
        // A disabled game wall reports no offers even when offers are stored.
        if (!enabled)
            return false;

        return hasAnyAppOffers("GAMEWALL_AD");
    }

    /**
     * Ignores the enabled flag. It also drops expired offers as a side effect of getAppOffersSize.
     */
    public boolean hasAnyAppOffers(String adUnit)
    {
        return getAppOffersSize(adUnit) > 0;
    }

    @Override
    public int getAppOffersSize()
    {
        if (!enabled)
            return 0;

        // The main-thread check runs only when the model is enabled.
        Utils.ensureMainThread();

        return getAppOffersSize("GAMEWALL_AD");
    }

    public int getAppOffersSize(String adUnit)
    {
        if (offersByAdUnit == null)
            return 0;

        Map<String, AppOfferImpl> offers = offersByAdUnit.get(adUnit);
        // This changes the stored map, so a size query removes expired offers for good and not
        // just from the count.
        removeExpiredOffers(offers);
        return offers != null ? offers.size() : 0;
    }

    @Override
    public AppOffer getCurrentAppOffer(String appOfferId)
    {
        Utils.ensureMainThread();

        Logger.debug(TAG, "getCurrentAppOffer({0})", appOfferId);

        return getCurrentAppOffer(appOfferId, "GAMEWALL_AD");
    }

    /**
     * Pruning runs before the lookup, so an expired offer yields null. Hidden offers are still
     * returned here.
     */
    public AppOffer getCurrentAppOffer(String appOfferId, String adUnit)
    {
        if (offersByAdUnit == null)
            return null;

        Map<String, AppOfferImpl> offers = offersByAdUnit.get(adUnit);
        removeExpiredOffers(offers);
        // The checks on the id come after pruning, so even a null or empty id triggers pruning of
        // the unit.
        if (offers == null || appOfferId == null || appOfferId.isEmpty()) {
            Logger.debug(TAG, "getCurrentAppOffer returned null");
            return null;
        }

        return offers.get(appOfferId);
    }

    public Map<String, AppOffer> getCurrentAppOffers(AppOffersModel.AppOffersState state)
    {
        return getCurrentAppOffers(state, "GAMEWALL_AD");
    }

    /**
     * Returns null when the model was never configured but an empty immutable map when only the ad
     * unit is unknown, so callers need to handle both. Other results are fresh HashMaps whose
     * values are the live offer objects, and hidden offers are included.
     */
    public Map<String, AppOffer> getCurrentAppOffers(AppOffersModel.AppOffersState state, String adUnit)
    {
        if (offersByAdUnit == null)
            return null;

        Utils.ensureMainThread();

        Logger.debug(TAG, "getCurrentAppOffers({0})", state);

        Map<String, AppOfferImpl> offers = offersByAdUnit.get(adUnit);
        if (offers == null)
            return Collections.emptyMap();


        removeExpiredOffers(offers);
        Map<String, AppOffer> res;

        // A null state throws NullPointerException from the switch. The combined cases filter by
        // exclusion: with offers A CONNECTED, B NOT_CONNECTED and C NOT_CONNECTED_PENDING_INSTALL,
        // CONNECTED_AND_PENDING_INSTALL keeps A and C, and NOT_PENDING_INSTALL keeps A and B.
        switch (state)
        {
            case ANY:
            {
                res = new HashMap<String, AppOffer>(offers);
                break;
            }
            case NOT_CONNECTED_ONLY:
            {
                res = new HashMap<String, AppOffer>();

                for (AppOfferImpl offer : offers.values())
                {
                    if (offer.getState() == AppOffer.State.NOT_CONNECTED)
                        res.put(offer.getId(), offer);
                }

                break;
            }
            case PENDING_INSTALL_ONLY:
            {
                res = new HashMap<String, AppOffer>();

                for (AppOfferImpl offer : offers.values())
                {
                    if (offer.getState() == AppOffer.State.NOT_CONNECTED_PENDING_INSTALL)
                        res.put(offer.getId(), offer);
                }

                break;
            }
            case CONNECTED_ONLY:
            {
                res = new HashMap<>();

                for (AppOfferImpl offer : offers.values())
                {
                    if (offer.getState() == AppOffer.State.CONNECTED)
                        res.put(offer.getId(), offer);
                }

                break;
            }
            case NOT_CONNECTED_AND_PENDING_INSTALL:
            {
                res = new HashMap<>();

                for (AppOfferImpl offer : offers.values())
                {
                    if (offer.getState() != AppOffer.State.CONNECTED)
                        res.put(offer.getId(), offer);
                }

                break;
            }
            case CONNECTED_AND_PENDING_INSTALL:
            {
                res = new HashMap<>();

                for (AppOfferImpl offer : offers.values())
                {
                    if (offer.getState() != AppOffer.State.NOT_CONNECTED)
                        res.put(offer.getId(), offer);
                }

                break;
            }
            case NOT_PENDING_INSTALL:
            {
                res = new HashMap<>();

                for (AppOfferImpl offer : offers.values())
                {
                    if (offer.getState() != AppOffer.State.NOT_CONNECTED_PENDING_INSTALL)
                        res.put(offer.getId(), offer);
                }

                break;
            }
            default:
            {
                // Reached only if AppOffersState gains a constant that has no case here.
                throw new InternalError("Unknown " + AppOffersModel.AppOffersState.class.getName());
            }
        }

        return res;
    }

    @Override
    public List<AppOffer> getCurrentOrderedAppOffers(AppOffersModel.AppOffersState state)
    {
        if (!enabled)
            return Collections.emptyList();

        return getCurrentOrderedAppOffers(state, "GAMEWALL_AD");
    }

    /**
     * Same state filters as getCurrentAppOffers, except that every filter other than ANY also
     * drops hidden offers. ANY copies all values, hidden ones included.
     */
    public List<AppOffer> getCurrentOrderedAppOffers(AppOffersModel.AppOffersState state, String adUnit)
    {
        if (offersByAdUnit == null)
            return Collections.emptyList();

        Utils.ensureMainThread();

        Logger.debug(TAG, "getCurrentOrderedAppOffers({0})", state);

        Map<String, AppOfferImpl> offers = offersByAdUnit.get(adUnit);
        if (offers == null)
            return Collections.emptyList();

        removeExpiredOffers(offers);
        List<AppOffer> res;

        switch (state)
        {
            case ANY:
            {
                res = new ArrayList<>(offers.values());
                break;
            }
            case NOT_CONNECTED_ONLY:
            {
                // Presized to the full unit size, the largest possible result.
                res = new ArrayList<>(offers.size());

                for (AppOfferImpl offer : offers.values())
                {
                    if ((offer.getState() == AppOffer.State.NOT_CONNECTED) && !offer.isHidden())
                        res.add(offer);
                }

                break;
            }
            case PENDING_INSTALL_ONLY:
            {
                res = new ArrayList<>(offers.size());

                for (AppOfferImpl offer : offers.values())
                {
                    if ((offer.getState() == AppOffer.State.NOT_CONNECTED_PENDING_INSTALL) && !offer.isHidden())
                        res.add(offer);
                }

                break;
            }
            case CONNECTED_ONLY:
            {
                res = new ArrayList<>(offers.size());

                for (AppOfferImpl offer : offers.values())
                {
                    if ((offer.getState() == AppOffer.State.CONNECTED) && !offer.isHidden())
                        res.add(offer);
                }

                break;
            }
            case NOT_CONNECTED_AND_PENDING_INSTALL:
            {
                res = new ArrayList<>(offers.size());

                for (AppOfferImpl offer : offers.values())
                {
                    if ((offer.getState() != AppOffer.State.CONNECTED) && !offer.isHidden())
                        res.add(offer);
                }

                break;
            }
            case CONNECTED_AND_PENDING_INSTALL:
            {
                res = new ArrayList<>(offers.size());

                for (AppOfferImpl offer : offers.values())
                {
                    if ((offer.getState() != AppOffer.State.NOT_CONNECTED) && !offer.isHidden())
                        res.add(offer);
                }

                break;
            }
            case NOT_PENDING_INSTALL:
            {
                res = new ArrayList<>(offers.size());

                for (AppOfferImpl offer : offers.values())
                {
                    if ((offer.getState() != AppOffer.State.NOT_CONNECTED_PENDING_INSTALL) && !offer.isHidden())
                        res.add(offer);
                }

                break;
            }
            default:
            {
                throw new InternalError("Unknown " + AppOffersModel.AppOffersState.class.getName());
            }
        }

        // Ascending priority, so a lower number comes first: priorities 3, 1, 2 come out as 1, 2,
        // 3. The sort is stable, so offers with equal priority keep the HashMap iteration order,
        // which is unspecified.
        Collections.sort(res, new Comparator<AppOffer>()
        {
            public int compareByPriority(AppOffer offer1, AppOffer offer2)
            {
                return offer1.getPriority() - offer2.getPriority();
            }

            @Override
            public int compare(AppOffer offer1, AppOffer offer2)
            {
                return compareByPriority(offer1, offer2);
            }
        });

        // The planner receives the sorted list and the requested state and may return a different
        // list, which replaces the result.
        if (frequencyCapper != null)
            res = frequencyCapper.adjustOffersOrder(res, state);

        return res;
    }

    /**
     * Goes through the no-argument overload, so it covers only the game wall unit and gives an
     * empty array when the game wall is disabled.
     */
    @Override
    public JSONArray getCurrentOrderedJsonAppOffers(AppOffersModel.AppOffersState state)
    {
        Utils.ensureMainThread();
        Logger.debug(TAG, "getCurrentOrderedJsonAppOffers({0})", state);
        List<AppOffer> offers = getCurrentOrderedAppOffers(state);
        JSONArray jsonArr = new JSONArray();

        for (AppOffer offer : offers)
        {
            jsonArr.put(offer.toJson());
        }

        return jsonArr;
    }

    /**
     * Works only on the game wall map. A pending-install offer whose app is now installed becomes
     * CONNECTED and is reported. A CONNECTED offer whose app is gone is removed and reported as
     * disconnected.
     */
    @Override
    public void checkOffersState()
    {
        // Does nothing before the first configuration.
        if (offersByAdUnit == null)
            return;

        Utils.ensureMainThread();
        Logger.debug(TAG, "checkOffersState");

        Map<String, AppOfferImpl> offers = offersByAdUnit.get("GAMEWALL_AD");
        if (offers != null)
        {
            // The ids are collected and removed after the loop, because removing from offers while
            // iterating its values would throw ConcurrentModificationException.
            List<String> uninstalledAppOfferIds = null;

            for (AppOfferImpl offer : offers.values())
            {
                if (offer.getState() == AppOffer.State.NOT_CONNECTED_PENDING_INSTALL)
                {
                    // Offer ids are application ids, since the maps are keyed by
                    // Advertiser.getApplicationId, so the id works directly as the package to
                    // check.
                    if (Utils.isAppInstalled(context, offer.getId()))
                    {
                        // App is installed
                        offer.updateState(AppOffer.State.CONNECTED);
                        if (offerListener != null)
                            reportConnected(offer.getId(), offerListener);
                    }
                }
                else
                {
                    // Offers that are connected to device but were uninstalled
                    if (offer.getState() == AppOffer.State.CONNECTED)
                    {
                        // A connected offer whose app is still installed is left as it is.
                        if (Utils.isAppInstalled(context, offer.getId()))
                        {
                            // App still installed, do nothing
                            continue;
                        }

                        if (uninstalledAppOfferIds == null)
                            uninstalledAppOfferIds = new ArrayList<String>();
                        uninstalledAppOfferIds.add(offer.getId());
                    }
                }
            }

            if (uninstalledAppOfferIds != null && !uninstalledAppOfferIds.isEmpty())
            {
                for (String uninstalledAppOfferId : uninstalledAppOfferIds)
                {
                    // Removes the offer only from the game wall map. A video unit map that
                    // received the same instance from syncOffers keeps it until syncOffers clears
                    // and recopies that unit on the next configuration update.
                    offers.remove(uninstalledAppOfferId);
                    Logger.debug(TAG, "Removed uninstalled app: {0}", uninstalledAppOfferId);
                    if (offerListener != null) {
                        reportDisconnected(uninstalledAppOfferId, offerListener);
                    }
                }
            }
        }
    }

    /**
     * Order matters here. The offset and the enabled flag are set first because updateAdUnitOffers
     * reads timeOffset, the planner gets its configuration before the per-unit merge, and
     * syncOffers runs last so it copies the final game wall map. pc must not be null. Only the
     * game wall's event is returned, and it isn't fired; the caller passes it to
     * fireAppOffersModelEvent, which accepts null.
     */
    public AppOffersModelEvent updateConfiguration(PublisherConfiguration pc, Set<String> extraPendingInstallAppIds, OnOfferListener onOfferConnectedListener)
    {
        Utils.ensureMainThread();

        Logger.debug(TAG, "Updating from config={0}, extraPendingInstallAppIds={1}...", pc, extraPendingInstallAppIds);
        timeOffset = pc.getTsOffset();
        enabled = !pc.isDisableGameWall();

        // The planner is built once, using the context that is set at that moment.
        if (frequencyCapper == null)
            frequencyCapper = new AppOfferSlotPlanner(context);
        frequencyCapper.setConfiguration(pc.getFrequencyCappingConfiguration());

        AppOffersModelEvent event = null;

        // Units are merged in the map's iteration order, but the returned event is picked by key,
        // so the order doesn't change which event comes back.
        for (Map.Entry<String, PublisherConfiguration.AdUnitConfig> entry : pc.getAdUnitsConfig().entrySet())
        {
            if (entry == null)
                continue;

            AppOffersModelEvent tmpEvent =  updateAdUnitOffers(pc, entry.getKey(), entry.getValue(), extraPendingInstallAppIds, onOfferConnectedListener);
            // If GAMEWALL_AD is configured with a type other than GW, updateAdUnitOffers treats it
            // as a video unit, returns null, and the result stays null.
            if ("GAMEWALL_AD".equals(entry.getKey()))
                event = tmpEvent;
        }

        // Runs after every unit is merged, so copies in both directions see the final contents of
        // each map.
        syncOffers(pc);

        return event;
    }

    /**
     * Merges two lists into the unit's map. Installed advertisers from the whole configuration go
     * in as CONNECTED, and the unit's own offers go in as NOT_CONNECTED, pending install or
     * CONNECTED. Existing AppOfferImpl objects are updated in place through applyChanges, and any
     * id that is disabled or absent from both lists is removed. The added, removed and changed
     * sets form the returned event, which is produced only for the game wall unit and only when at
     * least one set is non-empty.
     */
    private AppOffersModelEvent updateAdUnitOffers(PublisherConfiguration pc, String adUnit, PublisherConfiguration.AdUnitConfig adUnitConfig, Set<String> extraPendingInstallAppIds, OnOfferListener onOfferConnectedListener)
    {
        // Created lazily with room for two units.
        if (offersByAdUnit == null)
            offersByAdUnit = new HashMap<String, Map<String, AppOfferImpl>>(2);

        Map<String, AppOfferImpl> offers = offersByAdUnit.get(adUnit);

        // A unit counts as the game wall only if both its type and its key match, and any other
        // unit is handled as a video unit with its config cast to VideoAdUnitConfig.
        boolean isGameWall = (adUnitConfig.getAdUnitType() == ActivityHost.AdSurface.GW) &&
                             "GAMEWALL_AD".equals(adUnit);

        if (isGameWall)
        {
            Logger.debug(TAG, "Updating gw offering");
            gameWallConfiguration = (GameWallConfiguration) adUnitConfig.getConfig();
        }
        else
        {
            Logger.debug(TAG, "Updating video offering");

            // If not using own offers, we will sync them later from GW
            PublisherConfiguration.VideoAdUnitConfig videoAdUnitConfig = (PublisherConfiguration.VideoAdUnitConfig) adUnitConfig.getConfig();
            // A video unit that takes game wall offers gets an empty map registered here, because
            // syncOffers walks offersByAdUnit.keySet() and would otherwise never fill this unit.
            if (videoAdUnitConfig.getOffersType() != PublisherConfiguration.VideoAdUnitConfig.OffersType.OWN)
            {
                Logger.debug(TAG, "We will sync from GW later");
                if (offers == null)
                {
                    offers = new HashMap<>();
                    offersByAdUnit.put(adUnit, offers);
                }

                return null;
            }
        }

        // Computed once, so every validity check in this merge uses the same instant.
        long now = System.currentTimeMillis() + timeOffset;
        Set<String> disabledAdvertisers = pc.getDisabledAdvertisers();
        List<PublisherConfiguration.Advertiser> advertisers = pc.getInstalledAdvertisers();
        List<PublisherConfiguration.Advertiser> adUnitOffers = adUnitConfig.getOffers();
        Set<AppOffer> added = new HashSet<AppOffer>();
        Set<AppOffer> removed = new HashSet<AppOffer>();
        Set<AppOffer> changed = new HashSet<AppOffer>();

        if (offers == null)
        {
            offers = new HashMap<String, AppOfferImpl>(advertisers.size() + adUnitOffers.size());
            offersByAdUnit.put(adUnit, offers);
        }

        // Installed offers
        for (PublisherConfiguration.Advertiser advertiser : advertisers)
        {
            String advertiserId = advertiser.getApplicationId();

            // Disabled advertisers are skipped here, and any stored offer for them is removed by
            // the pruning loop below.
            if (disabledAdvertisers.contains(advertiserId))
                continue;

            AppOfferImpl offer = offers.get(advertiserId);
            if (offer != null)
            {
                // Read before applyChanges, which forces CONNECTED and would hide the earlier
                // state needed for the connect report below.
                boolean pendingInstall = offer.getState() == AppOffer.State.NOT_CONNECTED_PENDING_INSTALL;
                boolean offerChanged = offer.applyChanges(
                        advertiser.getName(),
                        advertiser.getAssets().getL10nNames(),
                        advertiser.getShortName(),
                        advertiser.getAssets().getL10nShortNames(),
                        advertiser.getDescription(),
                        advertiser.getAssets().getL10nDescriptions(),
                        advertiser.getAssets().getSizeIconUrls(),
                        advertiser.getPriority(),
                        AppOffer.State.CONNECTED,
                        advertiser.isShowGameWallTitle(),
                        advertiser.getClickExpirationTime(),
                        advertiser.isShowVideoButton(),
                        advertiser.getVideoUrl(),
                        advertiser.getCreativeUrl(),
                        advertiser.getVideoReward(),
                        pc.isShowUserRatings(),
                        advertiser.getUserRatings(),
                        advertiser.isHidden(),
                        advertiser);

                // An existing offer stays only while its app is installed and it is still valid.
                // Otherwise it is dropped from the map and, for the game wall, reported as
                // disconnected.
                if (Utils.isAppInstalled(context, advertiserId) && offer.isValid(now))
                {
                    if (offerChanged)
                    {
                        changed.add(offer);
                        // Connection is reported only when a visible game wall offer was pending
                        // install before this update and its fields changed in it.
                        if (!offer.isHidden() && pendingInstall && isGameWall) {
                            reportConnected(advertiserId, onOfferConnectedListener);
                        }
                    }
                }
                else
                {
                    removed.add(offer);
                    // This removes from the offers map while iterating the advertisers list, not
                    // the map, so no ConcurrentModificationException occurs.
                    offers.remove(advertiserId);
                    if (isGameWall) {
                        reportDisconnected(advertiserId, onOfferConnectedListener);
                    }
                }

                // Icons are fetched even for offers that were just removed.
                offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.LARGE, null, advertiser.getAssets().getSizeIconUrls());
                offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.SMALL, null, advertiser.getAssets().getSizeIconUrls());

                continue;
            }

            offer = new AppOfferImpl(advertiserId,
                    advertiser.getCampaignId(),
                    advertiser.getName(),
                    advertiser.getAssets().getL10nNames(),
                    advertiser.getShortName(),
                    advertiser.getAssets().getL10nShortNames(),
                    advertiser.getDescription(),
                    advertiser.getAssets().getL10nDescriptions(),
                    advertiser.getAssets().getSizeIconUrls(),
                    advertiser.getPriority(),
                    AppOffer.State.CONNECTED,
                    advertiser.isShowGameWallTitle(),
                    advertiser.getClickExpirationTime(),
                    advertiser.isShowVideoButton(),
                    advertiser.getVideoUrl(),
                    advertiser.getCreativeUrl(),
                    advertiser.getVideoReward(),
                    pc.isShowUserRatings(),
                    advertiser.getUserRatings(),
                    advertiser.isHidden(),
                    advertiser,
                    context);

            // A new installed offer whose app is missing, or which is invalid, is never stored,
            // yet it still lands in removed, so listeners may see a removal for an offer they
            // never saw added.
            if (Utils.isAppInstalled(context, advertiserId) && offer.isValid(now))
            {
                offers.put(advertiserId, offer);
                added.add(offer);
                if (!offer.isHidden() && isGameWall) {
                    reportConnected(advertiser.getApplicationId(), onOfferConnectedListener);
                }
            }
            else
            {
                removed.add(offer);
                if (isGameWall) {
                    reportDisconnected(offer.getId(), onOfferConnectedListener);
                }
            }

            offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.LARGE, null, advertiser.getAssets().getSizeIconUrls());
            offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.SMALL, null, advertiser.getAssets().getSizeIconUrls());
        }

        // Offers of this ad unit
        for (PublisherConfiguration.Advertiser adUnitOffer : adUnitOffers)
        {
            String advertiserId = adUnitOffer.getApplicationId();

            if (disabledAdvertisers.contains(advertiserId))
                continue;

            // An offer counts as pending install if a click was recorded for it or if the caller
            // listed its id. For example, extraPendingInstallAppIds containing this id makes it
            // NOT_CONNECTED_PENDING_INSTALL even without a recorded click.
            boolean pendingInstall = adUnitOffer.isClickOccurred() || (extraPendingInstallAppIds != null && extraPendingInstallAppIds.contains(advertiserId));
            AppOffer.State state = pendingInstall ? AppOffer.State.NOT_CONNECTED_PENDING_INSTALL : AppOffer.State.NOT_CONNECTED;

            // A pending offer whose app is already installed goes straight to CONNECTED, and for
            // the game wall it is reported whatever its hidden flag. With no context, the install
            // check is skipped and the offer stays pending.
            if(context != null && pendingInstall && Utils.isAppInstalled(context, advertiserId)) {
                state = AppOffer.State.CONNECTED;
                if(isGameWall)
                    reportConnected(adUnitOffer.getApplicationId(), onOfferConnectedListener);
            }

            // If this id also appeared in the installed list, the offer stored by the first loop
            // is found here and applyChanges overwrites it, so the unit's own offer data and state
            // win.
            AppOfferImpl offer = offers.get(advertiserId);

            if (offer != null)
            {
                boolean offerChanged = offer.applyChanges(
                        adUnitOffer.getName(),
                        adUnitOffer.getAssets().getL10nNames(),
                        adUnitOffer.getShortName(),
                        adUnitOffer.getAssets().getL10nShortNames(),
                        adUnitOffer.getDescription(),
                        adUnitOffer.getAssets().getL10nDescriptions(),
                        adUnitOffer.getAssets().getSizeIconUrls(),
                        adUnitOffer.getPriority(),
                        state,
                        adUnitOffer.isShowGameWallTitle(),
                        adUnitOffer.getClickExpirationTime(),
                        adUnitOffer.isShowVideoButton(),
                        adUnitOffer.getVideoUrl(),
                        adUnitOffer.getCreativeUrl(),
                        adUnitOffer.getVideoReward(),
                        pc.isShowUserRatings(),
                        adUnitOffer.getUserRatings(),
                        adUnitOffer.isHidden(),
                        adUnitOffer);

                // An existing offer whose app became installed while pending counts as changed
                // even if no field changed. Only valid offers are recorded as changed, but invalid
                // ones stay in the map until a query prunes them.
                if (offerChanged || (pendingInstall && state == AppOffer.State.CONNECTED))
                {
                    if (offer.isValid(now))
                        changed.add(offer);
                }

                offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.LARGE, null, adUnitOffer.getAssets().getSizeIconUrls());
                offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.SMALL, null, adUnitOffer.getAssets().getSizeIconUrls());

                continue;
            }

            offer = new AppOfferImpl(advertiserId,
                    adUnitOffer.getCampaignId(),
                    adUnitOffer.getName(),
                    adUnitOffer.getAssets().getL10nNames(),
                    adUnitOffer.getShortName(),
                    adUnitOffer.getAssets().getL10nShortNames(),
                    adUnitOffer.getDescription(),
                    adUnitOffer.getAssets().getL10nDescriptions(),
                    adUnitOffer.getAssets().getSizeIconUrls(),
                    adUnitOffer.getPriority(),
                    state,
                    adUnitOffer.isShowGameWallTitle(),
                    adUnitOffer.getClickExpirationTime(),
                    adUnitOffer.isShowVideoButton(),
                    adUnitOffer.getVideoUrl(),
                    adUnitOffer.getCreativeUrl(),
                    adUnitOffer.getVideoReward(),
                    pc.isShowUserRatings(),
                    adUnitOffer.getUserRatings(),
                    adUnitOffer.isHidden(),
                    adUnitOffer,
                    context);

            // A new unit offer that is already invalid is dropped without appearing in removed.
            if (offer.isValid(now))
            {
                offers.put(advertiserId, offer);
                added.add(offer);
            }

            offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.LARGE, null, adUnitOffer.getAssets().getSizeIconUrls());
            offer.fetchDefaultIcon(context, AppOffer.IconUrlSize.SMALL, null, adUnitOffer.getAssets().getSizeIconUrls());
        }

        // Remove disabled offers and offers no longer in the configuration
        Iterator<AppOfferImpl> it = offers.values().iterator();
        // An offer survives only if it is not disabled and its id is still in the installed list
        // or in this unit's list. Removal goes through the iterator to avoid
        // ConcurrentModificationException, and each lookup is a linear scan of both lists.
        while (it.hasNext())
        {
            AppOfferImpl offer = it.next();
            String offerId = offer.getId();
            if (!disabledAdvertisers.contains(offerId) &&
                    (containsAdvertiser(advertisers, offerId) ||
                     containsAdvertiser(adUnitOffers, offerId)))
            {
                continue;
            }

            removed.add(offer);
            it.remove();
            // Only offers that were CONNECTED produce a disconnect report, and only for the game
            // wall.
            if ((offer.getState() == AppOffer.State.CONNECTED) && isGameWall) {
                reportDisconnected(offer.getId(), onOfferConnectedListener);
            }
        }

        Logger.debug(TAG, "Updated: added={0}, removed={1}, changed={2}", added, removed, changed);

        // Non-game-wall units always return null, even when their offers changed.
        if ((added.isEmpty() && removed.isEmpty() && changed.isEmpty()) || !isGameWall)
            return null;

        return new AppOffersModelEvent(this, added, removed, changed);
    }

    /**
     * Does nothing unless the game wall map exists. Units that are in the model but missing from
     * the current configuration keep their old offers. Connected offers copied into the game wall
     * map are not in the game wall's own lists, so the next game wall merge prunes them and this
     * method adds them back afterwards.
     */
    private void syncOffers(PublisherConfiguration pc) {
        if (offersByAdUnit == null)
            return;

        Map<String, AppOfferImpl> gwOffers = offersByAdUnit.get("GAMEWALL_AD");
        if (gwOffers == null)
        {
            Logger.debug(TAG, "GW offers empty");
            return;
        }

        for (String adUnit : offersByAdUnit.keySet())
        {
            if ("GAMEWALL_AD".equals(adUnit))
                continue;

            Logger.debug(TAG, "Sync offers for {0}", adUnit);
            PublisherConfiguration.AdUnitConfig adUnitConfig = pc.getAdUnitsConfig().get(adUnit);
            if (adUnitConfig == null)
            {
                Logger.debug(TAG, "Missing configuration for {0}", adUnit);
                continue;
            }

            switch (adUnitConfig.getAdUnitType())
            {
                case VIDEO:
                {
                    PublisherConfiguration.VideoAdUnitConfig videoAdUnitConfig = (PublisherConfiguration.VideoAdUnitConfig) adUnitConfig.getConfig();
                    // Never null here, because the key came from offersByAdUnit.keySet().
                    Map<String, AppOfferImpl> offers = offersByAdUnit.get(adUnit);

                    if (videoAdUnitConfig.getOffersType() != PublisherConfiguration.VideoAdUnitConfig.OffersType.OWN)
                    {
                        // Clearing before copying makes the unit drop offers that the game wall no
                        // longer holds. The copies are the same instances, not clones.
                        offers.clear();

                        if (videoAdUnitConfig.getOffersType() == PublisherConfiguration.VideoAdUnitConfig.OffersType.GW_ALL)
                        {
                            Logger.debug(TAG, "Copying all gw offers");
                            offers.putAll(gwOffers);
                        }
                        else // Regular GW offers
                        {
                            Logger.debug(TAG, "Copying regular gw offers");
                            for (AppOfferImpl gwOffer : gwOffers.values())
                            {
                                // A unit set to take only regular offers gets game wall offers
                                // whose offer type is REGULAR. Any other type is left out.
                                if (gwOffer.getOfferType() == FrequencyCappingConfiguration.OfferType.REGULAR)
                                {
                                    offers.put(gwOffer.getId(), gwOffer);
                                    Logger.debug(TAG, "added {0}", gwOffer.getId());
                                }
                            }
                        }
                    }
                    else // Own offers: copy connected ones to GW
                    {
                        // An own-offers unit pushes only its CONNECTED offers, and an offer
                        // already in the game wall map under the same id keeps its place.
                        for (AppOfferImpl offer : offers.values())
                        {
                            if (offer.getState() == AppOffer.State.CONNECTED)
                            {
                                if (!gwOffers.containsKey(offer.getId()))
                                {
                                    Logger.debug(TAG, "Copying connected offer {0}", offer.getId());
                                    gwOffers.put(offer.getId(), offer);
                                }
                            }
                        }
                    }
                    break;
                }
                // Ad unit types other than VIDEO are left untouched.
                default:
                    break;
            }
        }
    }

    /**
     * Linear scan comparing each advertiser's application id with id, stopping at the first match.
     */
    private boolean containsAdvertiser(List<PublisherConfiguration.Advertiser> advertisers, String id)
    {
        for (PublisherConfiguration.Advertiser advertiser: advertisers)
        {
            if(advertiser.getApplicationId().equals(id))
                return true;
        }

        return false;
    }

    /**
     * Moves an offer from NOT_CONNECTED to pending install and returns an event listing it as
     * changed. Offers in any other state, and unknown units or ids, give null. Nothing is fired
     * here, and because the instance may be shared, the new state also shows in other units' maps.
     */
    public AppOffersModelEvent changeAppOfferToPendingInstall(String appOfferId, String adUnit)
    {
        if (offersByAdUnit == null || offersByAdUnit.get(adUnit) == null)
            return null;

        AppOfferImpl offer = offersByAdUnit.get(adUnit).get(appOfferId);

        if (offer == null)
        {
            Logger.debug(TAG, "changeAppOfferToPendingInstall: offer==null");
            return null;
        }
        else if (offer.getState() != AppOffer.State.NOT_CONNECTED)
        {
            Logger.debug(TAG, "AppOffer should not be connected: {0}", offer);
            return null;
        }

        offer.updateState(AppOffer.State.NOT_CONNECTED_PENDING_INSTALL);

        // Immutable empty sets, since nothing is added or removed.
        Set<AppOffer> added = Collections.emptySet();
        Set<AppOffer> removed = Collections.emptySet();
        Set<AppOffer> changed = new HashSet<AppOffer>(1);
        changed.add(offer);

        return new AppOffersModelEvent(this, added, removed, changed);
    }

    public void fireAppOffersModelEvent(AppOffersModelEvent event)
    {
        Utils.ensureMainThread();

        // A null event is ignored, so the possibly-null results of updateConfiguration and
        // changeAppOfferToPendingInstall can be passed in directly.
        if (event == null)
        {
            return;
        }

        if (listeners.isEmpty())
        {
            return;
        }

        // Iterate on a copy
        for (AppOffersModelListener listener : new ArrayList<AppOffersModelListener>(listeners))
        {
            listener.onAppOffersChange(event);
        }
    }

    /**
     * No duplicate check: a listener added twice receives each event twice.
     */
    @Override
    public void addAppOffersModelListener(AppOffersModelListener listener)
    {
        Utils.ensureMainThread();
        Preconditions.checkNotNull(listener, "listener must not be null");
        listeners.add(listener);
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice needs two
     * removals.
     */
    @Override
    public void removeAppOffersModelListener(AppOffersModelListener listener)
    {
        Utils.ensureMainThread();
        Preconditions.checkNotNull(listener, "listener must not be null");
        listeners.remove(listener);
    }

    @Override
    public GameWallConfiguration getGameWallConfiguration() {
        return gameWallConfiguration;
    }

    /**
     * All three video prequalification getters read the current game wall configuration's global
     * prequal config.
     */
    @Override
    public VideoPrequalType getVideoPrequaificationlType() {
        return gameWallConfiguration.getVideoPrequalGlobalConfig().getVideoPrequalType();
    }

    @Override
    public VideoButtonPosition getVideoButtonPosition() {
        return gameWallConfiguration.getVideoPrequalGlobalConfig().getVideoButtonPosition();
    }

    @Override
    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return gameWallConfiguration.getVideoPrequalGlobalConfig();
    }

    @Override
    public Map<GameWallConfiguration.LayoutType, List<GameWallConfiguration.UnitType>> getLayoutUnitTypeMap() {
        return gameWallConfiguration.getLayoutMap();
    }

    /**
     * Prunes in place with the iterator, using the same clock-plus-offset instant as the merge, so
     * expired offers leave the stored map rather than a copy.
     */
    private void removeExpiredOffers(Map<String, AppOfferImpl> offers)
    {
        if (offers == null || offers.isEmpty())
            return;

        long now = System.currentTimeMillis() + timeOffset;
        Iterator<Map.Entry<String, AppOfferImpl>> it = offers.entrySet().iterator();
        while (it.hasNext())
        {
            AppOfferImpl offer = it.next().getValue();
            if (!offer.isValid(now))
                it.remove();
        }
    }

    /**
     * Reports each app id at most once across restarts, because the id is saved to shared
     * preferences before the listener runs. If the listener throws, the id still stays marked.
     */
    private void reportConnected(String appId, OnOfferListener onOfferConnectedListener) {
        if (onOfferConnectedListener != null
            && SharedPreferencesHelper.getConnectedOfferReportedId(context, appId, null) == null) {
            SharedPreferencesHelper.saveConnectedOfferReportedId(context, appId);
            onOfferConnectedListener.onOfferConnected(appId);
        }
    }

    /**
     * Disconnects are tracked in their own preference entry, separate from the connect entry, so
     * an app id can be reported once as connected and once as disconnected.
     */
    private void reportDisconnected(String appId, OnOfferListener onOfferConnectedListener) {
        if (onOfferConnectedListener != null
            && SharedPreferencesHelper.getDisconnectedOfferReportedId(context, appId, null) == null) {
            SharedPreferencesHelper.saveDisconnectedOfferReportedId(context, appId);
            onOfferConnectedListener.onOfferDisconnected(appId);
        }
    }

    /**
     * Only checkOffersState uses this listener.
     */
    public void setOnOfferListener(OnOfferListener onOfferListener) {
        this.offerListener = onOfferListener;
    }

}
