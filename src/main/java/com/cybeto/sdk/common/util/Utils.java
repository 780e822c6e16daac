/*
 * Static helpers for JSON conversion, hashing and Base64, thread and network checks, device
 * queries, launching intents, and settings kept in one private preferences file. getBackendUrl
 * reads the backend value that overrideBackendUrl writes, and getStoreId reads what setStoreId
 * writes.
 */
package com.cybeto.sdk.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOffersModel;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by all parts of the SDK.
 */
public final class Utils {

	/**
	 * A single preferences file holds both the backend override and the store id.
	 */
	private static final String SETTINGS_PREFS = "Bee7Settings";
	private static final String BACKEND_KEY = "backend";
	private static final String STORE_ID_KEY = "storeId";

	private Utils() {
	}

	public static boolean hasText(String text) {
		// trim means whitespace-only text counts as having no text.
		return text != null && text.trim().length() > 0;
	}

	/**
	 * Null in gives null out. Each value is read with getString, so a missing or unconvertible
	 * value throws JSONException instead of being skipped.
	 */
	public static Map<String, String> convertToStringMap(JSONObject json) throws JSONException {
		if (json == null) {
			return null;
		}
		Map<String, String> result = new HashMap<String, String>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			result.put(key, json.getString(key));
		}
		return result;
	}

	/**
	 * A single value that is not a valid URL throws MalformedURLException, and the whole map is
	 * lost.
	 */
	public static Map<String, URL> convertToUrlMap(JSONObject json) throws JSONException, MalformedURLException {
		if (json == null) {
			return null;
		}
		Map<String, URL> result = new HashMap<String, URL>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			result.put(key, new URL(json.getString(key)));
		}
		return result;
	}

	public static List<String> convertToStrings(JSONObject json, String key) {
		// json must not be null. A missing key, or a value that is not an array, gives null
		// through optJSONArray.
		return convertToStrings(json.optJSONArray(key));
	}

	public static List<String> convertToStrings(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<String> result = new ArrayList<String>(array.length());
		for (int i = 0; i < array.length(); i++) {
			result.add(array.optString(i));
		}
		return result;
	}

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	public static String encodeToSha1(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// b & 0xff turns a negative byte into 0 to 255 before formatting; for example -1
				// becomes 255 and prints as "ff". The 20-byte digest gives 40 hex characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeToBase64(String text) {
		try {
			// URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP leaves out line
			// breaks, so the result can go into a URL.
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decodeFromBase64(String text) {
		try {
			// Must receive the URL-safe alphabet produced by encodeToBase64. Base64.decode throws
			// IllegalArgumentException on bad padding.
			return new String(Base64.decode(text, Base64.URL_SAFE), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void ensureMainThread() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("Must be called on the main thread");
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated the same as having no active network, that is,
		// offline.
		return manager == null ? null : manager.getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	public static boolean isBroadbandNetwork(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		// Only Wi-Fi or Ethernet count as broadband; a connected mobile network does not.
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	/**
	 * 0 offline, 1 online, 2 online with broadband.
	 */
	public static int networkState(Context context) {
		// The network is queried twice, so the state can change between the two calls. For
		// example, a connected Wi-Fi gives 2 and a connected mobile network gives 1.
		if (!isOnline(context)) {
			return 0;
		}
		return isBroadbandNetwork(context) ? 2 : 1;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isRooted() {
		// Any one of these paths existing is enough to return true.
		String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk" };
		for (String path : paths) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	public static String getPlatform() {
		return "ANDROID";
	}

	public static boolean isHardwareVideoCapable() {
		// Returns true on API 16 and higher.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean canVideoBePlayed(Context context, AppOffer appOffer, AppOffersModel.VideoPrequalType type) {
		// The checks run in order and stop at the first false, so the network is only queried once
		// all the other checks have passed.
		return type != null && type != AppOffersModel.VideoPrequalType.NO_VIDEO && appOffer != null
				&& hasText(appOffer.getVideoUrl()) && isHardwareVideoCapable()
				&& !SharedPreferencesHelper.isVideoDisabled(context) && isOnline(context);
	}

	public static void setImmersiveModeFlags(View view) {
		// IMMERSIVE_STICKY needs API 19, so on older devices this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// Only the lookup's success matters; NameNotFoundException means the package is not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Starts the app's launch activity with data as an extra; throws ActivityNotFoundException when
	 * the app has none.
	 */
	public static void openApp(Context context, String packageName, String data) {
		// Null when the package is missing or has no launcher activity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			throw new ActivityNotFoundException("No launch intent for " + packageName);
		}
		// NEW_TASK lets this start from a non-Activity context, such as an application or service
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Blank data is left out, so the launched app sees no extra instead of an empty one.
		if (hasText(data)) {
			intent.putExtra("data", data);
		}
		context.startActivity(intent);
	}

	public static void openUrl(Context context, String url) {
		// Uri.parse does not validate the text. When no app handles the URI, startActivity throws
		// ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public static String getStoreId(Context context) {
		return context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(STORE_ID_KEY, null);
	}

	public static void setStoreId(Context context, String storeId) {
		// commit writes synchronously, so getStoreId sees the new value as soon as this returns.
		context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(STORE_ID_KEY, storeId).commit();
	}

	/**
	 * The dev backends are open to debuggable host apps.
	 */
	public static boolean isDevBackendEnabled(Context context) {
		// Reads the host app's debuggable flag from its manifest flags.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Gives prodUrl unless a backend was chosen with overrideBackendUrl: a whole URL is used as it
	 * is for every call; a name picks that dev backend, as a version host of devUrl.
	 */
	public static String getBackendUrl(Context context, String devUrl, String prodUrl, int service) {
		String backend = context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).getString(BACKEND_KEY, null);
		// A missing or blank override always leads to prodUrl.
		if (!hasText(backend)) {
			return prodUrl;
		}
		// A full URL is returned before the debuggable check, so it applies to release builds too.
		if (backend.contains("://")) {
			return backend;
		}
		if (!isDevBackendEnabled(context)) {
			return prodUrl;
		}
		int hostStart = devUrl.indexOf("://") + 3;
		return devUrl.substring(0, hostStart) + backend + "-dot-" + devUrl.substring(hostStart);
	}

	public static void overrideBackendUrl(Context context, String backend) {
		// A null backend removes the stored key, which makes getBackendUrl return prodUrl again.
		context.getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE).edit().putString(BACKEND_KEY, backend).commit();
	}
}
