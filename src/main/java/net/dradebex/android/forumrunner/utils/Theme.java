/*
 * Fixed look values for the thread view: a thumbnail drawable, a post header color resource chosen
 * by selection, and a text size of 16.
 */
package net.dradebex.android.forumrunner.utils;

import net.dradebex.android.forumrunner.R;

/**
 * The thread view's look.
 */
public class Theme {
	public static int getThumbnailResource() {
		return R.drawable.thumbnail;
	}

	public static int getPostHeaderBackgroundColor(boolean selected) {
		return selected ? R.color.postheader_selected : R.color.postheader;
	}

	public static float getFontSize() {
		return 16;
	}
}
