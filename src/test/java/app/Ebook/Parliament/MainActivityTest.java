package app.Ebook.Parliament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsDrawerHeaderAndRecommendedBooks() {
		storeUser("somchai", "somchai@example.org", "m");
		MainActivity main = startMain(null);

		TextView email = (TextView) MainActivity.nav_view.getHeaderView(0).findViewById(R.id.txtUserEmail);
		assertEquals("somchai@example.org", email.getText().toString());
		assertEquals(main.getString(R.string.menu_home), MainActivity.nav_view.getMenu().findItem(R.id.nav_home).getTitle());
		assertEquals(main.getString(R.string.menu_browse), MainActivity.nav_view.getMenu().findItem(R.id.nav_browse).getTitle());
		assertEquals(main.getString(R.string.menu_logout), MainActivity.nav_view.getMenu().findItem(R.id.nav_logout).getTitle());

		Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		assertTrue(page instanceof CommunityActivity);
		final LinearLayout row1 = (LinearLayout) main.findViewById(R.id.rec_container);
		final LinearLayout row2 = (LinearLayout) main.findViewById(R.id.rec_container2);
		waitUntil("recommended rows", () -> row2.getChildCount() > 0);
		assertEquals(3, row1.getChildCount());
		assertEquals(4, row2.getChildCount());
		assertTrue(texts(row2).contains("ร่างพระราชบัญญัติงบประมาณรายจ่าย"));
	}
}
