package net.dradebex.android.forumrunner.data;

/**
 * One post of a thread; postText and likesText are HTML.
 */
public class Post {
	public int postID;
	public String postUserID;
	public String postAvatar;
	public String postUsername;
	public String postDate;
	public String postUserTitle;
	public String postNumPosts;
	public String postText;
	public String likesText;
	/**
	 * The thread view's context menu reads this to choose its select or unselect label.
	 */
	public boolean postSelected;
}
