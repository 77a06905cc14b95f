/*
 * Tests BooksActivity's loan-expiry and date-format rules, and the two SQLite files, books and
 * bookmark, through DatabaseAdapter. Dates are passed as epoch seconds in strings, the form the
 * shelf stores them in.
 */
package app.Ebook.Parliament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The date rules and the SQLite files that the shelf rests on. */
public class RulesTest extends AppTestBase {

	static String seconds(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		// Returns the epoch seconds of now shifted by amount of field;
		// seconds(Calendar.DAY_OF_MONTH, -1) is this moment yesterday.
		return String.valueOf(c.getTimeInMillis() / 1000);
	}

	@Test
	public void loansExpireAfterTheirLastDayAndDatesFormatAsDayMonthYear() {
		BooksActivity books = new BooksActivity(Robolectric.buildActivity(Activity.class).setup().get());
		assertTrue(books.CheckExpire(seconds(Calendar.DAY_OF_MONTH, -1)));
		assertTrue(books.CheckExpire(seconds(Calendar.DAY_OF_MONTH, -40)));
		assertTrue(books.CheckExpire(seconds(Calendar.YEAR, -1)));
		// A loan ending now is not yet expired; a day already past is.
		assertFalse(books.CheckExpire(seconds(Calendar.SECOND, 0)));
		assertFalse(books.CheckExpire(seconds(Calendar.DAY_OF_MONTH, 3)));
		Calendar nextYear = Calendar.getInstance();
		nextYear.add(Calendar.YEAR, 1);
		nextYear.set(Calendar.DAY_OF_MONTH, 1);
		// The first of a month one year ahead is still in the future, even though its day number
		// is not above today's.
		assertFalse(books.CheckExpire(String.valueOf(nextYear.getTimeInMillis() / 1000)));

		TimeZone zone = TimeZone.getDefault();
		// TimeZone.setDefault is JVM-wide, so the old zone is restored in finally.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			// 86400 seconds is one day after the epoch, which is 2 January 1970 in UTC, written
			// day-month-year without padding. The string "null", kept for books with no loan,
			// formats as empty.
			assertEquals("2-1-1970", books.FormatDate("86400"));
			assertEquals("", books.FormatDate("null"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void booksAndBookmarksAreStoredFoundAndDeletedInTheirOwnFiles() {
		DatabaseAdapter db = new DatabaseAdapter(app());
		db.open();
		db.openBookmark();
		assertTrue(db.insertbook("7", "name", "author", "2560", "img", "pdf", "1 MB", "true", "100", "a.pdf") > 0);
		// A null name makes the insert return -1 and adds no row, so isTrue below still finds only
		// one book.
		assertEquals(-1, db.insertbook("8", null, "author", "2560", "img", "pdf", "1 MB", "true", "100", "a.pdf"));
		assertEquals(1, db.SearchBook("7").getCount());
		assertEquals(1, db.isTrue().getCount());
		assertTrue(db.insertbookmark("7", "name", "12") > 0);
		assertEquals(-1, db.insertbookmark("7", "name", null));
		assertEquals(1, db.SearchBookmark("7").getCount());
		assertEquals(0, db.SearchBook("9").getCount());

		assertTrue(db.deletePDF("7"));
		assertFalse(db.deletePDF("7"));
		// Deleting the book leaves its bookmark, because the two live in separate files.
		assertEquals(1, db.SearchBookmark("7").getCount());
		assertTrue(db.deleteBookmark("7"));
		assertEquals(0, db.SearchBookmark("7").getCount());
		db.close();
		db.closeBookmark();
		assertTrue(app().getDatabasePath("books").exists());
		assertTrue(app().getDatabasePath("bookmark").exists());
	}
}
