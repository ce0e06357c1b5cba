/*
 * Shows an information page, either FAQ or terms and conditions, in a WebView. The page is chosen
 * by an InfoType passed in the launching intent's extras under the argument_web_info_type_key
 * string. The default locale is appended as the lan query parameter, and link navigation inside
 * the page is blocked. A load error blanks the view and shows a dialog that closes the activity
 * with RESULT_OK.
 */
package com.lanterio;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import hk.belremex.dialer.R;

import java.util.Locale;

public class OtherWebActivity extends Activity {

    /**
     * Only INFO_FAQ and INFO_TNC have a page; INFO_SD and INFO_H2U reach the default branch and
     * close the activity.
     */
    public enum InfoType {
        INFO_FAQ, INFO_SD, INFO_H2U, INFO_TNC;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.webview_layout);

        WebView webView = (WebView) findViewById(R.id.webview_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true consumes every navigation request, so tapping a link neither
                // loads it in the WebView nor opens another app.
                return true;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


                // requestApplyInsets exists from API 20 (KITKAT_WATCH); it asks for insets to be
                // dispatched again once the page has loaded.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    view.requestApplyInsets();
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Replaces the failed page with an empty document before the dialog appears.
                view.loadData("", "text/html", null);
                try {
                    new AlertDialog.Builder(OtherWebActivity.this)
                            .setMessage(hk.belremex.dialer.R.string.string_error_fail_to_connect)
                            .setCancelable(false)
                            .setPositiveButton(hk.belremex.dialer.R.string.string_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            })
                            .show();
                } catch(Exception e) {

                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        try {
            // Missing extras or a missing value make getExtras() or the switch throw, which the
            // catch handles the same as an unsupported type.
            InfoType infoType = (InfoType)getIntent().getExtras().get(getString(com.lanterio.main.R.string.argument_web_info_type_key));
            switch (infoType) {
                case INFO_FAQ:
                    // Locale.getDefault().toString() gives a form like "en_US", so the query ends
                    // with lan=en_US.
                    webView.loadUrl("https://admin.vendor.example/cnAppFaq.php?lan=" + Locale.getDefault().toString());
                    break;
                case INFO_TNC:
                    webView.loadUrl("https://admin.vendor.example/cnAppTnc.php?lan=" + Locale.getDefault().toString());
                    break;
                default:
                    throw new Exception();
            }
        } catch(Exception e) {
            // finish() does not stop onCreate, so the inset setup below still runs.
            Toast.makeText(getApplicationContext(), "Unable to load files", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Apply window insets
        UIUtility.handleInsets(findViewById(R.id.webview_root), new UIUtility.InsetConfiguration(
                UIUtility.InsetUsage.PADDING,
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.PADDING));

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            getWindow().setNavigationBarContrastEnforced(true);
    }

}
