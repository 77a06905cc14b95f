/*
 * Reads and writes the signed-in user's profile and session values in the app's default
 * SharedPreferences, keyed by the TAG_ constants. Every accessor first calls Prefs() to fetch the
 * preferences for the stored context, so there is no setup call to make, and getters return "" for
 * a missing key. Setters open an editor, kept in the static ed shared across instances, and write
 * it with commit, so the value is on disk when the call returns. A parallel set of temp_ keys
 * holds a second copy of the profile, written in one batch by setTempUser. Passwords are stored
 * only as SHA-256 hex digests.
 */
package app.Ebook.Parliament;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PreferenceClass {
	public Context context;
	public SharedPreferences myPrefs;
	/**
	 * Static, so every instance shares the last editor opened; each setter assigns it again before
	 * use.
	 */
	public static SharedPreferences.Editor ed;
	public static String Geofences = "SHARED_PREFS_GEOFENCES";

	public PreferenceClass(Context context){
		this.context = context;
	}

	/**
	 * Fetched on every call instead of once in the constructor, so myPrefs stays null until the
	 * first getter or setter runs.
	 */
	private void Prefs(){
		this.myPrefs = PreferenceManager.getDefaultSharedPreferences(this.context);
	}

	/** Passwords are kept only as their SHA-256 digest in hex, never as typed. */
	private static String digest(String password){
		// Null passes through, so putString with null removes the stored password instead of
		// storing a hash.
		if (password == null)
			return null;
		try {
			// The text is hashed as UTF-8 bytes so the same password gives the same digest on any
			// device.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the 32-byte hash positive, and %064x pads to 64 hex digits: a hash
			// whose first byte is 0x00 would print as only 62 digits without the padding.
			return String.format("%064x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform has to provide SHA-256, so this branch only rewraps the checked
			// exception.
			throw new IllegalStateException(e);
		}
	}


	/**
	 * Keys for the active profile; the temp_ keys below mirror most of them.
	 */
	private static final String TAG_USER = "username";
	private static final String TAG_PASS = "password";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_FIRST_NAME = "first_name";
	private static final String TAG_LAST_NAME = "last_name";
	private static final String TAG_TK_TOKEN = "tk_token";
	private static final String TAG_FB_IMG = "fb_img";
	private static final String TAG_FB_ID = "fb_id";
	private static final String TAG_FB_NAME = "fb_name";
	private static final String TAG_UNIVERSITY = "university";
	private static final String TAG_UNIVERSITY_LINK = "university_link";
	private static final String TAG_UNIVERSITY_SNAME = "university_sname";
	private static final String TAG_EXPIRE = "expire_date";
	private static final String TAG_USERTYPE = "user_type";
	private static final String TAG_USER_ID = "user_id";
	private static final String TAG_LANG = "language";
	private static final String TAG_APP_LABEL = "app_label";
	private static final String TAG_SERVERKEY = "serverkey";


	private static final String TAG_TEMP_USER = "temp_username";
	private static final String TAG_TEMP_PASS = "temp_password";
	private static final String TAG_TEMP_EMAIL = "temp_email";
	private static final String TAG_TEMP_FIRST_NAME = "temp_first_name";
	private static final String TAG_TEMP_LAST_NAME = "temp_last_name";
	private static final String TAG_TEMP_FB_IMG = "temp_fb_img";
	private static final String TAG_TEMP_FB_ID = "temp_fb_id";
	private static final String TAG_TEMP_FB_NAME = "temp_fb_name";
	private static final String TAG_TEMP_UNIVERSITY = "temp_university";
	private static final String TAG_TEMP_UNIVERSITY_LINK = "temp_university_link";
	private static final String TAG_TEMP_UNIVERSITY_SNAME = "temp_university_sname";
	private static final String TAG_TEMP_EXPIRE = "temp_expire_date";
	private static final String TAG_TEMP_USERTYPE = "temp_user_type";
	private static final String TAG_TEMP_USER_ID = "temp_user_id";
	private static final String TAG_TEMP_LANG = "temp_language";
	private static final String TAG_TEMP_SERVERKEY = "temp_serverkey";








	public String getStringUsername(){
		Prefs();
		return myPrefs.getString(TAG_USER, "");
	}

	/**
	 * Returns the stored digest, not the typed password, so a candidate has to be hashed the same
	 * way before comparing.
	 */
	public String getStringPassword(){
		Prefs();
		return myPrefs.getString(TAG_PASS, "");
	}
	public String getStringEmail(){
		Prefs();
		return myPrefs.getString(TAG_EMAIL,"");
	}

	public String getStringUniversity(){
		Prefs();
		return myPrefs.getString(TAG_UNIVERSITY,"");
	}

	public String getStringUniversitySNAME(){
		Prefs();
		return myPrefs.getString(TAG_UNIVERSITY_SNAME,"");
	}

	public String getStringUniversityLINK(){
		Prefs();
		return myPrefs.getString(TAG_UNIVERSITY_LINK,"");
	}


	public String getStringUserType(){
		Prefs();
		return myPrefs.getString(TAG_USERTYPE,"");
	}
	public String getStringUserId(){
		Prefs();
		return myPrefs.getString(TAG_USER_ID,"");
	}
	public String getStringExpire(){
		Prefs();
		return myPrefs.getString(TAG_EXPIRE,"");
	}
	public String getStringFirstName(){
		Prefs();
		return myPrefs.getString(TAG_FIRST_NAME,"");
	}
	public String getStringGroup_Type(){
		Prefs();
		// group_type has no TAG_ constant; the same literal is used in setPrefsAll and clearPrefs,
		// so all three must change together.
		return myPrefs.getString("group_type","");
	}


	public String getStringLastName(){
		Prefs();
		return myPrefs.getString(TAG_LAST_NAME,"");
	}

	/**
	 * Reads the same key as getStringFirstName; the last name is not included.
	 */
	public String getStringName(){
		Prefs();
		return myPrefs.getString(TAG_FIRST_NAME,"");
	}
	public String getStringServerkey(){
		Prefs();
		return myPrefs.getString(TAG_SERVERKEY,"");
	}


	public String getStringFbImg(){
		Prefs();
		return myPrefs.getString(TAG_FB_IMG,"");
	}

	public String getStringFbId(){
		Prefs();
		return myPrefs.getString(TAG_FB_ID,"");
	}

	public String getStringFbName(){
		Prefs();
		return myPrefs.getString(TAG_FB_NAME,"");
	}

	public String getStringLanguage(){
		Prefs();
		return myPrefs.getString(TAG_LANG,"");
	}


	public String getStringTkToken(){
		Prefs();
		return myPrefs.getString(TAG_TK_TOKEN,"");
	}

	/**
	 * Falls back to the built-in label when the key is absent, and also when getString throws, for
	 * example because a non-string value is stored under the key.
	 */
	public String getStringAppLabel(){
		Prefs();
		String s = "2Ebook E-Library";
		try{
			s = myPrefs.getString(TAG_APP_LABEL, s);
		}catch (Exception e){}

		return s;
	}


	public void setPrefsExpire(String Expire){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_EXPIRE, Expire);
		// commit writes synchronously, and its boolean result is ignored here and in the other
		// setters.
		ed.commit();
	}
	public void setPrefsUserType(String userType){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_USERTYPE, userType);
		ed.commit();
	}
	public void setPrefsUserId(String userId){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_USER_ID, userId);
		ed.commit();
	}

	public void setPrefsUsername(String username){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_USER, username);
		ed.commit();
	}

	public void setPrefsPassword(String password){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_PASS, digest(password));
		ed.commit();
	}

	public void setPrefsEmail(String email){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_EMAIL, email);
		ed.commit();
	}

	public void setPrefsUniversity(String university){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_UNIVERSITY, university);
		ed.commit();
	}

	public void setPrefsUniversitySNAME(String university){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_UNIVERSITY_SNAME, university);
		ed.commit();
	}

	public void setPrefsUniversityLINK(String university){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_UNIVERSITY_LINK, university);
		ed.commit();
	}


	/**
	 * The one-argument overload below leaves the stored last name untouched.
	 */
	public void setPrefsNAME(String first,String last){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_FIRST_NAME, first);
		ed.putString(TAG_LAST_NAME, last);
		ed.commit();
	}
	public void setPrefsNAME(String first){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_FIRST_NAME, first);
		ed.commit();
	}



	public void setPrefsFbImg(String fb_img){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_FB_IMG, fb_img);
		ed.commit();
	}

	public void setPrefsFbName(String fb_name){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_FB_NAME, fb_name);
		ed.commit();
	}


	public void setPrefsAppLabel(String app_label){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_APP_LABEL, app_label);
		ed.commit();
	}


	/**
	 * Username and hashed password are written together in one commit.
	 */
	public void setPrefsUsernamePassword(String username,String password){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_USER, username);
		ed.putString(TAG_PASS, digest(password));
		ed.commit();
	}

	/**
	 * Writes four keys in one commit; clearPrefs removes exactly these four.
	 */
	public void setPrefsAll(String username,String password, String email, String group_type){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_USER, username);
		ed.putString(TAG_PASS, digest(password));
		ed.putString(TAG_EMAIL, email);
		ed.putString("group_type", group_type);
		ed.commit();

	}


	public void setPrefsLanguage(String language){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_LANG, language);
		ed.commit();
	}

	public void setPrefsTkToken(String token){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_TK_TOKEN, token);
		ed.commit();
	}

	public void setPrefServerkey(String serverkey){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_SERVERKEY, serverkey);
		ed.commit();
	}


	/**
	 * putString with null removes each key, so the getters return "" for them afterwards; names,
	 * ids, tokens and university values stay.
	 */
	public void clearPrefs(){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_USER, null);
		ed.putString(TAG_PASS, null);
		ed.putString(TAG_EMAIL, null);
		ed.putString("group_type", null);
		ed.commit();
	}





	/**
	 * Copies a full profile into the temp_ keys in one commit; the password is hashed like the
	 * main one, and the temp_ Facebook keys are not written here.
	 */
	public void setTempUser(String temp_user, String temp_pass, String temp_email,String temp_uni,String temp_unisname,String temp_unilink,String temp_usertype,String temp_expire,String temp_firstname,String temp_lastname,String temp_userid){

		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_TEMP_USER, temp_user);
		ed.putString(TAG_TEMP_PASS, digest(temp_pass));
		ed.putString(TAG_TEMP_EMAIL, temp_email);
		ed.putString(TAG_TEMP_UNIVERSITY, temp_uni);
		ed.putString(TAG_TEMP_UNIVERSITY_SNAME, temp_unisname);
		ed.putString(TAG_TEMP_UNIVERSITY_LINK, temp_unilink);
		ed.putString(TAG_TEMP_USERTYPE, temp_usertype);
		ed.putString(TAG_TEMP_EXPIRE, temp_expire);
		ed.putString(TAG_TEMP_FIRST_NAME, temp_firstname);
		ed.putString(TAG_TEMP_LAST_NAME, temp_lastname);
		ed.putString(TAG_TEMP_USER_ID, temp_userid);

		ed.commit();
	}

	public void setTempServerkey(String serverkey){
		Prefs();
		ed = myPrefs.edit();
		ed.putString(TAG_TEMP_SERVERKEY, serverkey);
		ed.commit();
	}



	public String getTempServerkey(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_SERVERKEY,"");
	}

	public String getTempUserName(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_USER,"");
	}

	/**
	 * Returns the digest stored by setTempUser, not the typed password.
	 */
	public String getTempPassword(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_PASS,"");
	}
	public String getTempEmail(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_EMAIL,"");
	}
	public String getTempUni(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_UNIVERSITY,"");
	}


	public String getTempUniSname(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_UNIVERSITY_SNAME,"");
	}

	public String getTempUniLink(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_UNIVERSITY_LINK,"");
	}

	public String getTempType(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_USERTYPE,"");
	}

	public String getTempFbId(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_FB_ID,"");
	}

	public String getTempFirstName(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_FIRST_NAME,"");
	}
	public String getTempUserId(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_USER_ID,"");
	}
	public String getTempLastName(){
		Prefs();
		return myPrefs.getString(TAG_TEMP_LAST_NAME,"");
	}


}
