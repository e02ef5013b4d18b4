/*
 * Shows a fixed web board page inside a WebView under a header text and title. A progress bar is
 * shown while each page loads and hidden when it finishes or fails.
 */
package com.pelvavio.rainbow.topg.activity.submain;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.pelvavio.rainbow.topg.R;
import com.pelvavio.rainbow.topg.SubMainActivity;
import com.pelvavio.rainbow.topg.util.UbigUtil;

public class CrazydripFragment extends Fragment {

    private SubMainActivity activity;
    private AQuery            viewHelper;
    private ViewGroup      rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UbigUtil.checkSys(getActivity());

        rootView = (ViewGroup) inflater.inflate(R.layout.f_crazydrip, container, false);
        activity = (SubMainActivity) getActivity();
        viewHelper = new AQuery(getActivity(), rootView);

        ((TextView)rootView.findViewById(R.id.txtHeardTitle)).setText(getString(R.string.alli_crazydrip_msg_01));

        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // JavaScript and multiple windows are enabled for the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportMultipleWindows(true);
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start, including links followed inside the view, shows the bar again.
                viewHelper.id(R.id.pbMain).visible();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                viewHelper.id(R.id.pbMain).gone();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                viewHelper.id(R.id.pbMain).gone();
            }
        });

        webView.loadUrl("http://partner-board.example/bbs/board.php?bo_table=dialy_mobile_gag");

        // The title is set after loadUrl, which returns at once while the page loads
        // asynchronously.
        activity.setTitleText(getString(R.string.alli_crazydrip));

        return rootView;
    }

}
