package net.dradebex.android.forumrunner.data;

/**
 * A pager row; textTop puts its "page X of Y" text above the controls, else below.
 */
public class Pager {
	/**
	 * Only the top pager sets this; the bottom pager keeps false.
	 */
	public boolean textTop;
}
