package net.dradebex.android.forumrunner.data;

/**
 * The row that links to the thread's poll.
 */
public class LinkRow {
}
