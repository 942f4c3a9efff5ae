package net.dradebex.android.forumrunner.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.json.JSONObject;

/**
 * Shows the profile of the user that the extra userID names: username, user title and post count.
 */
public class ProfileActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The whole screen is one TextView; setPadding takes pixels, not dip.
		final TextView view = new TextView(this);
		view.setPadding(16, 16, 16, 16);
		setContentView(view);
		ForumRunnerApplication app = (ForumRunnerApplication) getApplication();
		// This Handler binds to the main looper, so the reply is handled on the UI thread, not the
		// request's thread.
		HttpConnection request = new HttpConnection(new Handler() {
			public void handleMessage(Message msg) {
				try {
					// A failed request's exception is no JSON either, and shows the error text.
					JSONObject data = new JSONObject(msg.obj.toString()).getJSONObject("data");
					// MessageFormat puts the post count into the {0} of numposts.
					view.setText(data.getString("username") + "\n" + data.getString("usertitle") + "\n"
							+ MessageFormat.format(getString(R.string.numposts), data.getString("posts")));
				} catch (Exception e) {
					view.setText(R.string.error);
				}
			}
		}, app.cookieStore);
		request.addParam("cmd", "get_profile");
		// The extra must be a String; a missing or int extra gives null, which addParam cannot
		// encode.
		request.addParam("userid", getIntent().getStringExtra("userID"));
		request.post(app.getForumData().get("forumURL") + "/forumrunner/request.php");
	}
}
