// Stand-in for the ad network SDK's DFP ad view (the SDK is not served); see AdView.
package com.google.ads.doubleclick;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

public class DfpAdView extends AdView {
	public DfpAdView(Activity activity, AdSize size, String adUnitId) {
		super(activity, size, adUnitId);
	}
}
