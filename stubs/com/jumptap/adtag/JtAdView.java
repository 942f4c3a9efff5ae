// Stand-in for the JumpTap SDK's ad view (the SDK is not served): a visible placeholder that names
// its publisher, site and spot. It fetches no ad.
package com.jumptap.adtag;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class JtAdView extends TextView {
	public JtAdView(Context context, JtAdWidgetSettings settings) {
		super(context);
		setText("JumpTap ad: " + settings.publisherId + "/" + settings.siteId + "/" + settings.spotId);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0xBB, 0xDE, 0xFB));
		setTextColor(Color.BLACK);
		setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}
}
