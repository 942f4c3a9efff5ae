package net.dradebex.android.forumrunner.data;

/**
 * The thread's vote row.
 */
public class DiggTitle {
	/**
	 * The same title as the thread's title row.
	 */
	public String title;
	public int diggCount;
	public boolean hasDigged;
	public int threadID;
}
