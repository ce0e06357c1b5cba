/*
 * Shows a hotel web page inside a WebView, built from the stored account id, the device locale and
 * an access token read through AppDataMgr. The WebView keeps JavaScript, DOM storage and databases
 * on. It grants geolocation only to pages whose scheme and host match the page's own template. If
 * a load error occurs, an error view is shown, and tapping it hides the view and reloads. Links to
 * one path start an activity in another package instead of loading. The back key steps through web
 * history before leaving the activity.
 */
package com.lanterio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanterio.UIUtility.InsetConfiguration;
import com.lanterio.UIUtility.InsetUsage;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;

import java.net.URLEncoder;
import java.util.Locale;

public class HotelActivity extends Activity implements View.OnClickListener {

	/**
	 * The three %s slots are filled in order: account id, URL-encoded locale, access token.
	 * isHotelOrigin also parses this template as the reference for scheme and host.
	 */
	private static final String URL = "https://hotel.provider.example/index/index.html?uid=%s&lan=%s&accessToken=%s";

	private WebView hotelWebView;
	private View hotelWebError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hotel_webview_layout);

		findViewById(R.id.hotel_back_btt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// onReceivedError makes this view visible, and onClick hides it again before reloading.
		hotelWebError = findViewById(R.id.hotel_webview_web_error);
		hotelWebError.setOnClickListener(this);

		hotelWebView = (WebView) findViewById(R.id.hotel_webview_web);
		hotelWebView.getSettings().setJavaScriptEnabled(true);
		hotelWebView.getSettings().setDomStorageEnabled(true);
		hotelWebView.getSettings().setDatabaseEnabled(true);
		// Geolocation decisions are stored under the app-private "database" directory, created by
		// getDir if absent.
		String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
		hotelWebView.getSettings().setGeolocationEnabled(true);
		hotelWebView.getSettings().setGeolocationDatabasePath(dir);
		hotelWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				callback.invoke(origin, isHotelOrigin(origin), false);
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		});
		hotelWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				hotelWebError.setVisibility(View.VISIBLE);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL. Every other URL returns
				// false and loads in place.
				if (url.contains("/temp/skysim")) {
					Intent intent = new Intent();
					intent.setClassName("com.elite.casimphone", "com.elite.casimphone.activity.WelcomeActivity");
					if (intent.equals("")) {
						Toast.makeText(HotelActivity.this, "没有下载该应用", Toast.LENGTH_SHORT).show();
					}
					// startActivity throws when the target component is not installed, and the
					// catch shows a short toast instead of crashing.
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(HotelActivity.this, "没有下载该应用", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
				return false;
			}
		});
		hotelWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down is handled, so one back press moves back one page rather than two.
				// With no history, onBackPressed leaves the activity and false is returned.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						} else {
							//退出此页
							onBackPressed();
						}
					}
				}
				return false;
			}
		});
		// A default locale of en_US gives "en_US" after encoding. Any exception here, such as a
		// null AppInfo, is swallowed and leaves the WebView without a page.
		try {
			AppInfo appInfo = AppDataMgr.getAppInfo(this);
			hotelWebView.loadUrl(String.format(URL, appInfo.getAccountId(), URLEncoder.encode(Locale.getDefault().toString(),"UTF-8"), appInfo.getAccessToken()));
		} catch (Exception e) {
		}

		UIUtility.handleInsets(findViewById(R.id.hotel_webview_container), new InsetConfiguration(InsetUsage.MARGIN, InsetUsage.MARGIN, InsetUsage.MARGIN, InsetUsage.MARGIN));
		if (Build.VERSION.SDK_INT >= 29) {
			getWindow().setNavigationBarContrastEnforced(true);
		}
	}

	/**
	 * Scheme and host are compared case-insensitively. String.valueOf turns a missing scheme or
	 * host into "null", so such origins fail the match instead of throwing.
	 */
	private static boolean isHotelOrigin(String origin) {
		if (origin == null) {
			return false;
		}
		Uri base = Uri.parse(URL);
		Uri target = Uri.parse(origin);
		return base.getScheme().equalsIgnoreCase(String.valueOf(target.getScheme()))
				&& base.getHost().equalsIgnoreCase(String.valueOf(target.getHost()));
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.hotel_webview_web_error) {
			hotelWebError.setVisibility(View.GONE);
			hotelWebView.reload();
		}
	}
}
