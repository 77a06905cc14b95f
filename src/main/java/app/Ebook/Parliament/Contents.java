/*
 * Shows the books stored on the device as a grid shelf, and lets each one be read, downloaded or
 * returned. On every resume it rebuilds the shared helpers held in Initial, and if the device is
 * online it runs AsyncLoad. AsyncLoad may sync from the web, then reads the book table into fresh
 * rows, which onPostExecute installs as arrayList and as the grid adapter. Tapping a cell opens
 * dialog_main for that row: reading opens the PDF in MuPDFActivity, or starts AsyncGetPDF to
 * download it and then recreate the fragment; deleting either checks the book in through
 * AsyncCheckInPDF and waits for the reply, or deletes it locally. The bottom menu bar and the
 * options menu switch fragments, log in or out, or send the user to the home screen.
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
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.Ebook.Parliament.Adapter.GridViewAdapter;
import app.Ebook.Parliament.CustomViews.Custom_Shelf_new;
import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;
import app.Ebook.Parliament.ImageLoader.FileCache;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

import com.artifex.mupdfdemo.MuPDFActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

/**
 * Handles the two icon buttons imgList and imgComm through onClick, and taps on grid cells through
 * onItemClick.
 */
public class Contents extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Custom_Shelf_new shelf;

    /**
     * Both are assigned again in onActivityCreated and onResume, and the loader, dialogs and tasks
     * read the values set there.
     */
    private Context context = this.getActivity();
    private Activity activity = this.getActivity();

    private View mView;

    private ProgressBar mProgressBar;
    private ProgressDialog pDialog;
    private AsyncLoad asyncLoad;
    private AsyncCheckInPDF checkInPDF;
    private AsyncGetPDF asyncGetPDF;

    private GridViewAdapter adapter;
    private Intent intent;
    private FileCache fileCache;

    /**
     * Rows the grid is showing. AsyncLoad.onPostExecute replaces the whole list at once, so a
     * position from onItemClick indexes the same list the adapter holds.
     */
    private ArrayList<HashMap<String, Object>> arrayList = new ArrayList<HashMap<String, Object>>();

    private HashMap<String, Object> map;

    /**
     * Running counter for LIST_NUMBER, set back to 0 at the start of every Initial_Load.
     */
    private int number = 0;

    /**
     * Raw reply from the last check-in request, which AsyncCheckInPDF also returns as its result.
     */
    private String strResult;

    private Context mContext;

    //menubar
    private LinearLayout btnHome;
    private LinearLayout btnCom1;
    private LinearLayout btnCom2;
    private LinearLayout btnCom3;
    private LinearLayout btnCom4;

    /**
     * One listener shared by the five bottom buttons. It picks the action by comparing the clicked
     * view with the fields filled in setMenuBar, so setMenuBar must run before any click. The
     * section ids and titles sent to SubCommunityActivity are fixed here.
     */
    private View.OnClickListener manageMenu = new View.OnClickListener() {

        String com1_id = "107";
        String com1_name = "1.เอกสารตามบทบาทอำนาจหน้าที่ของรัฐสภา";

        String com2_id = "126";
        String com2_name = "2.ผลงานของรัฐสภาและบุคคลในวงงานรัฐสภา";

        String com3_id = "182";
        String com3_name = "3.สารเทศสนับสนุนภารกิจของรัฐสภา";

        String com4_id = "135";
        String com4_name = "4.กฎหมายที่ประกาศในราชกิจจานุเบกษา";

        @Override
        public void onClick(View v) {
            // Home replaces this fragment without a back-stack entry.
            if (v == btnHome)
                BenUtils.replaceFragment(new CommunityActivity(), context);
            else {
                SubCommunityActivity subCom = new SubCommunityActivity();
                if (v == btnCom1) {
                    subCom.setValue(com1_id, "1", com1_name);
                } else if (v == btnCom2) {
                    subCom.setValue(com2_id, "2", com2_name);
                } else if (v == btnCom3) {
                    subCom.setValue(com3_id, "3", com3_name);
                } else if (v == btnCom4) {
                    subCom.setValue(com4_id, "4", com4_name);
                }
                // Section pages go on the back stack under the tag "commu", so Back returns to
                // this shelf.
                BenUtils.replaceFragmentWithBackStack(subCom, context, "commu");
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.activity_shelf, container, false);

        // The host activity is cast to MainActivity for its support action bar, so this fragment
        // can only run inside MainActivity.
        mContext = this.getActivity();

        ((MainActivity) mContext).getSupportActionBar()
                .setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.white, null));
        // Without this call onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);

        setMenuBar();

        return mView;
    }

    /**
     * Must run after mView is inflated, because every lookup searches mView.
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
        mView.findViewById(R.id.imgList).setOnClickListener(this);
        mView.findViewById(R.id.imgComm).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Once the activity exists, context is refreshed from it.
        context = this.getActivity();
    }

    /**
     * Called from each onResume. It looks up the grid and the spinner, replaces the shared helpers
     * in Initial with ones bound to the current context, and sets the grid's column layout.
     */
    private void setElement() {
        shelf = mView.findViewById(R.id.shelf);
        mProgressBar = mView.findViewById(R.id.progressBar);

        /** Initial All Variable */
        Initial.httpConn = new Https(context);
        Initial.SharePref = new PreferenceClass(context);
        Initial.authenActivity = new AuthenActivity(context);
        Initial.databaseAdapter = new DatabaseAdapter(context);
        Initial.booksActivity = new BooksActivity(context);
        fileCache = new FileCache(context);

        shelf.setNumColumns(GridView.AUTO_FIT);
        shelf.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // Converts 120 dp to pixels for the current screen; at a density of 2.0 that gives 240 px
        // columns. AUTO_FIT then fits as many columns as the width allows, and
        // STRETCH_COLUMN_WIDTH spreads the leftover space among them.
        float dpWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                120,
                this.getResources().getDisplayMetrics()
        );
        shelf.setColumnWidth((int) dpWidth);
    }

    @Override
    public void onResume() {
        super.onResume();

        /** Allow Strict Mode */
        Initial.AllowStrictMode();

        context = this.getActivity();
        activity = this.getActivity();

        Initial.SharePref = new PreferenceClass(context);
        Initial.authenActivity = new AuthenActivity(context);
        // setElement has to run before the branch below, because both paths use shelf and
        // mProgressBar.
        setElement();
        // When offline, the spinner is hidden and an alert is shown; the grid gets no adapter and
        // no item listener, so taps do nothing.
        if (Initial.isOnline(context)) {
            asyncLoad = new AsyncLoad();
            asyncLoad.execute();
            shelf.setOnItemClickListener(this);
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            Initial.authenActivity.MessageBox("แจ้งเตือน", "ไม่สามารถเชื่อมต่ออินเตอร์เน็ตได้");
        }
    }

    /**
     * Runs on the AsyncLoad background thread and fills that load's own rows, which onPostExecute
     * then hands to the adapter.
     */
    public void Initial_Load(ArrayList<HashMap<String, Object>> rows) {
        // Opens the database for this read and closes it at the end of the method. Every row from
        // getbook is visited in order.
        Initial.databaseAdapter.open();
        number = 0;

        Cursor cursor = Initial.databaseAdapter.getbook();
        // Ties the cursor to the activity's lifecycle; it is released again before close below.
        activity.startManagingCursor(cursor);
        if (cursor.moveToFirst()) {
            do {

                // A row counts as borrowed when its trimmed BOOK_STATUS is "true". A borrowed row
                // whose expiry date CheckExpire reports as passed has its book deleted.
                if (cursor.getString(cursor.getColumnIndex("BOOK_STATUS")).trim().equals("true")
                        && !cursor.getString(cursor.getColumnIndex("BOOK_STATUS")).trim().equals("null")) {
                    if (Initial.booksActivity.CheckExpire(cursor.getString(cursor.getColumnIndex("BOOK_EXPIRE")))) {
                        Initial.booksActivity.DeleteBook(cursor.getString(cursor.getColumnIndex("ITEM_ID")),
                                cursor.getString(cursor.getColumnIndex("BOOK_PDF_NAME")));
                        // Inside a do-while, continue jumps to the loop condition, so moveToNext
                        // still advances past the deleted row.
                        continue; // gone from the shelf: not listed
                    }
                }

                if (cursor.getCount() > 0) {

                    map = new HashMap<String, Object>();

                    map.put("ITEM_ID", cursor.getString(cursor.getColumnIndex("ITEM_ID")));
                    map.put("BOOK_NAME", cursor.getString(cursor.getColumnIndex("BOOK_NAME")));
                    map.put("BOOK_AUTHOR", cursor.getString(cursor.getColumnIndex("BOOK_AUTHOR")));
                    map.put("BOOK_YEAR", cursor.getString(cursor.getColumnIndex("BOOK_YEAR")));
                    map.put("BOOK_IMAGE", cursor.getString(cursor.getColumnIndex("BOOK_IMAGE")));
                    map.put("BOOK_PDF", cursor.getString(cursor.getColumnIndex("BOOK_PDF")));
                    map.put("BOOK_PDF_NAME", cursor.getString(cursor.getColumnIndex("BOOK_PDF_NAME")));
                    map.put("BOOK_STATUS", cursor.getString(cursor.getColumnIndex("BOOK_STATUS")));
                    map.put("BOOK_SIZE", cursor.getString(cursor.getColumnIndex("BOOK_SIZE")));
                    map.put("BOOK_EXPIRE", cursor.getString(cursor.getColumnIndex("BOOK_EXPIRE")));

                    // number starts again at 0 on every load, so the first row is 1.
                    map.put("LIST_NUMBER", ++number);
                    rows.add(map);
                }
            } while (cursor.moveToNext());
        }
        // Cleanup order: stop managing the cursor, close it, then close the database.
        activity.stopManagingCursor(cursor);
        cursor.close();
        Initial.databaseAdapter.close();
    }

    //Change Activity
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgComm:
                BenUtils.replaceFragment(new CommunityActivity(), context);
                break;
            case R.id.imgList:
                BenUtils.replaceFragment(new ListActivity(), context);
                break;
        }
    }

    //Menu Setting
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt from scratch each time, so only one of the login and logout menus is
        // ever present.
        menu.clear();
        // An empty stored username means no one is logged in; otherwise the logout menu is used
        // and the title shows the username.
        if (!Initial.SharePref.getStringUsername().equals("")) {
            inflater.inflate(R.menu.menu_logout, menu);
            getActivity().setTitle("User : " + Initial.SharePref.getStringUsername());
        } else {
            inflater.inflate(R.menu.menu_login, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_login:
                Initial.authenActivity.Login(context);
                break;
            case R.id.menu_logout:
                Initial.authenActivity.Logout(context);
                break;
            case R.id.menu_home:
                // A new Contents instance replaces this one, which reloads the shelf through
                // onResume.
                BenUtils.replaceFragment(new Contents(), context);
                break;
            case R.id.menu_exit:
                // Sends the user to the launcher without finishing this activity.
                startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.menu_back:
                BenUtils.backward(context);
                break;
        }
        // The parent's result is returned whichever item was chosen.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against taps before the first load has filled the list.
        if (arrayList.size() > 0)
            dialog_main(arrayList.get(position));
    }

    private Dialog dialog;
    private File file;
    Uri uri;

    /**
     * Builds a three-action dialog for one shelf row; map is the tapped row, captured by the
     * listeners below.
     */
    private void dialog_main(final HashMap<String, Object> map) {
        dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(R.layout.activity_dialog_main);
        TextView txtRead = dialog.findViewById(R.id.txtRead);
        TextView txtDel = dialog.findViewById(R.id.txtDel);
        Button btnDismiss = dialog.findViewById(R.id.btnDismiss);


        txtRead.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // Whether a local file exists under BOOK_PDF_NAME decides between opening the file
                // and downloading it.
                if (Initial.booksActivity.CheckFile(map.get("BOOK_PDF_NAME").toString())) {

                    /** Set bookName and bookID */
                    MuPDFActivity.SetBookName(map.get("BOOK_NAME").toString(), map.get("ITEM_ID").toString());
                    /** End Set bookName and bookID */

                    /** open exist file */
                    Log.i("url", "" + fileCache.getFilePDF(map.get("BOOK_PDF_NAME").toString()).getAbsolutePath());
                    // Parsing a bare absolute path gives a Uri with no scheme, only a path, which
                    // MuPDFActivity receives as the intent data.
                    uri = Uri.parse(fileCache.getFilePDF(map.get("BOOK_PDF_NAME").toString()).getAbsolutePath());
                    Log.i("file path", uri.toString());
                    intent = new Intent(context, MuPDFActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    /** Download File */
                    asyncGetPDF = new AsyncGetPDF();
                    // Arguments are passed in the order doInBackground reads them: download URL
                    // first, then the local file name.
                    asyncGetPDF.execute(map.get("BOOK_PDF").toString(), map.get("BOOK_PDF_NAME").toString());
                }
            }
        });


        txtDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();

                // A borrowed book must be checked in with the server before its copy is removed;
                // any other book is deleted locally at once.
                if (map.get("BOOK_STATUS").toString().trim().equals("true")) {
                    checkInPDF = new AsyncCheckInPDF();
                    try {
                        // get() waits on the calling thread until the check-in request returns.
                        // The local copy is deleted only when the reply's "update" field is
                        // "success". On any exception nothing is deleted; a reply that is not JSON
                        // shows the same message as a refused return.
                        String reply = checkInPDF.execute(map.get("ITEM_ID").toString()).get();
                        Initial.jObject = new JSONObject(reply);
                        if (Initial.jObject.getString("update").trim().equals("success")) {
                            Initial.booksActivity.DeleteBook(map.get("ITEM_ID").toString(), map.get("BOOK_PDF_NAME").toString(), "refreshActivity");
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
                    Initial.booksActivity.DeleteBook(map.get("ITEM_ID").toString(), map.get("BOOK_PDF_NAME").toString(), "refreshActivity");
                }

            }
        });

        btnDismiss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Downloads the URL in path[0] into the tmp folder of external storage under the name path[1].
     * A horizontal progress dialog shows the percentage, and the fragment is recreated when the
     * task ends.
     */
    private class AsyncGetPDF extends AsyncTask<String, Integer, String> {

        OutputStream output;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("กำลังเรียกข้อมูลหนังสือ...");
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgressDrawable(context.getResources().getDrawable(R.drawable.color_progress));
            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... path) {
            try {
                URL url = new URL(path[0]);

                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a typical 0-100% progress bar
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = connection.getInputStream();
                // The target folder is external storage plus "/tmp"; the file is saved in it under
                // the name given in path[1].
                File files = Environment.getExternalStorageDirectory();
                File tmpDir = new File(files + "/tmp");
                file = new File(tmpDir, path[1]);
                // Both paths are canonicalised, so a name such as "../x.pdf" resolves outside tmp
                // and fails this prefix check. The thrown IOException lands in the catch below
                // before output is opened.
                if (!file.getCanonicalPath().startsWith(tmpDir.getCanonicalPath() + File.separator)) {
                    input.close();
                    throw new IOException("Invalid file name: " + path[1]);
                }
                Log.i("file", file.toString());
                output = new FileOutputStream(file);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    // total is a long, so total * 100 cannot overflow before the division; for
                    // example 1,024,000 of 2,048,000 bytes publishes 50.
                    total += count;
                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

                // The output is flushed and closed before the input, so the saved file is complete
                // when CheckFile finds it on the next tap.
                output.flush();
                output.close();
                input.close();

            } catch (Exception e) {
                // Every failure is only logged. onPostExecute still runs, so the dialog closes and
                // the shelf reloads either way. A file cut short is removed, so that the next tap
                // downloads it again instead of opening it.
                if (output != null)
                    file.delete();
                Log.e("Error: ", "" + e.getMessage());
            }

            // The result is not used; onPostExecute only dismisses the dialog and reloads.
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // Runs on the UI thread with the percentage published from doInBackground.
            pDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            // A fresh Contents replaces this fragment, so its onResume rebuilds the shelf, and a
            // finished download opens from disk on the next tap.
            BenUtils.replaceFragment(new Contents(), activity);
        }
    }

    /**
     * Sends a check-in request for one item id; its reply is read by the caller through get().
     */
    private class AsyncCheckInPDF extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            // The endpoint and form fields are set on static members of Https just before the
            // request is sent.
            Https.pathPHP = "mobileDroid/check_in.php";
            // The form carries the stored username and the item id passed as params[0].
            Https.nameValuePairs.add(new BasicNameValuePair("username", Initial.SharePref.getStringUsername()));
            Https.nameValuePairs.add(new BasicNameValuePair("id", params[0]));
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
     * Loads the shelf off the UI thread into its own rows list, then installs that list on the UI
     * thread.
     */
    public class AsyncLoad extends AsyncTask<String, Integer, String> {

        /** This load's rows. The list the grid shows is never changed while it is shown. */
        private ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        @Override
        protected void onPreExecute() {
            // The spinner stays visible from here until onPostExecute.
            mProgressBar.setIndeterminate(true);
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... string) {
            // The web sync runs only when the stored email is not blank, and before the read, so
            // the rows reflect the synced table.
            if (!Initial.SharePref.getStringEmail().trim().equals(""))
                Initial.booksActivity.UpdateFromWeb();
            Initial_Load(rows);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setVisibility(View.INVISIBLE);
            // Built on the UI thread after doInBackground has finished filling the rows; taps map
            // to the same list from here on.
            arrayList = rows;
            // A new adapter is built over the new list each time, rather than changing the list
            // behind an existing adapter.
            adapter = new GridViewAdapter(activity, arrayList);
            shelf.setAdapter(adapter);
        }
    }

}
