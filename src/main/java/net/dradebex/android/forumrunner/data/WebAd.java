package net.dradebex.android.forumrunner.data;

import android.content.Context;
import android.util.Log;

import com.google.ads.doubleclick.DfpExtras;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.StockBranding;
import net.dradebex.android.forumrunner.utils.DataManager;

/**
 * Describes which ad network serves a slot and, for DFP, which slots are shown; serialized as a
 * whole, so every field must stay Serializable.
 */
public class WebAd implements Serializable {
	private static final long serialVersionUID = 8799150L;
	
	public boolean isAdMob = false;
	public boolean isJumpTap = false;
	public boolean isDfp = false;
	public boolean isDfpTop = false;
	public boolean isDfpMid = false;
	public boolean isDfpBottom = false;
	public int dfpMidPosition = 1; 
	public String location;
	public DfpExtras dfpExtras;
	
	/**
	 * Maps a position key such as "TOP" or "250H_MID2" to the size and slot suffix appended to the
	 * ad unit id.
	 */
	private static Map<String,String> dfpAdPositions = new HashMap<String,String>();
	
	static {
		dfpAdPositions.put("TOP","/320x50_top");
		dfpAdPositions.put("BOTTOM","/300x250_bottom");
		dfpAdPositions.put("STICKY","/320x50_sticky");
		dfpAdPositions.put("50H_MID1","/320x50_mid1");
		dfpAdPositions.put("50H_MID2","/320x50_mid2");
		dfpAdPositions.put("50H_MID3","/320x50_mid3");
		dfpAdPositions.put("250H_MID1","/300x250_mid1");
		dfpAdPositions.put("250H_MID2","/300x250_mid2");
		dfpAdPositions.put("250H_MID3","/300x250_mid3");
	}
	
	/**
	 * Returns the DFP adunit id
	 * 
	 * @param ctx the context that we're generating it for.
	 * @param pos the postion of the add
	 * @return String the adunit id
	 */
	public static String getDfpAdUnitId(Context ctx, String pos) {
		String adUnitId = (String) Branding.options.get("FR_DFP_ADUNIT_ID");
		// An unknown position gives null here, and string concatenation then appends the text
		// "null" to the id.
		String adPosition = dfpAdPositions.get(pos);
		String ret;
		
		// Branded builds use the configured ad unit directly; stock builds insert the current
		// forum's name between the base id and the slot suffix.
		if (StockBranding.IS_BRANDED) {
			ret = adUnitId + adPosition;
		} else {
			Log.e("getDfpAdUnitId", adUnitId + getCurrentForumDfpAdUnitName(ctx) + adPosition);
			// For example base "/123/fr", forum "My Forum" and pos "TOP" give
			// "/123/frMyForum/320x50_top".
			ret = adUnitId + getCurrentForumDfpAdUnitName(ctx) + adPosition;
		}
		
		return ret;
	}
	
	/**
	 * Adds the extra DFP data required by per-branding to the given extras.
	 * 
	 * @param extras the extras to add the data to.
	 * @param pos which position was on
	 */
	public static void addDfpExtraCriteria(DfpExtras extras, String pos) {
		// Only branded builds send a slot id, read from the option named "FR_DFP_ADSLOT_ID_" plus
		// the position, e.g. "FR_DFP_ADSLOT_ID_TOP".
		if (StockBranding.IS_BRANDED) {
			extras.addExtra("adSlotId", (String) Branding.options.get("FR_DFP_ADSLOT_ID_" + pos));
		}
	}
	
	/**
	 * Returns the current forum's dfp adunit name for use in constructing the id
	 * 
	 * @param ctx the Context object
	 * @return String the adunit name
	 */
	private static String getCurrentForumDfpAdUnitName(Context ctx) {
		String ret = DataManager.getInstance(ctx).getCurrentForumName();
		
		if (ret != null) {
			// Spaces are stripped so the name can sit inside an ad unit path; a missing name adds
			// nothing to the id.
			ret = ret.replaceAll(" ", "");
		} else {
			ret = "";
		}
		
		return ret;
	}
}
