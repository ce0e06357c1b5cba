/*
 * Shows a feedback web page for the signed-in account inside a WebView, with a back button and a
 * tap-to-retry error overlay. The page address is built once in onCreate from the stored account
 * id, access token and the default locale. A load error shows the overlay; tapping it hides the
 * overlay and reloads the page.
 */
package com.lanterio;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;

import java.net.URLEncoder;
import java.util.Locale;

public class FeedBackActivity extends Activity implements View.OnClickListener {
	/**
	 * Filled in order with account id, access token and the URL-encoded locale.
	 */
	private static final String URL = "https://feedback.example/cnFedBak.php?uid=%s&accessToken=%s&lan=%s";	

	private WebView feedbackWebView;
	private View feedbackError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.feedback_layout);
		this.findViewById(R.id.feedback_back_btt).setOnClickListener(this);
		feedbackError = this.findViewById(R.id.feedback_web_error);
		feedbackError.setOnClickListener(this);
		
		feedbackWebView = (WebView) this.findViewById(R.id.feedback_web);
		feedbackWebView.getSettings().setJavaScriptEnabled(true);
		// Returning false from shouldOverrideUrlLoading keeps link navigation inside this WebView.
		feedbackWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// The error view stays visible until the user taps it; onClick then hides it and
            	// reloads.
            	feedbackError.setVisibility(View.VISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
            
            @Override
            public void onLoadResource(WebView view, String url) {
            	super.onLoadResource(view, url);
            }
        });

        try {
			AppInfo appInfo = AppDataMgr.getAppInfo(this);
			// For example "en_US" comes out of URLEncoder unchanged, since letters and underscores
			// are not encoded.
			String language = Locale.getDefault().toString();
			feedbackWebView.loadUrl(String.format(URL, appInfo.getAccountId(), appInfo.getAccessToken(), URLEncoder.encode(language, "UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.feedback_back_btt) {
			finish();
		} else if (v.getId() == R.id.feedback_web_error) {
			feedbackError.setVisibility(View.GONE);
			feedbackWebView.reload();
		}
	}
}
