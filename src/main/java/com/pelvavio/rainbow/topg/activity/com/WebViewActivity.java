/*
 * Shows a web page whose title and address come from the caller's intent extras, after checking
 * that a mobile or Wi-Fi network is up. loadPage turns on the progress bar and installs
 * OAuthWebClient. That client keeps followed links inside the same WebView, and its finish and
 * error callbacks are the only places that hide the bar again.
 */
package com.pelvavio.rainbow.topg.activity.com;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.framework.UbigCustomAppCompatActivity;

/**
 *
 * #### 웹뷰 화면.
 *
 */
public class WebViewActivity extends UbigCustomAppCompatActivity {
		
	Context context = this;
	
	WebView webView;
	AQuery query;
	ProgressBar progressBar;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent i= getIntent();
		if(!super.onCustomCreate(savedInstanceState, this, R.layout.act_web_view, R.color.colorPrimary, i.getStringExtra("title"), true)) {
			finish();
			return;
		}

		query = new AQuery(this);
		webView = (WebView)findViewById(R.id.wvWeb);
		progressBar = (ProgressBar) findViewById(R.id.pbMain);

		if(isNetworkAvailable()) {
			String url = i.getStringExtra("url");
			// A missing "url" extra is replaced by a bare scheme, which is still passed to
			// loadPage, and the user is told the address is missing.
			if(url == null) {
				url = "http://";
				Toast.makeText(context, "Page address could not be found.", Toast.LENGTH_LONG).show();
			}
			loadPage(url);
		} else {
			Toast.makeText(context, "Not connected to the Internet.", Toast.LENGTH_SHORT).show();
		}
	}
    
    private boolean isNetworkAvailable() {
    	ConnectivityManager cManager =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo mobileInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	// A null NetworkInfo means the device has no such network type, which counts as
    	// unavailable. Connecting counts as available, so a page may still fail while the link
    	// comes up.
    	boolean isMobileAvail = ( mobileInfo != null ? mobileInfo.isConnectedOrConnecting() : false);
    	NetworkInfo wifiInfo = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isWifiAvail = ( wifiInfo != null ? wifiInfo.isConnectedOrConnecting() : false);
        
        return isMobileAvail || isWifiAvail;
	}
    
    private void loadPage(String url) {
    	progressBar.setVisibility(View.VISIBLE);
        webView.setWebViewClient(new OAuthWebClient());
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
	}
	
    class OAuthWebClient extends WebViewClient{
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            view.loadUrl(url);	//loading url
            return true;
        }
        
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The description is appended straight after "Loading Error" with no separator.
			Toast.makeText(context, "Loading Error"+description, Toast.LENGTH_SHORT).show();
			progressBar.setVisibility(View.GONE);
		}
		
        @Override
        public void onPageFinished(WebView view, String url){
            progressBar.setVisibility(View.GONE);
        }
    }    
}
