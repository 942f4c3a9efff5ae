package net.dradebex.android.forumrunner;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import forumserver.ForumServer;

import java.util.function.BooleanSupplier;

import net.dradebex.android.forumrunner.activity.ThreadViewActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the stub forum (stubs/forum.json, or the file that -Dforum.data names) for each test,
 * and the thread view through its launch intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public abstract class ForumTestCase {
	protected ForumServer server;
	protected ForumRunnerApplication app;
	protected ThreadViewActivity activity;
	protected ListView list;

	@Before
	public void startForum() throws Exception {
		server = new ForumServer(System.getProperty("forum.data", "stubs/forum.json"), 0);
		app = (ForumRunnerApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopForum() {
		server.stop();
		// Branding statics outlive the test, so they are reset here.
		Branding.options.clear();
		Branding.IS_BRANDED = false;
	}

	/** The launch intent for the thread on the stub forum */
	protected Intent intent(int threadID) throws Exception {
		JSONObject forum = server.data.getJSONObject("forum");
		// No adMobPublisherID is set, so ads are web ads unless a test adds one.
		return new Intent(app, ThreadViewActivity.class).putExtra("forumURL", server.url())
				.putExtra("forumName", forum.getString("name")).putExtra("headerColor", forum.optString("header_color", null))
				.putExtra("threadID", threadID);
	}

	/** Starts the thread view and waits for its first rows. */
	protected ThreadViewActivity start(Intent intent) throws Exception {
		// setup runs onCreate, which starts the first load on another thread.
		activity = Robolectric.buildActivity(ThreadViewActivity.class, intent).setup().get();
		list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Rows appear only once the reply is handled on the main looper.
		waitFor(() -> list.getChildCount() > 0);
		return activity;
	}

	protected View row(int position) {
		return list.getChildAt(position);
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms give the ten seconds; idle delivers messages that request threads
		// posted.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** The texts of the shown TextViews in the view, joined by " | ". */
	protected static String texts(View view) {
		// Hidden views count as having no text.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		if (view instanceof WebView)
			return "web page " + ((WebView) view).getUrl();
		StringBuilder s = new StringBuilder();
		// A view with no text of its own and no children gives "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (text.length() > 0)
				s.append(s.length() > 0 ? " | " : "").append(text);
		}
		return s.toString();
	}
}
