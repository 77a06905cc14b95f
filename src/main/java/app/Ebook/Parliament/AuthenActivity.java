/*
 * Runs the login and logout flows and shows the app's alert dialogs. Login validates the fields,
 * then hands the credentials to AsyncLogin, which posts them through Https and parses the answer
 * on the main thread. On success the user is stored and refresh brings the drawer and options menu
 * up to date; every other outcome ends in the same wrong-credentials message. Logout clears the
 * stored user and runs the same refresh.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Mobile;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper bound to an Activity: the login dialog, logout and the app's message boxes.
 */
public class AuthenActivity {

	/**
	 * The context the message boxes are built on; Login and Logout use the context passed to each
	 * call instead.
	 */
	private Context context;

	public AuthenActivity(Context context) {
		this.context = context;
	}

	/**
	 * Asks for user name and password and checks them on the server; on success the user is kept
	 * in the preferences and the drawer and menus show the logged-in state.
	 */
	public void Login(final Context context) {
		// No parent is given because the dialog takes the view through setView.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null);
		final EditText edtUsername = view.findViewById(R.id.edtUsername);
		final EditText edtPassword = view.findViewById(R.id.edtPassword);
		new AlertDialog.Builder(context)
				.setTitle(R.string.menu_login)
				.setView(view)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.menu_login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the user name is trimmed, so spaces in a password are sent as
						// typed.
						String username = edtUsername.getText().toString().trim();
						String password = edtPassword.getText().toString();
						// With either field empty, a warning is shown and no request is made.
						if (username.equals("") || password.equals("")) {
							MessageBox("แจ้งเตือน", "กรุณากรอกชื่อผู้ใช้และรหัสผ่าน");
						} else {
							// The server call runs on the AsyncTask's background thread, and the
							// dialog's click returns at once.
							new AsyncLogin(context).execute(username, password);
						}
					}
				})
				.show();
	}

	public void Logout(Context context) {
		// All stored values are cleared before refresh reads them, so the header email becomes
		// empty and the menus return to the logged-out state.
		new PreferenceClass(context).clearPrefs();
		refresh(context);
	}

	/** Brings the drawer titles, its header and the options menu in line with the stored user. */
	private void refresh(Context context) {
		// Only MainActivity has the drawer, so other activities get just the options menu refresh.
		if (context instanceof MainActivity) {
			((MainActivity) context).reloadNavigationView();
			TextView email = MainActivity.nav_view.getHeaderView(0).findViewById(R.id.txtUserEmail);
			email.setText(new PreferenceClass(context).getStringEmail());
		}
		// Invalidating makes the activity rebuild its options menu, which picks up the new login
		// state.
		if (context instanceof Activity) {
			((Activity) context).invalidateOptionsMenu();
		}
	}

	public void MessageBox(String title, String text) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * With action "refreshActivity", OK reloads the shelf page (grid or list) that is showing.
	 */
	public void MessageBox(String title, String text, final String action, String unused1, String unused2) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Any other action, or a context that is not a FragmentActivity, just
						// closes the box.
						if (action.equals("refreshActivity") && context instanceof FragmentActivity) {
							Fragment page = ((FragmentActivity) context).getSupportFragmentManager()
									.findFragmentById(R.id.frame_container);
							// Any page other than a ListActivity, including none, is replaced by a
							// new Contents page.
							if (page instanceof ListActivity) {
								BenUtils.replaceFragment(new ListActivity(), context);
							} else {
								BenUtils.replaceFragment(new Contents(), context);
							}
						}
					}
				}).show();
	}

	private class AsyncLogin extends AsyncTask<String, Integer, String> {
		private Context context;
		private String username, password;

		AsyncLogin(Context context) {
			this.context = context;
		}

		@Override
		protected String doInBackground(String... params) {
			username = params[0];
			password = params[1];
			// The path and pairs are set right before the call because GetDataFromMobileAPI reads
			// these shared statics and empties the list.
			Https.pathPHP = Mobile.login;
			Https.nameValuePairs.add(new BasicNameValuePair(Mobile.username, username));
			Https.nameValuePairs.add(new BasicNameValuePair(Mobile.password, password));
			// The answer is an empty string when the request fails.
			return new Https(context).GetDataFromMobileAPI();
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// An empty or malformed answer throws JSONException, which falls through to the
				// wrong-credentials message.
				JSONObject json = new JSONObject(result);
				if (json.getString("found").trim().equals("true")) {
					// The "result" field holds a JSON array encoded as a string; only its first
					// user is read.
					JSONObject user = new JSONArray(json.getString("result")).getJSONObject(0);
					new PreferenceClass(context).setPrefsAll(username, password,
							user.getString("email"), user.getString("group_type"));
					refresh(context);
					// Returning here skips the message below, which is reached for a "found" other
					// than "true", bad JSON or a failed request.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			MessageBox("แจ้งเตือน", "ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง");
		}
	}
}
