/*
 * Static helpers that keep SDK state in Android SharedPreferences files, each opened in private
 * mode by name on every call. One file holds communication settings: the HTTP fallback flag, two
 * saved timestamps, the video-disabled flag and two sets of reported offer ids kept as JSON array
 * strings. Most other files are queues in which an add stores one value under a millisecond
 * timestamp key, a get returns every entry with getAll, and a clear empties the file; the earn and
 * reward queues also allow removal by key. A separate file keeps an event sequence number. Apart
 * from the id-set writes and the removal of an unreadable id set, which use apply, every write
 * uses commit, which blocks until the data is stored.
 */
package com.cybeto.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybeto.sdk.common.NonObfuscatable;
import com.cybeto.sdk.common.tracking.TrackingEvent;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class SharedPreferencesHelper implements NonObfuscatable {

  /**
   * Holds the configuration flags, the saved timestamps and both reported-id sets;
   * procEventConfPrefs holds only the sequence number, and each other name below is its own
   * timestamp-keyed queue file.
   */
  private static final String communicationConfPrefs = "bee7CommunicationConf";
  private static final String procEventConfPrefs = "bee7ProcEventConf";
  private static final String procFailDataPrefs = "bee7ProcFailData";
  private static final String procEarnDataPrefs = "bee7ProcEarnData";
  private static final String procNotificationDataPrefs = "bee7ProcNotificationData";
  private static final String procSessionDataPrefs = "bee7ProcSessionData";
  private static final String procPublisherSessionDataPrefs = "bee7ProcPublisherSessionData";
  private static final String procConnectFailDataPrefs = "bee7ProcConnectFailData";
  private static final String procConnectTryDataPrefs = "bee7ProcConnectTryData";
  private static final String procConnectSuccessDataPrefs = "bee7ProcConnectSuccessData";
  private static final String procConnectSwitchDataPrefs = "bee7ProcConnectSwitchData";
  private static final String procReEnabledDataPrefs = "bee7ProcReEnabledData";
  private static final String procWhiteListDataPrefs = "bee7ProcWhiteListData";
  private static final String procRewardDataPrefs = "bee7ProcRewardData";

  private static final String httpFallbackEnabledKey = "url_http_fallback_enabled";
  private static final String httpRetryIntervalKey = "url_http_retry_interval_timestamp";
  private static final String clientServiceProcFailedKey = "url_client_service_proc_failed_timestamp";
  /**
   * These two keys hold a JSON array string such as ["a","b"] rather than a native string set;
   * only getStringSet and putStringSet read or write them.
   */
  private static final String connectedOffersReportedIdsKey = "connected_offers_reported_ids";
  private static final String disconnectedOffersReportedIdsKey = "disconnected_offers_reported_ids";
  private static final String videoDisabledKey = "video_enabled";
  private static final String clientServiceEarnEventKey = "url_client_service_earn_event_timestamp";

  /**
   * commit writes to storage on the calling thread before returning; isHttpFallbackUrlEnabled
   * reads false until this has been called.
   */
  public static void setHttpFallbackUrlEnabled(Context context, boolean enabled) {
    context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE)
        .edit().putBoolean(httpFallbackEnabledKey, enabled).commit();
  }

  /**
   * Returns whether the switch to the HTTP fallback URL is enabled.
   *
   * @param context Context - Publisher context
   * @return boolean - true if the HTTP fallback is enabled
   */
  public static boolean isHttpFallbackUrlEnabled(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    return sp.getBoolean(httpFallbackEnabledKey, false);
  }

  /**
   * Saves the current wall-clock time in milliseconds; getDefaultHttpRetryIntervalTimestamp
   * returns 0 until this has run once.
   */
  public static void saveDefaultHttpRetryIntervalTimestamp(Context context) {
    context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE)
        .edit().putLong(httpRetryIntervalKey, System.currentTimeMillis()).commit();
  }

  public static long getDefaultHttpRetryIntervalTimestamp(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    return sp.getLong(httpRetryIntervalKey, 0L);
  }

  /**
   * Returns offerId itself when saveConnectedOfferReportedId has stored it, otherwise
   * defaultValue; each call re-reads and parses the whole JSON string.
   */
  public static String getConnectedOfferReportedId(Context context, String offerId,
      String defaultValue) {
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    HashSet<String> defSet = new HashSet<>();
    // A missing or unreadable entry yields the empty defSet, so both cases read as not reported.
    Set<String> set = getStringSet(sp, connectedOffersReportedIdsKey, defSet);
    if (set.contains(offerId)) {
      return offerId;
    }
    return defaultValue;
  }

  /**
   * Same lookup as getConnectedOfferReportedId but against the disconnected-id set, which is
   * stored separately, so one id can appear in both.
   */
  public static String getDisconnectedOfferReportedId(Context context, String offerId,
      String defaultValue) {
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    HashSet<String> defSet = new HashSet<>();
    Set<String> set = getStringSet(sp, disconnectedOffersReportedIdsKey, defSet);
    if (set.contains(offerId)) {
      return offerId;
    }
    return defaultValue;
  }

  /**
   * Read-modify-write of the whole set: parse the stored JSON, add the id, and write the full
   * array back; an id already present causes no write.
   */
  public static void saveConnectedOfferReportedId(Context context, String offerId) {
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    HashSet<String> defSet = new HashSet<>();
    Set<String> set = getStringSet(sp, connectedOffersReportedIdsKey, defSet);
    if (!set.contains(offerId)) {
      set.add(offerId);
      SharedPreferences.Editor editor = sp.edit();
      // putStringSet applies the editor itself, so the write is queued asynchronously and no
      // commit follows here.
      putStringSet(editor, connectedOffersReportedIdsKey, set);
    }
  }

  public static void saveDisconnectedOfferReportedId(Context context, String offerId) {
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    HashSet<String> defSet = new HashSet<>();
    Set<String> set = getStringSet(sp, disconnectedOffersReportedIdsKey, defSet);
    if (!set.contains(offerId)) {
      set.add(offerId);
      SharedPreferences.Editor editor = sp.edit();
      putStringSet(editor, disconnectedOffersReportedIdsKey, set);
    }
  }

  // Reads a string set stored as a JSON array; on failure the entry is removed and the default returned.
  private static Set<String> getStringSet(SharedPreferences prefs, String key,
      Set<String> defaultValue) {
    // getString returns null when the key is absent; that value goes straight to the parser, and
    // any exception from parsing lands in the catch below.
    String value = prefs.getString(key, null);
    try {
      JSONArray array = new JSONArray(value);
      // A new HashSet is built on each call; duplicate ids in the stored array collapse into one
      // element.
      Set<String> resultSet = new HashSet<>();
      for (int i = 0; i < array.length(); i++) {
        String id = array.getString(i);
        resultSet.add(id);
      }
      return resultSet;
    } catch (Exception e) {
      Logger.error("SharedPreferencesHelper", e, "Exception getting string set: {0}",
          e.getMessage());
      // Once the entry is dropped, the next save rebuilds the set from the default, so ids held in
      // the unreadable value are not carried over.
      prefs.edit().remove(key).apply();
      // The caller's own default object is returned, not a copy; the save methods add to that
      // object and persist it.
      return defaultValue;
    }
  }

  /**
   * A null collection deletes the key; otherwise it is stored as a JSON array string, so the set
   * {a, b} becomes ["a","b"] in the set's iteration order.
   */
  private static void putStringSet(SharedPreferences.Editor editor, String key, Collection<String> values) {
    if (values == null) {
      editor.remove(key).apply();
    } else {
      JSONArray array = new JSONArray(values);
      String value = array.toString();
      editor.putString(key, value).apply();
    }
  }

  /**
   * Returns whether video is disabled.
   *
   * @param context Context.
   * @return true if video is disabled.
   */
  public static boolean isVideoDisabled(Context context) {
    // The stored "video_enabled" key holds the disabled flag exactly as setVideoDisabled writes it;
    // the default false means video is not disabled.
    SharedPreferences sp =
        context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE);
    return sp.getBoolean(videoDisabledKey, false);
  }

  /**
   * Update video preference value.
   *
   * @param context Context.
   * @param videoDisabled - new video disabled value.
   */
  public static void setVideoDisabled(Context context, boolean videoDisabled) {
    // Writes the flag that isVideoDisabled reads, with commit so it is stored before this returns.
    context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE)
        .edit().putBoolean(videoDisabledKey, videoDisabled).commit();
  }

  // Stores the failure reason keyed by the current timestamp.
  public static void addProcFailEvent(Context context, String data) {
    // Only this add method checks its inputs: a null context, or data that Utils.hasText rejects,
    // writes nothing.
    if (context == null || !Utils.hasText(data)) return;

    // The millisecond time is the key, so two adds to the same queue within one millisecond share
    // a key and the later value replaces the earlier one.
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procFailDataPrefs, Context.MODE_PRIVATE);
    // commit stores the entry before returning, so a getProcFailEventData call right after sees
    // it.
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  /**
   * getAll returns every entry as a map from timestamp string to stored value; an empty queue
   * gives an empty map.
   */
  public static Map<String, ?> getProcFailEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procFailDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcFailEventData(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(procFailDataPrefs, Context.MODE_PRIVATE);
    // clear removes every queued entry in one commit, including any added after the caller's last
    // get.
    sp.edit().clear().commit();
  }

  /**
   * No input check here, unlike addProcFailEvent; a null context fails on the first call.
   */
  public static void addProcEarnData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procEarnDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcEarnEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procEarnDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcEarnEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procEarnDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  /**
   * Deletes the entries whose key is the decimal form of each event's timestamp, which matches an
   * addProcEarnData key only when the event carries that same millisecond value. For example,
   * timestamp 42 removes key "42"; keys not present are ignored, and all removals go out in one
   * commit.
   */
  public static void removeProcEarnEventData(Context context, Collection<TrackingEvent> events) {
    SharedPreferences.Editor editor = context.getSharedPreferences(procEarnDataPrefs, Context.MODE_PRIVATE).edit();
    for (TrackingEvent event : events) {
      editor.remove(String.valueOf(event.getTimestamp()));
    }
    editor.commit();
  }

  public static void addProcSessionEventData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procSessionDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcSessionEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procSessionDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcSessionEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procSessionDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  /**
   * A null context makes this a no-op, mirroring the null fallback in getProcEventSeqNum.
   */
  public static void saveProcEventSeqNum(Context context, long seqNum) {
    if (context == null) return;

    SharedPreferences sp =
        context.getSharedPreferences(procEventConfPrefs, Context.MODE_PRIVATE);
    sp.edit().putLong("seqNum", seqNum).commit();
  }

  public static void addProcPublisherSessionEvent(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procPublisherSessionDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcPublisherSessionEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procPublisherSessionDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcPublisherSessionEventData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procPublisherSessionDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  public static long getProcEventSeqNum(Context context) {

    if (context == null) return System.currentTimeMillis();

    SharedPreferences sp =
        context.getSharedPreferences(procEventConfPrefs, Context.MODE_PRIVATE);
    // Both a null context and a missing entry fall back to the current time in milliseconds;
    // nothing is written, so repeated calls before a save return different values.
    return sp.getLong("seqNum", System.currentTimeMillis());
  }

  /**
   * Stored in the communication file; returns 0 until saveClientServiceSendEventTimestamp has run.
   */
  public static long getClientServiceSendEventTimestamp(Context context) {
    return context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE)
        .getLong(clientServiceEarnEventKey, 0L);
  }

  public static void saveClientServiceSendEventTimestamp(Context context) {
    context.getSharedPreferences(communicationConfPrefs, Context.MODE_PRIVATE)
        .edit().putLong(clientServiceEarnEventKey, System.currentTimeMillis()).commit();
  }

  /**
   * Each connect queue (fail, try, success, switch) uses its own file, so clearing one leaves the
   * others intact.
   */
  public static void addProcConnectFailData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procConnectFailDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcConnectFailData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectFailDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcConnectFailData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectFailDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  public static void addProcConnectTryData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procConnectTryDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcConnectTryData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectTryDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcConnectTryData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectTryDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  public static void addProcConnectSuccessData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procConnectSuccessDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcConnectSuccessData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectSuccessDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcConnectSuccessData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectSuccessDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  public static void addProcConnectSwitchData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procConnectSwitchDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcConnectSwitchData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectSwitchDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcConnectSwitchData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procConnectSwitchDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  /**
   * This queue stores booleans, so getProcReEnabledData returns Boolean values where the other
   * queues return Strings.
   */
  public static void addProcReEnabledData(Context context, boolean data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procReEnabledDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putBoolean(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcReEnabledData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procReEnabledDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcReEnabledData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procReEnabledDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  public static void addProcWhiteListData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp = context.getSharedPreferences(procWhiteListDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  public static Map<String, ?> getProcWhiteListData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procWhiteListDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  public static void clearProcWhiteListData(Context context) {
    SharedPreferences sp = context.getSharedPreferences(procWhiteListDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }

  /*
  ProcNotificationData adding into shared preferences
  */
  public static void addProcNotificationEventData(Context context, String data) {
    long currentTs = System.currentTimeMillis();
    SharedPreferences sp =
        context.getSharedPreferences(procNotificationDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(currentTs), data).commit();
  }

  /*
  Getting notification data from shared preferences
  */
  public static Map<String, ?> getProcNotificationEventData(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(procNotificationDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  /*
  Clearing notification data from shared preferences
   */
  public static void clearProcNotificationEventData(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(procNotificationDataPrefs, Context.MODE_PRIVATE);
    sp.edit().clear().commit();
  }
  /*
  ProcRewardData adding into shared preferences
  */
  public static void addProcRewardData(Context context, String data, long timestamp) {
    SharedPreferences sp =
        context.getSharedPreferences(procRewardDataPrefs, Context.MODE_PRIVATE);
    sp.edit().putString(String.valueOf(timestamp), data).commit();
  }

  /*
  Getting reward data from shared preferences
  */
  public static Map<String, ?> getProcRewardData(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(procRewardDataPrefs, Context.MODE_PRIVATE);
    return sp.getAll();
  }

  /*
  Removing Reward data from shared preferences
   */
  public static void removeProcRewardData(Context context, String key) {
    // key must be the decimal timestamp string used by addProcRewardData; an unknown key changes
    // nothing.
    SharedPreferences sp =
            context.getSharedPreferences(procRewardDataPrefs, Context.MODE_PRIVATE);
    sp.edit().remove(key).commit();
  }

  /*
  Clearing reward data from shared preferences once it holds more than 1000 entries
   */
  public static void clearProcRewardData(Context context) {
    SharedPreferences sp =
        context.getSharedPreferences(procRewardDataPrefs, Context.MODE_PRIVATE);
    Map<String,?> data = sp.getAll();
    // An empty file returns here without opening an editor.
    if (data == null || data.isEmpty()) {
      return;
    }
    // Example: with 1001 entries the whole file is cleared, not only the oldest ones; with 1000 or
    // fewer, nothing is removed.
    if (data.size() > 1000) {
      // Asking for the same file name again yields the same instance as sp.
      SharedPreferences spClear =
          context.getSharedPreferences(procRewardDataPrefs, Context.MODE_PRIVATE);
      spClear.edit().clear().commit();
    }
  }
}
