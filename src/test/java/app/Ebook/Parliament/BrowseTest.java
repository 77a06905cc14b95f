/*
 * Walks the catalogue against the stub server: from the home page's category buttons through
 * sub-communities and collections to a collection's book list, then the search page. The helpers
 * wait for a page class to show rows, build rows fresh from the adapter to read their texts, and
 * click rows through the list. The tests also check that a silent server does not block the main
 * thread, that a failed check leaves the page unchanged, and that paging, sorting and returning by
 * back behave as expected.
 */
package app.Ebook.Parliament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.Ebook.Parliament.ServerConnection.Https;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class BrowseTest extends AppTestBase {

	/** Waits for the page of the given class to show at least one row in the list with this id. */
	static ListView rows(MainActivity main, Class<?> type, int listId) {
		// A page just committed may not have its view yet, so the class and the view are both
		// awaited.
		waitUntil(type.getSimpleName(), () -> type.isInstance(page(main)) && page(main).getView() != null);
		ListView list = page(main).getView().findViewById(listId);
		waitUntil(type.getSimpleName() + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		return list;
	}

	static String rowText(ListView list, int position, int textId) {
		// A fresh row is built with no recycled view, so reading works for rows that are not on
		// screen.
		View row = list.getAdapter().getView(position, null, list);
		// textId 0 means the row itself is the TextView.
		return ((TextView) (textId == 0 ? row : row.findViewById(textId))).getText().toString();
	}

	static void clickRow(ListView list, int position) {
		// The position is passed as the id too, matching the adapter's getItemId.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	/** Home → category 1 → a nested sub-community → its collections → the collection of 130 books. */
	static ListView openMinutes(MainActivity main) {
		waitUntil("home", () -> page(main) instanceof CommunityActivity);
		main.findViewById(R.id.btnCom1).performClick();
		idle();
		ListView subs = rows(main, SubCommunityActivity.class, R.id.listView1);
		clickRow(subs, 0);
		// The nested level is another SubCommunityActivity, so the only change to wait for is a
		// new list view.
		waitUntil("nested level", () -> page(main).getView().findViewById(R.id.listView1) != subs);
		clickRow(rows(main, SubCommunityActivity.class, R.id.listView1), 0);
		ListView collections = rows(main, CollectionActivity.class, R.id.listView1);
		clickRow(collections, 0);
		return rows(main, ItemActivity.class, R.id.listView1);
	}

	@Test
	public void categoryButtonsLeadThroughSubCommunitiesToCollections() throws Exception {
		MainActivity main = startMain(null);
		// a server that does not answer does not hold up the main thread
		System.setProperty(Https.SERVER_PROPERTY, droppingServer("", 3000));
		long start = System.currentTimeMillis();
		main.findViewById(R.id.btnCom1).performClick();
		idle();
		assertTrue(System.currentTimeMillis() - start < 1500);
		serverUp();
		// The home page has been replaced, so the button is looked up on the page now showing.
		page(main).getView().findViewById(R.id.btnCom1).performClick();
		idle();
		ListView subs = rows(main, SubCommunityActivity.class, R.id.listView1);
		assertEquals(2, subs.getAdapter().getCount());
		assertEquals("รายงานการประชุม", rowText(subs, 0, 0));
		assertEquals("ร่างพระราชบัญญัติ", rowText(subs, 1, 0));

		// no answer to the type check: the page stays
		serverDown();
		clickRow(subs, 0);
		assertTrue(page(main) instanceof SubCommunityActivity && page(main).getView().findViewById(R.id.listView1) == subs);
		serverUp();

		clickRow(subs, 0);
		waitUntil("nested level", () -> page(main).getView().findViewById(R.id.listView1) != subs);
		ListView nested = rows(main, SubCommunityActivity.class, R.id.listView1);
		assertEquals("สภาผู้แทนราษฎร", rowText(nested, 0, 0));

		clickRow(nested, 0);
		ListView collections = rows(main, CollectionActivity.class, R.id.listView1);
		// A collection row shows its book count in brackets before its name.
		assertEquals("[ 130 ] รายงานการประชุมสภาผู้แทนราษฎร", rowText(collections, 0, 0));
		assertEquals("สภาผู้แทนราษฎร", ((TextView) page(main).getView().findViewById(R.id.txtTitle)).getText().toString());

		// the other three buttons send their own community
		String[] firstRows = {"หนังสือ", "บทความ", "พระราชบัญญัติ"};
		int[] buttons = {R.id.btnCom2, R.id.btnCom3, R.id.btnCom4};
		for (int i = 0; i < 3; i++) {
			page(main).getView().findViewById(buttons[i]).performClick();
			idle();
			final int button = buttons[i];
			waitUntil("community " + (i + 2), () -> page(main) instanceof SubCommunityActivity
					&& page(main).getView().findViewById(button).isPressed());
			assertEquals(firstRows[i], rowText(rows(main, SubCommunityActivity.class, R.id.listView1), 0, 0));
		}
	}

	@Test
	public void collectionPagesLoadMoreAndKeepTheChosenSort() {
		MainActivity main = startMain(null);
		ListView list = openMinutes(main);
		// The first page holds 100 of the collection's 130 books, numbered from 1.
		assertEquals(100, count(list));
		assertEquals("1", rowText(list, 0, R.id.txtNumber));
		assertEquals("รายงานการประชุมสภาผู้แทนราษฎร ครั้งที่ 001", rowText(list, 0, R.id.txtBookName));
		assertEquals("100", rowText(list, 99, R.id.txtNumber));

		// Selecting the last row brings it into view, which makes the list ask for the next page.
		list.setSelection(99);
		waitUntil("the second page", () -> count(list) == 130);
		assertEquals("101", rowText(list, 100, R.id.txtNumber));
		assertEquals("รายงานการประชุมสภาผู้แทนราษฎร ครั้งที่ 101", rowText(list, 100, R.id.txtBookName));

		// sort by newest year: the list restarts at row 1 and the next page keeps that order
		page(main).getView().findViewById(R.id.btnSort).performClick();
		Dialog sort = ShadowDialog.getLatestDialog();
		sort.findViewById(R.id.btn3).performClick();
		sort.findViewById(R.id.btnOk).performClick();
		// Sorting restarts the list, so the count falls back to one page of 100.
		waitUntil("the sorted list", () -> count(list) == 100);
		assertEquals("1", rowText(list, 0, R.id.txtNumber));
		assertEquals("รายงานการประชุมสภาผู้แทนราษฎร ครั้งที่ 040", rowText(list, 0, R.id.txtBookName));
		list.setSelection(99);
		waitUntil("the second sorted page", () -> count(list) == 130);
		assertEquals("101", rowText(list, 100, R.id.txtNumber));
		String year = "9999";
		// Years are compared as strings, which orders four-digit years correctly; each row's year
		// must not exceed the one before it.
		for (int i = 0; i < 130; i++) {
			String next = ((java.util.HashMap<?, ?>) list.getAdapter().getItem(i)).get("BOOK_YEAR").toString();
			assertTrue("row " + (i + 1) + " out of order", next.compareTo(year) <= 0);
			year = next;
		}

		// another page and back: the rows loaded so far show again
		page(main).getView().findViewById(R.id.btnCom2).performClick();
		idle();
		main.onBackPressed();
		idle();
		ListView again = rows(main, ItemActivity.class, R.id.listView1);
		assertEquals(130, count(again));

		clickRow(again, 0);
		// Clicking a book starts the detail activity with that row's ITEM_ID.
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((java.util.HashMap<?, ?>) again.getAdapter().getItem(0)).get("ITEM_ID"), detail.getStringExtra("ITEM_ID"));
	}

	static int count(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// The list's own adapter counts the footer views too, so they are subtracted to get the
		// book rows.
		return adapter == null ? 0 : adapter.getCount() - list.getFooterViewsCount();
	}

	@Test
	public void searchBoxLoadsTheSearchPageWhoseBookLinksOpenTheDetail() {
		MainActivity main = startMain(null);
		waitUntil("home", () -> page(main) instanceof CommunityActivity);
		((EditText) main.findViewById(R.id.etxtSearch)).setText("ประวัติ");
		main.findViewById(R.id.imgSearch).performClick();
		idle();
		waitUntil("search page", () -> page(main) instanceof GoogleSearchActivity);
		WebView web = page(main).getView().findViewById(R.id.webView);
		// The search box's text is put into the query of the URL the WebView loads.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://search.parliament.go.th/search?q=ประวัติ&"));

		// A resource from a handle path is caught by the page's WebViewClient, which opens the
		// detail activity with the path's last part as handle_id.
		shadowOf(web).getWebViewClient().onLoadResource(web, "https://dl.parliament.go.th/handle/lirt/40004");
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("40004", detail.getStringExtra("handle_id"));

		// The back image on the search page returns to the home page.
		page(main).getView().findViewById(R.id.imgBack).performClick();
		idle();
		waitUntil("back home", () -> page(main) instanceof CommunityActivity);
	}
}
