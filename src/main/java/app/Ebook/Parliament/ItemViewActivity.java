/*
 * Loads and shows the details of one catalogue item, then lets the user read, preview or borrow
 * it. onResume reads the ITEM_ID and handle_id extras and, when online, runs AsyncItemDetail. That
 * task fills arrayList with book fields and metaList with metadata rows, and sets preview_url,
 * save and checkout; its onPostExecute then fills the views. Clicks open WebViewBook with
 * preview_url, or call Borrow, which runs AsyncItemCheck and waits for its answer to pick
 * BooksPublic, BooksPrivate, a message box or Login. The tasks share the static request path and
 * parameter list on Https and the parsing fields on Initial.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.Ebook.Parliament.ImageLoader.ImageLoader;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemViewActivity extends Activity implements View.OnClickListener {

	/**
	 * Null until AsyncItemDetail runs; it is set once per result row, so with several rows it
	 * holds the last row's PDF url. Both the read and preview intents pass it to WebViewBook.
	 */
	public String preview_url;
	private ProgressBar mProgressBar;
	private Context context = this;
	private Intent intent;

	/**
	 * Holds one map per result row of the detail request. It is never cleared, so each resume
	 * appends rows again; every reader uses only index 0, the first row ever loaded.
	 */
	private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> metaList = new ArrayList<HashMap<String, Object>>();
	private List<HashMap<String, Object>> arrayListLocation = new ArrayList<HashMap<String, Object>>();
	private HashMap<String, Object> map;
	private HashMap<String, Object> metaMap;

	private Button btnRead;
	private LinearLayout contentDetail;
	private ImageView imgView;
	private TextView txtBookName,txtBookAuthor,txtBookYear,txtBookSize;
	/**
	 * save stays "" until a found detail reply supplies its "save" field; only the read intent
	 * forwards it.
	 */
	private String bookUrl,sequence,newImageName,newImageUrl,newPDFName,newPDFUrl,strItemID,strResult,strHandleID,save="";

	private	LinearLayout btnCom1, btnCom2, btnCom3, btnCom4, btnHome;

	private AsyncItemDetail async;
	private AsyncItemCheck itemCheck;
	public ImageLoader imageLoader;
	private String result;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_view);

		Initial.AllowStrictMode();
		setElement();
	}

	private void setElement() {

		imgView = findViewById(R.id.imgBook);
		txtBookName = findViewById(R.id.txtBook);
		txtBookAuthor = findViewById(R.id.txtAuthor);
		txtBookYear = findViewById(R.id.txtYear);
		txtBookSize = findViewById(R.id.txtFileSize);

		btnRead = findViewById(R.id.btnRead);
		btnRead.setVisibility(View.INVISIBLE);

		mProgressBar = findViewById(R.id.progressBar1);
		contentDetail = findViewById(R.id.contentDetail);
		
		imageLoader = new ImageLoader(context, 500);
		// Replaces the shared Initial objects that Borrow, the menus and the tasks read later;
		// onCreate runs before onResume, so they exist before any request starts.
		Initial.httpConn = new Https(context);
		Initial.SharePref = new PreferenceClass(context);
		Initial.authenActivity = new AuthenActivity(context);
		Initial.booksActivity = new BooksActivity(context);
		Initial.locationActivity = new LocationActivity();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Offline, no request is made: the progress bar is stopped and a message box is shown
		// instead.
		if (Initial.isOnline(context)) {
			
			intent = getIntent();
			strItemID = intent.getStringExtra("ITEM_ID");
			strHandleID = intent.getStringExtra("handle_id");

			intent.getAction();
			intent.getData();
			
			// A fresh task is needed each time, because an AsyncTask instance can be executed only
			// once.
			async = new AsyncItemDetail();
			async.execute();
		} else {

			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.INVISIBLE);
			Initial.authenActivity
			.MessageBox("แจ้งเตือน",
					"ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");

		}
	}

	/**
	 * Makes the container visible and appends one metadata_row view per entry, in list order; an
	 * empty list leaves a visible, empty container.
	 */
	private void createMetadata(Context context,
			ArrayList<HashMap<String, Object>> myMetaList,
			LinearLayout content) {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		content.setVisibility(View.VISIBLE);
		for (int i = 0; i < myMetaList.size(); i++) {
			View row = mInflater.inflate(R.layout.metadata_row, null);
			setItemDetail(row, myMetaList.get(i));
			row.setTag("");
			row.setVisibility(View.VISIBLE);
			content.addView(row);
		}
	}

	private void setItemDetail(View view, HashMap<String, Object> map) {

		TextView txtTopic = view.findViewById(R.id.meta_field_name);
		TextView textValue = view.findViewById(R.id.text_value);

		String topic = map.get("META_FIELD_NAME").toString();

		// Drop a trailing period from the field name
		String lastChar =""+topic.charAt(topic.length()-1);
		if(lastChar.equals(".")){
			topic = topic.substring(0, topic.length()-1);
		}

		// Builds the label from the scope note and the trimmed field name, e.g. SCOPE_NOTE "Title"
		// and META_FIELD_NAME "dc.title." give "Title (dc.title) :".
		txtTopic.setText(map.get("SCOPE_NOTE").toString()+" ("+topic+") :");
		

		textValue.setText(map.get("TEXT_VALUE").toString());		
	}

	@Override
	public void onClick(View v) {
		// Read and preview both open WebViewBook with the same url; only the "type" extra differs,
		// and only read carries "save".
		switch (v.getId()) {
		
		case R.id.btnSelect:
			Borrow();
			break;
			
		case R.id.btnRead:
			Intent read = new Intent(this, WebViewBook.class);
			read.putExtra("url", preview_url);
			read.putExtra("type","read");
			read.putExtra("save", save);
			startActivity(read);
			break;
			
		case R.id.btnPreview:
			Intent preview = new Intent(this, WebViewBook.class);
			preview.putExtra("url", preview_url);
			preview.putExtra("type","preview");
			startActivity(preview);
			break;

		// Any other clicked view closes this screen.
		default:
			finish();
			break;
		}
	}
	
	/**
	 * Needs arrayList to hold the item loaded by AsyncItemDetail, since every branch reads index
	 * 0; without it (the detail was not found) nothing happens.
	 */
	private void Borrow() {
		String resp = null;
		// Created on every call, since each AsyncTask instance runs only once.
		itemCheck = new AsyncItemCheck();
		if (arrayList.isEmpty())
			return;

		// Branch taken when a username is stored, that is, the user is logged in.
		if (!Initial.SharePref.getStringUsername().equals("")) {

			try {
				// get() waits for the check to finish and returns the item's "checkout" value, or
				// "" when the item was not found or the reply was not JSON.
				resp = itemCheck.execute(arrayList.get(0).get("ITEM_ID").toString()).get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}

			// "false" passes the item to BooksPublic; "true" passes it to BooksPrivate with the
			// stored email unless the group type is "g". Any other answer shows the message box;
			// for example "" from a not-found check matches neither value and ends there.
			if(resp.trim().equals("false")){
				Initial.booksActivity.BooksPublic(
						arrayList.get(0).get("ITEM_ID").toString(),
						arrayList.get(0).get("BOOK_NAME").toString(),
						arrayList.get(0).get("BOOK_AUTHOR").toString(),
						arrayList.get(0).get("BOOK_YEAR").toString(),
						arrayList.get(0).get("BOOK_IMAGE").toString(),
						arrayList.get(0).get("BOOK_PDF").toString(),
						arrayList.get(0).get("BOOK_SIZE").toString(),"false",
						"null",
						arrayList.get(0).get("BOOK_PDF_NAME").toString());
			}
			else if(!Initial.SharePref.getStringUsername().equals("")){

				if(resp.trim().equals("true") && !Initial.SharePref.getStringGroup_Type().equals("g") ){
					Initial.booksActivity.BooksPrivate(
						arrayList.get(0).get("ITEM_ID").toString(),
						arrayList.get(0).get("BOOK_NAME").toString(),
						arrayList.get(0).get("BOOK_AUTHOR").toString(),
						arrayList.get(0).get("BOOK_YEAR").toString(),
						arrayList.get(0).get("BOOK_IMAGE").toString(),
						arrayList.get(0).get("BOOK_PDF").toString(),
						arrayList.get(0).get("BOOK_SIZE").toString(),"true",
						"null",
						arrayList.get(0).get("BOOK_PDF_NAME").toString(),
						arrayList.get(0).get("BOOK_BITSTREAM").toString(),Initial.SharePref.getStringEmail());
				}
				else{
					Initial.authenActivity
					.MessageBox("แจ้งเตือน",
							"เอกสารจำกัดสิทธิ์เฉพาะบุคคลในวงงานรัฐสภาเท่านั้น !!!");
				}
			}
			else{
				Initial.authenActivity.Login(context);
			}
			
		} else {

			// Reached only with no stored username, so the repeated check below fails and Login is
			// shown.
			try {
				
				if (!Initial.SharePref.getStringUsername().equals("")) {

					resp = itemCheck.execute(arrayList.get(0).get("ITEM_ID").toString()).get();
					
					if(resp.trim().equals("false")){
						Initial.booksActivity.BooksPublic(
								arrayList.get(0).get("ITEM_ID").toString(),
								arrayList.get(0).get("BOOK_NAME").toString(),
								arrayList.get(0).get("BOOK_AUTHOR").toString(),
								arrayList.get(0).get("BOOK_YEAR").toString(),
								arrayList.get(0).get("BOOK_IMAGE").toString(),
								arrayList.get(0).get("BOOK_PDF").toString(),
								arrayList.get(0).get("BOOK_SIZE").toString(),"false",
								"null",
								arrayList.get(0).get("BOOK_PDF_NAME").toString());
					}
					else if(!Initial.SharePref.getStringUsername().equals("")){
						
						if(resp.trim().equals("true") && !Initial.SharePref.getStringGroup_Type().equals("g") ){
							Initial.booksActivity.BooksPrivate(
								arrayList.get(0).get("ITEM_ID").toString(),
								arrayList.get(0).get("BOOK_NAME").toString(),
								arrayList.get(0).get("BOOK_AUTHOR").toString(),
								arrayList.get(0).get("BOOK_YEAR").toString(),
								arrayList.get(0).get("BOOK_IMAGE").toString(),
								arrayList.get(0).get("BOOK_PDF").toString(),
								arrayList.get(0).get("BOOK_SIZE").toString(),"true",
								"null",
								arrayList.get(0).get("BOOK_PDF_NAME").toString(),
								arrayList.get(0).get("BOOK_BITSTREAM").toString(),Initial.SharePref.getStringEmail());
						}
						else{
							Initial.authenActivity
							.MessageBox("แจ้งเตือน",
									"เอกสารจำกัดสิทธิ์เฉพาะบุคคลในวงงานรัฐสภาเท่านั้น !!!");
						}
					}
					else{
						Initial.authenActivity.Login(context);
					}
					
				} else {
					Initial.authenActivity.Login(context);
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// A stored username means logged in, so that menu offers logout; otherwise it offers
		// login.
		if (!Initial.SharePref.getStringUsername().equals(""))
			getMenuInflater().inflate(R.menu.all_form_menu_logout, menu);
		else
			getMenuInflater().inflate(R.menu.all_form_menu_login, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_login:
			Initial.authenActivity.Login(context);
			break;

		case R.id.menu_logout:
			Initial.authenActivity.Logout(context);
			break;

		case R.id.menu_home:
			intent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to the MainActivity already on the back stack and finishes the
			// activities above it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			break;

		// Starts the home screen in a new task, which sends the app to the background without
		// finishing this activity.
		case R.id.menu_exit:

			intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts params[0] as "myPoint" to the location endpoint, stores the reply in strResult and
	 * only toggles the progress bar around the request.
	 */
	private class AsyncLocation extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setIndeterminate(true);
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			// The static path and parameter list must be set before GetDataFromMobileAPI is
			// called, because that call reads them.
			Https.pathPHP = "mobileDroid/check_location.php";
			Https.nameValuePairs.add(new BasicNameValuePair("myPoint",
					params[0]));
			strResult = Initial.httpConn.GetDataFromMobileAPI();

			return strResult;
		}

		@Override
		protected void onPostExecute(String _result) {
			super.onPostExecute(_result);

			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.INVISIBLE);
		}

	}
	
	/**
	 * Asks the item_authen endpoint about one item id and returns its "checkout" value; Borrow
	 * reads that value as "false" or "true".
	 */
	private class AsyncItemCheck extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			
			String result = "";
			
			Https.pathPHP = "mobileDroid/item_authen.php";
			Https.nameValuePairs.add(new BasicNameValuePair("id", params[0]));

			strResult = Initial.httpConn.GetDataFromMobileAPI();

			
			try {
				// result stays empty unless "found" is "true". It also stays empty when the JSON
				// cannot be parsed. When several rows come back, the last row's "checkout" wins.
				Initial.jObject = new JSONObject(strResult);

				String found = Initial.jObject.getString("found");
				
				if(found.trim().equals("true")){
					
					Initial.jArray = new JSONArray(Initial.jObject.getString("result"));

					for (int i = 0; i < Initial.jArray.length(); i++) {
						Initial.jsonObject = Initial.jArray.getJSONObject(i);
						result = Initial.jsonObject.getString("checkout");
					}
				}
					
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
		}
	}

	/**
	 * Results leave doInBackground through fields (arrayList, metaList, preview_url, save,
	 * checkout) rather than the return value, which is always null.
	 */
	public	class AsyncItemDetail extends AsyncTask<String, Integer, String> {

		/**
		 * Filled from the reply's top-level "checkout"; onPostExecute shows the read button only
		 * when it is "false".
		 */
		String checkout = "";
		@Override
		protected String doInBackground(String... params) {

			Https.pathPHP = "mobileDroid/item_detail.php";
			Https.nameValuePairs.add(new BasicNameValuePair("id", strItemID));
			Https.nameValuePairs.add(new BasicNameValuePair("handle_id",strHandleID));

			strResult = Initial.httpConn.GetDataFromMobileAPI();

			try {

				Initial.jObject = new JSONObject(strResult);

				String found = Initial.jObject.getString("found");

				if (found.trim().equals("true")) {

					// Both values are read from the top-level object, not from the result rows,
					// and are trimmed before they are compared or forwarded.
					checkout = Initial.jObject.getString("checkout").trim();
					save = Initial.jObject.getString("save").trim();
					ShowMe.log("ITEM_AUTHEN="+checkout);
					
					Initial.jArray = new JSONArray(Initial
							.jObject.getString("result"));

					for (int i = 0; i < Initial.jArray.length(); i++) {

						Initial.jsonObject = Initial.jArray.getJSONObject(i);

						bookUrl = Initial.jsonObject.getString("BOOK_URL")
								+ "/";
						sequence = Initial.jsonObject.getString(
								"BOOK_IMAGE_SEQUENCE");
						try {
							newImageName = URLEncoder.encode(
									Initial.jsonObject.getString("BOOK_IMAGE_NAME"), "UTF-8");
							newPDFName = URLEncoder.encode(
									Initial.jsonObject.getString("BOOK_PDF_NAME"), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						// Names are URL-encoded before joining, e.g. BOOK_URL "base",
						// BOOK_IMAGE_NAME "my cover.jpg" and sequence "s" give "base/my+cover.jpg"
						// followed by "s", and BOOK_PDF_NAME "a b.pdf" gives
						// "base/a+b.pdf?sequence=1".
						newImageUrl = bookUrl + newImageName+ sequence;
						newPDFUrl = bookUrl + newPDFName + "?sequence=1";

						map = new HashMap<String, Object>();
						map.put("ITEM_ID",
								Initial.jsonObject.getString("ITEM_ID"));
						map.put("BOOK_NAME",
								Initial.jsonObject.getString("BOOK_NAME"));
						map.put("BOOK_AUTHOR",
								Initial.jsonObject.getString("BOOK_AUTHOR"));
						map.put("BOOK_YEAR",
								Initial.jsonObject.getString("BOOK_YEAR"));
						map.put("BOOK_IMAGE", newImageUrl);
						map.put("BOOK_PDF", newPDFUrl);
						map.put("BOOK_SIZE",
								Initial.jsonObject.getString("BOOK_SIZE"));
						map.put("BOOK_PDF_NAME", Initial.jsonObject.getString("BOOK_PDF_NAME"));
						map.put("BOOK_BITSTREAM",
								Initial.jsonObject.getString("BOOK_BITSTREAM"));

						preview_url = newPDFUrl;
						arrayList.add(map);
						
					}

					/*************** Metadata ****************/
					JSONArray metaArray = new JSONArray(
							Initial.jObject.getString("metadata"));

					// A new list replaces the old one on each found reply, so metadata rows do not
					// pile up the way arrayList does.
					metaList = new ArrayList<HashMap<String, Object>>();
					
					for (int i = 0; i < metaArray.length(); i++) {
						JSONObject metaObject = metaArray.getJSONObject(i);

						metaMap = new HashMap<String, Object>();

						metaMap.put("METADATA_FIELD_ID",
								metaObject.getString("METADATA_FIELD_ID"));
						metaMap.put("META_FIELD_NAME",
								metaObject.getString("META_FIELD_NAME"));
						metaMap.put("SCOPE_NOTE",
								metaObject.getString("SCOPE_NOTE"));

						ShowMe.log("SCOPE_NOTE=" + metaObject.getString("SCOPE_NOTE"));
						
						metaMap.put("TEXT_VALUE",
								metaObject.getString("TEXT_VALUE"));

						metaList.add(metaMap);
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String _result) {

			mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.INVISIBLE);
			// An item that was not found (or a reply that was not JSON) leaves the page empty.
			if (arrayList.isEmpty())
				return;

			// Load image from url
			imageLoader.DisplayImage(arrayList.get(0).get("BOOK_IMAGE").toString(), imgView);

			txtBookName.setText(arrayList.get(0).get("BOOK_NAME").toString());
			
			txtBookAuthor.setText(arrayList.get(0).get("BOOK_AUTHOR").toString());
			txtBookYear.setText(arrayList.get(0).get("BOOK_YEAR").toString());
			txtBookSize.setText(arrayList.get(0).get("BOOK_SIZE").toString());
			
			// The read button starts out invisible in setElement and is shown only for this value;
			// on any other value it stays hidden.
			if(checkout.equals("false")){
				btnRead.setVisibility(View.VISIBLE);
			}
			
			// A resume loads the detail again: its rows replace the ones shown.
			contentDetail.removeAllViews();
			createMetadata(context, metaList, contentDetail);
		}
	}

}
