/*
 * Checks MainActivity as the frame that holds the app's pages: the drawer header and menu, the
 * recommended rows on the first page, deep links, Back handling, the options menu, drawer
 * navigation and the offline state. Pages are fragments swapped inside the activity, so each step
 * that changes the page is followed by idle() before page(main) is inspected. The drawer is
 * reached through the static field MainActivity.nav_view rather than through main.
 */
package app.Ebook.Parliament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsDrawerHeaderAndRecommendedBooks() {
		// The user is stored before the activity starts, so the header shown at creation already
		// has the e-mail.
		storeUser("somchai", "somchai@example.org", "m");
		MainActivity main = startMain(null);

		TextView email = MainActivity.nav_view.getHeaderView(0).findViewById(R.id.txtUserEmail);
		assertEquals("somchai@example.org", email.getText().toString());
		assertEquals(main.getString(R.string.menu_home), MainActivity.nav_view.getMenu().findItem(R.id.nav_home).getTitle());
		assertEquals(main.getString(R.string.menu_browse), MainActivity.nav_view.getMenu().findItem(R.id.nav_browse).getTitle());
		assertEquals(main.getString(R.string.menu_logout), MainActivity.nav_view.getMenu().findItem(R.id.nav_logout).getTitle());

		assertTrue(page(main) instanceof CommunityActivity);
		final LinearLayout row1 = main.findViewById(R.id.rec_container);
		final LinearLayout row2 = main.findViewById(R.id.rec_container2);
		// Only row2 is awaited; by the time it has children, row1 is expected to hold its three
		// covers.
		waitUntil("recommended rows", () -> row2.getChildCount() > 0);
		assertEquals(3, row1.getChildCount());
		assertEquals(4, row2.getChildCount());
		assertTrue(texts(row2).contains("ร่างพระราชบัญญัติงบประมาณรายจ่าย"));
	}

	@Test
	public void deepLinkOpensABookByHandleAndOtherLinksGoHome() {
		MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dl.parliament.go.th/handle/lirt/40004")));
		// The detail starts only after the handle is looked up, so the test waits for a recorded
		// start instead of reading it at once.
		waitUntil("the detail", () -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemViewActivity.class.getName(), detail.getComponent().getClassName());
		// The link's last path segment, 40004, becomes the handle_id extra.
		assertEquals("40004", detail.getStringExtra("handle_id"));

		MainActivity other = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://dl.parliament.go.th/handle/lirt/201")));
		// the home page shown first is replaced once the link's type comes back: look at the one showing
		waitUntil("home", () -> page(other) instanceof CommunityActivity && page(other).getView() != null
				&& ((LinearLayout) page(other).getView().findViewById(R.id.rec_container)).getChildCount() > 0);
		// Handle 201 does not lead to a book, so no detail activity is started and the home page
		// stays.
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void backReturnsToThePreviousPageAndTwiceAtHomeLeaves() {
		MainActivity main = startMain(null);
		main.findViewById(R.id.btnCom2).performClick();
		idle();
		assertTrue(page(main) instanceof SubCommunityActivity);
		main.onBackPressed();
		idle();
		assertTrue(page(main) instanceof CommunityActivity);

		main.onBackPressed();
		// At home, the first Back only shows this toast and starts nothing. The second Back starts
		// an Intent with CATEGORY_HOME.
		assertEquals("Press BACK again to exit", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.onBackPressed();
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void menusAndDrawerItemsChangeThePage() {
		MainActivity main = startMain(null);
		main.findViewById(R.id.btnCom3).performClick();
		idle();
		main.findViewById(R.id.btnCom1).performClick();
		idle();
		shadowOf(main).clickMenuItem(R.id.menu_back);
		idle();
		// After visiting btnCom3's page and then btnCom1's, menu_back brings back the earlier
		// page, with btnCom3 still shown as pressed.
		assertTrue(page(main).getView().findViewById(R.id.btnCom3).isPressed());
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		shadowOf(main).clickMenuItem(R.id.menu_home);
		idle();
		// menu_home leads to the shelf page (Contents). This is checked before any user is stored,
		// unlike the drawer's nav_home below.
		assertTrue(page(main) instanceof Contents);
		ShelfTest.shelfGrid(main);

		MainActivity.nav_view.getMenu().performIdentifierAction(R.id.nav_browse, 0);
		idle();
		assertTrue(page(main) instanceof CommunityActivity);
		// logged out, the shelf item asks to log in first
		MainActivity.nav_view.getMenu().performIdentifierAction(R.id.nav_home, 0);
		idle();
		assertTrue(page(main) instanceof CommunityActivity);
		// The login dialog is recognised by its visible username field, and the page stays on
		// CommunityActivity until a user exists.
		assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtUsername).getVisibility());
		storeUser("somchai", "somchai@example.org", "m");
		MainActivity.nav_view.getMenu().performIdentifierAction(R.id.nav_home, 0);
		idle();
		assertTrue(page(main) instanceof Contents);
		ShelfTest.shelfGrid(main);
	}

	@Test
	public void offlinePagesShowTheMessageAndAskNothing() {
		// A null active network makes the app behave as offline from the first page on.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity main = startMain(null);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้", shadowOf(message).getMessage().toString());
		assertEquals(0, ((LinearLayout) main.findViewById(R.id.rec_container)).getChildCount());
		// With no network, the recommended rows stay empty and the spinner is hidden rather than
		// left turning.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.progressBar).getVisibility());
		main.findViewById(R.id.btnCom1).performClick();
		idle();
		// The list page opened while offline has zero rows.
		assertEquals(0, ((android.widget.ListView) page(main).getView().findViewById(R.id.listView1)).getCount());
	}
}
