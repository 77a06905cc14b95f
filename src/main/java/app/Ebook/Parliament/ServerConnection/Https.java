/*
 * Sends one form-encoded POST per call to the server from getServer plus pathPHP and returns the
 * body as UTF-8 text. Its request state lives in two static fields shared by all callers, and the
 * pair list is emptied on every call, whether it succeeds or fails.
 */
package app.Ebook.Parliament.ServerConnection;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import app.Ebook.Parliament.ImageLoader.Utils;

import org.apache.http.NameValuePair;

/**
 * Posts form data to the library's server. Callers set pathPHP and fill nameValuePairs, then call
 * GetDataFromMobileAPI; the list is emptied for the next request.
 */
public class Https {
	/** The system property that points the app at another server, e.g. "http://127.0.0.1:8080/". */
	public static final String SERVER_PROPERTY = "ebook.server";
	public static final String DEFAULT_SERVER = "https://dl.parliament.go.th/";

	public static String pathPHP = "";
	/**
	 * Shared by every caller and every thread; pairs added here go out with the next request.
	 */
	public static List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	private Context context;

	public Https(Context context) {
		this.context = context;
	}

	public static String getServer() {
		// The property is read on each call, so changing it redirects later requests without
		// restarting.
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	public String GetDataFromMobileAPI() {
		StringBuilder form = new StringBuilder();
		String result = "";
		try {
			for (NameValuePair pair : nameValuePairs) {
				if (form.length() > 0) form.append('&');
				// Each name and value is URL-encoded, so for example name "a b" with value "x&y"
				// becomes "a+b=x%26y"; a null value is sent as "null".
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
			}
			// Emptied before connecting, so a connection failure still leaves the list clear for
			// the next request.
			nameValuePairs.clear();
			HttpURLConnection conn = (HttpURLConnection) new URL(getServer() + pathPHP).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream os = conn.getOutputStream();
			os.write(form.toString().getBytes("UTF-8"));
			os.close();
			// HttpURLConnection throws here for an error status such as 404, which ends in the
			// catch with an empty result.
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Utils.CopyStream(is, body);
			is.close();
			result = body.toString("UTF-8");
		} catch (Exception e) {
			nameValuePairs.clear();
			Log.e("Https", pathPHP + ": " + e);
		}
		// The result is an empty string for any failure, which callers must treat as no answer.
		return result;
	}
}
