/*
 * Decides whether to offer a random re-engagement reward and how many points it carries, keeping
 * its state in two private preferences files. getNextReward runs randomImprovedReward, which needs
 * a new, active session older than a configured delay and an inactive publisher. It then rolls a
 * number from 1 to 100 against a percentage chosen from the first-time, peak-hour or normal
 * setting, and points grow with a daily counter capped at 10. recordSession counts sessions per
 * hour of day, which defines the peak hour, and resets the daily state and the stored last
 * rewards. updateLastR keeps a signed, Base64-encoded last amount for each of two kinds and
 * returns the larger of the current and the scaled alternate amount.
 */
package com.cybeto.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.AppMetricsManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RewardingManager {

    private static final String LOG_TAG = "RRM";
    private static final String REI_PREFS = "bee7REI";
    private static final String RENGI_PREFS = "bee7RENGI";
    private static final String LAST_RE_KEY = "lastRe";
    private static final String LAST_RE_IMP_KEY = "lastReRImp";
    
    /**
     * Result of a reward decision: the no-argument form leaves valid false and means no reward,
     * while the full constructor sets valid true. As a non-static inner class it can only be
     * created through a RewardingManager instance.
     */
    public class RandomReward {
        
        public boolean valid;
        public int points;
        public String source;
        public boolean visible;
        public boolean filterByMax;
        public boolean hidden;
        public boolean lightReason;
        public boolean sent;
        
        public RandomReward() {
        	valid = false;
        }
        
        public RandomReward(String source, int points, boolean visible, boolean filterByMax, boolean hidden, boolean lightReason, boolean sent) {
            this.source = source;
            this.points = points;
            this.visible = visible;
            this.filterByMax = filterByMax;
            this.hidden = hidden;
            this.lightReason = lightReason;
            this.sent = sent;
            this.valid = true;
        }
    }
    
    private Context context;
    private SessionsTrackerConfiguration config;
    private AppMetricsManager appMetricsManager;
    
    // Helpers
    private boolean firstRandomReward;
    /**
     * Time of the last daily count step, or 0 when unset; mirrored in REI_PREFS under dailyTs.
     */
    private long dailyTs;
    /**
     * Number of reward days counted, capped at 10; it drives the growth of reward points.
     */
    private long dailyCnt;
    /**
     * Hour of day a reward was last prepared for, or -1; within the same day it blocks a second
     * try in that hour.
     */
    private int dailyHour;
    
    /**
     * Session counts keyed by hour of day as the strings "0" to "23", saved as JSON under sessions
     * in REI_PREFS.
     */
    private Map<String, Integer> sessionCounts;
    
    /**
     * A missing or unparsable sessions entry leaves the map empty, which makes 18 the default peak
     * hour.
     */
    public RewardingManager(Context context, SessionsTrackerConfiguration config, AppMetricsManager appMetricsManager) {
        this.context = context;
        this.config = config;
        this.appMetricsManager = appMetricsManager;
        loadState();
        sessionCounts = new HashMap<String, Integer>();
        if (context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).contains("sessions")) {
            String str = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).getString("sessions", "");
            loadSessions(str);
        }
    }
    
    public void setConfig(SessionsTrackerConfiguration config) {
        this.config = config;
    }
    
    /**
     * Returns null when context or config is missing, no mode flag is set, or the session checks
     * in randomImprovedReward fail. Otherwise it returns a RandomReward whose valid flag tells
     * whether a reward was chosen. The first mode flag checked takes precedence. In the two later
     * modes the points of a valid reward go through updateLastR as a reengage amount, which can
     * raise them to the scaled alternate amount.
     */
    public RandomReward getNextReward(boolean newSession, boolean isActive, long sessionStart, double pointsRate) {
        if (context == null || config == null) {
            return null;
        }
        if (config.isRandomNotificationsImproved()) {
            return randomImprovedReward(newSession, isActive, sessionStart, pointsRate);
        } else if (config.isReengageRandomNotificationsImproved()) {
            RandomReward reward = randomImprovedReward(newSession, isActive, sessionStart, pointsRate);
            if (reward != null && reward.valid) {
                reward.points = updateLastR(reward.points, true, pointsRate);
            }
            return reward;
        } else if (config.isRandomNotificationsAnySession()) {
            RandomReward reward = randomImprovedReward(newSession, isActive, sessionStart, pointsRate);
            if (reward != null && reward.valid) {
                reward.points = updateLastR(reward.points, true, pointsRate);
            }
            return reward;
        }
        return null;
    }
    
    /**
     * Increments the count for the current hour; for example, a session at 18:xx turns {"18":2}
     * into {"18":3}. The daily state is then reset (once through clearLastRe and again directly)
     * and both last amounts are removed. randomImprovedReward reloads state from the file, so its
     * next run is treated as a first reward.
     */
    public void recordSession() {
        GregorianCalendar cal = new GregorianCalendar();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int cnt = 1;
        if (sessionCounts.containsKey(String.valueOf(hour))) {
            cnt = sessionCounts.get(String.valueOf(hour)) + 1;
        }
        sessionCounts.put(String.valueOf(hour), cnt);
        Logger.debug(LOG_TAG, "updatePublisherSessionCnt {0} {1}", hour, cnt);
        try {
            JSONObject json = new JSONObject(sessionCounts);
            context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).edit()
                   .putString("sessions", json.toString()).commit();
            Logger.debug(LOG_TAG, "updatePublisherSessionCnt dump {0}", json.toString());
        } catch (Exception e) {
            Logger.debug(LOG_TAG, "Failed to store sessions");
        }
        clearLastRe(context);
        AppMetricsManager.recordPublisherSession(context);
        resetFlags(context);
    }
        
    /**
     * Static so it can be used without an instance; it resets the daily flags and removes both
     * stored last amounts.
     */
    public static void clearLastRe(Context context) {
        resetFlags(context);
        context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).edit().remove(LAST_RE_IMP_KEY).commit();
        context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).edit().remove(LAST_RE_KEY).commit();
    }

    /**
     * Returns true only when any-session mode is on, the publisher is inactive and appId is
     * engage-listed, and then only if the roll passes. rnd is uniform over 1 to 100, so a percent
     * of 30 passes for rnd 1 to 30. With checkPercent false the percent becomes 100 and the roll
     * always passes.
     */
    public boolean isAppCandidate(String appId, boolean checkPercent) {
        if (config.isRandomNotificationsAnySession() && appMetricsManager.checkPublisherInactive()) {
            Logger.debug(LOG_TAG, "isAppCandidate check for {0}", appId);
            if (!appMetricsManager.isEngageListed(appId)) {
            	Logger.debug(LOG_TAG, "isAppCandidate check false");
            	return false;
            }
            int percent = config.getRandomNotificationsAnySessionPercent();
            if (!checkPercent) {
                percent = 100;
            }
            int rnd = (int) (1 + Math.random() *  100);
            if (rnd <= percent) {
            	Logger.debug(LOG_TAG, "isAppCandidate check true");
            	return true;
            } else {
            	Logger.debug(LOG_TAG, "isAppCandidate check out");
            }
        }
        return false;
    }
    
    /**
     * Stores points under the key for the current kind and returns the amount to use. In the
     * reengage case, for example, points 40 with a stored alternate of 100 and a rate of 0.5
     * stores 40, scales the alternate to 50 and returns 50. In the other case the stored amount of
     * this kind is added first, the sum is stored unscaled, and then it is scaled by the rate
     * before the comparison.
     */
    public int updateLastR(int points, boolean isReengage, double pointsRate) {
        String keyCrt = LAST_RE_KEY;
        String keyAlt = LAST_RE_KEY;
        if (isReengage) {
            keyCrt = LAST_RE_IMP_KEY;
        } else {
            keyAlt = LAST_RE_IMP_KEY;
        }
        String reLast = "";
        int lastR = 0;
        // Only the non-reengage amount accumulates across calls.
        if (!isReengage && context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).contains(keyCrt)) {
            reLast = context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).getString(keyCrt, "");
            lastR = parseLastR(reLast);
            points += lastR;
        }
        reLast = encodeLastR(points);
        context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).edit().putString(keyCrt, reLast).commit();
        Logger.debug(LOG_TAG, "Stored r for {0} {1}", keyCrt, points);
        lastR = 0;
        if (context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).contains(keyAlt)) {
            reLast = context.getSharedPreferences(RENGI_PREFS, Context.MODE_PRIVATE).getString(keyAlt, "");
            lastR = parseLastR(reLast);
            Logger.debug(LOG_TAG, "Previous alt r for {0} {1}", keyAlt, lastR);
        }
        if (isReengage) {
        	if (lastR != 0) {
        		lastR = (int)(lastR * pointsRate);
        	}
        } else {
        	if (points != 0) {
        		points = (int)(points * pointsRate);
        	}
        }
        // The larger of the two amounts wins, so a reward never drops below the scaled amount of
        // the other kind.
        if (lastR > points) {
            points = lastR;
        }
        return points;
    }

    /**
     * Returns 0 for an empty string, a decode or parse failure, or a signature that does not match
     * the Utils.encodeToSha1 hash of the fixed prefix, the time and the amount, so a stored value
     * that has been altered counts as 0.
     */
    private int parseLastR(String encoded) {
        if (Utils.hasText(encoded)) {
            try {
                String reLast = Utils.decodeFromBase64(encoded);
                JSONObject json = new JSONObject(reLast);
                String signature = json.optString("signature", "");
                long last = json.optLong("ts", 0);
                int res = json.optInt("a", 0);
                if (!signature.equals(Utils.encodeToSha1("RRM" + REI_PREFS + RENGI_PREFS + String.valueOf(last) + res))) {
                    return 0;
                }
                return res;
            } catch (Exception e) {
                Logger.debug(LOG_TAG, e, "Failed check last rer");
            }
        }
        return 0;
    }
    
    /**
     * Writes the amount, the current time and their signature as JSON, then encodes it as Base64.
     * On a JSON error it returns an empty string, which parseLastR reads as 0.
     */
    private String encodeLastR(int lastR) {
        String reLast = "";
        JSONObject json = new JSONObject();
        long ts = System.currentTimeMillis();
        String signature = Utils.encodeToSha1("RRM" + REI_PREFS + RENGI_PREFS + String.valueOf(ts) + lastR);
        try {
            json.put("signature", signature);
            json.put("ts", ts);
            json.put("a", lastR);
            reLast = Utils.encodeToBase64(json.toString());
        } catch (Exception e) {
            Logger.debug(LOG_TAG, e, "Failed to prepare last r");
        }
        return reLast;
    }
    
    /**
     * Returns null if the session checks fail. It returns an invalid reward if the publisher is
     * active or a reward was already tried in this hour today; otherwise it rolls against the
     * chosen percent. State is reloaded first so resets written by the static resetFlags are
     * picked up. New values are collected in one editor and committed at the end; the same-hour
     * return has put nothing into it.
     */
    private RandomReward randomImprovedReward(boolean newSession, boolean isActive, long sessionStart, double pointsRate) {
        if (!newSession || !isActive || sessionStart <= 0) {
        	return null;
        }
        // cond1: the new session started longer ago than the configured delay
        long ts = System.currentTimeMillis();
        // The delay is in seconds; for example, a 60 s delay needs more than 60,000 ms since
        // sessionStart.
        if (ts - sessionStart <= config.getRandomNotificationImprovedDelaySecs() * 1000) {
        	return null;
        }
        Logger.debug(LOG_TAG, "Random improved rewarding, preparing reward for new session");
        RandomReward reward = new RandomReward();
        
        // cond2: publisher inactive
        if (!appMetricsManager.isPublisherInactive(true)) {
            Logger.debug(LOG_TAG, "Publisher active");
            resetFlags(context);
            return reward;
        }
        
        int percent = 0;
        loadState();
        int rnd = (int) (1 + Math.random() *  100);
        SharedPreferences.Editor edit = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).edit();
        // For the first reward after a reset, the first percent is used, the day is counted and
        // the current hour is blocked. A first percent of 0 skips this path and also turns off the
        // 100% peak-hour rule.
        if (!firstRandomReward && config.getRandomNotificationPercentFirst() != 0) {
            firstRandomReward = true;
            edit.putBoolean("first", true);
            dailyHour = currentHour();
            edit.putInt("dailyHour", dailyHour);
            if (dailyCnt < 10) {
                dailyCnt++;
                edit.putLong("dailyCnt", dailyCnt);
            }
            dailyTs = ts;
            edit.putLong("dailyTs", dailyTs);
            percent = config.getRandomNotificationPercentFirst();
            Logger.debug(LOG_TAG, "Prepared first random RE reward");
            Logger.debug(LOG_TAG, "Prepared first random RE reward {0}", percent);
        } else {
            // On a new calendar day the counter grows and the hour block is lifted; within the
            // same day, a reward already tried in this hour stops here.
            if (isNewDay(dailyTs)) {
                if (dailyCnt < 10) {
                    dailyCnt++;
                    edit.putLong("dailyCnt", dailyCnt);
                }
                dailyTs = ts;
                edit.putLong("dailyTs", dailyTs);
                dailyHour = -1;
                edit.putInt("dailyHour", dailyHour);
                Logger.debug(LOG_TAG, "Next day, daily cnt {0}", dailyCnt);
            } else {
                if (dailyHour == currentHour()) {
                    Logger.debug(LOG_TAG, "Canceled in same peek hour {0}", dailyHour);
                    return reward;
                }
            }
            // At the peak hour the roll always passes, and the hour is recorded so no second
            // reward follows in it; other hours use the normal percent and leave dailyHour
            // unchanged.
            if (isPeekHour() && config.getRandomNotificationPercentFirst() != 0) {
                percent = 100;
                dailyHour = currentHour();
                edit.putInt("dailyHour", dailyHour);
                Logger.debug(LOG_TAG, "Preparing random RE reward peek hour");
            } else {
                percent = config.getRandomNotificationPercent();
            }
        }
        Logger.debug(LOG_TAG, "Preparing random RE reward {0}", percent);
        if (rnd <= percent) {
            Logger.debug(LOG_TAG, "Prepared random RE reward");
            // Points grow linearly with the day count as base + (days - 1) * factor * base; for
            // example, base 10, factor 1 on day 3 gives 10 + 2 * 1 * 10 = 30.
            int points = (int) (config.getReengageRandomRewardPoints() +
                    (dailyCnt - 1) * config.getRandomNotificationRewardFactor() * config.getReengageRandomRewardPoints());
            
            // The points are scaled by pointsRate and rounded to the nearest multiple of the step;
            // for example, 30 with rate 1.2 and step 5 gives round(36 / 5) * 5 = 35.
            points = (int)(Math.round(pointsRate *
                    points / config.getRandomNotificationsRewardStep()) * config.getRandomNotificationsRewardStep());
            reward = new RandomReward(ServiceSessionTracker.dummyPackageName, points, true, true, true, true, true);
        } else {
            Logger.debug(LOG_TAG, "User is outside the random notification percent");
        }
        edit.commit();
        return reward;
    }
    
    /**
     * A parse error keeps any entries read before it.
     */
    private void loadSessions(String str) {
        sessionCounts = new HashMap<String, Integer>(24);
        if (Utils.hasText(str)) {
            try {
                JSONObject json = new JSONObject(str);
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String strHour = (String) keys.next();
                    int cnt = json.getInt(strHour);
                    sessionCounts.put(strHour, cnt);
                }
            } catch (Exception e) {
                Logger.debug(LOG_TAG, "Failed to parse sessions json");
            }
        }
    }
    
    /**
     * A lastTs of 0 means never set and counts as a new day; otherwise year and day of year are
     * compared in the default time zone.
     */
    private boolean isNewDay(long lastTs) {
        if (lastTs == 0) {
            return true;
        }
        GregorianCalendar last = new GregorianCalendar();
        last.setTimeInMillis(lastTs);
        GregorianCalendar crt = new GregorianCalendar();
        crt.setTimeInMillis(System.currentTimeMillis());
        if ((crt.get(Calendar.YEAR) > last.get(Calendar.YEAR)) || 
                (crt.get(Calendar.DAY_OF_YEAR) > last.get(Calendar.DAY_OF_YEAR))) {
            return true;
        }
        return false;
    }

    /**
     * With no recorded sessions, the peak hour is 18. Otherwise the current hour is peak only if
     * it has the highest count, with ties going to the earliest hour; with {"9":5,"18":5}, hour 9
     * is peak and 18 is not. An hour with no recorded sessions is never peak.
     */
    private boolean isPeekHour() {
        int hour = currentHour();
        if (sessionCounts.isEmpty()) {
            if (hour == 18) {
                return true;
            } else {
                return false;
            }
        } else {
            if (sessionCounts.containsKey(String.valueOf(hour))) {
                int cnt = sessionCounts.get(String.valueOf(hour));
                for (Map.Entry<String, Integer> entry: sessionCounts.entrySet()) {
                    if (entry.getValue() > cnt) {
                        return false;
                    }
                    if ((entry.getValue() == cnt) && (Integer.valueOf(entry.getKey()) < hour)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    private int currentHour() {
        return new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Each field falls back to false, 0, 0 or -1 when its key is absent.
     */
    private void loadState() {
        firstRandomReward = false;
        if (context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).contains("first")) {
            firstRandomReward = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).getBoolean("first", false);
        }
        Logger.debug(LOG_TAG, "randomImprovedFirst {0}", firstRandomReward);
        dailyTs = 0;
        if (context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).contains("dailyTs")) {
            dailyTs = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).getLong("dailyTs", 0);
        }
        Logger.debug(LOG_TAG, "randomImprovedDailyTs {0}", dailyTs);
        dailyCnt = 0;
        if (context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).contains("dailyCnt")) {
            dailyCnt = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).getLong("dailyCnt", 0);
        }
        Logger.debug(LOG_TAG, "randomImprovedDailyCnt {0}", dailyCnt);
        dailyHour = -1;
        if (context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).contains("dailyHour")) {
            dailyHour = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).getInt("dailyHour", -1);
        }
        Logger.debug(LOG_TAG, "randomImprovedHour {0}", dailyHour);
    }

    /**
     * Writes the cleared daily state straight to REI_PREFS; the in-memory fields change only on
     * the next loadState.
     */
    private static void resetFlags(Context context) {
        Logger.debug(LOG_TAG, "resetFlagsOnPublisherSession");
        SharedPreferences.Editor edit = context.getSharedPreferences(REI_PREFS, Context.MODE_PRIVATE).edit();
        edit.putBoolean("first", false);
        edit.putInt("dailyHour", -1);
        edit.putLong("dailyCnt", 0);
        edit.putLong("dailyTs", 0);
        edit.commit();
    }    
}
