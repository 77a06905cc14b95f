/*
 * Shows a community home screen with two rows of recommended items, four community buttons, a
 * search box and a shelf button. onCreateView inflates the layout and wires the buttons, and
 * onResume starts an Async fetch when online and no rows are loaded yet. Async reads two endpoints
 * in turn into its own lists. Its onPostExecute swaps those lists in and builds one row of banners
 * and one row of titled items through createList and setItemDetail. The fetch relies on static
 * state in Initial and Https that onResume rebuilds, and onDestroy cancels any running fetch.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.Ebook.Parliament.ImageLoader.ImageLoader;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;
import app.Ebook.Parliament.Variable.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommunityActivity extends Fragment implements OnClickListener, OnItemClickListener {
	private Intent intent;
	private GridView gridView;
	private EditText editText;
	private ImageView imgSearch,btnShelf;
	/**
	 * This runs before the fragment is attached to an activity; onCreateView and onResume reassign
	 * it from getActivity().
	 */
	private Context context=getActivity();
    private Async async = null;
    private View mView; 
    private ProgressBar mProgressBar;
    private CommAdapter adapter;
    
	private TextView txtTitle;
	/**
	 * Holds the banner rows from the first endpoint; obj_list2 holds the titled rows from the
	 * second. Async replaces both when it finishes, and KillTask sets both to null.
	 */
	private List<HashMap<String,Object>> obj_list = new ArrayList<HashMap<String,Object>>();
	private List<HashMap<String,Object>> obj_list2 = new ArrayList<HashMap<String,Object>>();
	private HashMap<String,Object> map;
    public MainActivity mainActivity;
    public ActionBar actionBar;
    public Context mContext;
    public Toolbar tb;
    private String result = null;
    private LinearLayout rec_container,rec_container2;
    private LinearLayout btnHome, btnCom1, btnCom2, btnCom3, btnCom4;
    
    private static final String comm_id = "COMMUNITY_ID";
    private static final String comm_name = "NAME";
    private static final String comm_image = "IMAGE";
// JSON Node names
    private static final String tag_rec_item_id = "itemid";
    /**
     * Each key names both the JSON field that Async reads and the map key that setItemDetail looks
     * up. bookname is read only from the second endpoint, so only obj_list2 rows carry it.
     */
    private static final String tag_rec_link = "link";
    private static final String tag_rec_imagename = "imagename";
    private static final String tag_rec_bookname = "bookname";

    public CommunityActivity() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		context = getActivity();
		obj_list = new ArrayList<HashMap<String,Object>>();
		obj_list2 = new ArrayList<HashMap<String,Object>>();
		mContext=context;
		// Initial.SharePref is a static shared by the whole app, and onResume replaces it again.
		Initial.SharePref = new PreferenceClass(context);
		mView = inflater.inflate(R.layout.activity_community_new, container, false);
		mProgressBar=mView.findViewById(R.id.progressBar);
		 gridView = mView.findViewById(R.id.gridView1);
		 editText=mView.findViewById(R.id.etxtSearch);

		     
		     // The cast requires the host activity to be a MainActivity; any other host throws
		     // ClassCastException here.
		     mainActivity=(MainActivity) mContext;
 		     actionBar=mainActivity.getSupportActionBar();
 		     
		    actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.head, null));
		    actionBar.setDisplayShowTitleEnabled(false);
			// The second call wins, so the title stays shown, while onResume sets its text to an
			// empty string.
			actionBar.setDisplayShowTitleEnabled(true);
			 imgSearch=mView.findViewById(R.id.imgSearch); 
			   	  imgSearch.setOnClickListener(this);
			   	  
			   	  btnShelf=mView.findViewById(R.id.btnShelf);
			   	  btnShelf.setOnClickListener(this);
		     
	 		     // This must run before onResume, which calls btnHome.setPressed and so needs
	 		     // btnHome already assigned.
	 		     setMenuBar();
		return  mView;
	}



	private void setMenuBar() {
		btnHome = mView.findViewById(R.id.btnHome);
		btnCom1 = mView.findViewById(R.id.btnCom1);
		btnCom2 = mView.findViewById(R.id.btnCom2);
		btnCom3 = mView.findViewById(R.id.btnCom3);
		btnCom4 = mView.findViewById(R.id.btnCom4);
		rec_container = mView.findViewById(R.id.rec_container);
		rec_container2 = mView.findViewById(R.id.rec_container2);
		
		btnHome.setOnClickListener(manageMenu);
		btnCom1.setOnClickListener(manageMenu);
		btnCom2.setOnClickListener(manageMenu);
		btnCom3.setOnClickListener(manageMenu);
		btnCom4.setOnClickListener(manageMenu);
	}
	
	/**
	 * Built when the fragment object is created. It reads the btn fields only at click time, after
	 * setMenuBar has set them.
	 */
	private OnClickListener manageMenu = new OnClickListener() {
		 // Each community's id and name, together with its index "1" to "4", go to
		 // SubCommunityActivity.setValue.
		 String 
		 com1_id="107", 
		 com1_name = "1.เอกสารตามบทบาทอำนาจหน้าที่ของรัฐสภา", 
		 com2_id="126", 
		 com2_name = "2.ผลงานของรัฐสภาและบุคคลในวงงานรัฐสภา", 
		 com3_id="182", 
		 com3_name = "3.สารสนเทศสนับสนุนภารกิจของรัฐสภา", 
		 com4_id="135", 
		 com4_name = "4.กฎหมายที่ประกาศในราชกิจจานุเบกษา";
			
		public void onClick(View v) {
			SubCommunityActivity fragment = new SubCommunityActivity();
		// Compares view identity against the fields that setMenuBar assigned. btnHome stays on
		// this home page; any other view falls through to the fourth community.
		if(v == btnHome) {
			return;
		}else if(v == btnCom1) {
			fragment.setValue(com1_id, "1", com1_name);
		}else if(v == btnCom2) {
			fragment.setValue(com2_id, "2", com2_name);
		}else if(v == btnCom3) {
			fragment.setValue(com3_id, "3", com3_name);
		}else {
			fragment.setValue(com4_id, "4", com4_name);
		}
		// The fragment is added to the back stack under the tag "commu", so Back returns to this
		// screen.
		BenUtils.replaceFragmentWithBackStack(fragment, context, "commu");
		}
};

	@Override
    public void onResume() {
    	Initial.AllowStrictMode();
    	   context=getActivity();
    	   getActivity().setTitle("");
    	   btnHome.setPressed(true);
  		// Rebuilt with the current activity on every resume; Async.doInBackground reads
  		// Initial.httpConn for both requests.
  		Initial.httpConn = new Https(context);
  		Initial.SharePref = new PreferenceClass(context);
  		Initial.authenActivity=new AuthenActivity(context);
 	    setElement();
    	// Requests the onCreateOptionsMenu callback, which clears the menu.
    	setHasOptionsMenu(true);
    	   // When offline, the spinner is stopped, an alert is shown and no fetch starts; any rows
    	   // already shown stay.
    	   if(!Initial.isOnline(context)){
    			mProgressBar.setIndeterminate(false);
    			mProgressBar.setVisibility(View.INVISIBLE);
    			Initial.authenActivity.MessageBox("แจ้งเตือน", "ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");
    			}else{
    				// Fresh lists are made if KillTask left them null, so the isEmpty check below
    				// cannot throw.
    				if(obj_list==null){
    		    		 obj_list = new ArrayList<HashMap<String,Object>>();
    		    		 obj_list2 = new ArrayList<HashMap<String,Object>>();	
    				}
    				
    				// Only the first list is checked, so if the first endpoint returns no items,
    				// every resume fetches both endpoints again, and that fetch's rows replace the
    				// ones shown.
    				if(obj_list.isEmpty()){
	      			 // A new task is made on each fetch, and the field keeps only the latest one
	      			 // so KillTask can cancel it.
	      			 async=new Async();
	      			 async.execute();
    				}
		}
    	   
    	super.onResume();
    }
    
    @Override
    public void onDestroy() {
    	KillTask();
    	super.onDestroy();
    }

    /**
     * Under AsyncTask rules, cancel(true) means onPostExecute is skipped and onCancelled runs
     * instead, so a cancelled fetch builds no rows. doInBackground may still run to its end on its
     * thread.
     */
    private void KillTask() {
        obj_list = null;
        obj_list2 = null;
        map = null;
    	if (async != null) {
    		async.cancel(true);
    		async = null;
    		}

    }

	/**
	 * Appends one row per map without removing existing children, so onPostExecute empties the
	 * parent first. Mode 0 draws banners and mode 1 draws titled items.
	 */
	private void createList(Context context, List<HashMap<String,Object>> objList, LinearLayout parent, int mode) {
            // The parameter context supplies the inflater, while the ImageLoader is built from the
            // fragment's context field.
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // One loader serves every row of this call.
            ImageLoader imageLoader = new ImageLoader(this.context.getApplicationContext(), 500);
        for (int c = 0; c < objList.size(); ++c) {
            View rowView = mInflater.inflate(R.layout.set_community, null);

            final HashMap<String, Object> item = objList.get(c);
            final ViewHolder viewHolder = new ViewHolder();
            setItemDetail(viewHolder, rowView, item, imageLoader, mode);
            rowView.setTag(viewHolder);

            parent.addView(rowView);
            }
        }

	private void setItemDetail(final ViewHolder viewHolder, View rowView,
			final HashMap<String, Object> item, ImageLoader imageLoader, int mode) {
		viewHolder.imgRec = rowView.findViewById(R.id.imgRec);
		viewHolder.txtBookName = rowView.findViewById(R.id.txtTitle);
		// toString needs the key to be present; every map that Async builds has imagename.
		String imageURL = item.get(tag_rec_imagename).toString();
		if(!imageURL.contains("http")){
			imageURL = "https://"+imageURL;
		}
        int screenWidth = 0;
        int screenHeight = 0;
        // Only modes 0 and 1 change the row; any other mode just loads the image with the layout's
        // default size and no title.
        if(mode == 0) {
	        // Banner image: full screen width, a third of the screen height
	        DisplayMetrics metrics = new DisplayMetrics();
     		((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);
     		// For example, on a 1080x1920 screen the banner becomes 1080 wide and 640 high, since
     		// integer division gives 1920/3 = 640.
     		screenHeight=metrics.heightPixels;
     		screenWidth = metrics.widthPixels;
		    
		    viewHolder.imgRec.getLayoutParams().width = screenWidth;
		    viewHolder.imgRec.getLayoutParams().height = screenHeight/3;
		   viewHolder.imgRec.requestLayout();
		    
		    
        }else if(mode ==1){
	        
	        // Mode 1 needs the bookname key, which only second-endpoint rows carry; a mode-1 row
	        // without it throws NullPointerException.
	        viewHolder.txtBookName.setText(item.get(tag_rec_bookname).toString());
	        viewHolder.txtBookName.setVisibility(View.VISIBLE);
        }
		imageLoader.DisplayImage(imageURL, viewHolder.imgRec);
		// Tapping the image opens ItemViewActivity with the row's item id and an empty handle_id.
		viewHolder.imgRec.setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				intent= new Intent(context, ItemViewActivity.class);
				intent.putExtra("ITEM_ID", item.get(tag_rec_item_id).toString());
				intent.putExtra("handle_id", "");
				startActivity(intent);
			}
		});
	}

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // With flags 0 the keyboard is hidden unconditionally; the temporary View has no window
        // token when nothing had focus.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
	
	
	private class CommAdapter extends ArrayAdapter<HashMap<String,Object>> {
		private Context context;
		private int resource, textViewResourceId;
		private List<HashMap<String,Object>> objects;
		private LayoutInflater mInflater;
		private ImageLoader imageLoader; 
		
		public CommAdapter(Context context, int resource, int textViewResourceId,
				List<HashMap<String,Object>> objects) {
			super(context, resource, textViewResourceId, objects);
			this.context = context;
			this.resource = resource;
			this.textViewResourceId = textViewResourceId;
			this.objects = objects;
			this.imageLoader = new ImageLoader(this.context.getApplicationContext());
			mInflater = LayoutInflater.from(context);

		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
        	if(convertView==null)
        	{
        		/* There is no view at this position, we create a new one. */
    			holder = new ViewHolder();
	          	convertView = mInflater.inflate(resource, null);
				holder.imgRec = convertView.findViewById(textViewResourceId); 
             	convertView.setTag(holder);
             	} else {
				holder = (ViewHolder) convertView.getTag();
				}
        		imageLoader.DisplayImage(objects.get(position).get(tag_rec_imagename).toString(), holder.imgRec);
            return convertView;
        }
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		// The shelf opens Contents through replaceFragment, not the back-stack variant that search
		// and the community buttons use.
		case R.id.btnShelf: BenUtils.replaceFragment(new Contents(), mContext);
		 break;
		case R.id.imgSearch: 
			hideKeyboard((Activity) context);
			GoogleSearchActivity fragment = new GoogleSearchActivity();
	        // The search text is passed exactly as typed, including when it is empty.
	        fragment.setValue(editText.getText().toString());
	    	BenUtils.replaceFragmentWithBackStack(fragment, context, "search");
		break;
		}
	}

	private void setElement() {
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item, including any the host activity added, so this screen shows no
		// option items.
		menu.clear();
		}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_exit:
        	// A HOME intent brings up the launcher and moves the app to the background; it does
        	// not end the process.
        	intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            break;
        case R.id.menu_home:
    		BenUtils.replaceFragment(new Contents(), context);
            break;
        case R.id.menu_login:
        	Initial.authenActivity.Login(context);
            break;
        case R.id.menu_logout:
        	Initial.authenActivity.Logout(context);
            break;
		case R.id.imgBack:
			BenUtils.backward(context);
	    	break;
        }
		// super is called for every item, and its result is returned, including for ids handled
		// above.
		return super.onOptionsItemSelected(item);						
}
//------------------- End of ActionBar Menu --------------------

	private class Async extends AsyncTask<String, Integer, String> {
    	String secondResult ="";
    	/**
    	 * This fetch's own rows, so that a fetch still running when the fragment is destroyed or
    	 * its view is made again never adds to the lists the fragment holds.
    	 */
    	List<HashMap<String,Object>> list = new ArrayList<HashMap<String,Object>>();
    	List<HashMap<String,Object>> list2 = new ArrayList<HashMap<String,Object>>();
        protected String doInBackground(String... params) {
        	// Each endpoint is chosen by setting the static Https.pathPHP just before its
        	// GetDataFromMobileAPI call, so the two requests run one after the other.
        	Https.pathPHP = "mobileDroid/recommend_item.php";
        	// The response is written into the fragment's result field from the background thread.
        	result = Initial.httpConn.GetDataFromMobileAPI();  
        	try {
				// If the response is not valid JSON, the JSONException is caught and list stays
				// empty, but the second request still runs.
				Initial.jObject = new JSONObject(result);	
			// Items are read only when "found" is "true" after trimming; any other value leaves
			// list empty.
			if(Initial.jObject.getString("found").trim().equals("true")){
	        	// Getting array of items
			Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
	        	
				// looping through all items
				for(int i = 0; i < Initial.jArray.length(); i++){
					Initial.jsonObject = Initial.jArray.getJSONObject(i);
					// Storing each json item in variable
					// creating new HashMap
					
					HashMap<String,Object> map = new HashMap<String,Object>();		    
					// getString throws when a field is missing. That ends the loop, keeps the
					// items already added and skips the rest.
					map.put(tag_rec_item_id, Initial.jsonObject.getString(tag_rec_item_id));
					map.put(tag_rec_link, Initial.jsonObject.getString(tag_rec_link));
					map.put(tag_rec_imagename, Initial.jsonObject.getString(tag_rec_imagename));

				// adding HashMap to ArrayList
					list.add(map);
				}
			}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			

        	// The second request follows the same steps but also stores bookname, which mode-1
        	// rows display.
        	Https.pathPHP = "mobileDroid/recommend_item2.php";
        	secondResult = Initial.httpConn.GetDataFromMobileAPI();  
        	try {
				Initial.jObject = new JSONObject(secondResult);
			if(Initial.jObject.getString("found").trim().equals("true")){
	        	// Getting array of items
			Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
	        	
				// looping through all items
				for(int i = 0; i < Initial.jArray.length(); i++){
					Initial.jsonObject = Initial.jArray.getJSONObject(i);
					// Storing each json item in variable
					// creating new HashMap
					
					HashMap<String,Object> map = new HashMap<String,Object>();		    
					map.put(tag_rec_item_id, Initial.jsonObject.getString(tag_rec_item_id));
					map.put(tag_rec_link, Initial.jsonObject.getString(tag_rec_link));
					map.put(tag_rec_imagename, Initial.jsonObject.getString(tag_rec_imagename));
					map.put(tag_rec_bookname, Initial.jsonObject.getString(tag_rec_bookname));

				// adding HashMap to ArrayList
					list2.add(map);
				}
			}

			} catch (JSONException e) {
				e.printStackTrace();
			}
             // The return value is unused; onPostExecute reads list and list2 directly.
             return null;
        }
 
        @Override
        protected void onPostExecute(String result) {
	        // Runs on the UI thread, so touching views here is allowed.
	        mProgressBar.setIndeterminate(false);
			mProgressBar.setVisibility(View.INVISIBLE);
			
			// The last fetch to finish is the one shown: its rows replace any shown before.
			obj_list = list;
			obj_list2 = list2;
			// Needed because createList only appends, so without this a repeated fetch would
			// double every row.
			rec_container.removeAllViews();
			rec_container2.removeAllViews();
			createList(mContext, obj_list, rec_container, 0);
			createList(mContext, obj_list2, rec_container2, 1);
        	
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

	}
	
}
