/*
 * Drives the book detail screen under Robolectric. A tap on a home row's cover, or an Intent built
 * by hand with ITEM_ID and handle_id, opens ItemViewActivity. Once waitUntil sees a title, the
 * tests read its text views, its metadata rows and which buttons are visible. Preview and Read are
 * checked by building the WebViewBook each one starts and reading the HTML form it loaded. The
 * helpers are static, so the shelf tests reuse openDetail to reach a book before selecting it.
 */
package app.Ebook.Parliament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ItemViewTest extends AppTestBase {

	/** Taps the cover at this place of a home row and opens the detail it starts. */
	static ItemViewActivity tapRecommended(int rowId, int index) {
		MainActivity main = startMain(null);
		LinearLayout row = main.findViewById(rowId);
		// The rows fill only after the home page's request returns, so the child at index must
		// exist before its cover can be tapped.
		waitUntil("recommended rows", () -> row.getChildCount() > index);
		row.getChildAt(index).findViewById(R.id.imgRec).performClick();
		// Robolectric records started activities instead of launching them, and openDetail replays
		// the recorded Intent into a new ItemViewActivity.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ItemViewActivity.class.getName(), intent.getComponent().getClassName());
		return openDetail(intent);
	}

	static ItemViewActivity openDetail(Intent intent) {
		ItemViewActivity view = Robolectric.buildActivity(ItemViewActivity.class, intent).setup().get();
		// An empty title means the item's data has not arrived yet, so the detail is returned only
		// once txtBook has text.
		waitUntil("the detail", () -> text(view, R.id.txtBook).length() > 0);
		return view;
	}

	static String text(android.app.Activity a, int id) {
		// Throws ClassCastException if id names a view that is not a TextView.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void recommendedBookOpensItsDetailWithReadOnlyForFreeBooks() {
		ItemViewActivity restricted = tapRecommended(R.id.rec_container2, 0);
		assertEquals("ร่างพระราชบัญญัติงบประมาณรายจ่าย", text(restricted, R.id.txtBook));
		assertEquals("คณะกรรมาธิการงบประมาณ", text(restricted, R.id.txtAuthor));
		assertEquals("2560", text(restricted, R.id.txtYear));
		assertEquals("2.3 MB", text(restricted, R.id.txtFileSize));
		LinearLayout meta = restricted.findViewById(R.id.contentDetail);
		// There are five metadata rows: the first carries a field label and the fifth the access
		// restriction, which goes with Read staying hidden.
		assertEquals(5, meta.getChildCount());
		assertEquals("Title (dc.title) :", ((TextView) meta.getChildAt(0).findViewById(R.id.meta_field_name)).getText().toString());
		assertEquals("เฉพาะบุคคลในวงงานรัฐสภา", ((TextView) meta.getChildAt(4).findViewById(R.id.text_value)).getText().toString());
		assertEquals(View.INVISIBLE, restricted.findViewById(R.id.btnRead).getVisibility());

		ItemViewActivity free = tapRecommended(R.id.rec_container, 0);
		assertEquals("ร่างพระราชบัญญัติการศึกษาแห่งชาติ", text(free, R.id.txtBook));
		assertEquals(View.VISIBLE, free.findViewById(R.id.btnRead).getVisibility());

		// its menu's Home goes back to the app's main screen
		shadowOf(free).clickMenuItem(R.id.menu_home);
		assertEquals(MainActivity.class.getName(), shadowOf(free).getNextStartedActivity().getComponent().getClassName());

		// left and resumed, the detail loads again without doubling its rows
		ActivityController<ItemViewActivity> again = Robolectric.buildActivity(ItemViewActivity.class,
				new Intent().putExtra("ITEM_ID", "40002").putExtra("handle_id", "")).setup();
		// afterTasks runs after setup and again after the resume, so both loads finish before the
		// rows are counted; a count of 5 shows the second load replaced the rows rather than
		// appending to them.
		afterTasks();
		again.pause().resume();
		afterTasks();
		assertEquals(5, ((LinearLayout) again.get().findViewById(R.id.contentDetail)).getChildCount());

		// a book the server does not know leaves the page empty, and Select does nothing
		storeUser("suda", "suda@example.org", "s");
		ItemViewActivity unknown = Robolectric.buildActivity(ItemViewActivity.class,
				new Intent().putExtra("ITEM_ID", "99999").putExtra("handle_id", "")).setup().get();
		afterTasks();
		// Item 99999 leaves the title empty, and the Select click only has to finish without
		// throwing. A user is stored first, so Select is not answered with the login dialog.
		assertEquals("", text(unknown, R.id.txtBook));
		unknown.findViewById(R.id.btnSelect).performClick();
	}

	@Test
	public void previewAndReadPostTheBookPdfToTheViewer() {
		ItemViewActivity detail = openDetail(new Intent().putExtra("ITEM_ID", "40001").putExtra("handle_id", ""));
		// The PDF address both forms must carry: the test server's base URL plus the book's handle
		// path and file name.
		String pdf = server.baseUrl() + "bitstream/handle/lirt/40001/bill.pdf?sequence=1";

		detail.findViewById(R.id.btnPreview).performClick();
		String page = loadedPage(shadowOf(detail).getNextStartedActivity());
		assertTrue(page.contains("action='https://dl.parliament.go.th/backoffice/viewer2300/web/previewer.php'"));
		assertTrue(page.contains("name='url' value='" + pdf + "'"));
		// Preview posts a numpage field, while Read below posts same instead; the two also differ
		// in their form action.
		assertTrue(page.contains("name='numpage' value='7'"));

		detail.findViewById(R.id.btnRead).performClick();
		page = loadedPage(shadowOf(detail).getNextStartedActivity());
		assertTrue(page.contains("action='https://dl.parliament.go.th/backoffice/viewer2300/web/viewer.php'"));
		assertTrue(page.contains("name='url' value='" + pdf + "'"));
		assertTrue(page.contains("name='same' value='true'"));
	}

	static String loadedPage(Intent intent) {
		assertEquals(WebViewBook.class.getName(), intent.getComponent().getClassName());
		WebViewBook book = Robolectric.buildActivity(WebViewBook.class, intent).setup().get();
		// WebViewBook is built from the recorded Intent, and the HTML it passed to loadData is
		// returned, so the assertions search the form markup directly.
		return shadowOf((WebView) book.findViewById(R.id.wv)).getLastLoadData().data;
	}
}
