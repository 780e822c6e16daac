package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Impression counts of offers, kept by offer id for frequency capping.
 */
public class FrequencyCappingStore {

	private static final String PREFS = "Bee7FrequencyCapping";

	private final SharedPreferences prefs;

	public FrequencyCappingStore(Context context) {
		this.prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Records one impression of each offer; true when an offer has reached an impression that its
	 * capping probabilities no longer allow.
	 */
	public boolean isAnyOfferCapped(List<AppOfferWithResult> appOffersWithResult) {
		boolean anyCapped = false;
		SharedPreferences.Editor editor = prefs.edit();
		for (AppOfferWithResult offerWithResult : appOffersWithResult) {
			AppOffer offer = offerWithResult.getAppOffer();
			int impressions = prefs.getInt(offer.getId(), 0) + 1;
			editor.putInt(offer.getId(), impressions);
			if (offer.getFreqCapProbImpForIdx(impressions) <= 0) {
				anyCapped = true;
			}
		}
		editor.commit();
		return anyCapped;
	}

	public Map<String, Integer> getImpressionCounts() {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			counts.put(entry.getKey(), (Integer) entry.getValue());
		}
		return counts;
	}

	public void reset() {
		prefs.edit().clear().commit();
	}
}
