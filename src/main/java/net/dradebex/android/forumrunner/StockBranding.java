package net.dradebex.android.forumrunner;

import java.util.HashMap;

/**
 * The stock build's branding: not branded, and no options. Option names map to their values, such
 * as FR_DFP_ADUNIT_ID to a String or FR_LOGIN_USERNAME_FIELD_TITLE to a string resource id.
 */
public class StockBranding {
	/**
	 * Mutable statics shared by the whole process; the tests set them and reset them afterwards.
	 */
	public static boolean IS_BRANDED = false;
	public static HashMap<String, Object> options = new HashMap<String, Object>();
}
