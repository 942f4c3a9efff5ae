/*
 * Drives LoginDialog from the thread view's single menu item against the stub forum. A good login
 * stores the state, broadcasts the change and reloads the thread. Wrong passwords, replies that
 * are not JSON and a stopped server each show an error dialog. Logout asks first, clears the
 * session and, on a forum that requires authentication, leaves the thread. Further tests cover the
 * password-only mode, the register button and the push fields sent with a login.
 */
package net.dradebex.android.forumrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.URI;
import java.util.Map;

import net.dradebex.android.forumrunner.dialog.LoginDialog;
import net.dradebex.android.forumrunner.utils.DataManager;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginDialogTest extends ForumTestCase {
	/** Opens the dialog from the thread view's menu item, which must be named so. */
	private AlertDialog openFromMenu(String item) throws Exception {
		// Starts thread 1 only once, so a later call in the same test reuses the activity.
		if (activity == null)
			start(intent(1));
		// Checking the title first makes the test fail if the login state is not the expected one.
		assertEquals(item, shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void login(String username, String password) throws Exception {
		AlertDialog dialog = openFromMenu("Login");
		((EditText) dialog.findViewById(R.id.username_edit)).setText(username);
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		// The positive button submits the entered credentials.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private Map<String, String> lastRequest(String cmd) throws InterruptedException {
		waitFor(() -> server.requests.stream().anyMatch(r -> cmd.equals(r.get("cmd"))));
		// The reduce keeps the last request with that cmd.
		return server.requests.stream().filter(r -> cmd.equals(r.get("cmd"))).reduce((a, b) -> b).get();
	}

	/** Waits for the error dialog that the login's reply opens, and returns its message. */
	private String error() throws InterruptedException {
		// not the login or the progress dialog, which are AlertDialogs too
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getClass() == AlertDialog.class);
		// Only the plain AlertDialog that the waitFor accepted reaches this line.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginLogsInAndReloadsTheThread() throws Exception {
		login("alice", "wonderland");
		// The reply arrives on a background thread, so the test waits for its toast.
		waitFor(() -> "Logged in as alice".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("wonderland", lastRequest("login").get("password"));
		assertTrue(DataManager.getInstance(app).getLoggedIn());
		// The p value comes from the stub's login reply, stored through doLogin.
		assertEquals("fr", app.getForumData().get("p"));
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ForumRunnerApplication.B_LOGIN_STATE_CHANGED.equals(i.getAction())));
		// A final get_thread request shows that the login broadcast made the activity reload.
		waitFor(() -> "get_thread".equals(server.requests.get(server.requests.size() - 1).get("cmd")));
		// The title changes once the receiver has invalidated the menu.
		waitFor(() -> "Logout".equals(shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString()));
	}

	@Test
	public void wrongPasswordShowsTheForumsMessage() throws Exception {
		login("alice", "guess");
		assertEquals("Wrong username or password.", error());
		// A failed login does not store the username.
		assertNull(DataManager.getInstance(app).getUsername());
		assertFalse(DataManager.getInstance(app).getLoggedIn());
	}

	@Test
	public void replyThatIsNotJsonIsReported() throws Exception {
		start(intent(1));
		// the ad page answers in place of request.php
		app.getForumData().put("forumURL", server.url() + "/forumrunner/ad.php?p=");
		login("alice", "wonderland");
		assertEquals("The forum sent a reply that could not be read.", error());
		// The unreadable reply is kept in ACRA's custom data under BADJSON.
		assertTrue(ErrorReporter.getInstance().getCustomData("BADJSON").startsWith("<html>"));
		assertNull(DataManager.getInstance(app).getUsername());
	}

	@Test
	public void unreachableForumShowsTheError() throws Exception {
		start(intent(1));
		// With the server stopped, the login request fails with a connection error.
		server.stop();
		login("alice", "wonderland");
		assertTrue(error().contains("Connection refused"));
	}

	@Test
	public void unreachableForumShowsTheErrorOnLogout() throws Exception {
		login("alice", "wonderland");
		waitFor(() -> "Logout".equals(shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString()));
		server.stop();
		openFromMenu("Logout").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(error().contains("Connection refused"));
		// A failed request must also dismiss the progress dialog.
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		// A failed logout keeps the stored username.
		assertEquals("alice", DataManager.getInstance(app).getUsername());
	}

	@Test
	public void blankFieldSendsNothing() throws Exception {
		login("alice", " ");
		// A condition that is already true idles the main looper once before the check.
		waitFor(() -> true);
		assertFalse(server.requests.stream().anyMatch(r -> "login".equals(r.get("cmd"))));
	}

	@Test
	public void logoutLogsOutOrLeavesTheForum() throws Exception {
		login("alice", "wonderland");
		waitFor(() -> "Logout".equals(shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString()));
		// The session cookie is captured here to compare after logout.
		String session = app.cookieStore.getCookieStringForURI(new URI(server.url()));
		AlertDialog dialog = openFromMenu("Logout");
		assertEquals("Do you want to log out?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Logged out".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(DataManager.getInstance(app).getLoggedIn());
		assertNull(DataManager.getInstance(app).getUsername());
		// the session cookie is gone; the thread's reload may have started a new one
		assertFalse(session.equals(app.cookieStore.getCookieStringForURI(new URI(server.url()))));
		// On a forum without required authentication, logout keeps the thread open.
		assertFalse(activity.isFinishing());

		// With authentication required, logging out must close the thread view.
		server.data.getJSONObject("forum").put("requires_authentication", true);
		login("alice", "wonderland");
		waitFor(() -> "Logout".equals(shadowOf(activity).getOptionsMenu().getItem(0).getTitle().toString()));
		openFromMenu("Logout").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> activity.isFinishing());
	}

	@Test
	public void forumPasswordGoesToTheListener() throws Exception {
		start(intent(1));
		String[] entered = new String[1];
		// The true second argument makes this a password-only prompt, as the hidden username field
		// confirms.
		LoginDialog dialog = new LoginDialog(activity, true, password -> entered[0] = password, false);
		dialog.show();
		assertEquals(View.GONE, dialog.findViewById(R.id.username_edit).getVisibility());
		((EditText) dialog.findViewById(R.id.password_edit)).setText("letmein");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "letmein".equals(entered[0]));
	}

	@Test
	public void registerOpensTheForumsRegistrationPage() throws Exception {
		// The neutral button is expected to start a VIEW intent for the forum's register.php.
		openFromMenu("Login").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(server.url() + "/register.php", intent.getDataString());
	}

	@Test
	public void brandedLoginSendsTheDeviceToken() throws Exception {
		// A branded build with push on sends the token with the login and in a separate
		// set_push_token request.
		Branding.IS_BRANDED = true;
		app.deviceToken = "token-1";
		app.usingPush = true;
		login("alice", "wonderland");
		assertEquals("token-1", lastRequest("login").get("token"));
		assertEquals("token-1", lastRequest("set_push_token").get("token"));
	}

	@Test
	public void verifiedPushUsernameGoesWithTheLogin() throws Exception {
		app.usingPush = true;
		app.pushVerified = true;
		app.pushUsername = "alice@push";
		login("alice", "wonderland");
		assertEquals("alice@push", lastRequest("login").get("fr_username"));
		// This test leaves the build unbranded and expects fr_b to be 0.
		assertEquals("0", lastRequest("login").get("fr_b"));
	}
}
