/*
 * Lists the books stored in the local database and lets the user read, download or return them.
 * When online, onResume starts AsyncLoad, which may first sync from the web, then runs
 * Initial_Load on its background thread to delete expired borrowed books and build the rows; its
 * onPostExecute swaps those rows into arrayList and attaches a ListAdapter. A tap on a row opens
 * dialog_main: reading opens the PDF in MuPDFActivity if the file exists, or else AsyncGetPDF
 * downloads it and restarts the host activity. Deleting a borrowed book first checks it in on the
 * server through AsyncCheckInPDF. Shared helpers live in static fields of Initial, which
 * setElement fills in onCreateView, before onResume uses them.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.Ebook.Parliament.Adapter.ListAdapter;
import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;
import app.Ebook.Parliament.ImageLoader.FileCache;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends Fragment implements AdapterView.OnItemClickListener,
                                                    View.OnClickListener    {
	private ListView listView;
	private ListAdapter adapter;
	private AsyncLoad asyncLoad;
	private Intent intent;
	private ProgressDialog pDialog;
	private AsyncGetPDF asyncGetPDF;
	private AsyncCheckInPDF checkInPDF;

	/**
	 * context and activity are assigned again in onCreateView, where getActivity() returns the
	 * host activity.
	 */
	private Context context = getActivity();
	private Activity activity = getActivity();
	private View mView;

	private Dialog dialog;
	private ProgressBar mProgressBar;
	/**
	 * Rows currently shown; onItemClick indexes into it, and AsyncLoad.onPostExecute replaces it
	 * with a new list.
	 */
	private ArrayList<HashMap<String,Object>> arrayList = new ArrayList<HashMap<String,Object>>();
	private HashMap<String, Object> map;
	
	/**
	 * Counter behind each row's LIST_NUMBER, reset at the start of every load.
	 */
	private int number = 0;
	private FileCache fileCache;
	private File file;
	/**
	 * Last check-in reply, written by AsyncCheckInPDF on its background thread.
	 */
	private String strResult;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_list, container,false);
        Initial.AllowStrictMode();	
        context = getActivity();
        activity = getActivity();
		// setElement needs both mView and context, so it runs after the inflate and the
		// getActivity() assignments.
		setElement();
		// Without this call onCreateOptionsMenu would not run for this fragment.
		setHasOptionsMenu(true);
		return mView;
	}

	private void setElement() {
		listView = mView.findViewById(R.id.listView);
		mView.findViewById(R.id.imgGrid).setOnClickListener(this);
		mView.findViewById(R.id.imgComm).setOnClickListener(this);
		mProgressBar = mView.findViewById(R.id.progressBar1);
		
		// These helpers are static on Initial and are rebuilt each time the view is created; the
		// other methods and the async tasks reach them only through Initial.
		Initial.httpConn = new Https(context);
		Initial.SharePref = new PreferenceClass(context);
		Initial.authenActivity = new AuthenActivity(context);
		Initial.databaseAdapter = new DatabaseAdapter(context);
		Initial.booksActivity = new BooksActivity(context);
		
		fileCache = new FileCache(context);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Offline, the spinner is hidden and a message box is shown; the list is not loaded and no
        // click listener is set.
        if (Initial.isOnline(context)) {
			asyncLoad = new AsyncLoad();
			asyncLoad.execute();
			listView.setOnItemClickListener(this);
		} else {  //INTERNET OFFLINE
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.INVISIBLE);
			Initial.authenActivity.MessageBox("แจ้งเตือน", "ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");
		}
    }
	
	/**
	 * Runs on AsyncLoad's background thread. Borrowed books that have expired are deleted, then
	 * every cursor row is copied into that load's own rows.
	 */
	public void Initial_Load(ArrayList<HashMap<String,Object>> rows) {
		Initial.databaseAdapter.open();
		number = 0;
		Cursor c = Initial.databaseAdapter.getbook();
		// The cursor is tied to the host activity's lifecycle while it is read, and is released
		// again before it is closed.
		activity.startManagingCursor(c);
		if (c.moveToFirst()) {
			do {
				// Only rows whose BOOK_STATUS is "true" (borrowed books) are checked for expiry;
				// every other row is always listed.
				if(c.getString(c.getColumnIndex("BOOK_STATUS")).trim().equals("true") && !c.getString(c.getColumnIndex("BOOK_STATUS")).trim().equals("null")) {
					// When CheckExpire returns true the book is deleted, and continue jumps to the
					// while test, so the cursor still advances to the next row.
					if(Initial.booksActivity.CheckExpire(c.getString(c.getColumnIndex("BOOK_EXPIRE")))) {
						Initial.booksActivity.DeleteBook(c.getString(c.getColumnIndex("ITEM_ID")), c.getString(c.getColumnIndex("BOOK_PDF_NAME")));
						continue; // gone from the shelf: not listed
					}	
				}
				if (c.getCount() > 0) {
					// A new map for each row, so every entry in rows is its own object even though
					// the map field is reused.
					map = new HashMap<String, Object>();
					map.put("ITEM_ID", c.getString(c.getColumnIndex("ITEM_ID")));
					map.put("BOOK_NAME", c.getString(c.getColumnIndex("BOOK_NAME")));
					map.put("BOOK_AUTHOR", c.getString(c.getColumnIndex("BOOK_AUTHOR")));
					map.put("BOOK_YEAR", c.getString(c.getColumnIndex("BOOK_YEAR")));
					map.put("BOOK_IMAGE", c.getString(c.getColumnIndex("BOOK_IMAGE")));
					map.put("BOOK_PDF", c.getString(c.getColumnIndex("BOOK_PDF")));
					map.put("BOOK_PDF_NAME", c.getString(c.getColumnIndex("BOOK_PDF_NAME")));
					map.put("BOOK_STATUS", c.getString(c.getColumnIndex("BOOK_STATUS")));
					map.put("BOOK_SIZE", c.getString(c.getColumnIndex("BOOK_SIZE")));
					map.put("BOOK_EXPIRE", c.getString(c.getColumnIndex("BOOK_EXPIRE")));
					// number starts again at 0 on every load; the pre-increment makes the first row's number 1.
					map.put("LIST_NUMBER", ++number);//listview
					rows.add(map);//listview
				}
			} while (c.moveToNext());
		}
		activity.stopManagingCursor(c);
		c.close();
		// The cursor is closed before the database, after the last row has been read.
		Initial.databaseAdapter.close();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imgGrid: {
				BenUtils.replaceFragment(new Contents(), context);
				break;
			}
			case R.id.imgComm: {
				BenUtils.replaceFragment(new CommunityActivity(), context);
				break;
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index,
				long id) {
		// index is the row's position in the adapter, which was built from arrayList, so the same
		// index selects the tapped book; an empty list does nothing.
		if(arrayList.size() > 0) { dialog_main(arrayList.get(index)); }
	}
	
	private void dialog_main(final HashMap<String, Object> map) {
		final TextView txtRead, txtDel;
		final Button button;
		// Each button's listener dismisses this dialog before it acts.
		dialog = new Dialog(context, R.style.customDialog);
		dialog.setContentView(R.layout.activity_dialog_main);
		txtRead = dialog.findViewById(R.id.txtRead);
		txtDel = dialog.findViewById(R.id.txtDel);
		button = dialog.findViewById(R.id.btnDismiss);
		txtRead.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dialog.dismiss();
				
				// Whether the PDF is already on the device decides between opening it and
				// downloading it.
				if(Initial.booksActivity.CheckFile(map.get("BOOK_PDF_NAME").toString())) {
					MuPDFActivity.SetBookName(map.get("BOOK_NAME").toString(), map.get("ITEM_ID").toString());
					// The file is looked up through fileCache, the same place AsyncGetPDF writes
					// to, and its plain path is parsed as the Uri for the viewer.
					Uri path = Uri.parse(fileCache.getFilePDF(map.get("BOOK_PDF_NAME").toString()).getAbsolutePath());
			        Log.i("file path", path.toString());
					Intent intent = new Intent(context,MuPDFActivity.class);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(path);   
					startActivity(intent);
				} else {
					// After the download the host activity restarts, so the book opens on a later
					// tap, when CheckFile finds it.
					String url_pdf = map.get("BOOK_PDF").toString();
					String file_name = map.get("BOOK_PDF_NAME").toString();
					asyncGetPDF = new AsyncGetPDF();
					asyncGetPDF.execute(url_pdf, file_name);
				}
			}
		});
		txtDel.setOnClickListener(new View.OnClickListener() {//สำหรับลบข้อมูล book
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// A borrowed book must be checked in on the server before it is deleted; any other
				// book is deleted locally at once.
				if(map.get("BOOK_STATUS").toString().trim().equals("true")) {
					checkInPDF = new AsyncCheckInPDF();
					try {
						// get() blocks the UI thread until the check-in reply arrives. Any
						// exception is printed and the book is kept; a reply that is not JSON shows
						// the same message as a refused return.
						String reply = checkInPDF.execute(map.get("ITEM_ID").toString()).get();
						Initial.jObject = new JSONObject(reply);
						// Only an "update" value of "success" deletes the book; any other value
						// shows a message box and keeps it.
						if(Initial.jObject.getString("update").trim().equals("success")) {
							Initial.booksActivity.DeleteBook(map.get("ITEM_ID").toString(), map.get("BOOK_PDF_NAME").toString(),"refreshActivity");
						} else {
							Initial.authenActivity.MessageBox("แจ้งเตือน", "เกิดข้อผิดพลาดไม่สามารถคืนหนังสือได้");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (ExecutionException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
						Initial.authenActivity.MessageBox("แจ้งเตือน", "เกิดข้อผิดพลาดไม่สามารถคืนหนังสือได้");
					}
				} else {
					Initial.booksActivity.DeleteBook(map.get("ITEM_ID").toString(), map.get("BOOK_PDF_NAME").toString(),"refreshActivity");
				}
			}
		});
		button.setOnClickListener(new View.OnClickListener() { //ทำงานต่อ
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is cleared first so items do not pile up; an empty stored username gives the
		// login menu, and any other value the logout menu.
		menu.clear();
	    if(!Initial.SharePref.getStringUsername().equals("")){
	    	inflater.inflate(R.menu.all_form_menu_logout, menu);
	    } else {
	    	inflater.inflate(R.menu.all_form_menu_login, menu);
	    }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){			
			case R.id.menu_home:{
				BenUtils.replaceFragment(new Contents(), context);
				break;
			}
			case R.id.menu_login:{
				Initial.authenActivity.Login(context);
				break;
			}
			case R.id.menu_logout:{
				Initial.authenActivity.Logout(context);
				break;
			}
			case R.id.menu_exit:{
				// Exit only brings the home screen to the front; the app's task stays alive.
				intent = new Intent(Intent.ACTION_MAIN);
	            intent.addCategory(Intent.CATEGORY_HOME);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
				break;
			}
		}
		// The superclass result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}
	
	private class AsyncCheckInPDF extends AsyncTask<String, Integer, String> {
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
    	@Override
		protected String doInBackground(String... params) {
			// The request is described through Https's static path and parameter list, then sent
			// by GetDataFromMobileAPI with the stored username and the book's id.
			Https.pathPHP = "mobileDroid/check_in.php"; 
			Https.nameValuePairs.add(new BasicNameValuePair("username",Initial.SharePref.getStringUsername()));
			Https.nameValuePairs.add(new BasicNameValuePair("id",params[0]));
			strResult = Initial.httpConn.GetDataFromMobileAPI();
			
			return strResult;
		}
    	
    	@Override
		protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		// Only the spinner is reset here; the reply reaches the caller through get().
    		mProgressBar.setIndeterminate(false);
    		mProgressBar.setVisibility(View.INVISIBLE);
    	}
    }

	private class AsyncGetPDF extends AsyncTask<String, Integer, String> {
		protected void onPreExecute() {
            super.onPreExecute();
            // A horizontal 0 to 100 dialog that cannot be cancelled, moved by onProgressUpdate as
            // bytes arrive.
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("กำลังเรียกข้อมูลหนังสือ...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.color_progress));
            pDialog.setCancelable(false);
            pDialog.show();
        }
		
	    protected String doInBackground(String... f_url) {
	        int count;
	        try {
	            URL url = new URL(f_url[0]);
	            URLConnection connection = url.openConnection();
	            connection.connect();
	            // The content length is the base for the percent; for example 512000 bytes read of
	            // 1024000 gives 512000*100/1024000 = 50.
	            int lengthOfFile = connection.getContentLength();
	            InputStream input = connection.getInputStream();
	            // The target is kept in the file field so that the catch block can delete it.
	            file = fileCache.getFilePDF(f_url[1]);
	            OutputStream output = new FileOutputStream(file);
	            byte data[] = new byte[1024];
	            long total = 0;
	            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
	            // bytes is counted before it is written.
	            while ((count = input.read(data)) > 0) {
	                total += count;
	                publishProgress((int)((total*100)/lengthOfFile));
	                output.write(data, 0, count);
	            }
	            output.flush();
	            output.close();
	            input.close();
	        } catch (Exception e) {
	        	// A failed download is only logged, and onPostExecute still runs. A file cut short
	        	// is removed, so that the next tap downloads it again instead of opening it.
	        	if (file != null)
	        		file.delete();
	        	Log.e("Error: ", "" + e.getMessage());
	        }
	        // null is returned in every case, so onPostExecute cannot tell success from failure.
	        return null;
	    }

	    protected void onProgressUpdate(Integer... progress) {
	    	super.onProgressUpdate(progress);
	        pDialog.setProgress(progress[0]);
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        pDialog.dismiss();
	        // Restarting the host activity with its own intent rebuilds the screen, so onResume
	        // loads the list again and the new file is found.
	        intent = activity.getIntent(); 
			activity.finish();
			activity.startActivity(intent);
	    }
	}
	
	public class AsyncLoad extends AsyncTask<String, Integer, String> {
		/** This load's rows. The list the ListView shows is never changed while it is shown. */
		private ArrayList<HashMap<String,Object>> rows = new ArrayList<HashMap<String,Object>>();

		@Override
		protected void onPreExecute() {
			// The spinner stays visible until onPostExecute, including during the web update.
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// The web update runs only when a non-blank email is stored.
			if(!Initial.SharePref.getStringEmail().trim().equals("")) {
				Initial.booksActivity.UpdateFromWeb();	
			}
			// Rows are filled here, off the UI thread, while arrayList and the shown adapter are
			// left alone.
			Initial_Load(rows);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.INVISIBLE);
			// The adapter is attached on the UI thread, after doInBackground has filled the rows;
			// taps map to the same list from here on.
			arrayList = rows;
			adapter = new ListAdapter(activity, arrayList);
			listView.setAdapter(adapter);
		}
	}
}
