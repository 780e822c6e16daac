/*
 * Carries a signed reward claim between apps: one side builds a claim for a publisher and delivers
 * its JSON, and the publisher side parses that JSON and checks its SHA-1 signature against its own
 * ID. The signature covers appId, publisherId, timestamp and points joined as text, so toJson
 * output verifies only for the same publisher ID.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.content.Intent;

import com.cybeto.sdk.common.util.Preconditions;
import com.cybeto.sdk.common.util.Utils;

import java.security.SignatureException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClaimData implements NonObfuscatable {
	public static final String URI_QUERY_FIELD = "bee7claimdata";

	private String appId;
	private long timestamp;
	private int points;
	private String signature;
	private boolean hidden;
	private boolean filterByMax;

	/**
	 * hidden and filterByMax stay false here. Example: appId a, publisherId p, timestamp 1000 and
	 * points 5 sign the string ap10005.
	 */
	public ClaimData(String appId, String publisherId, int points) {
		Preconditions.hasText(appId, "advertiserId must not be empty");
		Preconditions.hasText(publisherId, "publisherId must not be empty");
		Preconditions.checkArgument(points > 0, "points must be > 0");
		this.appId = appId;
		this.timestamp = System.currentTimeMillis();
		this.points = points;
		this.signature = Utils.encodeToSha1(appId + publisherId + this.timestamp + points);
	}

	/**
	 * Fails with JSONException when source, timestamp, amount or signature is missing, and with
	 * SignatureException when the recomputed signature differs; unlike the other constructor,
	 * points are not range-checked.
	 */
	public ClaimData(String claimDataJson, String publisherId) throws JSONException, SignatureException {
		JSONObject claimDataObj = new JSONObject(claimDataJson);
		String appId = claimDataObj.getString("source");
		long timestamp = claimDataObj.getLong("timestamp");
		int points = claimDataObj.getInt("amount");
		String signature = claimDataObj.getString("signature");
		boolean hidden = claimDataObj.optBoolean("hidden", false);

		String signatureToVerify = Utils.encodeToSha1(appId + publisherId + timestamp + points);
		if (!signatureToVerify.equals(signature)) {
			throw new SignatureException();
		}
		this.appId = appId;
		this.timestamp = timestamp;
		this.points = points;
		this.signature = signature;
		this.hidden = hidden;
		this.filterByMax = claimDataObj.optBoolean("filterByMax", false);
	}

	/**
	 * Hands claim data, Base64-encoded into URI_QUERY_FIELD on the publisher's start URI (publisherId + "://publisher"
	 * when it has none), to the publisher app: as extra claimData of a com.cybeto.action.REWARD broadcast to its
	 * package, or else by opening that URI. Returns the URI.
	 */
	public static String deliver(Context context, String publisherId, String startUri, String claimJson, boolean broadcast) {
		String uri = (Utils.hasText(startUri) ? startUri : publisherId + "://publisher") + "?" + URI_QUERY_FIELD + "="
				+ Utils.encodeToBase64(claimJson);
		if (broadcast) {
			Intent claimIntent = new Intent("com.cybeto.action.REWARD");
			claimIntent.setPackage(publisherId);
			// The broadcast extra carries the full URI string, not the bare JSON.
			claimIntent.putExtra("claimData", uri);
			context.sendBroadcast(claimIntent);
		} else {
			Utils.openUrl(context, uri);
		}
		return uri;
	}

	public String getAppId() {
		return this.appId;
	}

	public long getTimestamp() {
		return this.timestamp;
	}

	public int getPoints() {
		return this.points;
	}

	public String getSignature() {
		return this.signature;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isFilterByMax() {
		return this.filterByMax;
	}

	/**
	 * Uses the same keys the JSON constructor reads, so the output can be parsed back into a
	 * ClaimData.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("source", this.appId);
			json.put("timestamp", this.timestamp);
			json.put("amount", this.points);
			json.put("signature", this.signature);
			json.put("hidden", this.hidden);
			json.put("filterByMax", this.filterByMax);
		} catch (JSONException e) {
			throw new InternalError("Got impossible JSONException");
		}
		return json;
	}

	@Override
	public String toString() {
		try {
			// Pretty-prints with an indent of four spaces.
			return toJson().toString(4);
		} catch (JSONException e) {
			throw new InternalError("Got impossible JSONException");
		}
	}
}
