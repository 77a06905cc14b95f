/*
 * Exercises the shelf: borrowing from the detail screen, the Contents grid and the ListActivity
 * list, the loan sync with the server on resume, reading a PDF through FileCache and
 * MuPDFActivity, and returning books. Rows are seeded with insert and inspected with rows(), both
 * through DatabaseAdapter on the books file the app reads. post sends requests as another device
 * of the same user would, so the server's loans can differ from the phone's. Taps on shelf cells
 * go through tap, which opens the cell's dialog and presses one of its entries.
 */
package app.Ebook.Parliament;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;
import app.Ebook.Parliament.ImageLoader.FileCache;
import app.Ebook.Parliament.ServerConnection.Https;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ShelfTest extends AppTestBase {

	/**
	 * Seconds in one day, used to set loan expiry times relative to now().
	 */
	static final long DAY = 86400;

	/** Posts to the server's replacement as another device of the same user would. */
	static JSONObject post(String path, String... pairs) throws Exception {
		// pathPHP and nameValuePairs are static fields of Https, so both are set before
		// GetDataFromMobileAPI runs. pairs is read as name, value, name, value; an odd count
		// throws at the last pair.
		Https.pathPHP = path;
		for (int i = 0; i < pairs.length; i += 2)
			Https.nameValuePairs.add(new BasicNameValuePair(pairs[i], pairs[i + 1]));
		// The reply is parsed as a JSON object, so a reply of any other shape throws
		// JSONException.
		return new JSONObject(new Https(app()).GetDataFromMobileAPI());
	}

	static String now(long plusSeconds) {
		// Returns epoch seconds shifted by plusSeconds, in the string form BOOK_EXPIRE holds;
		// now(3 * DAY) is three days ahead.
		return String.valueOf(System.currentTimeMillis() / 1000 + plusSeconds);
	}

	static void insert(String id, String name, String pdf, String status, String expire) {
		DatabaseAdapter db = new DatabaseAdapter(app());
		db.open();
		db.insertbook(id, name, "author", "2560", server.baseUrl() + "cover.png",
				server.baseUrl() + "bitstream/handle/lirt/" + id + "/" + pdf + "?sequence=1", "1 MB", status, expire, pdf);
		db.close();
	}

	/** ITEM_ID:BOOK_STATUS of every shelf row. */
	static List<String> rows() {
		DatabaseAdapter db = new DatabaseAdapter(app());
		db.open();
		Cursor c = db.getbook();
		List<String> out = new ArrayList<>();
		while (c.moveToNext())
			out.add(c.getString(c.getColumnIndex("ITEM_ID")) + ":" + c.getString(c.getColumnIndex("BOOK_STATUS")));
		c.close();
		db.close();
		return out;
	}

	/** Opens the shelf from the home page's shelf icon and waits for its grid. */
	static GridView openShelf(MainActivity main) {
		page(main).getView().findViewById(R.id.btnShelf).performClick();
		return shelfGrid(main);
	}

	static GridView shelfGrid(MainActivity main) {
		waitUntil("the shelf", () -> page(main) instanceof Contents && page(main).getView() != null
				&& ((GridView) page(main).getView().findViewById(R.id.shelf)).getAdapter() != null);
		return (GridView) page(main).getView().findViewById(R.id.shelf);
	}

	static String cellName(GridView grid, int position) {
		// The cell view is built fresh from the adapter, so the name comes from the adapter's
		// data, not from what is on screen.
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.txtBookName)).getText().toString();
	}

	/** Taps a shelf cell and then an entry of its dialog. */
	static void tap(GridView grid, int position, int entry) {
		// A freshly built cell view is passed as the clicked view, and position doubles as the row
		// id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(entry).performClick();
		// idle lets the work the entry starts run before the caller asserts.
		idle();
	}

	@Test
	public void borrowPutsFreeBooksAndLoansOnTheShelf() throws Exception {
		ItemViewActivity free = ItemViewTest.openDetail(new Intent().putExtra("ITEM_ID", "40001").putExtra("handle_id", ""));
		free.findViewById(R.id.btnSelect).performClick();
		idle();
		// With no user stored, Select answers with the login dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edtUsername) != null);

		storeUser("suda", "suda@example.org", "s");
		free.findViewById(R.id.btnSelect).performClick();
		idle();
		// The first Select adds the book. The second is refused because the book is already on the
		// shelf, so only one 40001 row exists.
		assertEquals("เลือกหนังสือสำเร็จ", AccountTest.message());
		free.findViewById(R.id.btnSelect).performClick();
		idle();
		assertEquals("มีหนังสือเล่มนี้อยู่ในชั้นหนังสือแล้ว !!!", AccountTest.message());
		// Free book 40001 is stored with BOOK_STATUS false.
		assertEquals(List.of("40001:false"), rows());

		ItemViewActivity restricted = ItemViewTest.openDetail(new Intent().putExtra("ITEM_ID", "40002").putExtra("handle_id", ""));
		restricted.findViewById(R.id.btnSelect).performClick();
		idle();
		assertEquals("เลือกหนังสือสำเร็จ", AccountTest.message());
		// Restricted book 40002 is stored as a loan, with status true.
		assertEquals(List.of("40001:false", "40002:true"), rows());
		DatabaseAdapter db = new DatabaseAdapter(app());
		db.open();
		Cursor c = db.isTrue();
		c.moveToFirst();
		assertEquals(server.baseUrl() + "bitstream/handle/lirt/40002/budget.pdf?sequence=1", c.getString(c.getColumnIndex("BOOK_PDF")));
		long expire = Long.parseLong(c.getString(c.getColumnIndex("BOOK_EXPIRE")));
		// The loan's expiry is 14 days from now, 14 × 86400 = 1209600 seconds, with a minute of
		// slack for the time the borrow took.
		assertTrue(Math.abs(expire - Long.parseLong(now(14 * DAY))) < 60);
		c.close();
		db.close();

		// no answer to the rights check: refused, not borrowed
		serverDown();
		restricted.findViewById(R.id.btnSelect).performClick();
		idle();
		assertEquals("เอกสารจำกัดสิทธิ์เฉพาะบุคคลในวงงานรัฐสภาเท่านั้น !!!", AccountTest.message());
		serverUp();

		storeUser("guest", "guest@example.org", "g");
		ItemViewActivity forGuest = ItemViewTest.openDetail(new Intent().putExtra("ITEM_ID", "40005").putExtra("handle_id", ""));
		forGuest.findViewById(R.id.btnSelect).performClick();
		idle();
		assertEquals("เอกสารจำกัดสิทธิ์เฉพาะบุคคลในวงงานรัฐสภาเท่านั้น !!!", AccountTest.message());
		// The guest is refused 40005, so the shelf still holds just the two rows.
		assertEquals(2, rows().size());
	}

	@Test
	public void shelfShowsStoredBooksAsGridAndListAndSyncsLoansWithTheServer() throws Exception {
		insert("40001", "ร่างพระราชบัญญัติการศึกษาแห่งชาติ", "bill.pdf", "false", "null");
		insert("40005", "บันทึกการทำงานของสมาชิกรัฐสภา", "history.pdf", "true", now(-2 * DAY));
		insert("40007", "พระราชบัญญัติประกอบรัฐธรรมนูญ", "law.pdf", "true", now(3 * DAY));
		MainActivity main = startMain(null);
		GridView grid = openShelf(main);
		// Opening the shelf dropped 40005, whose loan ended two days ago, while 40007, with three
		// days left, stays.
		assertEquals(List.of("40001:false", "40007:true"), rows());
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("ร่างพระราชบัญญัติการศึกษาแห่งชาติ", cellName(grid, 0));

		page(main).getView().findViewById(R.id.imgList).performClick();
		idle();
		ListView list = BrowseTest.rows(main, ListActivity.class, R.id.listView);
		assertEquals(2, list.getAdapter().getCount());
		// txtNumber counts from 1, so the second row reads 2.
		assertEquals("2", BrowseTest.rowText(list, 1, R.id.txtNumber));
		assertEquals("พระราชบัญญัติประกอบรัฐธรรมนูญ", BrowseTest.rowText(list, 1, R.id.txtBookName));
		// The loan's date is shown through FormatDate, while the free copy's "null" expiry shows
		// nothing.
		assertEquals(new BooksActivity(main).FormatDate(now(3 * DAY)), BrowseTest.rowText(list, 1, R.id.txtDate));
		assertEquals("", BrowseTest.rowText(list, 0, R.id.txtDate));
		Menu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Without a user, the options menu offers Home, Login and Exit, in that order.
		assertEquals(List.of(R.id.menu_home, R.id.menu_login, R.id.menu_exit),
				List.of(menu.getItem(0).getItemId(), menu.getItem(1).getItemId(), menu.getItem(2).getItemId()));
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

		// with a user: a loan made elsewhere comes in, one the server no longer lists goes
		storeUser("somchai", "somchai@example.org", "m");
		// A loan of 40002 is made for this user as if from another device, so the next sync must
		// add it.
		post("administrator/checkout_dl/checkout_mobile.php", "usermail", "somchai@example.org", "doc_id", "40002",
				"pdfname", "budget.pdf", "pdf_url", "");
		// but first, resumed twice while the sync waits on the server: each book is listed once
		System.setProperty(Https.SERVER_PROPERTY, droppingServer("", 500));
		// With the server set by droppingServer("", 500), two pause/resume pairs start syncs that
		// wait on it; the list must still hold two books, not one copy per resume.
		controller.pause().resume().pause().resume();
		afterTasks();
		assertEquals(2, list.getAdapter().getCount());
		serverUp();
		page(main).getView().findViewById(R.id.imgGrid).performClick();
		idle();
		grid = shelfGrid(main);
		// After the sync, 40002 has come in, and 40007, which the server does not list for this
		// user, has gone.
		assertEquals(List.of("40001:false", "40002:true"), rows());
		assertEquals("ร่างพระราชบัญญัติงบประมาณรายจ่าย", cellName(grid, 1));
		System.setProperty(Https.SERVER_PROPERTY, droppingServer("", 500));
		controller.pause().resume().pause().resume();
		afterTasks();
		// The same check for the grid: repeated resumes during a stalled sync still leave two
		// cells.
		assertEquals(2, shelfGrid(main).getAdapter().getCount());
		serverUp();
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		// imgComm leads from the shelf back to the community page.
		page(main).getView().findViewById(R.id.imgComm).performClick();
		idle();
		assertTrue(page(main) instanceof CommunityActivity);
	}

	@Test
	public void readingDownloadsThePdfOnceThenOpensTheViewer() throws Exception {
		insert("40001", "ร่างพระราชบัญญัติการศึกษาแห่งชาติ", "bill.pdf", "false", "null");
		DatabaseAdapter db = new DatabaseAdapter(app());
		db.open();
		// This server's reply claims Content-Length 100000 but carries only a short PDF header, so
		// the download of 40003 ends early. Its URL is the returned base plus minutes.pdf.
		db.insertbook("40003", "cut short", "author", "2560", "", droppingServer("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n%PDF-1.4\n", 300)
				+ "minutes.pdf", "1 MB", "false", "null", "minutes.pdf");
		db.close();
		MainActivity main = startMain(null);
		GridView grid = openShelf(main);
		File cached = new FileCache(main).getFilePDF("bill.pdf");
		// Nothing is cached before the first Read.
		assertFalse(cached.exists());

		tap(grid, 0, R.id.txtRead);
		// A finished download rebuilds the shelf page, so a new grid object marks the end.
		waitUntil("the download", () -> shelfGrid(main) != grid);
		// The cached file matches stubs/files/bill.pdf byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/files/bill.pdf").toPath()), Files.readAllBytes(cached.toPath()));

		// The second Read finds the cached file and opens MuPDFActivity directly, with the file's
		// path as the Intent data.
		tap(shelfGrid(main), 0, R.id.txtRead);
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(MuPDFActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(cached.getAbsolutePath(), viewer.getData().getPath());
		MuPDFActivity pdf = Robolectric.buildActivity(MuPDFActivity.class, viewer).setup().get();
		// MuPDFActivity's one view shows the name set through SetBookName, a newline and the path.
		// This check therefore also shows the name was set before the viewer started.
		assertEquals("ร่างพระราชบัญญัติการศึกษาแห่งชาติ\n" + cached.getAbsolutePath(), AppTestBase.texts(pdf.getWindow().getDecorView()).get(0));

		// the connection drops partway: no file is kept, from the grid or from the list
		GridView shelf = shelfGrid(main);
		tap(shelf, 1, R.id.txtRead);
		waitUntil("the failed download", () -> shelfGrid(main) != shelf);
		File cut = new FileCache(main).getFilePDF("minutes.pdf");
		// The cut-short download leaves no file behind.
		assertFalse(cut.exists());
		page(main).getView().findViewById(R.id.imgList).performClick();
		idle();
		BrowseTest.clickRow(BrowseTest.rows(main, ListActivity.class, R.id.listView), 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.txtRead).performClick();
		// From the list, the failed download ends with main finishing, and still no file is kept.
		waitUntil("the failed download", main::isFinishing);
		assertFalse(cut.exists());
	}

	@Test
	public void returningALoanChecksItInFirstAndAnOwnCopyGoesAtOnce() throws Exception {
		storeUser("niran", "niran@example.org", "m");
		insert("40001", "ร่างพระราชบัญญัติการศึกษาแห่งชาติ", "bill.pdf", "false", "null");
		post("administrator/checkout_dl/checkout_mobile.php", "usermail", "niran@example.org", "doc_id", "40007",
				"pdfname", "law.pdf", "pdf_url", "");
		post("administrator/checkout_dl/checkout_mobile.php", "usermail", "niran@example.org", "doc_id", "40008",
				"pdfname", "law.pdf", "pdf_url", "");
		MainActivity main = startMain(null);
		GridView grid = openShelf(main);
		assertEquals(List.of("40001:false", "40007:true", "40008:true"), rows());
		File cached = new FileCache(main).getFilePDF("law.pdf");
		// Writes one byte to law.pdf's cache path, so its removal on return can be checked.
		Files.write(cached.toPath(), new byte[] {1});

		tap(grid, 1, R.id.txtDel);
		// Returning loan 40007 checks it in with the server first, then removes the row and the
		// cached law.pdf, even though 40008 names the same file.
		assertEquals("คืนหนังสือสำเร็จ", AccountTest.message());
		assertEquals(List.of("40001:false", "40008:true"), rows());
		assertFalse(cached.exists());
		// Checking 40007 in again from outside answers fail, which shows the app's check-in
		// reached the server.
		assertEquals("fail", post("mobileDroid/check_in.php", "username", "niran", "id", "40007").getString("update"));
		// Confirming the alert rebuilds the shelf with the two remaining books.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		grid = shelfGrid(main);
		assertEquals(2, grid.getAdapter().getCount());

		// no answer to the check-in: the loan stays and the user is told
		serverDown();
		tap(grid, 1, R.id.txtDel);
		assertEquals("เกิดข้อผิดพลาดไม่สามารถคืนหนังสือได้", AccountTest.message());
		// With no answer from the server, the failure message is shown and the loan row stays.
		assertEquals(List.of("40001:false", "40008:true"), rows());
		serverUp();

		// the loan ended meanwhile: the check-in fails and the book stays
		post("mobileDroid/check_in.php", "username", "niran", "id", "40008");
		tap(grid, 1, R.id.txtDel);
		assertEquals("เกิดข้อผิดพลาดไม่สามารถคืนหนังสือได้", AccountTest.message());
		assertEquals(List.of("40001:false", "40008:true"), rows());

		tap(grid, 0, R.id.txtDel);
		// The free copy 40001 is removed without a server check-in, leaving only the loan on the
		// shelf.
		assertEquals("คืนหนังสือสำเร็จ", AccountTest.message());
		assertEquals(List.of("40008:true"), rows());
	}
}
