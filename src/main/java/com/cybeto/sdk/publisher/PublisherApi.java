/*
 * Builds the publisher's backend requests and sends them through the base client. The calls that
 * post hand post their own query parameters and an optional JSON body. post puts the request URL
 * together in a fixed order: base URL and path, then the common parameters, the test vendor token,
 * the store id, and last the call's own parameters. It then executes the request and returns the
 * response body. resolveClickUrl and fetchText instead send GET requests through executeRequest
 * themselves, and they turn an HttpsConnectionException straight into an IOException.
 */
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.util.Pair;

import com.cybeto.sdk.common.BaseApiClient;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.HttpsConnectionException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.PublisherConfiguration.AdvertisersQuery.QueryDetail;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The publisher's calls to the backend. The base URL depends on the backend selected for the
 * context; every call retries once with the fallback URL after an HTTPS connection failure.
 */
public class PublisherApi extends BaseApiClient {

	private static final String apiBaseUrl = "https://api.backend.example";
	private static final String devBaseUrl = "https://dev.backend.example";
	private static final String proxyBaseUrl = "http://api-proxy.backend.example";
	private static final String devProxyBaseUrl = "http://dev-proxy.backend.example";

	/**
	 * Passed to appendCommonParams on every post. Whether it was actually used decides if the base
	 * client gets marked with setAdidTransitionDone.
	 */
	private final String advertisingId;

	public PublisherApi(Context context, String apiKey, String advertisingId, String userAgent, boolean advertisingOptOut) {
		// The base URL is picked from the dev and api URLs by Utils.getBackendUrl for this
		// context. The proxy URLs are handed to the base client separately.
		super(Utils.getBackendUrl(context, devBaseUrl, apiBaseUrl, 0), proxyBaseUrl, devProxyBaseUrl, apiKey, userAgent,
				context, advertisingOptOut);
		this.advertisingId = advertisingId;
	}

	/**
	 * Re-reads the backend URLs, for instance after the debug dialog picked another backend.
	 */
	public void reset() {
		// All four URLs are passed again so the base client can recompute the ones it uses.
		// Requests built before this call keep their old URL.
		updateUrls(devBaseUrl, apiBaseUrl, proxyBaseUrl, devProxyBaseUrl);
	}

	public void setTestVendorId(String testVendorId) {
		// Once a token is set, post adds it to every URL as testVendorId.
		setToken(testVendorId);
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		// The proxy switch is stored as the base client's debug mode.
		setDebugMode(proxyEnabled);
	}

	public JSONObject fetchDeviceConfiguration(Set<String> advertiserPackages, long lastResponseTs, boolean isFallback,
			Boolean ageGatePassed, String testVariantId, Publisher.AppOffersType appOffersType, String storeId)
			throws IOException, JSONException {
		// Like every parameter string handed to post, this one starts with '&', because post
		// appends it after the common parameters.
		StringBuilder params = new StringBuilder("&lastResponseTs=").append(lastResponseTs);
		// A null Boolean turns into a null string, which appendParam drops, so unset options never
		// appear in the URL.
		appendParam(params, "ageGatePassed", ageGatePassed == null ? null : ageGatePassed.toString());
		appendParam(params, "testVariantId", testVariantId);
		appendParam(params, "appOffersType", appOffersType == null ? null : appOffersType.toString());
		JSONObject body = new JSONObject();
		body.put("installedAdvertisers", new JSONArray(advertiserPackages));
		// new JSONObject throws JSONException if the response body is not a JSON object.
		JSONObject config = new JSONObject(post(DEVICES_PATH, params, body.toString(), isFallback, storeId));
		// Without the library version every stored config counts as expired.
		config.put("bee7LibVersion", Bee7.LIB_VERSION);
		return config;
	}

	/**
	 * Requests the click URL without following its redirect and returns the store URL it leads
	 * to. Without server resolving the click URL itself is returned, for the browser to follow.
	 */
	public String resolveClickUrl(URL clickUrl, int clickOrigin, boolean allowApkMarketUri, Boolean videoOffered,
			Pair<Integer, Integer> gwRowCol, GameWallConfiguration.LayoutType layoutType,
			GameWallConfiguration.UnitType unitType, boolean resolveOnServer, boolean retry, String storeId,
			String adUnitId) throws AppOfferStartException, IOException {
		// Picks the separator from the existing query. A click URL without a query gets
		// "?clickOrigin=3...". One whose query is "id=7" gets "?id=7&clickOrigin=3...".
		StringBuilder url = new StringBuilder(clickUrl.toString()).append(clickUrl.getQuery() == null ? "?" : "&");
		url.append("clickOrigin=").append(clickOrigin).append("&allowApkMarketUri=").append(allowApkMarketUri);
		url.append("&retry=").append(retry);
		appendParam(url, "videoOffered", videoOffered == null ? null : videoOffered.toString());
		if (gwRowCol != null) {
			// Row and column come from the Pair's first and second values, written as plain
			// integers.
			url.append("&gwRow=").append(gwRowCol.first).append("&gwCol=").append(gwRowCol.second);
		}
		appendParam(url, "layoutType", layoutType == null ? null : layoutType.toString());
		appendParam(url, "unitType", unitType == null ? null : unitType.toString());
		appendParam(url, "storeId", storeId);
		appendParam(url, "adUnitId", adUnitId);
		if (!resolveOnServer) {
			return url.toString();
		}
		HttpGet request = new HttpGet(url.toString());
		// Redirect following is turned off so that the 3xx answer and its Location header reach
		// the check below instead of being followed.
		HttpClientParams.setRedirecting(request.getParams(), false);
		Logger.debug(tag, "Resolving click URL {0}", url);
		HttpResponse response;
		try {
			// An HTTPS failure here becomes an IOException at once. Unlike post, there is no retry
			// with isFallback.
			response = executeRequest(request, false);
		} catch (HttpsConnectionException e) {
			throw new IOException(e);
		}
		// Only the status and headers are needed. Consuming the entity still reads the body to its
		// end.
		EntityUtils.consume(response.getEntity());
		int status = response.getStatusLine().getStatusCode();
		Header location = response.getFirstHeader("Location");
		// Only a 3xx status that carries a Location header counts as resolved. For example, 302
		// with Location returns that value, while 200, 404 or a 302 without Location throws
		// AppOfferStartException with the status, the reason phrase and the built URL.
		if (status < 300 || status >= 400 || location == null) {
			throw new AppOfferStartException("Click URL not resolved", status,
					response.getStatusLine().getReasonPhrase(), url.toString());
		}
		Logger.debug(tag, "Resolved click URL to {0}", location.getValue());
		return location.getValue();
	}

	/**
	 * Server-side rewards: points by advertiser package.
	 */
	public Map<String, Integer> fetchRewards(boolean isFallback, String storeId) throws IOException, JSONException {
		// Sends no extra parameters and no body. The answer must be a JSON object mapping each
		// advertiser package to its points.
		JSONObject rewards = new JSONObject(post(REWARDS_PATH, new StringBuilder(), null, isFallback, storeId));
		Map<String, Integer> result = new HashMap<String, Integer>();
		for (Iterator<String> it = rewards.keys(); it.hasNext();) {
			String appId = it.next();
			// A value that getInt cannot read as an int throws JSONException, so the caller gets
			// no partial map.
			result.put(appId, rewards.getInt(appId));
		}
		return result;
	}

	public void clearDeviceData(String scope, String appId, boolean isFallback, String storeId) throws IOException {
		StringBuilder params = new StringBuilder();
		// scope and clearAppId are each left out when null or empty.
		appendParam(params, "scope", scope);
		appendParam(params, "clearAppId", appId);
		post(DEVICE_DATA_PATH, params, null, isFallback, storeId);
	}

	public void sendAdvertiserQueryResults(Map<String, Map<QueryDetail, String>> results, long lastResponseTs,
			boolean isFallback, String storeId) throws IOException, JSONException {
		JSONObject body = new JSONObject();
		// The body nests one object per app, keyed by the app, holding each QueryDetail's toString
		// as a key with its value.
		for (Map.Entry<String, Map<QueryDetail, String>> app : results.entrySet()) {
			JSONObject details = new JSONObject();
			for (Map.Entry<QueryDetail, String> detail : app.getValue().entrySet()) {
				details.put(detail.getKey().toString(), detail.getValue());
			}
			body.put(app.getKey(), details);
		}
		// lastResponseTs goes in the query string, as in fetchDeviceConfiguration.
		post(QUERY_PATH, new StringBuilder("&lastResponseTs=").append(lastResponseTs), body.toString(), isFallback,
				storeId);
	}

	public void sendAppMetrics(Map<String, Object> metrics, boolean isFallback, String storeId) throws IOException {
		post(METRICS_PATH, new StringBuilder(), new JSONObject(metrics).toString(), isFallback, storeId);
	}

	public void sendConversions(Set<String> installedApps, String startedApp, boolean isFallback, String storeId)
			throws IOException, JSONException {
		JSONObject body = new JSONObject();
		// org.json removes a key that is put with a null value, so a null startedApp leaves that
		// key out of the body.
		body.put("installedApps", new JSONArray(installedApps));
		body.put("startedApp", startedApp);
		post(SERVICE_PATH, new StringBuilder(), body.toString(), isFallback, storeId);
	}

	/**
	 * Downloads a file the config points at, such as the app metrics monitor list.
	 */
	public String fetchText(URL url) throws IOException {
		try {
			// A plain GET on the given URL, without common parameters or the store id. HTTPS
			// failures become IOException with no retry.
			return readBody(executeRequest(new HttpGet(url.toString())));
		} catch (HttpsConnectionException e) {
			throw new IOException(e);
		}
	}

	private static void appendParam(StringBuilder url, String name, String value) throws UnsupportedEncodingException {
		// Null and empty values are skipped. The value is URL-encoded as UTF-8, so "a b" becomes
		// "a+b", but the name is appended as given.
		if (Utils.hasText(value)) {
			url.append('&').append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
	}

	/**
	 * Posts to path with the common parameters and returns the response body; an answer other
	 * than 2xx throws HttpResponseException.
	 */
	private String post(String path, StringBuilder params, String body, boolean isFallback, String storeId)
			throws IOException {
		StringBuilder url = new StringBuilder(getBaseUrl()).append(path);
		// Returns whether the advertising id went into the URL; the result is checked after the
		// request succeeds.
		boolean advertisingIdUsed = appendCommonParams(url, advertisingId, true);
		if (hasToken()) {
			url.append("&testVendorId=").append(getToken());
		}
		appendParam(url, "storeId", storeId);
		url.append(params);
		HttpPost request = new HttpPost(url.toString());
		setJsonBody(request, body);
		Logger.debug(tag, "Posting to {0} with body {1}", url, body);
		try {
			HttpResponse response = executeRequest(request);
			// This is set before readBody runs. So a request that completes, even with a non-2xx
			// answer that readBody then rejects, still marks the transition done.
			if (advertisingIdUsed) {
				setAdidTransitionDone(true);
			}
			return readBody(response);
		} catch (HttpsConnectionException e) {
			// With isFallback already true, the HTTPS failure is final. Otherwise the method calls
			// itself once with isFallback true, rebuilding the whole URL from getBaseUrl, so each
			// call makes at most two attempts.
			if (isFallback) {
				throw new IOException(e);
			}
			Logger.debug(tag, "Https exception, retrying with fallback url");
			return post(path, params, body, true, storeId);
		}
	}
}
