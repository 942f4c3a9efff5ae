/*
 * Shows one page of a thread as list rows, fetched with get_thread from the forum's request.php.
 * The order is title, top pager, an optional top ad, a vote row, a poll link, the posts with a DFP
 * mid ad after the first, an optional bottom ad and the bottom pager. onCreate copies the forum
 * settings from the intent into the application's forum data, which load reads for the URL, and
 * then loads page 1. The handler of load calls show on success and otherwise shows a toast. Pager
 * clicks and login broadcasts call load again.
 */
package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.HashSet;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.adapter.ThreadAdapter;
import net.dradebex.android.forumrunner.data.DiggTitle;
import net.dradebex.android.forumrunner.data.LinkRow;
import net.dradebex.android.forumrunner.data.Pager;
import net.dradebex.android.forumrunner.data.ParcelableDfpExtras;
import net.dradebex.android.forumrunner.data.Post;
import net.dradebex.android.forumrunner.data.SectionTitle;
import net.dradebex.android.forumrunner.data.WebAd;
import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one page of a thread. The launch intent names the forum (forumURL, forumName, and
 * optionally headerColor and adMobPublisherID) and the thread (threadID).
 */
public class ThreadViewActivity extends Activity {
	/**
	 * Sent as perpage and also used to compute numPages, so the two always agree.
	 */
	public static final int PER_PAGE = 5;

	/** The IDs of the selected posts. */
	public HashSet<Integer> selectedRows = new HashSet<Integer>();
	private ForumRunnerApplication app;
	private ThreadAdapter adapter;
	/**
	 * Defaults to 0 when the intent has no threadID.
	 */
	private int threadID;

	/**
	 * The only other registered action is the login state change, which reloads the current page
	 * so the rows match the new session.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ForumRunnerApplication.B_EXIT_FORUM.equals(intent.getAction())) {
				finish();
			} else {
				invalidateOptionsMenu();
				load(adapter.currentPage);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ForumRunnerApplication) getApplication();
		// Missing extras are stored as null and replace older values, so a previous forum's
		// headerColor or adMobPublisherID does not remain.
		for (String key : new String[] { "forumURL", "forumName", "headerColor", "adMobPublisherID" }) {
			app.getForumData().put(key, getIntent().getStringExtra(key));
		}
		// Defaults to 0 when the intent has no threadID.
		threadID = getIntent().getIntExtra("threadID", 0);

		adapter = new ThreadAdapter(this);
		ListView list = new ListView(this);
		list.setAdapter(adapter);
		registerForContextMenu(list);
		setContentView(list);

		IntentFilter filter = new IntentFilter(ForumRunnerApplication.B_LOGIN_STATE_CHANGED);
		filter.addAction(ForumRunnerApplication.B_EXIT_FORUM);
		// Not exported, so only broadcasts from inside this app reach the receiver.
		registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		load(1);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void load(final int page) {
		HttpConnection request = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				// For what 1, obj is the Exception, and its toString text becomes the toast.
				String error = msg.obj.toString();
				if (msg.what == 2) {
					try {
						// For what 2, obj is the response body as a String.
						JSONObject json = new JSONObject((String) msg.obj);
						if (json.getBoolean("success")) {
							show(page, json);
							return;
						}
						// If the failure reply lacks a message, getString throws, and the parse
						// error text is shown instead.
						error = json.getString("message");
					} catch (JSONException e) {
						// This also catches a JSONException thrown by show when the reply lacks a
						// required key such as total_posts or posts.
						error = getString(R.string.parseerror);
					}
				}
				Toast.makeText(ThreadViewActivity.this, error, Toast.LENGTH_LONG).show();
			}
		}, app.cookieStore);
		request.addParam("cmd", "get_thread");
		request.addParam("threadid", String.valueOf(threadID));
		request.addParam("page", String.valueOf(page));
		request.addParam("perpage", String.valueOf(PER_PAGE));
		request.post(app.getForumData().get("forumURL") + "/forumrunner/request.php");
	}

	private void show(int page, JSONObject json) throws JSONException {
		JSONObject data = json.getJSONObject("data");
		// A reply without ads stores "0", which turns every ad row off.
		app.getForumData().put("ads", String.valueOf(json.optInt("ads", 0)));
		boolean ads = !"0".equals(app.getForumData().get("ads"));
		// Rows and collected images are rebuilt from scratch on every load.
		adapter.removeAll();
		adapter.frImages.clear();
		adapter.currentPage = page;
		// Uses ceiling division: 12 posts give (12 + 4) / 5 = 3 pages. 0 posts give 0, which the
		// max raises to 1.
		adapter.numPages = Math.max(1, (data.getInt("total_posts") + PER_PAGE - 1) / PER_PAGE);

		SectionTitle title = new SectionTitle();
		title.title = optString(data, "title");
		adapter.add(title);
		Pager top = new Pager();
		top.textTop = true;
		adapter.add(top);
		// Created even when ads are off, because its network flags decide below whether a mid or
		// bottom ad appears.
		WebAd topAd = newAd("top");
		if (ads) {
			// Marked as the DFP top slot only when DFP is the chosen network.
			topAd.isDfpTop = topAd.isDfp;
			adapter.add(topAd);
		}
		// The vote row appears only when the reply has diggs, and then has_digged is required.
		if (data.has("diggs")) {
			DiggTitle digg = new DiggTitle();
			digg.title = title.title;
			digg.diggCount = data.getInt("diggs");
			digg.hasDigged = data.getBoolean("has_digged");
			digg.threadID = threadID;
			adapter.add(digg);
		}
		// optBoolean gives false when poll is missing.
		if (data.optBoolean("poll")) {
			adapter.add(new LinkRow());
		}
		JSONArray posts = data.getJSONArray("posts");
		for (int i = 0; i < posts.length(); i++) {
			JSONObject p = posts.getJSONObject(i);
			Post post = new Post();
			post.postID = p.getInt("post_id");
			post.postUserID = optString(p, "userid");
			post.postAvatar = optString(p, "avatar");
			post.postUsername = optString(p, "username");
			post.postDate = optString(p, "post_timestamp");
			post.postUserTitle = optString(p, "usertitle");
			post.postNumPosts = optString(p, "numposts");
			post.postText = optString(p, "text");
			post.likesText = optString(p, "likes");
			adapter.add(post);
			// Only one mid ad is added, after the first post, and only for DFP.
			if (i == 0 && ads && topAd.isDfp) {
				WebAd mid = newAd("mid");
				mid.isDfpMid = true;
				adapter.add(mid);
			}
		}
		// The bottom ad appears for DFP and the forum's web ads, not for JumpTap or AdMob.
		if (ads && !topAd.isJumpTap && !topAd.isAdMob) {
			WebAd bottom = newAd("bottom");
			bottom.isDfpBottom = bottom.isDfp;
			adapter.add(bottom);
		}
		// textTop stays false, so this pager shows its text below the controls.
		adapter.add(new Pager());
	}

	private static String optString(JSONObject o, String key) {
		// A missing key or a JSON null gives a Java null instead of a string.
		return o.isNull(key) ? null : o.optString(key);
	}

	/**
	 * DFP when its ad unit is branded in, else JumpTap when its publisher is, else AdMob when the
	 * forum has a publisher id, else the forum's own web ad for the location.
	 */
	private WebAd newAd(String location) {
		WebAd ad = new WebAd();
		ad.location = location;
		ad.dfpExtras = new ParcelableDfpExtras();
		// The three flags are exclusive: DFP wins if its unit id is present, then JumpTap, then
		// AdMob.
		ad.isDfp = Branding.options.get("FR_DFP_ADUNIT_ID") != null;
		ad.isJumpTap = !ad.isDfp && Branding.options.get("FR_JUMPTAP_PUBLISHER_ID") != null;
		// Reads the forum data that onCreate copied from the intent's adMobPublisherID extra.
		ad.isAdMob = !ad.isDfp && !ad.isJumpTap && DataManager.getInstance(this).getAdMobPublisherID() != null;
		return ad;
	}

	/**
	 * @param which 0 first page, 1 previous, 2 next, 3 last, 4 the page picker
	 */
	public void onPagerClicked(int which) {
		// Previous and next may step outside 1..numPages; the range check at the end drops those
		// steps.
		int page = adapter.currentPage;
		switch (which) {
		case 0: page = 1; break;
		case 1: page--; break;
		case 2: page++; break;
		case 3: page = adapter.numPages; break;
		case 4:
			// The picker lists 1..numPages. The chosen index plus one is loaded even if it is the
			// current page.
			String[] pages = new String[adapter.numPages];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = String.valueOf(i + 1);
			}
			new AlertDialog.Builder(this).setItems(pages, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					load(which + 1);
				}
			}).show();
			// Returns here, since the picker's click loads the page itself.
			return;
		}
		// For example, "previous" on page 1 gives 0, and "first" on page 1 gives 1, which is the
		// current page, so neither loads.
		if (page >= 1 && page <= adapter.numPages && page != adapter.currentPage) {
			load(page);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only Post rows get a menu item; other row types get none.
		Object item = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		if (item instanceof Post) {
			menu.add(((Post) item).postSelected ? R.string.unselect : R.string.select);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because only Post rows ever get a menu item.
		Post post = (Post) adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		// remove returns false when the ID was absent, so this toggles membership.
		if (!selectedRows.remove(post.postID)) {
			selectedRows.add(post.postID);
		}
		// Redraws the rows so the adapter can reflect the changed selection.
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilt each time, with a single item whose title follows the stored login flag.
		menu.clear();
		menu.add(DataManager.getInstance(this).getLoggedIn() ? R.string.logout : R.string.login);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item opens the login dialog; LoginDialogTest shows that it offers logout when
		// logged in.
		new LoginDialog(this).show();
		return true;
	}
}
