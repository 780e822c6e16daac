/*
 * Builds signed REST requests for the SDK backend and sends them through one Apache
 * DefaultHttpClient per instance, which decompresses gzip responses. Subclasses build a URL from
 * getBaseUrl or getApiUrl plus a path, add the signed query through appendCommonParams, attach a
 * JSON body with setJsonBody, and send it with executeRequest, which adds headers and rejects
 * non-2xx statuses. A failed call while online and in debug mode sets the fallback flag through
 * SharedPreferencesHelper. getBaseUrl and getApiUrl check that flag to pick proxy or fallback
 * addresses, and ping sets or clears it from the server's reply. sendTrackingEvents shows the
 * whole path: it turns events into a JSON array, posts it to the events path, and retries once
 * after such a failure.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.cybeto.sdk.common.tracking.EventTracker;
import com.cybeto.sdk.common.tracking.TrackingEvent;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.SharedPreferencesHelper;
import com.cybeto.sdk.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.ParseException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so only subclasses are created. Each instance owns its HTTP client and its URL state,
 * and updateUrls can replace the URLs later.
 */
public abstract class BaseApiClient {
    
    /**
     * Holds the runtime class name, so log lines name the concrete subclass rather than this base
     * class.
     */
    protected final String tag = getClass().getName();

    /* Timeout in milliseconds for HTTP connections */
    protected static final int TIMEOUT_MILLIS = 30 * 1000;

    /* Production url (fallback) */
    private static final String PRODUCTION_URL = "https://api.rewards.example";

    /* Proxy URL */
    private static final String PROXY_URL = "http://api-proxy.rewards.example";
    /**
     * One of the two candidates that Utils.getBackendUrl chooses between for apiUrl, here and in
     * updateUrls.
     */
    private static final String APPSPOT_URL = "https://sdk-events.example";

    /* Dev Proxy URL*/
    private static final String DEV_PROXY_URL = "http://dev-proxy.rewards.example";

    protected static final String SDK_URL_PREFIX = "https://sdk-";

    /* Devices URL */
    protected static final String DEVICES_PATH = "/rest/publisher/v4/devices/?";

    /* Event Tracking URL */
    protected static final String EVENTS_PATH = "/rest/event/v3/events/?";

    /**
     * Like the other paths, this ends in "/?", so the leading "&" that appendCommonParams writes
     * follows it directly, as in ".../svc/?&ts=1000&s=...".
     */
    protected static final String SERVICE_PATH = "/rest/publisher/v3/svc/?";

    protected static final String REWARDS_PATH = "/rest/publisher/v3/rewards/?";

    protected static final String DEVICE_DATA_PATH = "/rest/publisher/v3/devicedata/?";

    protected static final String QUERY_PATH = "/rest/publisher/v3/query/?";

    protected static final String METRICS_PATH = "/rest/publisher/v3/metrics/?";

    protected Context context;
    
    /**
     * Shared by every request of this instance. The gzip response interceptor is attached once, in
     * the constructor.
     */
    private final DefaultHttpClient httpClient;

    /**
     * Not final, because updateUrls replaces it. ping reads this field directly and not through
     * getBaseUrl.
     */
    private String baseUrl;

    private String fallbackUrl;

    private String devBaseUrl;

    /**
     * Goes into both the request signature and the appId parameter.
     */
    private final String packageName;

    /**
     * Only hashed into the signature and never sent as a parameter.
     */
    private final String apiKey;

    private final String userAgent;

    /**
     * Read once at construction. updateUrls does not refresh it.
     */
    private final boolean devBackendEnabled;
    
    /**
     * Sent only when an advertisingId parameter is also written.
     */
    protected boolean advertisingOptOut;

    /**
     * Events backend, chosen in the constructor and again in updateUrls. getApiUrl may return a
     * proxy in its place.
     */
    private String apiUrl;

    /**
     * Set at construction and replaceable through setPlatform. It is appended unencoded to every
     * signed URL.
     */
    protected String platform = Utils.getPlatform();

    /**
     * Wraps a gzip-compressed entity so that each getContent call returns a fresh decompressing
     * stream over the raw content.
     */
    private static class GzipResponseEntity extends HttpEntityWrapper {
        public GzipResponseEntity(HttpEntity wrapped) {
            super(wrapped);
        }

        @Override
        public InputStream getContent() throws IOException {
            return new GZIPInputStream(super.getContent());
        }

        /**
         * The stored length counts compressed bytes, so it does not match what the decompressing
         * stream yields.
         */
        @Override
        public long getContentLength() {
            // -1 tells HttpClient and EntityUtils that the length is unknown, so the content is
            // read until the stream ends.
            return -1;
        }
    }

    /**
     * Holds the package versionName, or "" when the lookup throws.
     */
    protected String appVersion;

    /**
     * @param baseUrl
     *            the base url
     * @param fallbackUrl
     *            the url used when the http fallback is enabled
     * @param devBaseUrl
     *            the url used when the http fallback is enabled on the dev backend
     * @param apiKey
     *            the api key sent with all requests
     * @param userAgent
     *            the user agent
     * @param context
     *            the context
     * @param advertisingOptOut
     *            the advertising opt out flag sent with the advertising id
     */
    public BaseApiClient(String baseUrl,
                              String fallbackUrl,
                              String devBaseUrl,
                              String apiKey,
                              String userAgent,
                              Context context,
                              boolean advertisingOptOut) {
        // Both checks run before any field is set. context is not checked, and a null context
        // fails with a NullPointerException at getPackageName.
        Preconditions.checkNotEmpty(apiKey, "apiKey must not be empty");
        Preconditions.checkNotEmpty(userAgent, "userAgent must not be empty");
        this.context = context;
        this.baseUrl = baseUrl;
        this.fallbackUrl = fallbackUrl;
        this.devBaseUrl = devBaseUrl;
        this.packageName = context.getPackageName();
        this.apiKey = apiKey;
        // Adds the suffix once, so "MyAgent/1.0" becomes "MyAgent/1.0 gzip" in every User-Agent
        // header.
        this.userAgent = userAgent + " gzip";
        this.devBackendEnabled = Utils.isDevBackendEnabled(context);
        this.advertisingOptOut = advertisingOptOut;

        // Chosen once here, so a later change to the backend setting takes effect only after
        // updateUrls.
        apiUrl = Utils.getBackendUrl(context, APPSPOT_URL, PRODUCTION_URL, 2);

        // A failed lookup is only logged, and the client is still built with an empty version.
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            this.appVersion = info.versionName;
        } catch (Exception e) {
            Logger.debug(tag, "Failed to get app version" + e.getMessage());
            this.appVersion = "";
        }

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLIS);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLIS);
        httpClient = new DefaultHttpClient(httpParams);

        // Runs on each response before executeRequest checks its status, so callers always read
        // decompressed content.
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(final HttpResponse response,
                    final HttpContext context) throws HttpException,
                    IOException {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return;
                }

                // A response without a Content-Encoding header is passed through unchanged.
                Header contentEncodingHeader = entity.getContentEncoding();
                if(contentEncodingHeader == null) {
                	return;
                }

                // Content-Encoding may list several codings. The first element named gzip, in any
                // case, wraps the entity once. A value such as "deflate" leaves the raw bytes as
                // they are.
                HeaderElement[] codecs = contentEncodingHeader.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if ("gzip".equalsIgnoreCase(codecs[i].getName())) {
                        response.setEntity(new GzipResponseEntity(entity));
                        return;
                    }
                }
            }
        });
    }

    /**
     * Appending of paramaters common to all requests: pkg, s
     *
     * @param urlBuilder
     *            the url builder the parameters are appended to
     * @param advertisingId
     *            the advertising Id
     * @param adidUseLimit
     *            use limit, for most api use this should be set to true from the events api this needs to be set as false
     * @return true if the android id is sent along with the advertising id
     */
    protected boolean appendCommonParams(StringBuilder urlBuilder, String advertisingId, boolean adidUseLimit)
        throws UnsupportedEncodingException {
        // The same timestamp is hashed and sent as ts, so the server can recompute the signature.
        long ts = System.currentTimeMillis();
        String aid = advertisingId;
        String androidId = "";
        boolean useFallback = false;

        // The hash input is a plain concatenation in a fixed order: package name, API key,
        // timestamp, then one device id. For example, "com.app", "KEY", 1000 and "abc" give
        // "com.appKEY1000abc".
        StringBuilder sHashElements = new StringBuilder(100);
        sHashElements.append(packageName);
        sHashElements.append(apiKey);
        sHashElements.append(ts);

        // With the limit on, the advertising id is hashed when present. The stored transition flag
        // decides whether the Android id is also sent. When the advertising id is empty, the
        // Android id is hashed and the flag is stored as false.
        if (adidUseLimit) {
            if (isAdidTransitionDone()) {
                if (Utils.hasText(aid)) {
                    sHashElements.append(aid);
                } else {
                    // Use androidId
                    androidId = Utils.getAndroidId(context);
                    sHashElements.append(androidId);

                    // Now reset limit
                    setAdidTransitionDone(false);
                }
            } else {
                // Should send androidID but also we need to send Adid once
                if (Utils.hasText(aid)) {
                    // This is the only case where both ids are sent: the advertising id is hashed,
                    // the Android id is also attached, and the method returns true.
                    sHashElements.append(aid);
                    // Use androidId
                    androidId = Utils.getAndroidId(context);
                    useFallback = true;
                } else {
                    // Use androidId
                    androidId = Utils.getAndroidId(context);
                    sHashElements.append(androidId);

                    // Now reset limit
                    setAdidTransitionDone(false);
                }
            }
        } else {
            // Without the limit, the Android id takes the advertising id's place, so it is sent as
            // advertisingId and no androidId parameter is written.
            if (isAdidTransitionDone()) {
                if (Utils.hasText(aid)) {
                    sHashElements.append(aid);
                } else {
                    // Use androidId
                    aid = Utils.getAndroidId(context);
                    sHashElements.append(aid);
                }
            } else {
                // Use androidId
                aid = Utils.getAndroidId(context);
                sHashElements.append(aid);
            }
        }

        // Fails with an unchecked exception when no id could be found, before any parameter is
        // appended.
        if (!Utils.hasText(aid) && !Utils.hasText(androidId)) {
            throw new RuntimeException("Failed to get A id");
        }

        String hash = Utils.encodeToSha1(sHashElements.toString());

        urlBuilder.append("&ts=").append(ts);
        urlBuilder.append("&s=").append(hash);
        urlBuilder.append("&appId=").append(packageName);
        // String.valueOf turns a null versionName into the text "null" before encoding.
        urlBuilder.append("&appVersion=").append(URLEncoder.encode(String.valueOf(appVersion), "UTF-8"));
        urlBuilder.append("&platform=").append(platform);
        urlBuilder.append("&lv=").append(Bee7.LIB_VERSION);
        urlBuilder.append("&lc=").append(Utils.getLanguageCode());
        urlBuilder.append("&osv=").append(Build.VERSION.RELEASE);
        urlBuilder.append("&osl=").append(Build.VERSION.SDK_INT);
        // The model is URL-encoded because it may contain spaces. The language code and OS release
        // are appended unencoded.
        urlBuilder.append("&dm=").append(URLEncoder.encode(Build.MODEL, "UTF-8"));
        if (Utils.hasText(aid)) {
            urlBuilder.append("&advertisingId=").append(aid);
            urlBuilder.append("&advertisingOptOut=").append(advertisingOptOut);
        }
        // androidId is only non-empty on the limited paths, so the events request never carries
        // this parameter.
        if (Utils.hasText(androidId)) {
            urlBuilder.append("&androidId=").append(androidId);
        }
        urlBuilder.append("&wifi=").append(Utils.networkState(context));
        urlBuilder.append("&jb=").append(Utils.isRooted());
        
        // Returns true only for the limited, not-yet-transitioned case where an advertising id was
        // present.
        return useFallback;
    }

    /**
     * When false we should use AndroidId
     * @return false if we should send AndroidId
     */
    protected boolean isAdidTransitionDone() {
        // A missing key reads as true, so a device that has never stored the flag counts as
        // transitioned.
        SharedPreferences prefs = context.getSharedPreferences("Bee7CommConf", Context.MODE_PRIVATE);
        return prefs.getBoolean("Bee7_TransitionToADID_Done", true);
    }

    /**
     * Stores the adid transition state, if false we should use AndroidID
     * @param flag
     */
    protected void setAdidTransitionDone(boolean flag) {
        SharedPreferences prefs = context.getSharedPreferences("Bee7CommConf", Context.MODE_PRIVATE);
        // commit writes synchronously, so the next isAdidTransitionDone call sees the new value.
        prefs.edit().putBoolean("Bee7_TransitionToADID_Done", flag).commit();
    }


    /**
     * Probes the primary base URL. An "OK" body, in any case, clears the fallback flag, any other
     * body sets it, and a failed request leaves it unchanged.
     */
    public void ping() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(baseUrl);

        urlBuilder.append("/rest/event/ping/default");
        String pingUrl = urlBuilder.toString();

        // Saved before sending, so a failed ping still records the attempt.
        SharedPreferencesHelper.saveDefaultHttpRetryIntervalTimestamp(context);

        HttpGet req = new HttpGet(pingUrl);
        try {
            Logger.debug(tag, "Sending ping request");
            // A non-2xx status comes back as an HttpResponseException, which is an IOException and
            // lands in the second catch.
            HttpResponse response = executeRequest(req);
            String responseBody = EntityUtils.toString(response.getEntity());
            Logger.debug(tag, "Ping response: " + responseBody);
            // The comparison is exact apart from case, so a body such as "OK\n" sets the fallback
            // flag.
            if (responseBody.equalsIgnoreCase("OK")) {
                Logger.debug(tag, "Ping: Resetting to https url");
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, false);
            } else {
                Logger.debug(tag, "Ping: Response was not OK, setting fallback url flag");
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
            }
        } catch(HttpsConnectionException e) {
            Logger.debug(tag, "ping: Https exception");
        } catch (IOException e) {
            Logger.debug(tag, "ping: IO exception");
        }
    }

    /**
     * Used when sending tracking events to the back-end to make the transmission more efficient.
     */
    public void sendTrackingEvents(Collection<TrackingEvent> events, String advertisingId, String appType, boolean useFallback, String serverId)
            throws JSONException, IOException {
        // The reference time for the offsets. An event stamped 9000 with ts 10000 is sent with
        // offset -1000.
        long ts = System.currentTimeMillis();

        // Picks the id the same way as appendCommonParams without the limit, and writes that one
        // id into every event.
        String aid = advertisingId;
        if (isAdidTransitionDone()) {
            if (!Utils.hasText(aid)) {
                // Use androidId
                aid = Utils.getAndroidId(context);
            }
        } else {
            // Use androidId
            aid = Utils.getAndroidId(context);
        }

        // Build request
        JSONArray array = new JSONArray();
        // Events with no library version are skipped. If every event is skipped, "[]" is still
        // posted.
        for (TrackingEvent event : events) {
            if (event.getLibVersion() == null || event.getLibVersion().isEmpty()) {
                // No version, do not add the broken event
                continue;
            }
            JSONObject data = new JSONObject();
            data.put("seqNum", event.getSequenceNumber());
            if (Utils.hasText(event.getReportingId())) {
                data.put("reportingId", event.getReportingId());
            }
            data.put("advertisingId", aid);
            data.put("publisherId", event.getPublisherId());
            data.put("advertiserId", event.getAdvertiserId());
            data.put("appVersion", event.getAppVersion());
            data.put("lv", event.getLibVersion());
            data.put("osv", event.getOsVersion());
            data.put("dm", event.getDeviceModel());
            data.put("type", event.getType());
            data.put("wifi", event.getNetwork());
            data.put("jb", event.isRooted());
            data.put("offset", event.getTimestamp() - ts);

            if (Utils.hasText(event.getParameter1())) {
                data.put("p1", event.getParameter1());
            }
            if (Utils.hasText(event.getParameter2())) {
                data.put("p2", event.getParameter2());
            }
            // For the two session event types, p3 and p4 are sent as offsets from ts, like the
            // timestamp. Other types send them unchanged.
            if(event.getType().equals(EventTracker.EventType.CLIENT_PUBLISHER_SESSION.toString())
            		|| event.getType().equals(EventTracker.EventType.CLIENT_ADVERTISER_SESSION.toString())){
	            data.put("p3", event.getParameter3() - ts);
	            data.put("p4", event.getParameter4() - ts);
            }else{
	            data.put("p3", event.getParameter3());
	            data.put("p4", event.getParameter4());
            }
            if (Utils.hasText(event.getParameter5())) {
                data.put("p5", event.getParameter5());
            }
            if(Utils.hasText(event.getParameter6())) {
                data.put("p6", event.getParameter6());
            }
            if(Utils.hasText(event.getData())) {
                data.put("data", event.getData());
            }
            if (Utils.hasText(event.getServingId())) {
            	data.put("servingId", event.getServingId());
            }

            // campaignId is written only when positive. The layout fields below are written only
            // when they are 0 or more, so -1 leaves them out.
            if (event.getCampaignId() > 0) {
            	data.put("campaignId", event.getCampaignId());
            }

            if (event.getLayoutOrientation() > -1) {
            	data.put("lo", event.getLayoutOrientation());
            }

            if (event.getLayoutUnit() > -1) {
            	data.put("lu", event.getLayoutUnit());
            }

            if (event.getLayoutX() > -1) {
            	data.put("lx", event.getLayoutX());
            }

            if (event.getLayoutY() > -1) {
            	data.put("ly", event.getLayoutY());
            }

            if (Utils.hasText(event.getAdunitId())) {
                data.put("adUnitId", event.getAdunitId());
            }
            array.put(data);
        }

        String body = array.toString();

        StringBuilder urlBuilder = new StringBuilder(300);
        urlBuilder.append(getApiUrl());
        urlBuilder.append(EVENTS_PATH);

        // Passes the caller's advertisingId rather than aid, with the limit off, so the URL's own
        // id choice and signature are made independently of the body.
        appendCommonParams(urlBuilder, advertisingId, false);
        urlBuilder.append("&appType=").append(appType);
        // serverId is URL-encoded as storeId, while appType is appended as given.
        if(serverId != null && !TextUtils.isEmpty(serverId)){
        	urlBuilder.append("&storeId=").append(URLEncoder.encode(serverId, "UTF-8"));
        }

        String url = urlBuilder.toString();

        HttpPost req = new HttpPost(url);

        setJsonBody(req, body);

        Logger.debug(tag, "Sending tracking events to {0} with body {1}", url, body);
        HttpResponse response;
        try {
            response = executeRequest(req);
            // Consuming the entity releases the connection for the client's next request.
            EntityUtils.consume(response.getEntity());
        }  catch(HttpsConnectionException e) {
            // executeRequest sets the fallback flag before throwing, so the recursive call's
            // getApiUrl already yields a fallback address. A second failure becomes a plain
            // IOException, which caps the attempts at two.
            if (useFallback) {
                throw new IOException();
            } else {
                Logger.debug(tag, "Https exception, retrying with fallback url");
                sendTrackingEvents(events, advertisingId, appType, true, serverId);
                return;
            }
        }
        Logger.debug(tag, "Sent tracking events to {0}", url);
    }

    /**
     * Lets the server send gzip, which the response interceptor then unwraps.
     */
    protected void addGzipAcceptHeader(HttpRequest req) {
        req.addHeader("Accept-Encoding", "gzip");
    }

    protected void addJsonContentType(HttpRequest req) {
        // setHeader replaces any earlier Content-Type, so repeated calls do not stack.
        req.setHeader("Content-Type", "application/json");
    }

    /**
     * Set the JSON body string in the given request if the string is not null or empty.
     */
    protected void setJsonBody(HttpEntityEnclosingRequest req, String body)
            throws UnsupportedEncodingException {
        // The content type is set even when there is no body. An empty or null body leaves the
        // request without an entity.
        addJsonContentType(req);
        if (!Utils.hasText(body)) {
            return;
        }
        req.setEntity(new StringEntity(body, "UTF-8"));
    }

    /**
     * @return the token
     */
    protected String getToken() {
        return token;
    }

    /**
     * Executes a request, adds the Gzip header and checks for an successful response.
     *
     * @param req
     *            the request
     * @return the response
     * @throws IOException
     *             on errors
     * @throws HttpsConnectionException 
     */
    protected HttpResponse executeRequest(HttpUriRequest req) throws IOException, HttpsConnectionException {
        // Status checking is on, so only 2xx responses reach the caller.
        return executeRequest(req, true);
    }

    /**
     * Executes a request, set the User-Agent and fails on errors.
     *
     * @param req
     *            the request
     * @return the response
     * @throws IOException
     *             on network errors
     * @throws HttpsConnectionException 
     */
    protected HttpResponse executeRequest(HttpUriRequest req, boolean checkStatusCode)
            throws IOException, HttpsConnectionException {
        // Both headers are added here, on each execution, so callers do not set them.
        addGzipAcceptHeader(req);
        req.setHeader("User-Agent", getUserAgent());

        Logger.debug(tag, "REST {0}...", req.getMethod());

        HttpResponse response;
        try {
        	// Catches every exception from the client, including unchecked ones, and rethrows it
        	// as one of two checked types.
        	response = httpClient.execute(req);
        } catch (Exception e) {
            Logger.error(tag, e, "Exception: {0}", e.getMessage());

            //An https exception is thrown only if we are online and in debug mode,
            //otherwise the failure is reported as an IOException
            if (Utils.isOnline(context) && isDebugMode()) {
                SharedPreferencesHelper.setHttpFallbackUrlEnabled(context, true);
                throw new HttpsConnectionException(e);
            }
            throw new IOException(e);
        }

        // The range check accepts 200 to 299: 204 passes, while 301 and 404 throw.
        int statusCode = response.getStatusLine().getStatusCode();
        Logger.debug(tag, "REST {0} response code {1} with reason: {2}", req.getMethod(),
                statusCode, response.getStatusLine());
        if (checkStatusCode) {
            if (statusCode < 200 || statusCode >= 300) {
                // The unread body would keep the client's one connection taken.
                EntityUtils.consume(response.getEntity());
                throw new HttpResponseException(statusCode, "Error in response: " + response.getStatusLine());
            }
        }

        return response;
    }

    /**
     * UTF-8 applies only when the entity declares no charset. The entity can be read once, so call
     * this at most once per response.
     */
    protected String readBody(HttpResponse r) throws ParseException, IOException {
        return EntityUtils.toString(r.getEntity(), "UTF-8");
    }

    /**
     * Throws JSONException when the body is not a single JSON object, for example a JSON array.
     */
    protected JSONObject readJson(HttpResponse r) throws ParseException, IOException, JSONException {
        String body = readBody(r);
        return new JSONObject(body);
    }

    /**
     * @return Default potentialy overriden base url.
     */
    public String getBaseUrl() {
        // With the fallback flag off, baseUrl is returned. With it on and the dev backend enabled,
        // a base URL that starts with the SDK prefix is replaced by devBaseUrl. With it on and no
        // dev backend, the fallback URL is returned.
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            if (devBackendEnabled) {
                if (baseUrl.startsWith(SDK_URL_PREFIX)) {
                    return devBaseUrl;
                } else {
                    return baseUrl;
                }
            } else {
                // A whole-URL backend setting stands for the fallback address too.
                return Utils.getBackendUrl(context, fallbackUrl, fallbackUrl, 0);
            }
        } else {
            return baseUrl;
        }
    }

    /**
     * @return Events api url, the APPSPOT URL or PRODUCTION URL or one of their fallbacks
     */
    public String getApiUrl() {
        // Uses the same decision as getBaseUrl for the events backend. The dev backend gets
        // DEV_PROXY_URL for an SDK-prefixed apiUrl, and otherwise PROXY_URL goes through
        // Utils.getBackendUrl.
        if (SharedPreferencesHelper.isHttpFallbackUrlEnabled(context)) {
            if (devBackendEnabled) {
                if (apiUrl.startsWith(SDK_URL_PREFIX)) {
                    return DEV_PROXY_URL;
                } else {
                    return apiUrl;
                }
            } else {
                return Utils.getBackendUrl(context, PROXY_URL, PROXY_URL, 2);
            }
        } else {
            return apiUrl;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getUserAgent() {
        return userAgent;
    }

    /**
     * Returns false for a token that is null or has no text.
     */
    public boolean hasToken() {
        return Utils.hasText(token);
    }

    public void setToken(String token) {
        this.token = token;
    }
    
	public String getPlatform() {
        return platform;
    }
    
    public void setPlatform(String platform) {
        this.platform = platform;
    }

	/**
	 * Off by default, so executeRequest never throws HttpsConnectionException or sets the fallback
	 * flag until setDebugMode(true).
	 */
	private boolean debugMode = false;
    /**
     * Stored by setToken and read by getToken and hasToken.
     */
    private String token;

    /**
     * @return true if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * @param debugMode
     *            if true debug mode is enabled
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
    
    /**
     * baseUrl is recomputed from the given dev and production URLs, and apiUrl from the same
     * constants as the constructor. devBackendEnabled keeps its constructor value.
     */
    public void updateUrls(String devUrl, String prodUrl, String fallbackUrl, String devBaseUrl) {
        this.baseUrl = Utils.getBackendUrl(context, devUrl, prodUrl, 0);
        this.fallbackUrl = fallbackUrl;
        this.devBaseUrl = devBaseUrl;
        this.apiUrl = Utils.getBackendUrl(context, APPSPOT_URL, PRODUCTION_URL, 2);
    }
}
