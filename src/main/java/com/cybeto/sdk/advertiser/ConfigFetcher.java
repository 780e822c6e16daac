/*
 * Fetches the advertiser configuration as JSON from the backend using a POST request whose
 * parameters all travel in the query string. fetchConfiguration builds the URL from the base URL,
 * the shared parameters from BaseApiClient and its own arguments, then runs the request. A 404
 * becomes NotFoundException, and other HTTP errors propagate. An HTTPS connection failure triggers
 * exactly one recursive retry, and a second failure becomes a bare IOException. The parsed
 * response gets the library version added before it is returned.
 */
package com.cybeto.sdk.advertiser;

import android.content.Context;
import android.text.TextUtils;

import com.cybeto.sdk.common.BaseApiClient;
import com.cybeto.sdk.common.Bee7;
import com.cybeto.sdk.common.HttpsConnectionException;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;
import org.json.JSONObject;

final class ConfigFetcher extends BaseApiClient {

    private static final String apiBaseUrl = "https://api.service.example";
    private static final String proxyBaseUrl = "http://api-proxy.service.example";
    private static final String appspotBaseUrl = "https://sdk-backend.service.example";
    private static final String devProxyBaseUrl = "http://dev-proxy.service.example";

    /**
     * Thrown only when the server answers 404, so callers can tell a missing configuration apart
     * from other HTTP or I/O failures.
     */
    public static class NotFoundException extends Exception {
    }

    public ConfigFetcher(Context context, String apiKey, String userAgent, boolean advertisingOptOut) {
        super(Utils.getBackendUrl(context, appspotBaseUrl, apiBaseUrl, 1),
                proxyBaseUrl, devProxyBaseUrl, apiKey, userAgent, context, advertisingOptOut);
    }

    public JSONObject fetchConfiguration(String advertisingId, long timestamp, boolean isFallback, String storeId) throws IOException, NotFoundException, JSONException {
        long now = System.currentTimeMillis();
        Utils.encodeToSha1(getPackageName() + getApiKey() + now + advertisingId);
        StringBuilder url = new StringBuilder(getBaseUrl());
        url.append("/rest/advertiser/v1/devices/?");
        // The returned flag records whether the advertising ID was written into the URL; only then
        // can a successful response mark the ID transition as done.
        boolean advertisingIdUsed = super.appendCommonParams(url, advertisingId, true);
        url.append("&lastResponseTs=").append(timestamp);
        if (hasToken())
            url.append("&testVendorId=" + super.getToken());
        // The store ID is URL-encoded as UTF-8, so characters such as spaces or '&' cannot split
        // the query string.
        if (storeId != null && !TextUtils.isEmpty(storeId))
            url.append("&storeId=").append(URLEncoder.encode(storeId, "UTF-8"));
        String finalUrl = url.toString();
        HttpPost request = new HttpPost(finalUrl);
        Logger.debug(tag, "Fetching configuration from {0}...", finalUrl);
        HttpResponse res;
        try {
            res = executeRequest(request);
            int code = res.getStatusLine().getStatusCode();
            // Only a 2xx status combined with an advertising ID in the URL sets the transition
            // flag; a 3xx status or a request without the ID leaves it unchanged.
            if (code >= 200 && code < 300 && advertisingIdUsed)
                super.setAdidTransitionDone(true);
        } catch (HttpResponseException ex) {
            if (ex.getStatusCode() == 404)
                throw new NotFoundException();
            throw ex;
        } catch (HttpsConnectionException ex) {
            // Recursion depth is bounded: the first call runs with isFallback false and retries
            // once with true, and that retry turns any further HTTPS failure into IOException.
            if (isFallback) {
                // last chance, no other options
                throw new IOException();
            } else {
                Logger.debug(tag, "Https exception, retrying with fallback url");
                return fetchConfiguration(advertisingId, timestamp, true, storeId);
            }
        }
        Logger.debug(tag, "Fetched configuration. Response: {0}", res);
        JSONObject json = readJson(res);
        // The version is written into the returned object, so whatever the caller stores from this
        // JSON carries it along.
        json.put("bee7LibVersion", Bee7.LIB_VERSION);
        return json;
    }
}
