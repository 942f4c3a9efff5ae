/*
 * Runs the thread view against the test forum server and checks what each row shows and what taps
 * on it do. Pager buttons load other pages, header menus select posts, avatar taps open profiles
 * and the vote image counts votes. Rows are read back as text with texts(), and waitFor follows
 * each action whose result arrives through a server reply or an image load.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.dradebex.android.forumrunner.activity.ProfileActivity;
import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.SectionTitle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Rows: 0 title, 1 top pager, 2 top ad, then thread 1's posts and thread 2's vote and poll rows. */
public class ThreadViewTest extends ForumTestCase {
	/**
	 * Gives the drawable resource id that an ImageView in a row was created from, read through its
	 * Robolectric shadow, or 0 when the view has no drawable.
	 */
	private int image(int position, int id) {
		ImageView view = (ImageView) row(position).findViewById(id);
		return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private void click(int position, int id) {
		row(position).findViewById(id).performClick();
	}

	/**
	 * The top pager's text starts with "Page N of 3" once page N has been bound, since thread 1
	 * spans three pages.
	 */
	private void waitForPage(int page) throws InterruptedException {
		waitFor(() -> texts(row(1)).startsWith("Page " + page + " of 3"));
	}

	@Test
	public void pageShowsTitlePagersAndPosts() throws Exception {
		start(intent(1));
		assertEquals("Welcome to the forum", texts(row(0)));
		assertEquals(Color.parseColor("#AACCEE"), ((ColorDrawable) row(0).getBackground()).getColor());
		assertEquals("Page 1 of 3 | Page", texts(row(1)));
		assertEquals("alice | Administrator | 2026-12-01 09:00 | Posts: 1234 | Welcome, everyone!\nHere is our logo: | bob likes this",
				texts(row(3)));
		assertEquals("bob | Member | 2026-12-01 09:30 | Posts: 7 | Thanks, alice.", texts(row(4)));
		// Bob's post has no likes, so its like text is hidden.
		assertEquals(View.GONE, row(4).findViewById(R.id.liketext).getVisibility());
		assertEquals(Typeface.NORMAL, ((TextView) row(4).findViewById(R.id.postusername)).getTypeface().getStyle());
		// Row 9 is the bottom pager, where the page label follows the button text, the reverse of
		// the top pager in row 1.
		assertEquals("Page | Page 1 of 3", texts(row(9)));
	}

	@Test
	public void usernameIsBoldWithItsBrandingOption() throws Exception {
		// The option is set before start so that the rows are bound with it.
		Branding.options.put("FR_COLOR_THREADVIEW_USERNAME_BOLD", true);
		start(intent(1));
		assertEquals(Typeface.BOLD, ((TextView) row(3).findViewById(R.id.postusername)).getTypeface().getStyle());
	}

	@Test
	public void avatarsLoadOrShowNoAvatar() throws Exception {
		start(intent(1));
		waitFor(() -> ((ImageView) row(3).findViewById(R.id.postavatar)).getDrawable() != null);
		// Alice's avatar is decoded from the server's image rather than set from a resource, so it
		// is not noavatar.
		assertTrue(image(3, R.id.postavatar) != R.drawable.noavatar);
		// bob's avatar is missing on the forum, carol has none
		waitFor(() -> image(4, R.id.postavatar) == R.drawable.noavatar);
		// Carol's row needs no wait: with no avatar URL, noavatar is there as soon as the row is
		// bound.
		assertEquals(R.drawable.noavatar, image(5, R.id.postavatar));
	}

	@Test
	public void postImageLoadsAndIsRecorded() throws Exception {
		start(intent(1));
		LinearLayout text = (LinearLayout) row(3).findViewById(R.id.posttext);
		// The post text layout holds the text as its first child and the fetched image as its
		// second.
		ImageView image = (ImageView) text.getChildAt(1);
		waitFor(() -> image.getDrawable() != null);
		// The adapter records each post image it loads in frImages, under the URL the server built
		// by replacing {images}.
		assertEquals(server.url() + "/images/picture.png", ((ThreadAdapter) list.getAdapter()).frImages.get(0).get("url"));
		assertEquals(1, ((ThreadAdapter) list.getAdapter()).frImages.size());
	}

	@Test
	public void pagerControlsLoadTheirPages() throws Exception {
		start(intent(1));
		// On page 1 the first and previous buttons show their off images, and the clicks below
		// send no request.
		assertEquals(R.drawable.pager_firstpageoff, image(1, R.id.pager_firstpage));
		assertEquals(R.drawable.pager_prevpageoff, image(1, R.id.pager_prevpage));
		assertEquals(R.drawable.pager_nextpage, image(1, R.id.pager_nextpage));
		int requests = server.requests.size();
		click(1, R.id.pager_prevpage);
		click(1, R.id.pager_firstpage);
		assertEquals(requests, server.requests.size());
		click(1, R.id.pager_nextpage);
		waitForPage(2);
		assertEquals("carol | New member | 2026-12-02 11:00 | Posts: 1 | Where are the rules?", texts(row(3)));
		click(1, R.id.pager_lastpage);
		waitForPage(3);
		assertEquals("See you there.", texts(row(3).findViewById(R.id.posttext)));
		// On the last page the first button turns on, while next and last turn off.
		assertEquals(R.drawable.pager_firstpage, image(1, R.id.pager_firstpage));
		assertEquals(R.drawable.pager_nextpageoff, image(1, R.id.pager_nextpage));
		assertEquals(R.drawable.pager_lastpageoff, image(1, R.id.pager_lastpage));
		click(1, R.id.pager_prevpage);
		waitForPage(2);
		click(1, R.id.pager_firstpage);
		waitForPage(1);
		// Tapping the page label opens a picker with one item per page, and item 2 is page 3.
		click(1, R.id.pager_page);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, picker.getListView().getAdapter().getCount());
		shadowOf(picker.getListView()).performItemClick(2);
		waitForPage(3);
	}

	@Test
	public void headerTapSelectsAndUnselectsThePost() throws Exception {
		start(intent(1));
		// The same header tap runs twice: its menu first offers Select post, then, once the post
		// is selected, Unselect post.
		for (String choice : new String[] { "Select post", "Unselect post" }) {
			click(3, R.id.headerbar);
			AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(choice, menu.getListView().getAdapter().getItem(0).toString());
			shadowOf(menu.getListView()).performItemClick(0);
			boolean selected = choice.equals("Select post");
			waitFor(() -> ((ColorDrawable) row(3).findViewById(R.id.headerbar).getBackground()).getColor()
					== app.getColor(selected ? R.color.postheader_selected : R.color.postheader));
			// 1001 is the first post of thread 1, because the server numbers posts as threadid
			// times 1000 plus position plus one.
			assertEquals(selected, activity.selectedRows.contains(1001));
		}
	}

	@Test
	public void avatarTapOpensTheProfile() throws Exception {
		start(intent(1));
		click(4, R.id.postavatar);
		// The avatar tap starts ProfileActivity, and building the activity from that intent shows
		// it loads bob's profile from the server.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		waitFor(() -> texts(profile.findViewById(android.R.id.content)).equals("bob\nMember\nPosts: 7"));
	}

	@Test
	public void voteTapCountsTheVote() throws Exception {
		start(intent(2));
		// Thread 2's vote row is row 3, after the title, pager and ad, and it uses the singular
		// "vote" at a count of 1.
		assertEquals("Which colour for the new theme? | 1 vote", texts(row(3)));
		click(3, R.id.diggimage);
		// The server counts one vote per session and thread and replies with the new count, which
		// the row shows as 2 votes.
		waitFor(() -> texts(row(3)).endsWith("| 2 votes"));
	}

	@Test
	public void voteReplyWithoutCountKeepsTheCount() throws Exception {
		start(intent(2));
		// With diggs removed from the stored thread after the page has loaded, the server's
		// digg_topic reply is a failure without a count, since reading the missing count throws.
		server.data.getJSONObject("threads").getJSONObject("2").remove("diggs");
		click(3, R.id.diggimage);
		// Waiting for the request, sleeping, then waiting once more gives the reply time to be
		// handled before the row is read.
		waitFor(() -> server.requests.get(server.requests.size() - 1).get("cmd").equals("digg_topic"));
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals("Which colour for the new theme? | 1 vote", texts(row(3)));
	}

	@Test
	public void pollShowsItsLinkRow() throws Exception {
		start(intent(2));
		// Thread 2's poll flag adds a link row right after the vote row.
		assertEquals(ThreadAdapter.TYPE_LINKROW, list.getAdapter().getItemViewType(4));
		assertEquals("View poll", texts(row(4)));
	}

	@Test
	public void sectionTitleWithoutTextIsHiddenUntilItHasText() throws Exception {
		// The title is removed from the stored thread before start, so the first page comes back
		// without one.
		server.data.getJSONObject("threads").getJSONObject("1").remove("title");
		start(intent(1));
		assertEquals(View.GONE, row(0).findViewById(R.id.sectiontitle).getVisibility());
		((SectionTitle) list.getAdapter().getItem(0)).title = "Welcome";
		// After the row's data gets a title, binding the same view again makes the title visible,
		// so visibility is decided on each bind.
		list.getAdapter().getView(0, row(0), list);
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.sectiontitle).getVisibility());
	}
}
