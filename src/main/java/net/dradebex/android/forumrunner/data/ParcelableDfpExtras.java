/*
 * Subclasses DfpExtras to add the Serializable marker, with constructors that delegate to the
 * parent's empty or copying constructor.
 */
package net.dradebex.android.forumrunner.data;

import com.google.ads.doubleclick.DfpExtras;

import java.io.Serializable;

public class ParcelableDfpExtras extends DfpExtras implements Serializable {
	private static final long serialVersionUID = 8562155869487765251L;

	public ParcelableDfpExtras() {
		super();
	}
	
	public ParcelableDfpExtras(DfpExtras o) {
		super(o);
	}
}
