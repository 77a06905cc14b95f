/*
 * Drives the drawer's login item against the stub server and checks what each attempt stores and
 * displays. logIn fills and confirms the dialog, then waits until either a new dialog appears or
 * the user is stored. The test covers a wrong password, an empty name, a good login and then a
 * logout through the same menu item.
 */
package app.Ebook.Parliament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTestBase {

	static void logIn(String username, String password) {
		// While logged out, the nav_logout item opens the login dialog.
		MainActivity.nav_view.getMenu().performIdentifierAction(R.id.nav_logout, 0);
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edtUsername)).setText(username);
		((EditText) dialog.findViewById(R.id.edtPassword)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Either a newer dialog carries a message or the user is stored, so the call returns for
		// good and bad attempts alike.
		waitUntil("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog
				|| BenUtils.isLogin(app()));
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginIsCheckedByTheServerAndLogoutClearsTheUser() {
		MainActivity main = startMain(null);
		PreferenceClass prefs = new PreferenceClass(app());
		TextView email = MainActivity.nav_view.getHeaderView(0).findViewById(R.id.txtUserEmail);

		logIn("somchai", "wrong");
		assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", message());
		// An empty name is rejected before any request, so the empty-field warning shows and
		// nothing is stored.
		logIn("", "lib2024");
		assertEquals("กรุณากรอกชื่อผู้ใช้และรหัสผ่าน", message());
		assertEquals("", prefs.getStringUsername());

		logIn("somchai", "lib2024");
		assertEquals("somchai", prefs.getStringUsername());
		assertEquals("somchai@example.org", prefs.getStringEmail());
		assertEquals("m", prefs.getStringGroup_Type());
		// the password is not kept as typed
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getAll().toString().contains("lib2024"));
		assertEquals("somchai@example.org", email.getText().toString());
		assertEquals(main.getString(R.string.menu_logout), MainActivity.nav_view.getMenu().findItem(R.id.nav_logout).getTitle());

		// While logged in, the same item logs out.
		MainActivity.nav_view.getMenu().performIdentifierAction(R.id.nav_logout, 0);
		idle();
		assertEquals("", prefs.getStringUsername());
		assertEquals("", prefs.getStringEmail());
		assertEquals("", email.getText().toString());
		// The item's title returns to the login text once the user is gone.
		assertEquals(main.getString(R.string.menu_login), MainActivity.nav_view.getMenu().findItem(R.id.nav_logout).getTitle());
	}
}
