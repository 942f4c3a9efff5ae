/*
 * The title row of a thread page, filled from the get_thread reply.
 */
package net.dradebex.android.forumrunner.data;

public class SectionTitle {
	public String title;
}
