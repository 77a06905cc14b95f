/*
 * Shows the items of one collection as a numbered, pageable list and lets the user re-sort it,
 * open an item, or check whether it may be borrowed. Every request sets a path and name/value
 * pairs on static Https fields and calls Initial.httpConn.GetDataFromMobileAPI on a background
 * AsyncTask, and the JSON reply is parsed through the shared Initial.jObject, jArray and
 * jsonObject fields. setValue has to be called before the fragment resumes, because onResume shows
 * collection_name and parses collection_count. onResume binds the views and starts AsyncItem for
 * page one, and load-more then runs AsyncItemCurrent or AsyncSearchItemCurrent to append further
 * pages to arrayList, which backs the ListView. The sort dialog clears the list and reloads from
 * page one with the chosen sort number, and dialog_menu sends a row's fields through
 * AsyncItemCheck to BooksPublic or BooksPrivate.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.Ebook.Parliament.Adapter.ListViewAdapter;
import app.Ebook.Parliament.CustomViews.Custom_ListView;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemActivity extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, Custom_ListView.OnLoadMoreListener {

    private final static String coll_id = "COLLECTION_ID";
    private final static String coll_name = "COLLECTION_NAME";
    private final static String item_count = "ITEM_COUNT";
    /**
     * Set only through setValue, and sent as the id parameter of every list and search request in
     * this class.
     */
    private String collection_id;
    private String collection_name;
    /**
     * Held as text and parsed with Integer.valueOf at each comparison, so it must contain a
     * decimal integer before onResume or onLoadMore runs; a count of 100 or more turns on
     * load-more.
     */
    private String collection_count;
    private AsyncItem asyncItem;
    private AsyncItemCheck itemCheck;
    private AsyncItemCurrent asyncItemCurrent;
    private ProgressBar mProgressBar;
    private TextView txtTitle;
    private Activity activity;
    private Custom_ListView listView;
    private ListViewAdapter adapter;
    /**
     * Scratch row shared by the parsing loops: each JSON result is given a new HashMap here, which
     * is then filled and added to a list.
     */
    private HashMap<String, Object> map;
    private Context context;
    /**
     * Page last requested for the plain list. It starts at 1 because AsyncItem always asks for
     * page one, and each load-more raises it before sending.
     */
    private int page = 1;
    /**
     * Page counter for keyword search, set back to 0 when a new search starts.
     */
    private int searchPage = 0;
    /**
     * Running row number stored as LIST_NUMBER. It is reset together with page when the sort
     * dialog reloads, so rows count 1, 2, 3 across every loaded page.
     */
    private int number = 0;
    private int searchNumber = 0;
    /**
     * Rows that back the ListView. Each row maps ITEM_ID, BOOK_NAME, BOOK_AUTHOR, BOOK_YEAR,
     * BOOK_IMAGE, BOOK_PDF, BOOK_SIZE, LIST_NUMBER, BOOK_PDF_NAME and BOOK_BITSTREAM. The field
     * outlives the view, so loaded pages are still here when the view is rebuilt.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<>();
    /**
     * Filled by Initial.locationActivity.getLocation; only the lat and lng of its first entry are
     * read.
     */
    private List<HashMap<String, Object>> arrayListLocation = new ArrayList<>();
    private String bookUrl;
    private String sequence;
    private String newImageName;
    private String newImageUrl;
    private String newPDFName;
    private String newPDFUrl;
    private Intent intent;
    private Dialog dialog;
    /**
     * Raw JSON text of the location check, parsed right after the task returns.
     */
    private String result;
    private Context mContext;
    private EditText editText;
    /**
     * Most recent raw API reply, shared by all the tasks. AsyncItemCheck reads it back in
     * onPostExecute instead of taking the task's return value.
     */
    private String strResult;
    private String strTitle;
    /**
     * The sort dialog and its views are built again each time showDialogSort runs. btn1 to btn4
     * are the tappable option rows and rd1 to rd4 the radio images that match them.
     */
    Dialog sortDialog;
    LinearLayout btn1;
    LinearLayout btn2;
    LinearLayout btn3;
    LinearLayout btn4;
    ImageView rd1;
    ImageView rd2;
    ImageView rd3;
    ImageView rd4;
    TextView btnCancel;
    TextView btnOk;

    private LinearLayout btnHome, btnCom1, btnCom2, btnCom3, btnCom4;
    /**
     * Each onCreateView replaces it with the newly inflated view.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cast to MainActivity two lines below, so the fragment must be hosted by
        // MainActivity or that cast throws ClassCastException.
        mContext = getActivity();
        mView = inflater.inflate(R.layout.item, container, false);
        ((MainActivity) mContext).getSupportActionBar().setBackgroundDrawable(
                ResourcesCompat.getDrawable(getResources(), R.color.white, null));
        // Has to follow the inflate call, because setMenuBar looks the buttons up in mView.
        setMenuBar();
        return mView;
    }

    /**
     * Connects all five bottom-menu entries to the single manageMenu listener, which tells them
     * apart by view identity.
     */
    private void setMenuBar() {
        btnHome = mView.findViewById(R.id.btnHome);
        btnCom1 = mView.findViewById(R.id.btnCom1);
        btnCom2 = mView.findViewById(R.id.btnCom2);
        btnCom3 = mView.findViewById(R.id.btnCom3);
        btnCom4 = mView.findViewById(R.id.btnCom4);
        btnHome.setOnClickListener(manageMenu);
        btnCom1.setOnClickListener(manageMenu);
        btnCom2.setOnClickListener(manageMenu);
        btnCom3.setOnClickListener(manageMenu);
        btnCom4.setOnClickListener(manageMenu);
    }

    /**
     * Home replaces this screen with CommunityActivity. Each numbered entry opens a
     * SubCommunityActivity given a fixed id, its position as text and a title, and it goes through
     * the back-stack variant of replaceFragment with the tag "item".
     */
    private View.OnClickListener manageMenu = new View.OnClickListener() {

        // Fixed ids passed to SubCommunityActivity; each one pairs with the name of the same
        // number below.
        String com1_id = "107";
        String com2_id = "126";
        String com3_id = "182";
        String com4_id = "135";

        String com1_name = "1.เอกสารตามบทบาทอำนาจหน้าที่ของรัฐสภา";
        String com2_name = "2.ผลงานของรัฐสภาและบุคคลในวงงานรัฐสภา";
        String com3_name = "3.สารสนเทศสนับสนุนภารกิจของรัฐสภา";
        String com4_name = "4.กฎหมายที่ประกาศในราชกิจจานุเบกษา";

        @Override
        public void onClick(View v) {

            if (v == btnHome) {

                BenUtils.replaceFragment(new CommunityActivity(), mContext);
            } else {

                // Only the five menu views use this listener, so past Home exactly one of the four
                // branches below sets the fragment's values.
                SubCommunityActivity fragment = new SubCommunityActivity();
                if (v == btnCom1) {

                    fragment.setValue(com1_id, "1", com1_name);
                } else if (v == btnCom2) {

                    fragment.setValue(com2_id, "2", com2_name);
                } else if (v == btnCom3) {

                    fragment.setValue(com3_id, "3", com3_name);
                } else if (v == btnCom4) {

                    fragment.setValue(com4_id, "4", com4_name);
                }
                BenUtils.replaceFragmentWithBackStack(fragment, mContext, "item");
            }
        }
    };

    /**
     * Builds a new untitled dialog from sort_dialog each time it is shown, binds its four option
     * rows and two buttons to the fields, marks the current sortType, and sends every tap to
     * dialogClick.
     */
    private void showDialogSort(Context context) {

        sortDialog = new Dialog(context);
        sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sortDialog.setContentView(R.layout.sort_dialog);
        BenUtils.setDialogBGTransparent(sortDialog);

        btn1 = sortDialog.findViewById(R.id.btn1);
        btn2 = sortDialog.findViewById(R.id.btn2);
        btn3 = sortDialog.findViewById(R.id.btn3);
        btn4 = sortDialog.findViewById(R.id.btn4);

        rd1 = sortDialog.findViewById(R.id.radio1);
        rd2 = sortDialog.findViewById(R.id.radio2);
        rd3 = sortDialog.findViewById(R.id.radio3);
        rd4 = sortDialog.findViewById(R.id.radio4);

        btnCancel = sortDialog.findViewById(R.id.btnCancel);
        btnOk = sortDialog.findViewById(R.id.btnOk);

        // The radios reflect the current sortType. Any value other than 1, 2 or 3 shows the
        // fourth option as selected.
        if (sortType == 1) {
            btn1active();
        } else if (sortType == 2) {
            btn2active();
        } else if (sortType == 3) {
            btn3active();
        } else {
            btn4active();
        }

        btn1.setOnClickListener(dialogClick);
        btn2.setOnClickListener(dialogClick);
        btn3.setOnClickListener(dialogClick);
        btn4.setOnClickListener(dialogClick);
        btnCancel.setOnClickListener(dialogClick);
        btnOk.setOnClickListener(dialogClick);

        sortDialog.show();
    }

    /**
     * Sort number sent as the API's sort parameter; 1 on first use, and afterwards the last option
     * tapped in the dialog.
     */
    int sortType = 1;
    private View.OnClickListener dialogClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            // sortType changes as soon as an option is tapped. Cancel dismisses without restoring
            // it, so the next dialog opens on the last tapped option.
            if (view == btn1) {

                sortType = 1;
                btn1active();
            } else if (view == btn2) {

                sortType = 2;
                btn2active();
            } else if (view == btn3) {

                sortType = 3;
                btn3active();
            } else if (view == btn4) {

                sortType = 4;
                btn4active();
            } else if (view == btnOk) {

                ShowMe.log("SORT TYPE=" + sortType);
                // OK clears the rows and sets page to 1 and number to 0 before reloading, so
                // numbering restarts at 1 and the next load-more asks for page 2.
                arrayList.clear();
                page = 1;
                number = 0;
                // The ListView shows nothing until AsyncItem.onPostExecute attaches a new adapter
                // over the reloaded rows.
                listView.setAdapter(null);
                asyncItem = new AsyncItem();
                // The sort number is passed as text; for example 4 becomes "4". AsyncItem keeps it
                // in sort_type so later load-more pages use the same sort.
                asyncItem.execute(sortType + "");
                sortDialog.dismiss();
            } else {

                // Only btnCancel gets here, so closing the dialog this way leaves the loaded list
                // unchanged.
                sortDialog.dismiss();
            }
        }
    };

    /**
     * Marks option 1 as chosen: its radio shows ic_radio_blue and the other three ic_radio_off.
     * Its row is disabled, so tapping the chosen option again does nothing, while the other rows
     * stay tappable.
     */
    private void btn1active() {

        rd1.setImageResource(R.drawable.ic_radio_blue);
        rd2.setImageResource(R.drawable.ic_radio_off);
        rd3.setImageResource(R.drawable.ic_radio_off);
        rd4.setImageResource(R.drawable.ic_radio_off);
        btn1.setEnabled(false);
        btn2.setEnabled(true);
        btn3.setEnabled(true);
        btn4.setEnabled(true);
    }

    /**
     * Same pattern as btn1active, with option 2 chosen and its row disabled.
     */
    private void btn2active() {

        rd1.setImageResource(R.drawable.ic_radio_off);
        rd2.setImageResource(R.drawable.ic_radio_blue);
        rd3.setImageResource(R.drawable.ic_radio_off);
        rd4.setImageResource(R.drawable.ic_radio_off);
        btn1.setEnabled(true);
        btn2.setEnabled(false);
        btn3.setEnabled(true);
        btn4.setEnabled(true);
    }

    /**
     * Same pattern as btn1active, with option 3 chosen and its row disabled.
     */
    private void btn3active() {

        rd1.setImageResource(R.drawable.ic_radio_off);
        rd2.setImageResource(R.drawable.ic_radio_off);
        rd3.setImageResource(R.drawable.ic_radio_blue);
        rd4.setImageResource(R.drawable.ic_radio_off);
        btn1.setEnabled(true);
        btn2.setEnabled(true);
        btn3.setEnabled(false);
        btn4.setEnabled(true);
    }

    /**
     * Same pattern as btn1active, with option 4 chosen and its row disabled; it also covers any
     * sortType outside 1 to 3.
     */
    private void btn4active() {

        rd1.setImageResource(R.drawable.ic_radio_off);
        rd2.setImageResource(R.drawable.ic_radio_off);
        rd3.setImageResource(R.drawable.ic_radio_off);
        rd4.setImageResource(R.drawable.ic_radio_blue);
        btn1.setEnabled(true);
        btn2.setEnabled(true);
        btn3.setEnabled(true);
        btn4.setEnabled(false);
    }

    /**
     * No view in this class has the fragment itself as its click listener. Clicks go to
     * manageMenu, dialogClick and the sort button's own listener.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Binds the progress bar, title and list from mView and puts new helper objects into the
     * static Initial fields. It runs on every onResume after context is set there, so each resume
     * replaces those shared helpers.
     */
    protected void setElement() {

        mProgressBar = mView.findViewById(R.id.progressBar1);
        txtTitle = mView.findViewById(R.id.txtTitle);
        listView = mView.findViewById(R.id.listView1);
        ImageButton btnSort = mView.findViewById(R.id.btnSort);

        btnSort.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                showDialogSort(getActivity());
            }
        });

        // Uses context, which onResume assigns just before it calls this method.
        Initial.httpConn = new Https(context);
        Initial.SharePref = new PreferenceClass(context);
        Initial.authenActivity = new AuthenActivity(context);
        Initial.booksActivity = new BooksActivity(context);
        Initial.locationActivity = new LocationActivity();
    }

    /**
     * Must be called before the fragment resumes: onResume writes collection_name to the title and
     * parses collection_count, so a null or non-numeric count fails there.
     */
    public void setValue(String collection_id, String collection_name, String collection_count) {

        this.collection_id = collection_id;
        this.collection_name = collection_name;
        this.collection_count = collection_count;
    }

    @Override
    public void onResume() {
        super.onResume();
        Initial.AllowStrictMode();
        context = getActivity();
        activity = getActivity();
        setElement();

        txtTitle.setText(collection_name);
        Initial.SharePref = new PreferenceClass(context);
        Initial.authenActivity = new AuthenActivity(context);

        // Lets onCreateOptionsMenu build the login or logout menu for this screen.
        setHasOptionsMenu(true);
        if (Initial.isOnline(context)) {

            // The list is only fetched when empty, so returning from ItemViewActivity keeps the
            // pages already loaded and the scroll state. A view made again (back from another
            // page) is given those rows.
            if (arrayList.isEmpty()) {

                asyncItem = new AsyncItem();
                asyncItem.execute("1");

                // Load-more is hooked only for collections of 100 or more. For example, a count of
                // "250" sets the listener, and "40" leaves the single page AsyncItem returns.
                if (Integer.valueOf(collection_count) >= 100) {
                    if (arrayList.size() <= Integer.valueOf(collection_count)) {
                        listView.setOnLoadMoreListener(this);
                    } else {
                        listView.onLoadMoreComplete();
                    }
                }
            } else if (listView.getAdapter() == null) {
                adapter = new ListViewAdapter(activity, arrayList);
                listView.setAdapter(adapter);
                if (Integer.valueOf(collection_count) >= 100) {
                    listView.setOnLoadMoreListener(this);
                }
            }
            // Set on every online resume, including when the rows were already on screen.
            listView.setOnItemClickListener(this);
        } else {
            // When offline, the spinner is stopped and hidden, nothing is fetched and no list
            // listeners are set; a warning box is shown instead.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            Initial.authenActivity.MessageBox("แจ้งเตือน", "ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");
        }
    }

    /**
     * Orders rows by BOOK_NAME descending, because v2 is compared with v1, so "B" comes before
     * "A". String.compareTo compares UTF-16 code units, not locale collation, and a row without
     * BOOK_NAME throws NullPointerException.
     */
    public class HashMapTitleDESCComparator implements Comparator<HashMap<String, Object>> {

        @Override
        public int compare(HashMap<String, Object> v1, HashMap<String, Object> v2) {

            return v2.get("BOOK_NAME").toString().compareTo(v1.get("BOOK_NAME").toString());
        }
    }

    /**
     * Same as the descending title comparator with the operands swapped, so "A" comes before "B".
     */
    public class HashMapTitleASCComparator implements Comparator<HashMap<String, Object>> {

        @Override
        public int compare(HashMap<String, Object> v1, HashMap<String, Object> v2) {

            return v1.get("BOOK_NAME").toString().compareTo(v2.get("BOOK_NAME").toString());
        }
    }

    /**
     * Compares BOOK_YEAR as text, not as a number, so years of equal length sort numerically,
     * newest first.
     */
    public class HashMapDateDESCComparator implements Comparator<HashMap<String, Object>> {

        @Override
        public int compare(HashMap<String, Object> v1, HashMap<String, Object> v2) {

            return v2.get("BOOK_YEAR").toString().compareTo(v1.get("BOOK_YEAR").toString());
        }
    }

    /**
     * Ascending text order of BOOK_YEAR. Because the comparison is on strings, "2000" sorts before
     * "999".
     */
    public class HashMapDateASCComparator implements Comparator<HashMap<String, Object>> {

        @Override
        public int compare(HashMap<String, Object> v1, HashMap<String, Object> v2) {

            return v1.get("BOOK_YEAR").toString().compareTo(v2.get("BOOK_YEAR").toString());
        }
    }

    /**
     * Cancels the first-page and load-more tasks so that their onPostExecute, which uses listView
     * and mProgressBar, does not run after the fragment is destroyed; a cancelled AsyncTask calls
     * onCancelled instead.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (asyncItem != null) {
            asyncItem.cancel(true);
            asyncItem = null;
        }
        if (asyncItemCurrent != null) {
            asyncItemCurrent.cancel(true);
            asyncItemCurrent = null;
        }
    }

    /**
     * position is used directly as the index into arrayList. The size check means a tap on an
     * empty list does nothing, and handle_id is always sent empty.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        if (arrayList.size() > 0) {
            intent = new Intent(context, ItemViewActivity.class);
            intent.putExtra("ITEM_ID", arrayList.get(position).get("ITEM_ID").toString()); // := id
            intent.putExtra("handle_id", ""); // := handle_id
            startActivity(intent);
        }
    }

    @Override
    public void onLoadMore() {
        // no search field bound: page the plain collection list
        if (editText == null || editText.getText().toString().trim().equals("")) {
            if (arrayList.size() <= Integer.valueOf(collection_count)) {
                // The next page uses the sort stored on the last AsyncItem, so pages after a
                // re-sort follow the new order.
                asyncItemCurrent = new AsyncItemCurrent();
                asyncItemCurrent.execute(asyncItem.sort_type);
            } else {
                listView.stateRemove();
            }
        } else {
            if (arrayList.size() <= Integer.valueOf(collection_count)) {
                // The untrimmed text is sent as the keyword, although the emptiness test above
                // uses the trimmed text.
                new AsyncSearchItemCurrent().execute(editText.getText().toString());
            } else {
                listView.stateRemove();
            }
        }
    }

    /**
     * Loads page one of the collection with the sort number given as its only parameter, appends
     * each result to arrayList, and then attaches a new adapter. It does not clear arrayList
     * itself: onResume runs it only when the list is empty, and the sort dialog clears the list
     * first.
     */
    private class AsyncItem extends AsyncTask<String, Integer, String> {

        /**
         * Kept after the run so onLoadMore can ask for later pages with the same sort.
         */
        String sort_type = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner stays visible until onPostExecute hides it.
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // Exactly one parameter, the sort number, is expected; with none, params[0] throws.
            sort_type = params[0];

            // sent to API
            Https.pathPHP = "mobileDroid/coll2item.php";
            // Path and parameters go on static Https fields before GetDataFromMobileAPI is called,
            // so they must be set first. The request asks for id, page 1 and sort.
            Https.nameValuePairs.add(new BasicNameValuePair("id", collection_id)); // collection id
            Https.nameValuePairs.add(new BasicNameValuePair("page", "1")); // page number
            Https.nameValuePairs.add(new BasicNameValuePair("sort", sort_type)); // sort number

            // rev from API
            strResult = Initial.httpConn.GetDataFromMobileAPI();

            // analyze
            try {
                // The reply must be a JSON object whose found field reads true after trimming. Any
                // other value adds nothing, and a JSONException ends the loop after printing,
                // keeping the rows already added.
                Initial.jObject = new JSONObject(strResult);
                if (Initial.jObject.getString("found").trim().equals("true")) {
                    // result arrives as text, so it is parsed again as a JSONArray.
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
                    for (int i = 0; i < Initial.jArray.length(); i++) {
                        Initial.jsonObject = Initial.jArray.getJSONObject(i);

                        // For example, BOOK_IMAGE_NAME "a b.jpg" is encoded to "a+b.jpg", so
                        // BOOK_IMAGE becomes BOOK_URL + "/a+b.jpg" followed by
                        // BOOK_IMAGE_SEQUENCE, and BOOK_PDF ends in the encoded PDF name plus
                        // "?sequence=1".
                        bookUrl = Initial.jsonObject.getString("BOOK_URL") + "/";
                        sequence = Initial.jsonObject.getString("BOOK_IMAGE_SEQUENCE");

                        try {
                            newImageName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_IMAGE_NAME"), "UTF-8");
                            newPDFName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_PDF_NAME"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        newImageUrl = bookUrl + newImageName + sequence;
                        newPDFUrl = bookUrl + newPDFName + "?sequence=1";

                        map = new HashMap<>();
                        map.put("ITEM_ID", Initial.jsonObject.getString("ITEM_ID"));
                        map.put("BOOK_NAME", Initial.jsonObject.getString("BOOK_NAME"));
                        map.put("BOOK_AUTHOR", Initial.jsonObject.getString("BOOK_AUTHOR"));
                        map.put("BOOK_YEAR", Initial.jsonObject.getString("BOOK_YEAR"));
                        map.put("BOOK_IMAGE", newImageUrl);
                        map.put("BOOK_PDF", newPDFUrl);
                        map.put("BOOK_SIZE", Initial.jsonObject.getString("BOOK_SIZE"));
                        // number is pre-incremented, so the first row of a fresh list gets 1 and
                        // numbering continues across pages.
                        map.put("LIST_NUMBER", ++number);
                        map.put("BOOK_PDF_NAME", Initial.jsonObject.getString("BOOK_PDF_NAME"));
                        map.put("BOOK_BITSTREAM", Initial.jsonObject.getString("BOOK_BITSTREAM"));
                        arrayList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after doInBackground finishes, hides the spinner, and
            // replaces any previous adapter with one over arrayList.
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            adapter = new ListViewAdapter(activity, arrayList);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Fetches the next page of the plain list with the given sort into its own rows. On the main
     * thread it appends them to arrayList, rebuilds the adapter and scrolls back to where the user
     * was.
     */
    private class AsyncItemCurrent extends AsyncTask<String, Integer, String> {
        String sort_type = "";
        /** This page's rows; the list the ListView shows grows by them on the main thread only. */
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            // page is a fragment field: it advances once per load-more call and goes back to 1 when
            // the sort dialog reloads the list. The sort is the one the list was loaded with.
            page++;
            // The sort passed in is the sort_type of the last AsyncItem, so every page of one
            // listing uses the same order.
            sort_type = params[0];

            // sent to API
            Https.pathPHP = "mobileDroid/coll2item.php";
            Https.nameValuePairs.add(new BasicNameValuePair("id", collection_id)); // collection id
            // After page one, the first load-more sends page=2 and the next page=3.
            Https.nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page))); // page number
            Https.nameValuePairs.add(new BasicNameValuePair("sort", sort_type)); // sort number

            // rev from API
            strResult = Initial.httpConn.GetDataFromMobileAPI();

            // analyze
            try {
                Initial.jObject = new JSONObject(strResult);
                // A found other than true adds no rows, but onPostExecute still ends the load-more
                // state and rebuilds the adapter.
                if (Initial.jObject.getString("found").trim().equals("true")) {
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
                    for (int i = 0; i < Initial.jArray.length(); i++) {
                        Initial.jsonObject = Initial.jArray.getJSONObject(i);

                        bookUrl = Initial.jsonObject.getString("BOOK_URL") + "/";
                        sequence = Initial.jsonObject.getString("BOOK_IMAGE_SEQUENCE");

                        try {
                            newImageName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_IMAGE_NAME"), "UTF-8");
                            newPDFName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_PDF_NAME"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        newImageUrl = bookUrl + newImageName + sequence;
                        newPDFUrl = bookUrl + newPDFName + "?sequence=1";

                        map = new HashMap<>();
                        map.put("ITEM_ID", Initial.jsonObject.getString("ITEM_ID"));
                        map.put("BOOK_NAME", Initial.jsonObject.getString("BOOK_NAME"));
                        map.put("BOOK_AUTHOR", Initial.jsonObject.getString("BOOK_AUTHOR"));
                        map.put("BOOK_YEAR", Initial.jsonObject.getString("BOOK_YEAR"));
                        map.put("BOOK_IMAGE", newImageUrl);
                        map.put("BOOK_PDF", newPDFUrl);
                        map.put("BOOK_SIZE", Initial.jsonObject.getString("BOOK_SIZE"));
                        // Numbering continues from the previous page: after rows numbered 1 to 20,
                        // this page starts at 21.
                        map.put("LIST_NUMBER", ++number);
                        map.put("BOOK_PDF_NAME", Initial.jsonObject.getString("BOOK_PDF_NAME"));
                        map.put("BOOK_BITSTREAM", Initial.jsonObject.getString("BOOK_BITSTREAM"));
                        rows.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            arrayList.addAll(rows);
            // The last visible position is read before the new adapter is set and restored with
            // setSelection after it, so the list stays near the point where load-more began.
            int index = listView.getLastVisiblePosition();
            adapter = new ListViewAdapter(activity, arrayList);
            listView.setAdapter(adapter);
            listView.onLoadMoreComplete();
            listView.setSelection(index);
        }
    }

    /**
     * Clears whatever the activity added. If a username is stored, it shows the logout menu and
     * sets the title to that username; if the stored username is empty, it shows the login menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.clear();
        if (!Initial.SharePref.getStringUsername().equals("")) {
            inflater.inflate(R.menu.menu_logout, menu);
            getActivity().setTitle("User : " + Initial.SharePref.getStringUsername());
        } else {
            inflater.inflate(R.menu.menu_login, menu);
        }
    }

    /**
     * Exit sends a new-task HOME intent instead of finishing the activity. Every branch, handled
     * or not, returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_exit:
                intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case R.id.menu_back:
                BenUtils.backward(context);
                break;
            case R.id.menu_home:
                BenUtils.replaceFragment(new Contents(), context);
                break;
            case R.id.menu_logout:
                Initial.authenActivity.Logout(context);
                break;
            case R.id.menu_login:
                Initial.authenActivity.Login(context);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers three actions for one row: select checks borrowing rights, view opens
     * ItemViewActivity, and the dismiss button closes the dialog. The row's nine fields are copied
     * into arr_string in the fixed order that AsyncItemCheck relies on.
     */
    private void dialog_menu(final HashMap<String, Object> map) {

        dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(R.layout.activity_dialog_menu);

        TextView txtSelect = dialog.findViewById(R.id.txtSelect);
        TextView txtView = dialog.findViewById(R.id.txtView);
        Button button = dialog.findViewById(R.id.btnDismiss);

        // The index order matters. AsyncItemCheck sends index 0 as the item id and passes indexes
        // 0 to 7, plus 8 for private books, to BooksPublic or BooksPrivate. A missing key throws
        // NullPointerException while the dialog is being built.
        final String[] arr_string = {
                map.get("ITEM_ID").toString(), // 0
                map.get("BOOK_NAME").toString(), // 1
                map.get("BOOK_AUTHOR").toString(), // 2
                map.get("BOOK_YEAR").toString(), // 3
                map.get("BOOK_IMAGE").toString(), // 4
                map.get("BOOK_PDF").toString(), // 5
                map.get("BOOK_SIZE").toString(), // 6
                map.get("BOOK_PDF_NAME").toString(), // 7
                map.get("BOOK_BITSTREAM").toString() // 8
        };

        txtSelect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A new task is created on each tap because an AsyncTask can be executed only
                // once.
                itemCheck = new AsyncItemCheck();
                if (!Initial.SharePref.getStringUsername().equals("")) {
                    itemCheck.array_str = arr_string;
                    // All nine strings are passed, but doInBackground sends only params[0], the
                    // item id.
                    itemCheck.execute(arr_string);

                } else {
                    // No Username == Location
                    arrayListLocation = Initial.locationActivity.getLocation(context);
                    // Only the first location entry is used, and an empty list throws
                    // IndexOutOfBoundsException here. myPoint is lat and lng joined by a comma,
                    // for example "1.5,2.5".
                    String myPoint = arrayListLocation.get(0).get("lat").toString() + "," +
                            arrayListLocation.get(0).get("lng").toString();
                    Log.i("arrayListLocation", "" + myPoint);
                    try {
                        // get() waits for the location task's reply so it can be parsed here. A
                        // found of true lets the item check run as it does for a logged-in user;
                        // any other value opens the login.
                        result = new AsyncLocation().execute(myPoint).get();
                        Initial.jObject = new JSONObject(result);
                        if (Initial.jObject.getString("found").trim().equals("true")) {
                            itemCheck.array_str = arr_string;
                            itemCheck.execute(arr_string);
                        } else {
                            Initial.authenActivity.Login(context);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Same navigation as onItemClick, but for the row given to this dialog.
        txtView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                intent = new Intent(context, ItemViewActivity.class);
                intent.putExtra("ITEM_ID", map.get("ITEM_ID").toString()); // := id
                intent.putExtra("handle_id", ""); // := handle_id
                startActivity(intent);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts myPoint to check_location.php and returns the raw reply, which is also stored in
     * strResult; the caller does the parsing.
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
            // sent to API
            Https.pathPHP = "mobileDroid/check_location.php";
            Https.nameValuePairs.add(new BasicNameValuePair("myPoint", params[0])); // myPoint

            strResult = Initial.httpConn.GetDataFromMobileAPI();
            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a keyword search: it puts a new empty list in arrayList, resets the search counters,
     * loads page one of the results with rows numbered from 1 by searchNumber, and then attaches a
     * new adapter.
     */
    private class AsyncSearchItem extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            arrayList = new ArrayList<>();
            searchPage = 0;
            searchNumber = 0;

            // sent to API
            Https.pathPHP = "mobileDroid/search_item.php";
            Https.nameValuePairs.add(new BasicNameValuePair("id", collection_id)); // id
            // searchPage is reset to 0 and pre-incremented, so a new search always asks for page 1.
            // AsyncSearchItemCurrent then continues from page 2.
            Https.nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(++searchPage))); // searchPage
            Https.nameValuePairs.add(new BasicNameValuePair("key", params[0])); // keyword

            // rev from API
            strResult = Initial.httpConn.GetDataFromMobileAPI();
            Log.i("strResult", strResult);

            // analyze
            try {
                Initial.jObject = new JSONObject(strResult);
                if (Initial.jObject.getString("found").trim().equals("true")) {
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
                    for (int i = 0; i < Initial.jArray.length(); i++) {
                        Initial.jsonObject = Initial.jArray.getJSONObject(i);

                        bookUrl = Initial.jsonObject.getString("BOOK_URL") + "/";
                        sequence = Initial.jsonObject.getString("BOOK_IMAGE_SEQUENCE");

                        try {
                            newImageName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_IMAGE_NAME"), "UTF-8");
                            newPDFName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_PDF_NAME"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        newImageUrl = bookUrl + newImageName + sequence;
                        newPDFUrl = bookUrl + newPDFName + "?sequence=1";

                        map = new HashMap<>();
                        map.put("ITEM_ID", Initial.jsonObject.getString("ITEM_ID"));
                        map.put("BOOK_NAME", Initial.jsonObject.getString("BOOK_NAME"));
                        map.put("BOOK_AUTHOR", Initial.jsonObject.getString("BOOK_AUTHOR"));
                        map.put("BOOK_YEAR", Initial.jsonObject.getString("BOOK_YEAR"));
                        map.put("BOOK_IMAGE", newImageUrl);
                        map.put("BOOK_PDF", newPDFUrl);
                        map.put("BOOK_SIZE", Initial.jsonObject.getString("BOOK_SIZE"));
                        map.put("LIST_NUMBER", ++searchNumber);
                        map.put("BOOK_PDF_NAME", Initial.jsonObject.getString("BOOK_PDF_NAME"));
                        map.put("BOOK_BITSTREAM", Initial.jsonObject.getString("BOOK_BITSTREAM"));
                        arrayList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            adapter = new ListViewAdapter(activity, arrayList);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Loads the next search page for the keyword into its own rows, then appends them on the main
     * thread and restores the scroll position the same way AsyncItemCurrent does.
     */
    private class AsyncSearchItemCurrent extends AsyncTask<String, Integer, String> {
        /** This page's rows; the list the ListView shows grows by them on the main thread only. */
        ArrayList<HashMap<String, Object>> rows = new ArrayList<>();

        @Override
        protected String doInBackground(String... params) {

            // With searchPage left at 1 by AsyncSearchItem, the first call here sends page=2 and
            // each later call sends one more.
            searchPage++;
            // sent to API
            Https.pathPHP = "mobileDroid/search_item.php";
            Https.nameValuePairs.add(new BasicNameValuePair("id", collection_id)); // id
            Https.nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(searchPage))); // searchPage
            Https.nameValuePairs.add(new BasicNameValuePair("key", params[0])); // keyword

            // rev from API
            strResult = Initial.httpConn.GetDataFromMobileAPI();

            // analyze
            try {
                Initial.jObject = new JSONObject(strResult);
                if (Initial.jObject.getString("found").trim().equals("true")) {
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
                    for (int i = 0; i < Initial.jArray.length(); i++) {
                        Initial.jsonObject = Initial.jArray.getJSONObject(i);

                        bookUrl = Initial.jsonObject.getString("BOOK_URL") + "/";
                        sequence = Initial.jsonObject.getString("BOOK_IMAGE_SEQUENCE");

                        try {
                            newImageName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_IMAGE_NAME"), "UTF-8");
                            newPDFName = URLEncoder.encode(Initial.jsonObject.getString("BOOK_PDF_NAME"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        newImageUrl = bookUrl + newImageName + sequence;
                        newPDFUrl = bookUrl + newPDFName + "?sequence=1";

                        map = new HashMap<>();
                        map.put("ITEM_ID", Initial.jsonObject.getString("ITEM_ID"));
                        map.put("BOOK_NAME", Initial.jsonObject.getString("BOOK_NAME"));
                        map.put("BOOK_AUTHOR", Initial.jsonObject.getString("BOOK_AUTHOR"));
                        map.put("BOOK_YEAR", Initial.jsonObject.getString("BOOK_YEAR"));
                        map.put("BOOK_IMAGE", newImageUrl);
                        map.put("BOOK_PDF", newPDFUrl);
                        map.put("BOOK_SIZE", Initial.jsonObject.getString("BOOK_SIZE"));
                        map.put("LIST_NUMBER", ++number);
                        map.put("BOOK_PDF_NAME", Initial.jsonObject.getString("BOOK_PDF_NAME"));
                        map.put("BOOK_BITSTREAM", Initial.jsonObject.getString("BOOK_BITSTREAM"));
                        rows.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            arrayList.addAll(rows);
            int index = listView.getLastVisiblePosition();
            adapter = new ListViewAdapter(activity, arrayList);
            listView.setAdapter(adapter);
            listView.onLoadMoreComplete();
            listView.setSelection(index);
        }
    }

    /**
     * Asks item_authen.php whether an item may be borrowed and decides on the main thread.
     * checkout false opens the item through BooksPublic. checkout true with a stored username and
     * a group type other than "g" opens it through BooksPrivate with the user's email. Any other
     * case with a username shows a restricted-access box, no username opens the login, and found
     * not true shows an error box.
     */
    private class AsyncItemCheck extends AsyncTask<String, Integer, String> {
        /**
         * Must be set to the nine-field array from dialog_menu before execute; left as this empty
         * default, onPostExecute fails at array_str[0].
         */
        public String[] array_str = {};

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            // sent to API
            Https.pathPHP = "mobileDroid/item_authen.php";
            Https.nameValuePairs.add(new BasicNameValuePair("id", params[0])); // item id

            // rev from API
            strResult = Initial.httpConn.GetDataFromMobileAPI();
            // Returns null; the reply stays in the shared strResult, which onPostExecute parses.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);

            try {
                Initial.jObject = new JSONObject(strResult);
                if (Initial.jObject.getString("found").trim().equals("true")) {
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
                    // Each element of result is handled in turn, so a reply with several elements
                    // triggers several opens or messages.
                    for (int i = 0; i < Initial.jArray.length(); i++) {
                        Initial.jsonObject = Initial.jArray.getJSONObject(i);

                        // Only the exact text false, after trimming, counts as public; any other
                        // checkout value goes on to the login and group checks.
                        if (Initial.jsonObject.getString("checkout").trim().equals("false")) {
                            // BooksPublic receives fields 0 to 6 and the PDF name, with "false"
                            // and "null" placed between them.
                            Initial.booksActivity.BooksPublic(array_str[0], array_str[1], array_str[2],
                                    array_str[3], array_str[4], array_str[5], array_str[6], "false", "null", array_str[7]);

                        } else {

                            if (!Initial.SharePref.getStringUsername().equals("")) {

                                // Here checkout must read exactly true as well. A different
                                // checkout value, or group type "g", ends in the restricted-access
                                // message.
                                if (Initial.jsonObject.getString("checkout").trim().equals("true")
                                        && !Initial.SharePref.getStringGroup_Type().equals("g")) {
                                    Initial.booksActivity.BooksPrivate(array_str[0],
                                            array_str[1], array_str[2], array_str[3],
                                            array_str[4], array_str[5], array_str[6],
                                            "true", "null", array_str[7],
                                            array_str[8], Initial.SharePref.getStringEmail());
                                } else {
                                    Initial.authenActivity.MessageBox("แจ้งเตือน",
                                            "เอกสารจำกัดสิทธิ์เฉพาะบุคคลในวงงานรัฐสภาเท่านั้น !!!");
                                }
                            } else
                                Initial.authenActivity.Login(context);
                        }
                    }
                } else
                    Initial.authenActivity.MessageBox("แจ้งเตือน", "เกิดข้อผิดพลาดในการยืม !!!");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
