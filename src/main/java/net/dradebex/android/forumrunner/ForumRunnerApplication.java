/*
 * Keeps the state of the one forum in use: a string map of its settings and login values, a cookie
 * store that ThreadViewActivity, ProfileActivity and PostParser pass to their requests, and push
 * fields. ThreadViewActivity fills the map from its launch intent before any request reads
 * forumURL. doLogin then adds the login reply's values and sets the stored login flag, and
 * doLogout clears that flag and the cookies.
 */
package net.dradebex.android.forumrunner;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;

import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.CookieStore;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Holds the current forum's data, its session cookies and the push state.
 */
@ReportsCrashes(formKey = "")
public class ForumRunnerApplication extends Application {
	/**
	 * ThreadViewActivity finishes when it receives this action.
	 */
	public static final String B_EXIT_FORUM = "net.dradebex.android.forumrunner.EXIT_FORUM";
	/**
	 * ThreadViewActivity reloads its current page and rebuilds its menu when it receives this
	 * action.
	 */
	public static final String B_LOGIN_STATE_CHANGED = "net.dradebex.android.forumrunner.LOGIN_STATE_CHANGED";

	public CookieStore cookieStore = new CookieStore();
	public String deviceToken;
	public boolean usingPush;
	public boolean pushVerified;
	public String pushUsername;
	private HashMap<String, String> forumData = new HashMap<String, String>();

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA needs the Application itself, so it starts here after the platform's own setup.
		ACRA.init(this);
	}

	/**
	 * Keys: forumURL, forumName, headerColor, adMobPublisherID, ads, and the login's p, v, cms and
	 * cms_section.
	 */
	public HashMap<String, String> getForumData() {
		return forumData;
	}

	public void doLogin(String p, String v, int ads, boolean cms, int cmsSection) {
		DataManager.getInstance(this).setLoggedIn(true);
		forumData.put("p", p);
		forumData.put("v", v);
		// The map holds only strings. When ads are off, this value is "0", and ThreadViewActivity
		// compares against "0".
		forumData.put("ads", String.valueOf(ads));
		forumData.put("cms", String.valueOf(cms));
		forumData.put("cms_section", String.valueOf(cmsSection));
	}

	/**
	 * @param forget also forget the saved username and password
	 */
	public void doLogout(boolean forget) {
		DataManager.getInstance(this).setLoggedIn(false);
		// removeAll clears the cookies of every host in the store, not only the forum's session.
		cookieStore.getCookieStore().removeAll();
		// The login flag is cleared either way; only forget also drops the stored username and
		// password.
		if (forget) {
			DataManager.getInstance(this).setUsername(null);
			DataManager.getInstance(this).setPassword(null);
		}
	}

	public void handleRegisterClick(Context context) {
		// Appends /register.php to forumURL, so forumURL must already be in the map, as
		// ThreadViewActivity.onCreate ensures.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(forumData.get("forumURL") + "/register.php")));
	}

	public int dipToPixels(int dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: at density 1.5, 5 dip is 7.5 +
		// 0.5, which gives 8.
		return (int) (dip * getResources().getDisplayMetrics().density + 0.5f);
	}
}
