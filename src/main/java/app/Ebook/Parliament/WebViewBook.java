/*
 * Opens a book in a WebView by loading a small local HTML page whose form posts itself to a remote
 * viewer as soon as it loads. The "type" extra picks the form: "read" posts url and save to the
 * viewer page, and any other value posts url with a fixed start page and page count to the
 * previewer. The WebView stays hidden behind a spinner until a page finishes loading.
 */
package app.Ebook.Parliament;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class WebViewBook extends Activity {
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webviewbook);

		Intent intent = getIntent();
		final String type = intent.getStringExtra("type");
		String url = intent.getStringExtra("url");
		String save = "";

		final ProgressBar pb = findViewById(R.id.progressBar1);
		pb.setIndeterminate(true);
		pb.setVisibility(View.VISIBLE);

		final WebView wv = findViewById(R.id.wv);
		
		// JavaScript must be on, because the local page submits its form from the body onload
		// handler.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setInitialScale(80);

		wv.setWebViewClient(new WebViewClient() {

			// Runs for every finished page, so the first call can come from the local form page
			// before the viewer's reply arrives.
			public void onPageFinished(WebView view, String url) {
				wv.setVisibility(View.VISIBLE);
				pb.setIndeterminate(false);
				pb.setVisibility(View.INVISIBLE);
			}
		});
      	String formAction = "https://dl.parliament.go.th/backoffice/viewer2300/web/previewer.php";

		if(type.equals("read")){		
			formAction = "https://dl.parliament.go.th/backoffice/viewer2300/web/viewer.php";
			save = intent.getStringExtra("save");
		}
        url = intent.getStringExtra("url");
		// values are placed inside HTML attributes, so they are escaped
		String safeUrl = TextUtils.htmlEncode(String.valueOf(url));
		String safeSave = TextUtils.htmlEncode(String.valueOf(save));
		// page that posts the book url to the viewer as soon as it loads
		String postData = "<!DOCTYPE html>"
	            + "<html>"
	            + "<body onload='document.frm1.submit()'>"
	            + "<form action='"+formAction+"' method='post' name='frm1'>"
	            + "  <input name='url' value='"+safeUrl+"'><br>"
	            + "  <input type='hidden' name='startpage' value='1'><br>"
	            + "  <input type='hidden' name='numpage' value='7'><br>"
	            + "</form>"
	            + "</body>"
	            + "</html>";
		
		// The "read" form sends save as a hidden field named same and leaves out startpage and
		// numpage.
		if(type.equals("read")){
			postData = "<!DOCTYPE html>"
		            + "<html>"
		            + "<body onload='document.frm1.submit()'>"
		            + "<form action='"+formAction+"' method='post' name='frm1'>"
		            + "  <input name='url' value='"+safeUrl+"'><br>"
		            + "  <input type='hidden' name='same' value='"+safeSave+"'><br>"
		            + "</form>"
		            + "</body>"
		            + "</html>";
		}
  
        // Loading is asynchronous, so hiding the view right after this call still happens before
        // onPageFinished makes it visible.
        wv.loadData(postData, "text/html", "UTF-8");	      
        wv.setVisibility(View.INVISIBLE);

	}
}
