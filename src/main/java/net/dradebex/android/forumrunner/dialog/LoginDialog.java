/*
 * Builds one alert dialog whose mode is fixed at construction: forum password entry handed to a
 * listener, account login with username and password, or logout confirmation when DataManager
 * reports a logged-in user. Login and logout post a command to the forum's request.php through
 * HttpConnection. The request reports back through a Handler, where message 2 carries the response
 * text to processResponse and message 1 carries a failure to show. processResponse parses the JSON
 * reply, updates stored credentials and application state, and broadcasts the result. The progress
 * dialog field is set before each request and dismissed when the reply arrives, so a request must
 * not be started without it.
 */
package net.dradebex.android.forumrunner.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

import net.dradebex.android.forumrunner.Branding;
import net.dradebex.android.forumrunner.ForumRunnerApplication;
import net.dradebex.android.forumrunner.R;
import net.dradebex.android.forumrunner.utils.DataManager;
import net.dradebex.android.forumrunner.utils.http.HttpConnection;

import org.acra.ErrorReporter;
import org.json.JSONObject;

public class LoginDialog extends AlertDialog {
	/**
	 * Passed to processResponse to choose the success branch for a login reply versus a logout
	 * reply.
	 */
	private static final int MODE_LOGIN = 1;
	private static final int MODE_LOGOUT = 2;
	
	/**
	 * Static and reassigned by every constructor, so all instances and their handlers share the
	 * last application object set.
	 */
	private static volatile ForumRunnerApplication mainApp;
	/**
	 * Shown by onLogin or onLogout before posting, then dismissed by the failure case or at the
	 * start of processResponse.
	 */
	private ProgressDialog dialog;
	private Context context;
	private OnLoginListener onLoginListener;
	private boolean forumLogin;
	private final boolean showRegister;
	
	/**
	 * The callback interface used to indicate the user has entered
	 * the forum password.
	 */
	public interface OnLoginListener {

		/**
		 * @param password the entered forum password
		 */
		void onLogin(String password);
	}
	
	/**
	 * Account login or logout dialog with no password listener and with the Register button shown.
	 */
	public LoginDialog(Context context) {
		this(context, false, null, true);
	}

	/**
	 * The forum flag takes precedence; only without it does the stored logged-in state choose
	 * between login and logout.
	 */
	public LoginDialog(Context context, boolean forum, OnLoginListener onLoginListenerIn, boolean showRegisterIn) {
		super(context);
		this.context = context;
		this.showRegister = showRegisterIn;
		
		mainApp = (ForumRunnerApplication) context.getApplicationContext();
		
		if (forum) {
			setTitle(R.string.forumpassword);
			
			final View loginDialogView =  LayoutInflater.from(context).inflate(R.layout.logindialog, null);
			setView(loginDialogView);
			
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.login),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Yes so do some stuff */
							String password = ((EditText)loginDialogView.findViewById(R.id.password_edit)).getText().toString();
							
							// Unlike onLogin, the password is passed on without a blank check, so
							// an empty string reaches the listener.
							onLoginListener.onLogin(password);
						}
					});
			
			// Forum mode needs only a password, so the username label and field are hidden.
			loginDialogView.findViewById(R.id.username_view).setVisibility(View.GONE);
			loginDialogView.findViewById(R.id.username_edit).setVisibility(View.GONE);
		
		} else if (!DataManager.getInstance(mainApp).getLoggedIn()) {
			setTitle(R.string.login);
			
			final View loginDialogView =  LayoutInflater.from(context).inflate(R.layout.logindialog, null);
			setView(loginDialogView);
                        
			//set the username fields
			if (Branding.options.get("FR_LOGIN_USERNAME_FIELD_TITLE") != null) {
				((TextView)loginDialogView.findViewById(R.id.username_view)).setText(context.getString(((Integer) Branding.options.get("FR_LOGIN_USERNAME_FIELD_TITLE")).intValue()), TextView.BufferType.NORMAL);
			}
			
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.login),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Yes so do some stuff */
							String username = ((EditText)loginDialogView.findViewById(R.id.username_edit)).getText().toString();
							String password = ((EditText)loginDialogView.findViewById(R.id.password_edit)).getText().toString();

							onLogin(username, password);
						}
					});
			
			// The Register button exists only in account login mode, not in forum or logout mode.
			if (showRegister) {
				setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.Register),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								mainApp.handleRegisterClick(((AlertDialog) dialog).getContext());
							}
					});
			}
		} else {
			setMessage(context.getString(R.string.verifylogout));
			setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Yes so do some stuff */
							onLogout();
						}
					});
		}
		// Every mode gets a Cancel button that does nothing beyond the dialog's default dismissal
		// on click.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		this.onLoginListener = onLoginListenerIn;
	}
	
	private void onLogin(final String username, final String password) {
		// A whitespace-only value trims to length 0 (for example "  "), so the method returns
		// silently without sending a request.
		if (username.trim().length() == 0 || password.trim().length() == 0)
			return;
		
		// The no-argument Handler binds to the calling thread's Looper, so replies are handled on
		// the UI thread that clicked the button.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 2: request succeeded, 1: request failed
				switch (msg.what) {
				case 2:
					processResponse(MODE_LOGIN, (String)msg.obj);
					break;
				case 1:
					dialog.dismiss();
					// A plain object shows its toString(); an Exception shows its message, or its
					// simple class name when the message is null or empty.
					String errorMsg = msg.obj.toString();
					if (msg.obj instanceof Exception) {
						Exception e = (Exception) msg.obj;
						errorMsg = e.getMessage();
						if (errorMsg == null || "".equals(errorMsg))
							errorMsg = e.getClass().getSimpleName();
					}
					new AlertDialog.Builder(getContext())
					.setTitle(getContext().getString(R.string.error))
					.setPositiveButton(R.string.ok, null)
					.setMessage(errorMsg).show();
					break;
				}
			}            	
		};
		
		// Assigned before the request is created, so the field is always set by the time the
		// handler or processResponse dismisses it.
		dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
		
		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		
		// Credentials are stored before the server answers; processResponse clears them again on a
		// rejected login or on any parse error.
		DataManager.getInstance(mainApp).setUsername(username);
		DataManager.getInstance(mainApp).setPassword(password);
		
		request.addParam("cmd", "login");
		request.addParam("username", username);
		request.addParam("password", password);
		// A branded build with a device token sends the token; otherwise a verified push user's
		// name is sent along with a branding flag of "1" or "0".
		if (Branding.IS_BRANDED && mainApp.deviceToken != null) {
			request.addParam("token", mainApp.deviceToken);
		} else if (mainApp.usingPush && mainApp.pushVerified && mainApp.pushUsername != null) {
			request.addParam("fr_username", mainApp.pushUsername);
			request.addParam("fr_b", Branding.IS_BRANDED ? "1" : "0");
		}
		
		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}
	
	private void onLogout() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 2: request succeeded, 1: request failed
				switch (msg.what) {
				case 2:
					processResponse(MODE_LOGOUT, (String)msg.obj);
					break;
				case 1:
					// Logout failures show msg.obj.toString() directly, without the
					// exception-message fallback used for login.
					dialog.dismiss();
					new AlertDialog.Builder(context)
					.setTitle(R.string.error)
					.setPositiveButton(R.string.ok, null)
					.setMessage(msg.obj.toString()).show();
					break;
				}
			}            	
		};
		
		dialog = ProgressDialog.show(context, "", context.getString(R.string.loading), true);
		
		HttpConnection request = new HttpConnection(handler, mainApp.cookieStore);
		
		request.addParam("cmd", "logout");

		request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
	}
	
	/**
	 * Any missing required key makes a JSON getter throw, so the reply falls through to the catch
	 * block below.
	 */
	public void processResponse(int mode, String response) {
		dialog.dismiss();
		
		try {
			JSONObject json = new JSONObject(response);
			if (json.getBoolean("success")) {
				boolean sendStateChanged = true;
				switch (mode) {
				case MODE_LOGIN:
					// The server's username replaces the typed one unless
					// FR_LOGIN_SKIP_USERNAME_SAVE is set, and the toast below reads the stored
					// value.
					if (json.getJSONObject("data").has("username") && Branding.options.get("FR_LOGIN_SKIP_USERNAME_SAVE") == null)
						DataManager.getInstance(mainApp).setUsername(json.getJSONObject("data").getString("username"));
					// An absent "cms" key leaves CMS off, and an absent "cms_section" key leaves
					// the section id at 0.
					boolean useCMS = false;
					if (json.getJSONObject("data").has("cms"))
						useCMS = json.getJSONObject("data").getBoolean("cms");

					int cmsSectionID = 0;
					if (json.getJSONObject("data").has("cms_section"))
						cmsSectionID = json.getJSONObject("data").getInt("cms_section");

					// "p" and "v" are required inside data, while "ads" is read from the top level
					// and defaults to 0.
					mainApp.doLogin(json.getJSONObject("data").getString("p"), json.getJSONObject("data").getString("v"), json.optInt("ads", 0), useCMS, cmsSectionID);
					Toast.makeText(mainApp, MessageFormat.format(mainApp.getString(R.string.loggedin), DataManager.getInstance(mainApp).getUsername()), Toast.LENGTH_LONG).show();

					// Push token registration passes a null handler, so its outcome is not
					// reported back to this dialog.
					if (Branding.IS_BRANDED && mainApp.deviceToken != null && mainApp.usingPush) {
						HttpConnection request = new HttpConnection(null, mainApp.cookieStore);
						
						request.addParam("cmd", "set_push_token");
						request.addParam("token", mainApp.deviceToken);

						request.post(mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
					}

					break;
				case MODE_LOGOUT:
					mainApp.doLogout(true);
					Toast.makeText(mainApp, mainApp.getString(R.string.loggedout),
							Toast.LENGTH_LONG).show();
					// When the forum still requires authentication after logout, an exit-forum
					// broadcast replaces the login-state broadcast.
					if (json.getJSONObject("data").getBoolean("requires_authentication")) {
						mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_EXIT_FORUM));
						sendStateChanged = false;
					}
					break;
				}
				if (sendStateChanged)
					mainApp.sendBroadcast(new Intent(ForumRunnerApplication.B_LOGIN_STATE_CHANGED));
			} else {
				// A rejected login clears the stored credentials so they are not reused; a rejected
				// logout keeps them. Both show the server's message.
				if (mode == MODE_LOGIN) {
					DataManager.getInstance(mainApp).setUsername(null);
					DataManager.getInstance(mainApp).setPassword(null);
				}
				new AlertDialog.Builder(context)
				.setTitle(R.string.error)
				.setPositiveButton(R.string.ok, null)
				.setMessage(json.getString("message")).show();
			}
		} catch (Exception e) {
			// Every exception clears the credentials, including one raised while handling a logout
			// reply, then reports the URL and raw response without crashing.
			DataManager.getInstance(mainApp).setUsername(null);
			DataManager.getInstance(mainApp).setPassword(null);
			ErrorReporter.getInstance().addCustomData("REQUEST_URL", mainApp.getForumData().get("forumURL") + "/forumrunner/request.php");
			ErrorReporter.getInstance().addCustomData("BADJSON", response);
			ErrorReporter.getInstance().handleSilentException(e);
			new AlertDialog.Builder(context)
			.setTitle(R.string.error)
			.setPositiveButton(R.string.ok, null)
			.setMessage(context.getString(R.string.parseerror)).show();
			e.printStackTrace();
		}
	}
}
