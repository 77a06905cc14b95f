package app.Ebook.Parliament.Variable;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import app.Ebook.Parliament.AuthenActivity;
import app.Ebook.Parliament.BooksActivity;
import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;
import app.Ebook.Parliament.LocationActivity;
import app.Ebook.Parliament.PreferenceClass;
import app.Ebook.Parliament.ServerConnection.Https;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers and JSON holders shared by every screen; each screen rebinds them to its own context.
 */
public class Initial {
	public static PreferenceClass SharePref;
	public static AuthenActivity authenActivity;
	public static Https httpConn;
	public static JSONObject jObject;
	public static JSONArray jArray;
	public static JSONObject jsonObject;
	public static DatabaseAdapter databaseAdapter;
	public static BooksActivity booksActivity;
	public static LocationActivity locationActivity;

	/**
	 * The screens wait on their tasks and some requests run on the main thread, so the thread
	 * policy allows everything.
	 */
	public static void AllowStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
