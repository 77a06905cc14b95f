/*
 * Keeps the device's local shelf of borrowed books in step with the server and handles single
 * loans and returns. The constructor puts new database, preference, dialog and HTTPS helpers into
 * the static fields of Initial, and every other method here works through those fields.
 * UpdateFromWeb sends the ids of the local books to check_item.php, and ManageItem then adds the
 * books the server lists as new and removes the ones it lists for deletion, along with their
 * bookmarks and cached PDFs. BooksPublic stores a book directly, while BooksPrivate first checks
 * it out through AsyncBorrow and stores the link and expiry the server returns. Each
 * database-touching method opens the adapter itself and closes it before returning.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;
import app.Ebook.Parliament.ImageLoader.FileCache;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BooksActivity {
	
	private Context context;
	private Activity activity;
	private File file;
	private AsyncBorrow asyncBorrow;
	private FileCache fileCache;
	private Intent intent;
	private String item_id;
	private String[] item_del;
	private String sequence;
	private String username;
	private String strResult;
	private String bookUrl;
	private String newImageName;
	private String newImageUrl;
	private String newPDFName;
	private String newPDFUrl;
	
	private Date dateNow;
	private Date dateLast;
	private int iDateNow;
	private int iDateLast;
	private int iMonthNow;
	private int iMonthLast;
	private int iYearNow;
	private int iYearLast;
	
	public BooksActivity(Context context){
		this.context = context;
		// The context must really be an Activity, or this cast throws ClassCastException; the
		// Activity is needed for startManagingCursor and stopManagingCursor.
		activity = (Activity)context;
		Initial.databaseAdapter = new DatabaseAdapter(context);
		Initial.SharePref = new PreferenceClass(context);
		Initial.authenActivity = new AuthenActivity(context);
		Initial.httpConn = new Https(context);
		fileCache = new FileCache(context);
	}

	public void UpdateFromWeb() {
		// getItemId returns "0" when no book rows exist, so the request always carries an id
		// value.
		item_id = getItemId();
		username = Initial.SharePref.getStringUsername();
		Https.pathPHP = "mobileDroid/check_item.php";
		Https.nameValuePairs.add(new BasicNameValuePair("username",username));
		Https.nameValuePairs.add(new BasicNameValuePair("id",item_id));
		strResult = Initial.httpConn.GetDataFromMobileAPI();
		
		ManageItem(strResult);
	}

	/**
	 * Expects a JSON object with "found", "insert_id" (either the text "null" or a JSON array as
	 * text) and "delete_id" (either "0" or comma-separated ids). A JSONException abandons the
	 * remaining work, but the database is still closed at the end.
	 */
	private void ManageItem(String strResult) {
		Initial.databaseAdapter.open();
		try {
			Initial.jObject = new JSONObject(strResult);
			if(Initial.jObject.getString("found").trim().equals("true")){
				if(!Initial.jObject.getString("insert_id").trim().equals("null")){
					//new_id
					Initial.jArray = new JSONArray(Initial.jObject.getString("insert_id"));
					for(int i = 0;i<Initial.jArray.length();i++){
						Initial.jsonObject = Initial.jArray.getJSONObject(i);
						bookUrl = Initial.jsonObject.getString("BOOK_URL")+"/";
						sequence = Initial.jsonObject.getString("BOOK_IMAGE_SEQUENCE");
						try {
							newImageName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_IMAGE_NAME"), "UTF-8");
							newPDFName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_PDF_NAME"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// The sequence is appended straight after the encoded name. For example,
						// BOOK_URL "base", name "my book.png" and sequence "3" give
						// "base/my+book.png3", because URLEncoder turns the space into '+'.
						newImageUrl = bookUrl+newImageName+sequence;
						newPDFUrl = bookUrl + newPDFName +"?sequence=1";
						// New books are stored with the literal flag "true" in the true_date
						// column.
						Initial.databaseAdapter.insertbook(Initial.jsonObject.getString("ITEM_ID"),
								Initial.jsonObject.getString("BOOK_NAME"),
								Initial.jsonObject.getString("BOOK_AUTHOR"),
								Initial.jsonObject.getString("BOOK_YEAR"),
								newImageUrl,
								newPDFUrl,
								Initial.jsonObject.getString("BOOK_SIZE"),
								"true",
								Initial.jsonObject.getString("BOOK_EXPIRE"),
								Initial.jsonObject.getString("BOOK_PDF_NAME")
								);
					}
				}
				//delete_id
				if(!Initial.jObject.getString("delete_id").trim().equals("0")){
					// For example, "12,15" splits into the ids "12" and "15". Each one is compared
					// against the trimmed ITEM_ID of every row.
					item_del = Initial.jObject.getString("delete_id").trim().split(",");
					for(int i=0;i<item_del.length;i++){
						// A new cursor is queried for each id to delete, so the scan costs the
						// number of ids times the number of rows.
						Cursor cursor = Initial.databaseAdapter.isTrue();
						activity.startManagingCursor(cursor);
						if (cursor.moveToFirst()) {
							do {
								if(cursor.getString(cursor.getColumnIndex("ITEM_ID")).trim().equals(item_del[i])){
									// as DeleteBook, but the database stays open under this cursor
									Initial.databaseAdapter.deletePDF(item_del[i]);
									Initial.databaseAdapter.openBookmark();
									Initial.databaseAdapter.deleteBookmark(item_del[i]);
									Initial.databaseAdapter.closeBookmark();
									fileCache.deleteFile(cursor.getString(cursor.getColumnIndex("BOOK_PDF_NAME")));
								}
							} while (cursor.moveToNext());
						}
						activity.stopManagingCursor(cursor);
						cursor.close();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Initial.databaseAdapter.close();
	}

	/**
	 * Joins the ITEM_ID of every row from isTrue with commas. For example, rows 4, 7 and 9 give
	 * "4,7,9". With no rows the result is "0", matching the server's empty marker.
	 */
	private String getItemId() {
		String strid = "";
		Initial.databaseAdapter.open();
		Cursor cursor = Initial.databaseAdapter.isTrue();
		activity.startManagingCursor(cursor);
		
		if(cursor.getCount()>0){
			if (cursor.moveToFirst()) {
				do {					
					if(strid.trim().equals("")){
						strid = cursor.getString(cursor.getColumnIndex("ITEM_ID"));
					}
					else{
						strid = strid + "," + cursor.getString(cursor.getColumnIndex("ITEM_ID"));
					}
				} while (cursor.moveToNext());
			}
		}
		else
			strid = "0";
		
		activity.stopManagingCursor(cursor);
		cursor.close();
		Initial.databaseAdapter.close();
		
		return strid;
	}

	/**
	 * Returns true only when the cached path exists and is a regular file, so a directory with
	 * that name counts as absent.
	 */
	public Boolean CheckFile(String namePDF) {
		file = fileCache.getFilePDF(namePDF);
		if(file.isFile())
			return true;

		return false;
	}

	/**
	 * Bookmarks and the cached file are removed only after deletePDF reports success; both
	 * databases are closed either way.
	 */
	public void DeleteBook(String itemID,String nameFile) {
		Initial.databaseAdapter.open();
		Initial.databaseAdapter.openBookmark();
		if(Initial.databaseAdapter.deletePDF(itemID)){
			Initial.databaseAdapter.deleteBookmark(itemID);
			Initial.databaseAdapter.close();
			Initial.databaseAdapter.closeBookmark();
			fileCache.deleteFile(nameFile);
		} else {
			Initial.databaseAdapter.close();
			Initial.databaseAdapter.closeBookmark();
		}
	}
	
	/**
	 * Works like the two-argument DeleteBook. After a successful delete it also shows the success
	 * dialog, but only when the trimmed classname is "refreshActivity", and passes that name on as
	 * the dialog's action.
	 */
	public void DeleteBook(String itemID,String nameFile, String classname) {
		Initial.databaseAdapter.open();
		Initial.databaseAdapter.openBookmark();
		if(Initial.databaseAdapter.deletePDF(itemID)){
			Initial.databaseAdapter.deleteBookmark(itemID);
			Initial.databaseAdapter.close();
			Initial.databaseAdapter.closeBookmark();
			fileCache.deleteFile(nameFile);
			if(classname.trim().equals("refreshActivity")){
				Initial.authenActivity.MessageBox(
						"Parliament",
						"คืนหนังสือสำเร็จ",
						"refreshActivity",
						"",
						""
				);
			}
		} else {
			Initial.databaseAdapter.close();
			Initial.databaseAdapter.closeBookmark();
		}
	}

	/**
	 * book_expire is read as seconds since the epoch, and a non-numeric value throws
	 * NumberFormatException. Days are compared as year*10000+month*100+day in the default time
	 * zone. For example, month 3 day 31 encodes as 331 plus the year term, which is less than 401
	 * for month 4 day 1 of the same year. A loan is therefore not expired on its last day.
	 */
	public Boolean CheckExpire(String book_expire) {
		dateNow = new Date(System.currentTimeMillis());
		dateLast = new Date(Long.parseLong(book_expire)*1000);
		
		iDateNow = dateNow.getDate();
		iDateLast = dateLast.getDate();
		iMonthNow = dateNow.getMonth()+1;
		iMonthLast = dateLast.getMonth()+1;
		iYearNow = dateNow.getYear()+1900;
		iYearLast = dateLast.getYear()+1900;
		
		
		// expired once the loan's last day is before today
		if(iYearLast*10000+iMonthLast*100+iDateLast < iYearNow*10000+iMonthNow*100+iDateNow)
			return true;
		
		
		return false;
	}

	/**
	 * The text "null" yields an empty string. Other values are seconds since the epoch, printed
	 * without padding, so day 5 of month 3 gives "5-3-" followed by the four-digit year.
	 */
	public String FormatDate(String strTime) {
		String ret = "";
		if(!strTime.trim().equals("null")){
			dateLast = new Date(Long.parseLong(strTime)*1000);
			ret = dateLast.getDate()+"-"+(dateLast.getMonth()+1)+"-"+(dateLast.getYear()+1900);
		}
			
		return ret;
	}

	public void BooksPublic(String item_id, String book_name,
			String book_author, String book_year, String url_image,
			String pdf_url, String book_size, String true_date,
			String book_exp, String pdf_name) {
		Initial.databaseAdapter.open();
		Cursor cursor = Initial.databaseAdapter.SearchBook(item_id);
		activity.startManagingCursor(cursor);
		// The book is inserted only when SearchBook finds no row for this item_id; otherwise the
		// user only sees the already-on-shelf message.
		if(cursor.getCount()==0){
			Initial.databaseAdapter.insertbook(item_id, book_name, book_author, book_year, url_image,
					pdf_url, book_size, true_date, book_exp, pdf_name);
			Initial.authenActivity.MessageBox(
					"แจ้งเตือน",
					"เลือกหนังสือสำเร็จ"
			);
		}
		else{
			Initial.authenActivity.MessageBox(
					"แจ้งเตือน",
					"มีหนังสือเล่มนี้อยู่ในชั้นหนังสือแล้ว !!!"
			);
		}
		activity.stopManagingCursor(cursor);
		cursor.close();
		Initial.databaseAdapter.close();
	}

	public void BooksPrivate(String item_id, String book_name,
			String book_author, String book_year, String url_image,
			String pdf_url, String book_size, String true_date,
			String book_exp, String pdf_name, String link_url, String mail) {
		// The order matters, because AsyncBorrow reads its parameters by position: mail, id, PDF
		// name, then link.
		String[] request = {
				mail,
				item_id,
				pdf_name,
				link_url
		};
		Initial.databaseAdapter.open();
		Cursor cursor = Initial.databaseAdapter.SearchBook(item_id);
		activity.startManagingCursor(cursor);
		if(cursor.getCount()==0){
			//online
			asyncBorrow = new AsyncBorrow();
			try {
				// get() blocks the calling thread until the background request finishes, so the
				// database stays open while the request runs. If the call is interrupted or fails,
				// the error is only logged and no dialog appears.
				String result = asyncBorrow.execute(request).get();
				try {
					Initial.jObject = new JSONObject(result);
					if(Initial.jObject.getString("found").trim().equals("true")){
						Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
						// Each element of the result array adds one row and shows one success
						// dialog, using that element's link and expire_date instead of the values
						// passed in.
						for(int i = 0;i<Initial.jArray.length();i++){
							Initial.jsonObject = Initial.jArray.getJSONObject(i);
							Initial.databaseAdapter.insertbook(item_id, book_name, book_author, book_year, url_image,
									Initial.jsonObject.getString("link"), book_size, true_date, Initial.jsonObject.getString("expire_date"), pdf_name);
							Initial.authenActivity.MessageBox(
									"แจ้งเตือน",
									"เลือกหนังสือสำเร็จ"
							);
						}
					}
					else
						Initial.authenActivity.MessageBox(
								"แจ้งเตือน",
								"เกิดข้อผิดพลาดในการยืม"
						);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		else{
			Initial.authenActivity.MessageBox(
					"แจ้งเตือน",
					"มีหนังสือเล่มนี้อยู่ในชั้นหนังสือแล้ว !!!"
			);
		}
		activity.stopManagingCursor(cursor);
		cursor.close();
		Initial.databaseAdapter.close();
	}

	/**
	 * Posts the four borrow parameters to the checkout endpoint on a background thread, logs each
	 * parameter and the response, and returns the raw response for BooksPrivate to parse.
	 */
	private class AsyncBorrow extends AsyncTask<String, Integer, String>{
		String strResult;
		@Override
		protected String doInBackground(String... params) {
			// pathPHP and nameValuePairs are static fields of Https, shared with UpdateFromWeb's
			// request.
			Https.pathPHP = "administrator/checkout_dl/checkout_mobile.php";
			Https.nameValuePairs.add(new BasicNameValuePair("usermail",params[0]));
			Https.nameValuePairs.add(new BasicNameValuePair("doc_id",params[1]));
			Https.nameValuePairs.add(new BasicNameValuePair("pdfname",params[2]));
			Https.nameValuePairs.add(new BasicNameValuePair("pdf_url",params[3]));
			strResult = Initial.httpConn.GetDataFromMobileAPI();
			
			Log.i("usermail", params[0]);
			Log.i("doc_id", params[1]);
			Log.i("pdfname", params[2]);
			Log.i("pdf_url", params[3]);
			Log.i("strResult",strResult);
			return strResult;
		}
	}
}
