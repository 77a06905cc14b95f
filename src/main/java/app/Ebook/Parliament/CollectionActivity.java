/*
 * Shows the sub-collections of one collection id in a list: a caller sets the id and title with
 * setValue, then onResume either starts the background Async load or, when arrayList already holds
 * rows, binds them straight to the ListView. Each row is a map keyed by the COLLECTION_ID,
 * COLLECTION_NAME and ITEM_COUNT constants, and the shown name carries the item count in brackets.
 * Tapping a row pushes ItemActivity with that row's three values. A bar of five buttons jumps to
 * the community home or to one of four fixed sub-communities. Network, preference and login
 * helpers live in static fields of Initial, which onResume rebuilds on each call.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionActivity extends AutoSetTitleFragment implements AdapterView.OnItemClickListener,View.OnClickListener
{
	private TextView txtTitle;
	private ListView listView;
	
	private ProgressBar mProgressBar;
	
	/**
	 * Both are reassigned from getActivity() in onResume, and the adapter, navigation and menu
	 * calls read them from there.
	 */
	private Context context = getActivity();
    private Activity  activity = getActivity();
    
    /**
     * strCollection_id and strTitle are set only by setValue, so it has to be called before the
     * fragment first resumes; strResult holds the raw response text.
     */
    private String strTitle,strCollection_id,strResult;
	
	private Async mAsync;
	private Context mContext;
	private View mView;
	private HashMap<String, Object> map;
	/**
	 * Rows kept for as long as this instance lives, so a return from the back stack rebuilds the
	 * adapter without a new request.
	 */
	private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();
	
	/**
	 * Each string is both the JSON field name read from a response element and the key of the row
	 * map.
	 */
	private static final String coll_id = "COLLECTION_ID";
	private static final String item_count = "ITEM_COUNT";
	private static final String coll_name = "COLLECTION_NAME";
	private Intent intent;
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContext = getActivity();

        mView = inflater.inflate(R.layout.activity_collection, container, false);

        mProgressBar 	= mView.findViewById(R.id.progressBar1);
        txtTitle 		= mView.findViewById(R.id.txtTitle);
        listView 		= mView.findViewById(R.id.listView1);

        ((MainActivity)mContext).getSupportActionBar()
        	.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.white, null));
        
        // setMenuBar finds its buttons in mView, so it must run after the inflate above.
        setMenuBar();

        return mView;
	}
	
	@Override
    public void onClick(View view) 
    {
        
    }
	
	private LinearLayout 
		btnHome,btnCom1,btnCom2,btnCom3,btnCom4;
	
	private void setMenuBar() 
	{
        btnHome	      	= mView.findViewById(R.id.btnHome);
        
        btnCom1	 	= mView.findViewById(R.id.btnCom1);
        btnCom2	 	= mView.findViewById(R.id.btnCom2);
        btnCom3	 	= mView.findViewById(R.id.btnCom3);
        btnCom4	 	= mView.findViewById(R.id.btnCom4);

        btnHome		.setOnClickListener(manageMenu);
        btnCom1	 	.setOnClickListener(manageMenu);
        btnCom2	 	.setOnClickListener(manageMenu);
        btnCom3	 	.setOnClickListener(manageMenu);
        btnCom4	 	.setOnClickListener(manageMenu);
    }
	 
    /**
     * The home button replaces the current fragment without a back stack entry. The four others
     * each open a SubCommunityActivity under the back stack name "commu".
     */
    private View.OnClickListener manageMenu = new View.OnClickListener() 
    {
        // Fixed collection ids and display names for the four shortcut buttons; the names are
        // passed through unchanged.
        String	com1_id = "107", com1_name = "1.เอกสารตามบทบาทอำนาจหน้าที่ของรัฐสภา",
        		com2_id = "126", com2_name = "2.ผลงานของรัฐสภาและบุคคลในวงงานรัฐสภา",
        		com3_id = "182", com3_name = "3.สารสนเทศสนับสนุนภารกิจของรัฐสภา",
        		com4_id = "135", com4_name = "4.กฎหมายที่ประกาศใน" + 
									      	  "ราชกิจจานุเบกษา";

        @Override
        public void onClick(View view)
        {
        	
        	if		(view == btnHome) 
	        {
        		BenUtils.replaceFragment(new CommunityActivity(), mContext);
	        }
    		else
			{
	        	// Any other view would push a SubCommunityActivity with no values set, but only
	        	// the five bar buttons register this listener.
	        	SubCommunityActivity subCom = new SubCommunityActivity();

	        	if	      (view == btnCom1)
	        	{
	        		subCom.setValue(com1_id, "1", com1_name);
	        	}   				        
	        	else if   (view == btnCom2)
	        	{
	        		subCom.setValue(com2_id, "2", com2_name);
	        	}   				        
	        	else if   (view == btnCom3)
	        	{
	        		subCom.setValue(com3_id, "3", com3_name);
	        	}   				        
	        	else if   (view == btnCom4)
	        	{
	        		subCom.setValue(com4_id, "4", com4_name);
	        	}   				        
	        	
	        	BenUtils.replaceFragmentWithBackStack(subCom, mContext,"commu");    			
	        	
			}
        	
        	
        }
    };
    
	/**
	 * The id is later sent as the "id" request parameter, and the title is shown in txtTitle on
	 * the next onResume.
	 */
	public void setValue(String strCollection_id, String strTitle)
	{
		this.strCollection_id = strCollection_id;
		this.strTitle = strTitle;
    }

    private void setElement()
	{

	}

    @Override
    public void onDestroy()
    {
		// Cancelling first keeps onPostExecute from running, since AsyncTask calls onCancelled
		// instead, so the views of a destroyed fragment are not touched.
		KillTask();
		super.onDestroy();
	}
	
	private void KillTask()
	{
		map = null;
		if(mAsync!=null)
		{
			mAsync.cancel(true);
			mAsync = null;
		}
	}
	
	public class Async extends AsyncTask<String, Integer, String>
    {
		/** This load's rows; a second load started meanwhile does not add to them. */
		private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

		@Override
		protected String doInBackground(String... params)
		{
        	// The request is configured through static Https fields: the endpoint path, plus an
        	// "id" pair added to the shared parameter list; the call itself runs on this
        	// background thread.
        	Https.pathPHP = "mobileDroid/suborcoll_full.php";
        	Https.nameValuePairs.add(new BasicNameValuePair("id", strCollection_id));
			strResult = Initial.httpConn.GetDataFromMobileAPI();
			
	        try
	        {
	        	// A null response leaves rows empty, so the list is bound with nothing in it.
	        	if(strResult!=null)
	        	{
	        		Initial.jObject = new JSONObject(strResult);
	        		
	        		// Only a response whose "type" trims to "collection" is parsed; any other type
	        		// yields no rows. "result" holds the array as a string, so it is parsed a
	        		// second time.
	        		if (Initial.jObject.getString("type").trim().equals("collection"))
		        	{
		               	Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
		               	
		               	for(int i = 0 ; i < Initial.jArray.length() ; i++)
		    	       	{
		    				Initial.jsonObject = Initial.jArray.getJSONObject(i);
	        	        	
		    				map = new HashMap<String, Object>();
	        	        	map.put(coll_id	, Initial.jsonObject.getString(coll_id 	));
	        	        	
	        	        	// The displayed name is built here; for example, ITEM_COUNT "12" and
	        	        	// COLLECTION_NAME "Laws" give "[ 12 ] Laws", which is also what
	        	        	// ItemActivity later receives as the name, while the bare count stays
	        	        	// under ITEM_COUNT.
	        	        	map.put(coll_name, "[ " + Initial.jsonObject.getString(item_count) + " ] " +
	        	        			Initial.jsonObject.getString(coll_name));
	        	        	map.put(item_count, Initial.jsonObject.getString(item_count));
	        	        	rows.add(map);
	    	       	   }
		        	}
	        	}
	        	
		    } 
	        catch (JSONException e)
	        {
		    	// A malformed element stops the loop, but rows added before it stay and are still
		    	// shown.
		    	e.printStackTrace();
		    }
		    
			// The rows travel through the task's list, not through the return value.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			mProgressBar.setIndeterminate(false);
        	mProgressBar.setVisibility(View.INVISIBLE);
        	// After this, a later onResume that finds rows skips the request; an empty result
        	// makes the next resume load again.
        	arrayList = rows;
        	
        	 // Only the display name is bound, into txtNameList of each row layout.
        	 String[] from = new String[] 
                {
                 	coll_name
                 };
                 
             int[] to = new int[] 
                {
                 	R.id.txtNameList
                 };
	        
	         SimpleAdapter adapter = new SimpleAdapter(context, 
	                 arrayList, R.layout.set_frm_menu_list, from, to);
	         
	         listView.setAdapter(adapter);

		}
    }
	
	public void onResume() 
    {
		context = getActivity();
		activity = getActivity();
		mContext = getActivity();
		
		txtTitle.setText(strTitle);
		
		Initial.AllowStrictMode();
		// These static helpers are shared with other screens and are rebuilt with the current
		// context on every resume.
		Initial.httpConn = new Https(context);
		Initial.SharePref = new PreferenceClass(context);
		Initial.authenActivity = new AuthenActivity(context);

		// Needed so that onCreateOptionsMenu below is called for this fragment.
		setHasOptionsMenu(true);
        
        if (Initial.isOnline(context))
    	{
        	if(arrayList.isEmpty())
        	{
        		mAsync = new Async();
            	mAsync.execute();
        	}
        	else
        	{
        		mProgressBar.setIndeterminate(false);
            	mProgressBar.setVisibility(View.INVISIBLE);
            	
            	 String[] from = new String[] 
                        {
                         	coll_name
                         };
                         
                     int[] to = new int[] 
                        {
                         	R.id.txtNameList
                         };
    	        
    	         SimpleAdapter adapter = new SimpleAdapter(this.getActivity(), 
    	            arrayList, R.layout.set_frm_menu_list, from, to);
    	         
    	         listView.setAdapter(adapter);	
        	}
        	
        	
        	// The row listener is attached only on the online path, in both branches.
        	listView.setOnItemClickListener(this);
    	}
        else
    	{
        	// Offline, the list keeps whatever adapter it had and gets no click listener; only an
        	// alert is shown.
        	mProgressBar.setIndeterminate(false);
        	mProgressBar.setVisibility(View.INVISIBLE);
    		
        	Initial.authenActivity.MessageBox("แจ้งเตือน","ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");
    	}
        
        
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		if(arrayList.size()>0)
		{
			ItemActivity newFrag = new ItemActivity();
			
    		// The position indexes arrayList directly, which matches the list because the adapter
    		// was built from this same list.
    		newFrag.setValue(arrayList.get(position).get(coll_id	).toString(),
    						 arrayList.get(position).get(coll_name	).toString(),
    						 arrayList.get(position).get(item_count	).toString());
    		
    		// The back stack name "coll" lets back navigation return here, and the cached rows are
    		// reused then.
    		BenUtils.replaceFragmentWithBackStack(newFrag, context,"coll");
		}
	}
	
	@Override
  	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
  	{
  		// Clearing first keeps items that other fragments added from piling up.
  		menu.clear();
      
      	// The logout menu and a title naming the user appear when a username is stored; otherwise
      	// the login menu is shown.
      	if (!Initial.SharePref.getStringUsername().equals("")) 
      	{
          	inflater.inflate(R.menu.menu_logout, menu);
          	getActivity().setTitle("User : " + Initial.SharePref.getStringUsername());
      	}
      	else
      	{
          	inflater.inflate(R.menu.menu_login, menu);
      	}
  	}

  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) 
  	{
      	switch (item.getItemId()) 
      	{
	      	case R.id.menu_home:
	        	BenUtils.replaceFragment(new Contents(), context);
	        break;
	
	      	case R.id.menu_exit:
	            // Starts the home screen as a new task, so the app goes to the background rather
	            // than finishing.
	            intent = new Intent(Intent.ACTION_MAIN);
	            intent.addCategory(Intent.CATEGORY_HOME);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(intent);
	        break;

	      	case R.id.menu_login:
	    		Initial.authenActivity.Login(context);
	      	break;

	      	case R.id.menu_logout:
	    	    Initial.authenActivity.Logout(context);
	    	break;

	      	case R.id.menu_back:
	        	BenUtils.backward(context);
	        break;
          
      	}

      	// Every id, handled or not, is still passed on to the superclass.
      	return super.onOptionsItemSelected(item);
  	}
}
