/*
 * Shows one level of a community tree from a mobile API as a tappable list. onResume starts a
 * background fetch for the id given to setValue, and onPostExecute turns a "sub community" JSON
 * reply into rows. A tap asks the same endpoint for that row's type, then opens either a new
 * instance of this fragment one level down or a collection view, both on the back stack. A bottom
 * bar opens home or one of four fixed communities, and the strSelect value passed down keeps the
 * matching button pressed. setValue must run before the fragment resumes, since onResume and the
 * fetch read its fields.
 */
package app.Ebook.Parliament;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubCommunityActivity extends AutoSetTitleFragment implements AdapterView.OnItemClickListener
{
    /**
     * context is set again from getActivity() in onResume, and setElement, both adapters, the menu
     * handlers and the navigation calls use it after that point.
     */
    private Context mContext, context = getActivity();
    private Intent intent;
    private Async mAsync;
    private AsyncCheck asyncCheck;
    /**
     * Set by each onCreateView. setMenuBar reads it right after inflation.
     */
    private View mView;
    private TextView txtTitle;
    private ProgressBar mProgressBar;
    private ListView listView;
    private GridView gridView;
    private LinearLayout btnHome, btnCom1, btnCom2, btnCom3, btnCom4;

    /**
     * Keys of each row map; only sub_comm_name is bound by the adapter, so the list shows names
     * while the ids stay in the maps for the click handler.
     */
    private static final String sub_comm_id = "SUB_COMMUNITY_ID";
    private static final String sub_comm_name = "SUB_COMMUNITY_NAME";
    private static final String item_count = "ITEM_COUNT";

    private HashMap<String, Object> map;
    /**
     * Rows of the current level, kept on the instance across view recreation, so returning to this
     * fragment binds them again in onResume instead of fetching.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
    /**
     * strSelect is "1" to "4" for the bottom button to show pressed; strType and strResult here
     * are written only by AsyncCheck.
     */
    private String strComm_id, strSelect, strTitle, strResult, strType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        mView = inflater.inflate(R.layout.activity_collection, container, false);
        mProgressBar = mView.findViewById(R.id.progressBar1);

        // The host must be MainActivity; any other activity makes this cast throw
        // ClassCastException.
        final android.support.v7.app.ActionBar actionBar = ((MainActivity) mContext).getSupportActionBar();
        actionBar.setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.white, null));

        txtTitle = mView.findViewById(R.id.txtTitle);
        listView = mView.findViewById(R.id.listView1);

        listView.setOnItemClickListener(this);

        setMenuBar();

        return mView;
    }

    private void setMenuBar() {
        //menu bar
        btnHome = mView.findViewById(R.id.btnHome);
        btnCom1 = mView.findViewById(R.id.btnCom1);
        btnCom2 = mView.findViewById(R.id.btnCom2);
        btnCom3 = mView.findViewById(R.id.btnCom3);
        btnCom4 = mView.findViewById(R.id.btnCom4);

        //click event
        btnHome.setOnClickListener(manageMenu);
        btnCom1.setOnClickListener(manageMenu);
        btnCom2.setOnClickListener(manageMenu);
        btnCom3.setOnClickListener(manageMenu);
        btnCom4.setOnClickListener(manageMenu);

        // Only the values "1" to "4" press a button; any other value, or null, leaves all four
        // unpressed.
        if(strSelect != null) {
            switch (strSelect) {
                case "1":
                    btnCom1.setPressed(true);
                    break;
                case "2":
                    btnCom2.setPressed(true);
                    break;
                case "3":
                    btnCom3.setPressed(true);
                    break;
                case "4":
                    btnCom4.setPressed(true);
                    break;
            }
        }
    }

    /**
     * Rebuilds the shared helpers held in Initial with the current context; onResume calls it
     * right after refreshing context, so the Https and AuthenActivity used by the tasks and menu
     * handlers belong to this fragment's activity.
     */
    protected void setElement()
    {
        Initial.httpConn = new Https(context);
        Initial.SharePref = new PreferenceClass(context);
        Initial.authenActivity = new AuthenActivity(context);
    }

    /**
     * Called on a new instance before it is placed, e.g. the first bottom button calls
     * setValue("107", "1", name), so that instance fetches id 107 and shows btnCom1 pressed.
     */
    public void setValue(String strId_in, String strSelect_in, String strTitle_in)
    {
        strComm_id = strId_in;
        strSelect = strSelect_in;
        strTitle = strTitle_in;
    }

    @Override
    public void onResume()
    {
        Initial.AllowStrictMode();
        context = getActivity();
        txtTitle.setText(strTitle);
        setElement();
        setHasOptionsMenu(true);

        if(Initial.isOnline(context)) {
            // An empty list means no rows yet (first show, or an earlier reply gave none), so a
            // fetch starts; otherwise the kept rows are bound again with no request and the
            // spinner is hidden at once.
            if (arrayList.isEmpty()) {
                mAsync = new Async();
                // The request runs in the background; onPostExecute fills the list on the main
                // thread once it answers.
                mAsync.execute();
            } else {
                mProgressBar.setIndeterminate(false);
                mProgressBar.setVisibility(View.INVISIBLE);
                String[] from = new String[]{sub_comm_name};
                int[] to = new int[]{R.id.txtNameList};

                SimpleAdapter adapter = new SimpleAdapter(context, arrayList, R.layout.set_frm_menu_list, from, to);
                listView.setAdapter(adapter);
            }
        } else {
            // Offline: the spinner is hidden and a message box is shown; no request starts, so the
            // list keeps whatever rows it had, none on a first show.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            Initial.authenActivity.MessageBox("แจ้งเตือน", "ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");
        }

        super.onResume();
    }

    @Override
    public void onPause()
    { super.onPause(); }

    @Override
    public void onDestroy() {
        // Cancelling both tasks means a pending AsyncTask reports to onCancelled instead of
        // onPostExecute, so no adapter is set on this fragment's list after it is destroyed.
        KillTask();
        super.onDestroy();
    }

    private void KillTask() {
        map = null;
        if (asyncCheck != null) {
            asyncCheck.cancel(true);
            asyncCheck = null;
        }
        if (mAsync != null) {
            mAsync.cancel(true);
            mAsync = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        asyncCheck = new AsyncCheck();
        try {
            // get() waits for doInBackground to finish, so the row's type is known before choosing
            // where to go; an InterruptedException or ExecutionException is only printed and the
            // screen stays as it is.
            String strCheck = asyncCheck.execute(arrayList.get(position).get(sub_comm_id).toString()).get();
            Log.i("check", "" + strCheck);

            // A "sub community" result opens another level of this fragment and passes on
            // strSelect, so the same bottom button stays pressed. Any other type opens the
            // collection view; no type (the reply was not JSON) stays here.
            if(strCheck == null) {
                return;
            } else if(strCheck.equals("sub community")) {
                if(arrayList.size() > 0) {
                    SubCommunityActivity subCom = new SubCommunityActivity();
                    subCom.setValue(arrayList.get(position).get(sub_comm_id).toString(), strSelect, arrayList.get(position).get(sub_comm_name).toString());
                    BenUtils.replaceFragmentWithBackStack(subCom, context, "subcommu");
                }
            } else {
                if(arrayList.size() > 0) {
                    CollectionActivity coll = new CollectionActivity();
                    coll.setValue(arrayList.get(position).get(sub_comm_id).toString(), arrayList.get(position).get(sub_comm_name).toString());
                    BenUtils.replaceFragmentWithBackStack(coll, context, "subcommu");
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the tapped row's id as params[0] and returns the "type" field of the reply, or null
     * when the reply can't be parsed or has no such field.
     */
    private class AsyncCheck extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            Log.i("id", strComm_id);
            // pathPHP and nameValuePairs are static on Https and shared with Async, so the path
            // and id are set just before GetDataFromMobileAPI reads them.
            Https.pathPHP = "mobileDroid/suborcoll_full.php";

            Https.nameValuePairs.add(new BasicNameValuePair("id", params[0]));
            strResult = Initial.httpConn.GetDataFromMobileAPI();
            strType = null;

            try {
                Initial.jObject = new JSONObject(strResult);
                // strType here is the outer field. On a JSON error the method returns null, not
                // the type of an earlier tap.
                strType = Initial.jObject.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return strType;
        }
    }

    /**
     * Fetches the rows for strComm_id; its own strType and strResult hide the outer fields, and
     * parsing waits for onPostExecute, which runs on the main thread where the list may be
     * touched.
     */
    private class Async extends AsyncTask<String, Integer, String> {

        String strType = "", strResult = "";

        @Override
        protected String doInBackground(String... params) {
            Log.i("id", strComm_id);
            Https.pathPHP = "mobileDroid/suborcoll_full.php";
            Https.nameValuePairs.add(new BasicNameValuePair("id", strComm_id));

            strResult = Initial.httpConn.GetDataFromMobileAPI();

            return null;
        }

        /**
         * The spinner is hidden first, so it goes away whatever the reply holds.
         */
        protected void onPostExecute(String result) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);

            try
            {
                Initial.jObject = new JSONObject(strResult);
                strType = Initial.jObject.getString("type");

                // Only "sub community" responses add rows. Any other type, or a parse error,
                // leaves the list unchanged, and the adapter is still set below. The rows of a
                // fetch started by an earlier resume are replaced, not added to.
                if(strType.equals("sub community")) {
                    arrayList.clear();
                    // "result" holds a JSON array written as a string; each element gives one row,
                    // e.g. a three-element array yields three rows in reply order.
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));

                    for (int i = 0; i < Initial.jArray.length(); i++) {
                        Initial.jsonObject = Initial.jArray.getJSONObject(i);
                        map = new HashMap<String, Object>();

                        map.put(sub_comm_id, Initial.jsonObject.getString("SUB_COMMUNITY_ID"));
                        map.put(sub_comm_name, Initial.jsonObject.getString("SUB_COMMUNITY_NAME"));

                        arrayList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String[] from = new String[]{sub_comm_name};
            int[] to = new int[]{R.id.txtNameList};

            // A new adapter is built over the same arrayList each time, and it is set even when
            // the reply added no rows.
            SimpleAdapter adapter = new SimpleAdapter(context, arrayList, R.layout.set_frm_menu_list, from, to);
            listView.setAdapter(adapter);
        }
    }

    /**
     * The four fixed top-level communities, each id paired with its button number and a display
     * name that becomes the new screen's title.
     */
    private View.OnClickListener manageMenu = new View.OnClickListener() {
        String com1_id = "107", com1_name = "1.เอกสารตามบทบาทอำนาจหน้าที่ของรัฐสภา";
        String com2_id = "126", com2_name = "2.ผลงานของรัฐสภาและบุคคลในวงงานรัฐสภา";
        String com3_id = "182", com3_name = "3.สารสนเทศสนับสนุนภารกิจของรัฐสภา";
        String com4_id = "135", com4_name = "4.กฎหมายที่ประกาศในราชกิจจานุเบกษา";

        @Override
        public void onClick(View view) {
            // Home goes through replaceFragment with no tag, while the four community buttons use
            // replaceFragmentWithBackStack with the tag "commu".
            if (view == btnHome) {
                BenUtils.replaceFragment(new CommunityActivity(), context);
            } else {
                SubCommunityActivity subCom = new SubCommunityActivity();

                // Each button gives the new instance its own id, select number and name, so the
                // new screen fetches that community and presses that button.
                if(view == btnCom1)
                    subCom.setValue(com1_id, "1", com1_name);
                else if(view == btnCom2)
                    subCom.setValue(com2_id, "2", com2_name);
                else if(view == btnCom3)
                    subCom.setValue(com3_id, "3", com3_name);
                else if(view == btnCom4)
                    subCom.setValue(com4_id, "4", com4_name);

                BenUtils.replaceFragmentWithBackStack(subCom, context, "commu");
            }
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only one of the two menus; a non-empty stored username counts as
        // signed in, and the activity title then shows that name.
        menu.clear();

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
    public boolean onOptionsItemSelected(MenuItem item) {

        // After each handled case, control still reaches the super call, whose return value is
        // what this method returns.
        switch (item.getItemId())
        {
            case R.id.menu_home:
                BenUtils.replaceFragment(new Contents(), context);
                break;
            case R.id.menu_back:
                BenUtils.backward(getActivity());
                break;
            case R.id.menu_login:
                Initial.authenActivity.Login(context);
                break;
            case R.id.menu_logout:
                Initial.authenActivity.Logout(context);
                break;
            case R.id.menu_exit:
                // Exit starts the home screen in a new task, which sends the app to the background
                // without finishing this activity.
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
