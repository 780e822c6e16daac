/*
 * Reorders a list of app offers for display, using stored impression counts and a configured slot
 * plan. adjustOffersOrder first rescales each offer's score from its impression count. It then
 * calls fillSlotPlan, which has splitOffersBySlotPlan distribute the non-connected offers into
 * regular, cross-promo and back-fill buckets, sorts each bucket through sortGroup, and draws from
 * the buckets slot by slot up to the configured maximum. The three bucket lists are instance state
 * rebuilt on every split, so the split must run before the sort, and the sort before the draw.
 * Connected offers bypass the planning and may be appended at the end, depending on the requested
 * state.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;

import com.cybeto.sdk.common.util.FrequencyCappingStore;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferImpl;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel.AppOffersState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Orders app offers by their frequency-capped score and the configured slot plan.
 */
public class AppOfferSlotPlanner {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name.
	 */
	protected final String logTag = getClass().getName();
    /**
     * Set through setConfiguration. While it is null, isFrequencyCappingEnabled reports false and
     * adjustOffersOrder returns its input untouched, so adjustOffersOrder only reaches
     * fillSlotPlan with a configuration present.
     */
    private FrequencyCappingConfiguration configuration;
    /**
     * May be null. Then impression counts come back empty and the reset is skipped, so every offer
     * is scored as never shown.
     */
    private Context context;
    /**
     * Buckets shared by splitOffersBySlotPlan, sortOffersByGroup and fillSlotPlan. They are null
     * until the first split and are replaced by fresh lists on each one.
     */
    private List<AppOffer> regularOffers;
    private List<AppOffer> crossPromoOffers;
    private List<AppOffer> backFillOffers;

    /**
     * Check if there is any Offer that is capped
     *
     * @param context
     * @param appOfferWithResultList
     * @return true/false based on the cap for any of the Offer
     */
    public static boolean isAnyOfferCapped(final Context context, List<AppOfferWithResult> appOfferWithResultList) {
        boolean isAnyCapped = false;
        // A null context, or a null or empty list, short-circuits to false without creating a
        // capping store.
        if(context != null && (appOfferWithResultList != null && !appOfferWithResultList.isEmpty())) {
            isAnyCapped = new FrequencyCappingStore(context).isAnyOfferCapped(appOfferWithResultList);
        }
        return isAnyCapped;
    }

    public AppOfferSlotPlanner(Context context) {
        this.context = context;
    }

    private Map<String, Integer> getImpressionCounts() {
        // Falls back to an empty map without a context, which makes adjustOffersOrder treat every
        // offer as having zero impressions.
        if(context!=null)
            return new FrequencyCappingStore(context).getImpressionCounts();
        else
            return new HashMap<String, Integer>();
    }

    public void setConfiguration(FrequencyCappingConfiguration configuration) {
        this.configuration = configuration;
        // The configuration must be non-null here because isReset is read from it. A reset flag
        // triggers the store's reset at once, ahead of any later getImpressionCounts call.
        if(this.configuration.isReset() && context!=null)
            new FrequencyCappingStore(context).reset();
    }

    public boolean isFrequencyCappingEnabled() {
        return configuration != null && configuration.isEnabled();
    }

    public List<AppOffer> adjustOffersOrder(final List<AppOffer> appOffers, final AppOffersState requiredState) {
        // Returns the very same list, not a copy, when there is nothing to plan, capping is off or
        // only connected offers are wanted. requiredState must be non-null because equals is
        // called on it.
        if (appOffers == null || appOffers.isEmpty() || !isFrequencyCappingEnabled() || requiredState.equals(AppOffersState.CONNECTED_ONLY))
            return appOffers;


        Logger.debug(logTag, "adjustAppOffersOrder start");
        // The copy keeps the caller's list and its order intact, but the offers inside are shared,
        // so the score updates below change the caller's objects too.
        ArrayList<AppOffer> firstPassedOffers = new ArrayList<AppOffer>(appOffers);
        Map<String, Integer> impressionsCount = getImpressionCounts();

        // update score based on impression counts
        for (AppOffer offer : firstPassedOffers) {
            // Every offer must be an AppOfferImpl, or the casts below throw ClassCastException. An
            // offer with a recorded count gets the capping probability for that impression index;
            // an unseen offer is passed zero impressions and a probability of 1.0.
            if (impressionsCount.containsKey(offer.getId())) {
                int impressions = impressionsCount.get(offer.getId());
                ((AppOfferImpl) offer).updateScore(impressions, offer.getFreqCapProbImpForIdx(impressions));
                Logger.debug(logTag, "adjusting score for {0} , score: {1} , impressions: {2} , adjScore: {3}", offer.getId(), offer.getScore(), impressions, offer.getAdjScore());
            } else {
                ((AppOfferImpl)offer).updateScore(0, 1.0);
                Logger.debug(logTag, "using score for {0} , score: {1}", offer.getId(), offer.getScore());
            }
        }

        // Connected offers are dropped inside the split, so the planned list holds only
        // non-connected ones.
        List<AppOffer> adjustedOffers = this.fillSlotPlan(firstPassedOffers);

        // append connected offers unless the state excludes them
        if (requiredState.equals(AppOffersState.NOT_CONNECTED_ONLY) || requiredState.equals(AppOffersState.PENDING_INSTALL_ONLY) || requiredState.equals(AppOffersState.NOT_CONNECTED_AND_PENDING_INSTALL)) {
            Logger.debug(logTag, "Adjusted returns offers without connected");
        } else {
            Logger.debug(logTag, "Adjusted returns offers with connected");
            // Connected offers are taken from the original list in its original order and placed
            // after the planned ones. They are not counted against maxPositions, so the result can
            // be longer than that limit.
            for (AppOffer offer : appOffers)
                if (offer.getState().equals(AppOffer.State.CONNECTED))
                    adjustedOffers.add(offer);
        }
        Logger.debug(logTag, "adjustAppOffersOrder done");
        return adjustedOffers;

    }

    protected List<AppOffer> fillSlotPlan(final ArrayList<AppOffer> firstPassedOffers) {
        Logger.debug(logTag, "fillSlotPlan start");
        // maxPositions serves as the capacity hint and as the cap checked after each add. Since
        // the cap is tested only after adding, a maxPositions of zero still lets one offer in.
        List<AppOffer> adjustedOffers = new ArrayList<AppOffer>(this.configuration.getMaxPositions());
        // split offers on buckets
        splitOffersBySlotPlan(firstPassedOffers);
        // Sorting must follow the split because it works on the bucket fields the split has just
        // rebuilt; the iterators below then walk each bucket in sorted order.
        sortOffersByGroup();

        // fill slots
        Iterator<AppOffer> regularIterator = regularOffers.iterator();
        Iterator<AppOffer> promoIterator = crossPromoOffers.iterator();
        Iterator<AppOffer> backFillIterator = backFillOffers.iterator();

        // Without a slot plan only the regular bucket is drawn here. The split has then put every
        // non-connected CROSS_PROMO offer into back-fill, which the later top-up reaches.
        if (configuration.getSlotPlan() == null || configuration.getSlotPlan().isEmpty()) {
            Logger.debug(logTag, "fillSlotPlan no items");
            do {
                if (regularIterator.hasNext()) {
                    AppOffer offer = regularIterator.next();
                    // An offer is eligible if it has a positive adjusted score or is in test mode.
                    // Because sortGroup puts test-mode offers first and then orders by descending
                    // score, the first ineligible offer means every later one is ineligible too,
                    // so stopping here loses nothing.
                    if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                        adjustedOffers.add(offer);
                        Logger.debug(logTag, "filled ad offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                        if (adjustedOffers.size() >= this.configuration.getMaxPositions()) {
                            Logger.debug(logTag, "Filled enough offers");
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }

            } while (true);
        } else {
            Logger.debug(logTag, "fillSlotPlan has items");
            // Each slot places at most one offer but may consume several, because every offer
            // taken from an iterator and found ineligible is passed over for good.
            for (FrequencyCappingConfiguration.OfferType slot : configuration.getSlotPlan()) {
                switch (slot) {
                    case REGULAR:
                        Logger.debug(logTag, "Fill ad slot");
                        // A regular slot tries the regular bucket, then cross-promo, then
                        // back-fill. The break after an add leaves the switch, not the for loop.
                        if (regularIterator.hasNext()) {
                            AppOffer offer = regularIterator.next();
                            if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                                adjustedOffers.add(offer);
                                Logger.debug(logTag, "filled ad offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(logTag, "skipped ad offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                            }
                        }
                        if (promoIterator.hasNext()) {
                            AppOffer offer = promoIterator.next();
                            if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                                adjustedOffers.add(offer);
                                Logger.debug(logTag, "filled xp offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(logTag, "skipped xp offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                            }
                        }
                        if (backFillIterator.hasNext()) {
                            AppOffer offer = backFillIterator.next();
                            if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                                adjustedOffers.add(offer);
                                Logger.debug(logTag, "filled bf offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(logTag, "skipped bf offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                            }
                        }
                        Logger.debug(logTag, "No offer to fill");
                        break;
                    case CROSS_PROMO:
                        Logger.debug(logTag, "Fill xp slot");
                        // A cross-promo slot prefers the cross-promo bucket, then regular, then
                        // back-fill.
                        if (promoIterator.hasNext()) {
                            AppOffer offer = promoIterator.next();
                            if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                                adjustedOffers.add(offer);
                                Logger.debug(logTag, "filled xp offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(logTag, "skipped xp offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                            }
                        }
                        if (regularIterator.hasNext()) {
                            AppOffer offer = regularIterator.next();
                            if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                                adjustedOffers.add(offer);
                                Logger.debug(logTag, "filled ad offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(logTag, "skipped ad offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                            }
                        }
                        if (backFillIterator.hasNext()) {
                            AppOffer offer = backFillIterator.next();
                            if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                                adjustedOffers.add(offer);
                                Logger.debug(logTag, "filled bf offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                                break;
                            } else {
                                Logger.debug(logTag, "skipped bf offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                            }
                        }
                        Logger.debug(logTag, "No offer to fill");
                        break;
                    default:
                        break;
                }
                // Example: plan [REGULAR, CROSS_PROMO], maxPositions 3, regular [R1 0.8, R2 0.5],
                // cross-promo [X1 0.6], back-fill [B1 0.4]. The slots place R1 then X1, and the
                // regular top-up below adds R2, giving R1, X1, R2 with B1 left out.
                if (adjustedOffers.size() >= this.configuration.getMaxPositions()) {
                    Logger.debug(logTag, "Filled enough offers");
                    break;
                }
            }
        }
        // Top-ups continue from wherever the slot loop left each iterator, regular before
        // back-fill. Offers still in the cross-promo bucket are not used after the slot loop.
        if (adjustedOffers.size() < this.configuration.getMaxPositions()) {
            // run out of fitted offers, use filler offers, still ordered by score
            Logger.debug(logTag, "Fill additional ad offers");
            do {
                if (regularIterator.hasNext()) {
                    AppOffer offer = regularIterator.next();
                    if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                        adjustedOffers.add(offer);
                        Logger.debug(logTag, "filled ad offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                        if (adjustedOffers.size() >= this.configuration.getMaxPositions()) {
                            Logger.debug(logTag, "Filled enough offers");
                            break;
                        }
                    } else {
                        break;
                    }
                } else
                    break;
            } while (true);
        }
        if (adjustedOffers.size() < this.configuration.getMaxPositions()) {
            // run out of fitted offers, use filler offers, still ordered by score
            Logger.debug(logTag, "Fill additional bf offers");
            do {
                if (backFillIterator.hasNext()) {
                    AppOffer offer = backFillIterator.next();
                    if (offer.getAdjScore() > 0 || offer.getTestMode()) {
                        adjustedOffers.add(offer);
                        Logger.debug(logTag, "filled bf offer {0} adjScore {1}", offer.getId(), offer.getAdjScore());
                        if (adjustedOffers.size() >= this.configuration.getMaxPositions()) {
                            Logger.debug(logTag, "Filled enough offers");
                            break;
                        }
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            } while (true);
        }

        Logger.debug(logTag, "fillSlotPlan done, offers: {0}", adjustedOffers.size());
        return adjustedOffers;

    }

    protected void splitOffersBySlotPlan(final ArrayList<AppOffer> offers) {
        Logger.debug(logTag, "splitOffersBySlotPlan");
        // Counts CROSS_PROMO slots to cap how many offers the cross-promo bucket may take while
        // offers are paired with slots.
        int xPromoCountSlots = 0;
        // Once a regular offer lands on a cross-promo slot, later non-regular offers on
        // cross-promo slots go to back-fill instead of cross-promo.
        boolean usedXp = false;
        if(this.configuration.getSlotPlan()!=null) {
            for (FrequencyCappingConfiguration.OfferType offerType : this.configuration.getSlotPlan()) {
                if (offerType.equals(FrequencyCappingConfiguration.OfferType.CROSS_PROMO)) {
                    xPromoCountSlots += 1;
                }
            }
        }

        Logger.debug(logTag, "xPromo slots cnt {0}", xPromoCountSlots);
        regularOffers = new ArrayList<AppOffer>();
        crossPromoOffers  = new ArrayList<AppOffer>();
        backFillOffers = new ArrayList<AppOffer>();

        Iterator<AppOffer> offersIterator = offers.iterator();
        List<FrequencyCappingConfiguration.OfferType> slots = configuration.getSlotPlan();
        if (slots != null && !slots.isEmpty()) {
            // Pairs the offers one-to-one with the slots in their incoming, still unsorted order;
            // offers beyond the plan's length are handled by the remainder loop below.
            for(FrequencyCappingConfiguration.OfferType slot : slots) {
                if(offersIterator.hasNext()) {
                    AppOffer offer = offersIterator.next();
                    // The continue skips a connected offer but still moves on to the next slot, so
                    // that slot gets no offer.
                    if(offer.getState().equals(AppOffer.State.CONNECTED))
                    {
                        Logger.debug(logTag, "skipped connected {0}", offer.getId());
                        continue;
                    }
                    // Example: plan [REGULAR, CROSS_PROMO, CROSS_PROMO] gives 2 cross-promo slots.
                    // Offers [A xp, B reg, C xp, D xp] split as follows: A goes to cross-promo at
                    // the regular slot, B goes to regular and sets usedXp, C goes to back-fill,
                    // and the leftover D goes to back-fill.
                    switch (slot) {
                        case REGULAR:
                            Logger.debug(logTag, "Check with ad slot");
                            if(offer.getOfferType().equals(FrequencyCappingConfiguration.OfferType.REGULAR)) {
                                regularOffers.add(offer);
                                Logger.debug(logTag, "add regular {0}", offer.getId());
                            } else if(xPromoCountSlots>crossPromoOffers.size()) {
                                crossPromoOffers.add(offer);
                                Logger.debug(logTag, "add xpromo {0}", offer.getId());
                            } else {
                                backFillOffers.add(offer);
                                Logger.debug(logTag, "add back fill {0}", offer.getId());
                            }
                            break;
                        case CROSS_PROMO:
                            Logger.debug(logTag, "Check with xp slot");
                            if(offer.getOfferType().equals(FrequencyCappingConfiguration.OfferType.REGULAR)) {
                                regularOffers.add(offer);
                                usedXp = true;
                                Logger.debug(logTag, "add regular {0}", offer.getId());
                            } else if(!usedXp && xPromoCountSlots>crossPromoOffers.size()) {
                                crossPromoOffers.add(offer);
                                Logger.debug(logTag, "add xpromo {0}", offer.getId());
                            } else {
                                backFillOffers.add(offer);
                                Logger.debug(logTag, "add back fill {0}", offer.getId());
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    Logger.debug(logTag, "Used all offers");
                    break;
                }
            }
        }

        Logger.debug(logTag, "adding remaining offers");
        // add remainder to proper buckets
        while(offersIterator.hasNext()) {
            AppOffer offer = offersIterator.next();
            if(offer.getState().equals(AppOffer.State.CONNECTED))
            {
                Logger.debug(logTag, "skipped connected {0}", offer.getId());
                continue;
            }
            // Past the plan, CROSS_PROMO offers always go to back-fill, and types other than
            // REGULAR and CROSS_PROMO are dropped.
            switch (offer.getOfferType()) {
                case REGULAR:
                    regularOffers.add(offer);
                    Logger.debug(logTag, "add regular {0}", offer.getId());
                    break;
                case CROSS_PROMO:
                    backFillOffers.add(offer);
                    Logger.debug(logTag, "add back fill {0}", offer.getId());
                    break;
                default: break;
            }
        }
        Logger.debug(logTag, "splitOffersBySlotPlan done");
    }

    protected void sortOffersByGroup() {
        // sort buckets
        Logger.debug(logTag, "sortOffersByGroup ads");
        // Each bucket is sorted on its own, so the order across buckets is set only by the slot
        // draw in fillSlotPlan.
        sortGroup(regularOffers, true);
        Logger.debug(logTag, "sortOffersByGroup xp");
        sortGroup(crossPromoOffers, true);
        Logger.debug(logTag, "sortOffersByGroup bf");
        sortGroup(backFillOffers, true);
    }

    protected void sortGroup(List<AppOffer> offers, boolean withPriority) {
        // Null or empty buckets are left as they are.
        if(offers == null || offers.isEmpty())
            return;
        Logger.debug(logTag, "sortGroup");
        final boolean tieBreakByPriority = withPriority;
        // Test-mode offers come first. The rest are ordered by descending adjScore, so 0.8 comes
        // before 0.5. Between two test-mode offers, or when the scores are equal and tie-break is
        // on, ascending priority decides, so priority 1 comes before 3.
        Collections.sort(offers, new Comparator<AppOffer>() {
            @Override
            public int compare(AppOffer offer, AppOffer offer1) {
                // Test mode is checked before scores, so a test-mode offer with adjScore 0 still
                // ranks above a non-test offer with 0.9; fillSlotPlan's eligibility check accepts
                // it for the same reason.
                if(offer.getTestMode() != offer1.getTestMode()) {
                    return offer.getTestMode() ? -1 : 1;
                }
                if(offer.getTestMode() || offer1.getTestMode()) {
                    return offer.getPriority()-offer1.getPriority();
                }
                if(tieBreakByPriority && offer.getAdjScore()==offer1.getAdjScore()) {
                    return offer.getPriority()-offer1.getPriority();
                }
                return offer.getAdjScore()<offer1.getAdjScore() ? 1 : -1;
            }
        });
    }
}
