// Stand-in for the ad network SDK's request (the SDK is not served): it only holds its extras.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { NO_FILL, NETWORK_ERROR }

	public Object networkExtras;

	public AdRequest setNetworkExtras(Object extras) {
		networkExtras = extras;
		return this;
	}
}
