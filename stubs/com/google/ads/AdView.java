// Stand-in for the ad network SDK's ad view (the SDK is not served): a visible placeholder that
// names its ad unit and, on loadAd, tells its listener that an ad arrived. It fetches no ad.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {
	public final String adUnitId;
	public AdRequest lastRequest;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setText("Ad " + size.width + "x" + size.height + ": " + adUnitId);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
		setTextColor(Color.BLACK);
		setMinHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports an ad at once, where the SDK reports only after its fetch.
	 */
	public void loadAd(AdRequest request) {
		lastRequest = request;
		if (listener != null)
			listener.onReceiveAd(this);
	}
}
