/*
 * Runs the app's home page as a command. main hands the data file to the Robolectric-run Home
 * test, which starts LibraryServer on that file, points Https at it through SERVER_PROPERTY and
 * builds MainActivity. It then prints the drawer items, the header e-mail, the cover counts and
 * row 2's titles. The process prints each failure's trace and exits with 0 when Home passed, 1
 * otherwise.
 */
package app.Ebook.Parliament;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.Ebook.Parliament.ServerConnection.Https;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.LibraryServer;

/**
 * The start command: runs the catalogue server's replacement, launches MainActivity under
 * Robolectric (the app's host here) pointed at it, and prints what the home page shows.
 * Arguments: [DATA_FILE] (default stubs/catalogue.json).
 */
public class StartHome {

	public static void main(String[] args) {
		// Home runs in Robolectric's own copy of this class, so the path goes by system property.
		System.setProperty("start.data", args.length > 0 ? args[0] : "stubs/catalogue.json");
		// JUnitCore runs Home in this JVM, so its failures come back in the Result.
		Result result = new JUnitCore().run(Home.class);
		result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Home {
		@Test
		public void show() throws Exception {
			LibraryServer server = LibraryServer.start(0, new File(System.getProperty("start.data")));
			// This is set before MainActivity is built, so the app's first requests go to this
			// server.
			System.setProperty(Https.SERVER_PROPERTY, server.baseUrl());
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			LinearLayout row1 = main.findViewById(R.id.rec_container);
			LinearLayout row2 = main.findViewById(R.id.rec_container2);
			AppTestBase.waitUntil("the home page", () -> row2.getChildCount() > 0);
			// Covers load after the rows appear, so the first cover's drawable is also awaited
			// before counting.
			AppTestBase.waitUntil("the covers", () -> ((ImageView) row2.getChildAt(0).findViewById(R.id.imgRec)).getDrawable() != null);

			System.out.println("server: " + server.baseUrl());
			System.out.print("drawer:");
			for (int i = 0; i < MainActivity.nav_view.getMenu().size(); i++)
				System.out.print(" [" + MainActivity.nav_view.getMenu().getItem(i).getTitle() + "]");
			TextView email = MainActivity.nav_view.getHeaderView(0).findViewById(R.id.txtUserEmail);
			// An empty header e-mail is printed as (not logged in).
			System.out.println("\nheader e-mail: " + (email.getText().length() == 0 ? "(not logged in)" : email.getText()));
			System.out.println("recommended, row 1: " + covers(row1) + " covers");
			System.out.println("recommended, row 2: " + covers(row2) + " covers");
			for (int i = 0; i < row2.getChildCount(); i++)
				System.out.println("  " + ((TextView) row2.getChildAt(i).findViewById(R.id.txtTitle)).getText());
			// If anything above throws, stop is skipped and System.exit in main ends the process.
			server.stop();
		}

		static int covers(LinearLayout row) {
			int shown = 0;
			// A cover counts only if its image has loaded and its cell is VISIBLE, so hidden or
			// unloaded slots are left out.
			for (int i = 0; i < row.getChildCount(); i++)
				if (((ImageView) row.getChildAt(i).findViewById(R.id.imgRec)).getDrawable() != null
						&& row.getChildAt(i).getVisibility() == View.VISIBLE)
					shown++;
			return shown;
		}
	}
}
