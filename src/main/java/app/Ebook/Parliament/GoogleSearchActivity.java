/*
 * Shows a search-results web page inside a fragment and hands document links off to a separate
 * item viewer. onCreateView inflates the layout and wires the bottom menu, and each onResume
 * rebuilds the views, the query URL and the WebView, so setValue must supply the search text
 * before the fragment resumes. MyWebViewClient keeps navigation inside the WebView and watches
 * loaded resources for a document handle, opening ItemViewActivity once per resume, guarded by
 * loadResult. The back image clears the cache and cookies before returning.
 */
package app.Ebook.Parliament;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import app.Ebook.Parliament.ServerConnection.Https;
import app.Ebook.Parliament.Variable.Initial;

public class GoogleSearchActivity extends Fragment implements View.OnClickListener {

	private WebView webView;
	/**
	 * getActivity() returns null while the fragment is being constructed, so context only becomes
	 * usable once onCreateView or onResume reassigns it.
	 */
	private Context context = getActivity(), mContext;
	private Intent intent;
	private String txtSearch,strUrl;
	private LinearLayout btnHome, btnCom1, btnCom2, btnCom3, btnCom4;	
	private ProgressBar progressBar;
	private ImageView imgBack;
	
	private View mView;
	private CookieManager mCookieManager;
	/**
	 * Reset to false on each onResume and set to true once a document is opened, so repeated
	 * matching resource loads start only one ItemViewActivity.
	 */
	public boolean loadResult = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.activity_google_search, container,
				false);
		Initial.AllowStrictMode();
		context = getActivity();
		mContext = getActivity();
		setMenuBar();
		return mView;
	}

	private void setMenuBar() {

		// find menu buttons
		btnHome = mView.findViewById(R.id.btnHome);
		btnCom1 = mView.findViewById(R.id.btnCom1);
		btnCom2 = mView.findViewById(R.id.btnCom2);
		btnCom3 = mView.findViewById(R.id.btnCom3);
		btnCom4 = mView.findViewById(R.id.btnCom4);

		// register their click listener
		btnHome.setOnClickListener(manageMenu);
		btnCom1.setOnClickListener(manageMenu);
		btnCom2.setOnClickListener(manageMenu);
		btnCom3.setOnClickListener(manageMenu);
		btnCom4.setOnClickListener(manageMenu);
	}
	
	/**
	 * Must run before onResume, because the text is concatenated into the query without encoding
	 * and a null value would be sent as the word null.
	 */
	public void setValue(String search){
		this.txtSearch = search;
		
	}
	
	/**
	 * Needs mView from onCreateView, and it replaces the shared Initial helpers with new instances
	 * tied to the current context on every resume.
	 */
	private void setElement(){

		webView = mView.findViewById(R.id.webView);
		progressBar = mView.findViewById(R.id.progressBar1);
		imgBack= mView.findViewById(R.id.imgBack);
		imgBack.setOnClickListener(this);
		
		Initial.httpConn =  new Https(context);
		Initial.SharePref = new PreferenceClass(context);
		Initial.authenActivity = new AuthenActivity(context);
		mCookieManager = CookieManager.getInstance();
		
	}


	@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
	private void setWebView() {
		
		webView.setWebViewClient(new MyWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
        progressBar.setVisibility(View.GONE);
        
        // The initial scale is a percentage, so pages first render at 80 percent zoom.
        webView.setInitialScale(80);
	    webView.loadUrl(strUrl);

    
	}

	private int getScale(){
		Display display = ((MainActivity) mContext).getWindowManager().getDefaultDisplay(); 
	    int width = display.getWidth();
	    Double val = width / 100d;
	    val = val * 100d;
	    return val.intValue();
	}
	
	/**
	 * The order matters: setElement must assign webView and progressBar, and strUrl must be built,
	 * before setWebView loads the page.
	 */
	@RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onResume() {

		super.onResume();

		// initial value
		loadResult = false;
		context = getActivity();
		setElement();
		
	    strUrl = "http://search.parliament.go.th/search?q=" +txtSearch+ "&btnG=LIRT+Search&partialfields=&client=default_frontend&output=xml_no_dtd&proxystylesheet=ipad1&getfields=thumbnail.collection_name&sort=date%3AD%3AL%3Ad1&entsp=a__my_policy&oe=UTF-8&ie=UTF-8&ud=1&exclude_apps=1&site=default_collection&tlen=350&filter=0";

		setWebView();
	}
	
	/* click handler for the menu bar */
	private View.OnClickListener manageMenu = new View.OnClickListener() {

		String com1_id = "107"
				, com1_name = "1."+"เอกสารตามบทบาทอำนาจหน้าที่ของรัฐสภา";
		String com2_id = "126"
				, com2_name = "2."+"ผลงานของรัฐสภาและบุคคลในวงงานรัฐสภา";
		String com3_id = "182"
				, com3_name = "3."+"สารสนเทศสนับสนุนภารกิจของรัฐสภา";
		String com4_id = "135"
				, com4_name = "4."+"กฎหมายที่ประกาศในราชกิจจานุเบกษา";
		@Override
		public void onClick(View v) {


			if (v == btnHome) {
				BenUtils.replaceFragment(new CommunityActivity(), context);
				
			} else { //sub menu
				
				SubCommunityActivity subCom = new SubCommunityActivity();				

				if(v == btnCom1){
					subCom.setValue(com1_id, "1",com1_name);
				}
				else if(v == btnCom2){
					subCom.setValue(com2_id, "2",com2_name);
				}
				else if(v == btnCom3){
					subCom.setValue(com3_id, "3",com3_name);
				}
				else if(v == btnCom4){
					subCom.setValue(com4_id, "4",com4_name);
				}
				
				
				BenUtils.replaceFragmentWithBackStack(subCom, context,"commu");// for fragment

			}

		}

	};
	
	/**
	 * Returning true after loading the URL in the same view keeps every clicked link inside this
	 * WebView.
	 */
	public class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
				
			/* validation */		
			String[] arrUrl = url.split("/"); //split by "/" for part of url
			
			
			// A handle URL such as scheme, empty, host, handle, lirt, id splits into six parts, so
			// arrUrl[5] is the id. Deeper paths give more parts and are ignored, and a trailing
			// slash still gives six because split drops trailing empty strings.
			if((url.startsWith("http://dl.parliament.go.th/handle/lirt/")
					|| url.startsWith("https://dl.parliament.go.th/handle/lirt/"))
					&& arrUrl.length == 6 && !loadResult){
				
				intent = new Intent(getActivity(), ItemViewActivity.class);

				/* hard code for show item(document) */
				intent.putExtra("ITEM_ID" ,"");
				intent.putExtra("handle_id" ,arrUrl[5]);

				startActivity(intent);
				loadResult = true;
				
			}
					
		}

	}

	/**
	 * Only the back image is registered with this listener, and it clears cached pages and all
	 * cookies so the next search starts fresh.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.imgBack){
			
			webView.clearCache(true);
			mCookieManager.removeAllCookie();
			BenUtils.backward(getActivity());
		}
		
	}	
	
	
}
