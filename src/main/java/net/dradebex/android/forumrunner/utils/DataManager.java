package net.dradebex.android.forumrunner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import net.dradebex.android.forumrunner.ForumRunnerApplication;

/**
 * The login state and credentials, kept in SharedPreferences, and the current forum's settings,
 * read from the application's forum data.
 */
public class DataManager {
	/**
	 * One instance per process.
	 */
	private static DataManager instance;
	/** Reassigned by every getInstance, like the adapters' application reference. */
	private ForumRunnerApplication app;

	public static synchronized DataManager getInstance(Context context) {
		if (instance == null)
			instance = new DataManager();
		// The application context is stored, never the caller, so no activity is held past its
		// life.
		instance.app = (ForumRunnerApplication) context.getApplicationContext();
		return instance;
	}

	private SharedPreferences prefs() {
		// All login state lives in the private preferences file "forumrunner".
		return app.getSharedPreferences("forumrunner", Context.MODE_PRIVATE);
	}

	public boolean getLoggedIn() {
		return prefs().getBoolean("loggedIn", false);
	}

	public void setLoggedIn(boolean loggedIn) {
		// commit writes at once and blocks the calling thread until done.
		prefs().edit().putBoolean("loggedIn", loggedIn).commit();
	}

	public String getUsername() {
		return prefs().getString("username", null);
	}

	public void setUsername(String username) {
		// A null value removes the key, so getUsername then returns null.
		prefs().edit().putString("username", username).commit();
	}

	public void setPassword(String password) {
		prefs().edit().putString("password", password).commit();
	}

	public String getCurrentForumName() {
		// These follow whichever thread view last wrote the forum data.
		return app.getForumData().get("forumName");
	}

	/** "#RRGGBB", or null when the forum has none */
	public String getHeaderColor() {
		return app.getForumData().get("headerColor");
	}

	public String getAdMobPublisherID() {
		return app.getForumData().get("adMobPublisherID");
	}
}
