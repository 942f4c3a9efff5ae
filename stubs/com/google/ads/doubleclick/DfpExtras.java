// Stand-in for the ad network SDK's DFP request extras (the SDK is not served): named values.
package com.google.ads.doubleclick;

import java.util.HashMap;

public class DfpExtras {
	public HashMap<String, Object> extras = new HashMap<String, Object>();

	public DfpExtras() {
	}

	public DfpExtras(DfpExtras other) {
		extras.putAll(other.extras);
	}

	public DfpExtras addExtra(String name, Object value) {
		extras.put(name, value);
		return this;
	}
}
