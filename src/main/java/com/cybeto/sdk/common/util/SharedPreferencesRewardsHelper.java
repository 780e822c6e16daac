package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.NonObfuscatable;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Limits rewards per offer and campaign to maxDailyRewards within one day counted from the first
 * reward.
 */
public class SharedPreferencesRewardsHelper implements NonObfuscatable {

	/**
	 * The preferences file used to store information on rewards.
	 */
	private static final String REWARDS_PREFS_NAME = "pref_reward_conf";

	/**
	 * Suffix used to find the daily rewards given number.
	 */
	private static final String REWARDS_NUMBER_SUFFIX = "_rewards_number";

	/**
	 * Length of the reward window in seconds.
	 */
	private static final int SECONDS_PER_DAY = 3600 * 24;

	/**
	 * The internal shared preferences.
	 */
	private SharedPreferences preferences;
	private int maxDailyRewards;

	/**
	 * Unique constructor.
	 * 
	 * @param context the context.
	 */
	public SharedPreferencesRewardsHelper(Context context, int maxDailyRewardCap) {
		super();

		preferences = context.getSharedPreferences(REWARDS_PREFS_NAME, Context.MODE_PRIVATE);
		maxDailyRewards = maxDailyRewardCap;

		Map<String, ?> rewardsMap = preferences.getAll();
		if (rewardsMap != null && rewardsMap.size() > 0) {
			SharedPreferences.Editor editor = preferences.edit();
			Set<String> keys = rewardsMap.keySet();
			for (String key : keys) {
				// Count keys are skipped because they hold ints, and reading them as long
				// timestamps would fail. An expired timestamp removes both its own key and its
				// count.
				if (!key.endsWith(REWARDS_NUMBER_SUFFIX) && !isRewardWindowOpen(key)) {
					editor.remove(key);
					editor.remove(key + REWARDS_NUMBER_SUFFIX);
				}
			}
			editor.commit();
		}
	}

	public boolean hasBeenRewardAlreadyGiven(String appOfferId, long campaignId) {
		String rewardKey = this.buildRewardKey(appOfferId, campaignId);

		if (isRewardWindowOpen(rewardKey)) {
			int rewardCount = getRewardCount(rewardKey);

			// For example, with a cap of 3, the fourth request within the window is refused.
			if (rewardCount >= maxDailyRewards) {
				return true;
			}
		} else {
			// Outside the window the reward is always allowed, whatever the stored count.
			return false;
		}
		return false;
	}

	public void saveGivenRewardKey(String appOfferId, long campaignId) {
		String rewardKey = this.buildRewardKey(appOfferId, campaignId);

		long firstRewardTimeSec = preferences.getLong(rewardKey, 0);
		// Only the first reward, or the first after the window has passed, sets the start and
		// restarts the count, so the window is fixed rather than sliding. The value is stored in
		// seconds.
		if (firstRewardTimeSec == 0 || !isRewardWindowOpen(rewardKey)) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong(rewardKey, TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
			editor.remove(rewardKey + REWARDS_NUMBER_SUFFIX);
			editor.commit();
		}

		incrementRewardCount(rewardKey);
	}

	private boolean isRewardWindowOpen(String rewardKey) {
		// Value in seconds. 0 means nothing was rewarded yet, which counts as open.
		long firstRewardTimeSec = preferences.getLong(rewardKey, 0);
		// first time awarding
		if (firstRewardTimeSec == 0)
			return true;

		long diffTimeSec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
				- firstRewardTimeSec;
		// Inclusive: exactly 86400 seconds after the first reward is still inside the window.
		return (diffTimeSec <= SECONDS_PER_DAY);
	}

	private void incrementRewardCount(String rewardKey) {
		int rewardCount = getRewardCount(rewardKey);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(rewardKey + REWARDS_NUMBER_SUFFIX, ++rewardCount);
		editor.commit();
	}

	private int getRewardCount(String rewardKey) {
		return preferences.getInt(rewardKey + REWARDS_NUMBER_SUFFIX, 0);
	}

	/**
	 * For example, "abc" and 42 give "abc_42", with the count stored under
	 * "abc_42_rewards_number".
	 */
	private String buildRewardKey(String appOfferId, long campaignId) {
		StringBuilder sb = new StringBuilder();
		sb.append(appOfferId);
		sb.append("_");
		sb.append(campaignId);
		return sb.toString();
	}

}
