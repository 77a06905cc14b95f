/*
 * Hosts the app's main screen: a navigation drawer whose menu swaps fragments through BenUtils,
 * plus handling of incoming view links. onCreate builds shared objects in Initial and Var, asks
 * for runtime permissions, labels the drawer by login state and then routes the launch intent. A
 * link is sent to a PHP endpoint by an AsyncTask, and the resource type that comes back decides
 * between opening ItemViewActivity and showing CommunityActivity. The back key closes the drawer,
 * steps back through BenUtils for tracked fragments, or needs a second press within two seconds to
 * go to the home screen.
 */
package app.Ebook.Parliament;

import android.Manifest.permission;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.Ebook.Parliament.EBookSQLite.DatabaseAdapter;
import app.Ebook.Parliament.ImageLoader.ImageLoader;
import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;
import app.Ebook.Parliament.constants.Var;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static so the drawer can be reached without a reference to this activity; it is reassigned
     * on each onCreate.
     */
    public static NavigationView nav_view;
    Context mContext;

    FrameLayout frameLayout;
    FragmentTransaction transaction,fragmentTransaction;
    ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        imageLoader = new ImageLoader(MainActivity.this);
        Var.dba = new DatabaseAdapter(MainActivity.this);
        setContentView(R.layout.activity_main);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // mContext must be set before reloadNavigationView below, which passes it to
        // BenUtils.isLogin.
        mContext = MainActivity.this;

        // Initial.SharePref has to exist before the drawer header reads the saved email and before
        // the login checks that label the menu.
        Initial.SharePref = new PreferenceClass(MainActivity.this);
        Initial.authenActivity = new AuthenActivity(MainActivity.this);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        nav_view = drawer.findViewById(R.id.nav_view);
        nav_view.setNavigationItemSelectedListener(this);

        // The check covers API 23 and above, where runtime permissions exist, which matches the
        // @RequiresApi(M) on requestForAllPermission; if any one of the six is missing, all six
        // are requested together.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!checkIfAlreadyhavePermission(permission.ACCESS_NETWORK_STATE) ||
                    !checkIfAlreadyhavePermission(permission.WRITE_EXTERNAL_STORAGE) ||
                    !checkIfAlreadyhavePermission(permission.READ_EXTERNAL_STORAGE) ||
                    !checkIfAlreadyhavePermission(permission.ACCESS_WIFI_STATE) ||
                    !checkIfAlreadyhavePermission(permission.ACCESS_COARSE_LOCATION) ||
                    !checkIfAlreadyhavePermission(permission.ACCESS_FINE_LOCATION)) {
                requestForAllPermission();
            }
        }

            nav_view.setCheckedItem(R.id.nav_browse);

            reloadNavigationView();

        View header = nav_view.getHeaderView(0);
        TextView email = header.findViewById(R.id.txtUserEmail);
            // Shows the saved email, or an empty string when none is stored.
            email.setText( Initial.SharePref.getStringEmail());


        // checkIntentType may start the link lookup; the community fragment is then placed anyway,
        // and a type-2 result later opens ItemViewActivity on top.
        checkIntentType();

        BenUtils.replaceFragment( new CommunityActivity(), MainActivity.this );

    }

    /**
     * Only an ACTION_VIEW intent that carries data is treated as a link; every other launch shows
     * the community page.
     */
    public void checkIntentType() {

        Intent intent = getIntent();
            // no deep link data: show the community page
            if (intent == null || intent.getData() == null ){
                BenUtils.replaceFragment( new CommunityActivity(), MainActivity.this );
                return;
            }

            if (intent.getAction().equals( Intent.ACTION_VIEW )){//  Action_VIEW MODE
                // App created by deeplink
                Uri uri = intent.getData();
                openDeepLink(uri);

            }else{
                BenUtils.replaceFragment( new CommunityActivity(), MainActivity.this );
            }

    }



    
    /**
     * Creates the Https connection that the background task reads from Initial.httpConn, then runs
     * the lookup off the main thread with the full link text.
     */
    void openDeepLink(Uri uri){

        Initial.httpConn = new Https(MainActivity.this);

        String url = uri.toString();

        asyncGetUrlType = new async_get_url_type();
        asyncGetUrlType.execute(url);
    }


    async_get_url_type asyncGetUrlType;

    public void openByResourceType(String url,String resourceTypeId){

        if (resourceTypeId.equals( "2" )){// type 2: open item view
            String[] parts = url.split("/");
            Intent intent = new Intent(MainActivity.this, ItemViewActivity.class);
            intent.putExtra("ITEM_ID","");
            intent.putExtra("handle_id",parts[5]);
            startActivity(intent);
        }else{//did not open item view
            BenUtils.replaceFragment(new CommunityActivity(),MainActivity.this);
        }

    }






    /**
     * True only when the permission is granted at the moment of the call.
     */
    private boolean checkIfAlreadyhavePermission(String permissionName) {
        return ContextCompat.checkSelfPermission( MainActivity.this, permissionName ) == PackageManager.PERMISSION_GRANTED;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void requestForAllPermission() {
        // All six permissions are asked for in one request under request code 101.
        ActivityCompat.requestPermissions( MainActivity.this,
                new String[]{
                        permission.ACCESS_NETWORK_STATE,
                        permission.WRITE_EXTERNAL_STORAGE,
                        permission.READ_EXTERNAL_STORAGE,
                        permission.ACCESS_WIFI_STATE,
                        permission.ACCESS_COARSE_LOCATION,
                        permission.ACCESS_FINE_LOCATION
                }, 101 );
    }

    @Override
    public void onResume() {
        // Clearing the flag here keeps a first back press from before the pause from counting
        // toward exit.
        doubleBackToExitPressedOnce = false;
        super.onResume();
        mContext = MainActivity.this;

    }

    /**
     * Returns the name of the top back stack entry, or "" when the stack is empty; a name can be
     * null when an entry was added without one, which onBackPressed maps to "".
     */
    public String getActiveFragmentTag(){
        int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        if (stackHeight == 0) {
            return "";
        }
        FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(stackHeight - 1);
        return entry.getName();
    }

    /**
     * Set by the first back press and cleared after 2000 ms or on resume; a second press while it
     * is true leaves the app.
     */
    private boolean doubleBackToExitPressedOnce = false;


    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById( R.id.drawer_layout );
        if (drawer.isDrawerOpen( GravityCompat.START )) {
            drawer.closeDrawer( GravityCompat.START );
        } else{

            String cur = getActiveFragmentTag();
            if (cur == null)cur = "";

            // Fragments listed by Var.inBackwardStack step back through BenUtils instead of
            // starting the exit sequence.
            if (Var.inBackwardStack(cur)){
                BenUtils.backward(MainActivity.this);
            }else {

                if (doubleBackToExitPressedOnce) {
                    // Starts the home screen rather than finishing, so this activity stays in its
                    // task.
                    Intent intent = new Intent();
                    intent.setAction( Intent.ACTION_MAIN );
                    intent.addCategory( Intent.CATEGORY_HOME );
                    startActivity( intent );
                    return;
                }
                this.doubleBackToExitPressedOnce = true;
                Toast.makeText( this, "Press BACK again to exit", Toast.LENGTH_SHORT ).show();
                // Resets the flag after 2000 ms, so two presses 2.5 s apart each show the toast
                // again instead of exiting.
                new Handler().postDelayed( new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000 );
            }

        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Home needs a login and otherwise starts the login flow; the logout item doubles as login
        // when no one is signed in, matching the title set in reloadNavigationView.
        if (id == R.id.nav_home) {
            if (BenUtils.isLogin(MainActivity.this)) {
                BenUtils.replaceFragment(new Contents(),MainActivity.this);
            }else{
                Initial.authenActivity.Login(MainActivity.this);
            }

        } else if (id == R.id.nav_browse) {
            BenUtils.replaceFragment(new CommunityActivity(),MainActivity.this);
        }else if (id == R.id.nav_logout) {
            if (BenUtils.isLogin(mContext)){
                Logout();
            }else
                Initial.authenActivity.Login(MainActivity.this);
        }


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }



    /**
     * Call after the login state changes so the third item reads logout or login to match what
     * onNavigationItemSelected will do with it.
     */
    public void reloadNavigationView(){
        nav_view.getMenu().findItem(R.id.nav_home).setTitle( R.string.menu_home );
        nav_view.getMenu().findItem( R.id.nav_browse ).setTitle( R.string.menu_browse );
        if (BenUtils.isLogin(mContext)){
            nav_view.getMenu().findItem( R.id.nav_logout ).setTitle( R.string.menu_logout );
        }else{
            nav_view.getMenu().findItem( R.id.nav_logout ).setTitle( R.string.menu_login );
        }

    }


    private void Logout(){
        Initial.authenActivity.Logout(MainActivity.this);
    }


    public void goToLoginPage() {
    }

    public void testSignature(){

    }

    private void goToBook() {
    }


    /**
     * Async task class to get json by making HTTP call
     * */
    public class async_get_url_type extends AsyncTask<String, Integer, String> {
        String url = "",resourceTypeId,strResult;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected String doInBackground(String... params) {
            url = params[0];


            // The request is described through static fields of Https, the path and the url pair,
            // before GetDataFromMobileAPI runs on the worker thread.
            Https.pathPHP = "mobileDroid/get_url_type.php";
            Https.nameValuePairs.add(new BasicNameValuePair("url",url));
            strResult = Initial.httpConn.GetDataFromMobileAPI();
            return strResult;
        }
        @Override
        protected void onPostExecute(String result) {
            // Defaults to "0" so a missing match or a parse error still reaches openByResourceType
            // and shows the community page.
            resourceTypeId = "0";
            try{
                Initial.jObject = new JSONObject(result);
                String found = Initial.jObject.getString("found");

                if (found.trim().equals("true")){
                    // The result field holds a JSON array as text; only the RESOURCE_TYPE_ID of
                    // its first element is used, and the parsed objects are left in the static
                    // fields of Initial.
                    Initial.jArray = new JSONArray(Initial.jObject.getString("result"));
                    Initial.jsonObject = Initial.jArray.getJSONObject(0);
                    resourceTypeId = Initial.jsonObject.getString("RESOURCE_TYPE_ID");
                }
            }catch(JSONException e){e.printStackTrace();}

            openByResourceType(url,resourceTypeId);
        }
    }




}
