// Stand-in for the JumpTap SDK's widget settings (the SDK is not served): the ids of an ad spot.
package com.jumptap.adtag;

public class JtAdWidgetSettings {
	public String publisherId;
	public String siteId;
	public String spotId;

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public void setSpotId(String spotId) {
		this.spotId = spotId;
	}
}
