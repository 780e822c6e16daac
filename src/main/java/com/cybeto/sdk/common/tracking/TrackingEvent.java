/*
 * Holds the values of one tracking event. Every field except the sequence number is final and set
 * once by the constructor, so code that stores or sends an event reads the values it was built
 * with. setSequenceNumber is the only mutator. The getters return the fields unchanged, and
 * toString prints a subset of them for logging.
 */
package com.cybeto.sdk.common.tracking;

/**
 * One tracking event as stored in TrackingEventStore and sent by BaseApiClient. The sequence
 * number is null until the event is stored.
 */
public class TrackingEvent {

	/**
	 * Boxed Long, so null can mean "not yet numbered". It is the only field that changes after
	 * construction.
	 */
	private Long sequenceNumber;
	private final int network;
	private final boolean rooted;
	private final long timestamp;
	private final String groupId;
	private final String type;
	private final String platform;
	private final String advertisingId;
	private final String publisherId;
	private final String advertiserId;
	private final String parameter5;
	private final String data;
	private final String reportingId;
	private final String appId;
	private final String appVersion;
	private final String libVersion;
	private final String osVersion;
	private final String deviceModel;
	/**
	 * parameter1 to parameter6 are kept exactly as passed, with no meaning given to them here.
	 * parameter3 and parameter4 are longs and the other four are Strings.
	 */
	private final String parameter1;
	private final String parameter2;
	private final long parameter3;
	private final long parameter4;
	private final String parameter6;
	private final String servingId;
	private final long campaignId;
	/**
	 * The four layout values are stored as plain ints, with no range checks.
	 */
	private final int layoutOrientation;
	private final int layoutUnit;
	private final int layoutX;
	private final int layoutY;
	private final String adunitId;

	/**
	 * The 29 arguments are positional and follow the field order. Many neighbouring arguments are
	 * Strings, so two swapped arguments still compile and go unnoticed. No argument is checked, so
	 * null Strings are stored as they are.
	 */
	public TrackingEvent(int network, boolean rooted, long timestamp, String groupId, String type,
			String platform, String advertisingId, String publisherId, String advertiserId, String parameter5,
			String data, String reportingId, String appId, String appVersion, String libVersion,
			String osVersion, String deviceModel, String parameter1, String parameter2, long parameter3,
			long parameter4, String parameter6, String servingId, long campaignId, int layoutOrientation,
			int layoutUnit, int layoutX, int layoutY, String adunitId) {
		this.network = network;
		this.rooted = rooted;
		this.timestamp = timestamp;
		this.groupId = groupId;
		this.type = type;
		this.platform = platform;
		this.advertisingId = advertisingId;
		this.publisherId = publisherId;
		this.advertiserId = advertiserId;
		this.parameter5 = parameter5;
		this.data = data;
		this.reportingId = reportingId;
		this.appId = appId;
		this.appVersion = appVersion;
		this.libVersion = libVersion;
		this.osVersion = osVersion;
		this.deviceModel = deviceModel;
		this.parameter1 = parameter1;
		this.parameter2 = parameter2;
		this.parameter3 = parameter3;
		this.parameter4 = parameter4;
		this.parameter6 = parameter6;
		this.servingId = servingId;
		this.campaignId = campaignId;
		this.layoutOrientation = layoutOrientation;
		this.layoutUnit = layoutUnit;
		this.layoutX = layoutX;
		this.layoutY = layoutY;
		this.adunitId = adunitId;
	}

	/**
	 * Returns null until setSequenceNumber has been called with a value.
	 */
	public Long getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Accepts any value, including null, and may be called more than once; the last call wins.
	 */
	public void setSequenceNumber(Long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getNetwork() {
		return network;
	}

	public boolean isRooted() {
		return rooted;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getType() {
		return type;
	}

	public String getPlatform() {
		return platform;
	}

	public String getAdvertisingId() {
		return advertisingId;
	}

	public String getPublisherId() {
		return publisherId;
	}

	public String getAdvertiserId() {
		return advertiserId;
	}

	public String getParameter5() {
		return parameter5;
	}

	public String getData() {
		return data;
	}

	public String getReportingId() {
		return reportingId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getLibVersion() {
		return libVersion;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getParameter1() {
		return parameter1;
	}

	public String getParameter2() {
		return parameter2;
	}

	public long getParameter3() {
		return parameter3;
	}

	public long getParameter4() {
		return parameter4;
	}

	public String getParameter6() {
		return parameter6;
	}

	public String getServingId() {
		return servingId;
	}

	public long getCampaignId() {
		return campaignId;
	}

	public int getLayoutOrientation() {
		return layoutOrientation;
	}

	public int getLayoutUnit() {
		return layoutUnit;
	}

	public int getLayoutX() {
		return layoutX;
	}

	public int getLayoutY() {
		return layoutY;
	}

	public String getAdunitId() {
		return adunitId;
	}

	@Override
	public String toString() {
		// Leaves out the device, app, advertising-id, serving, campaign and layout fields. Null
		// Strings and a null sequence number print as "null".
		return "TrackingEvent [seqNum=" + sequenceNumber + ", type=" + type + ", group=" + groupId + ", ts=" + timestamp
				+ ", publisherId=" + publisherId + ", advertiserId=" + advertiserId + ", p1=" + parameter1 + ", p2=" + parameter2
				+ ", p3=" + parameter3 + ", p4=" + parameter4 + ", p5=" + parameter5 + ", p6=" + parameter6 + ", data=" + data + "]";
	}
}
