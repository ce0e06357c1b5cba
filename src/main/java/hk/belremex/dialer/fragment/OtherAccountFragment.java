/*
 * Shows the signed-in user's account web page in a WebView, with the URL built from the stored
 * account id, access token and URL-encoded locale. A WebViewClient watches each navigation: one
 * exact https path triggers a full local wipe (unblocking users, deleting call, SMS, chat, group
 * and roster rows, resetting app info and default preferences) and then exits the app. Other
 * matched URLs are handed to external apps. A load error reveals an error view, and tapping it
 * hides the view again and reloads the page.
 */
package hk.belremex.dialer.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.net.URLEncoder;
import java.util.Locale;

public class OtherAccountFragment extends Fragment implements View.OnClickListener {
    /**
     * The three %s slots are filled in order by the account id, the access token and the encoded
     * locale in onCreateView.
     */
    private static final String URL = "https://admin.dialer.example/cnAppIdx.php?uid=%s&accessToken=%s&lan=%s";

    /**
     * Shared by the WebViewClient callbacks and onClick, so both are assigned before the first
     * load starts.
     */
    private WebView accountWebView;
    private View accountWebError;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_other_layout_account, container, false);

        accountWebError = view.findViewById(R.id.main_other_account_web_error);
        // The error view becomes visible from onReceivedError and is hidden again only by a tap
        // here.
        accountWebError.setOnClickListener(this);

        accountWebView = view.findViewById(R.id.main_other_account_web);
        accountWebView.getSettings().setJavaScriptEnabled(true);
        accountWebView.setWebViewClient(new WebViewClient() {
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
                // Shown on any reported load error, and it stays visible until the user taps it.
                accountWebError.setVisibility(View.VISIBLE);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            // Returning true means the app handled the URL and the WebView does not load it. The
            // wipe branch and a failed external launch fall through to false, so the WebView then
            // loads the URL itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("test","testing " + url);
                Uri target = Uri.parse(url);
                // Scheme, host and path must match exactly, and the query is ignored because
                // getPath excludes it, so ".../voip.v2/cnDelSuc.php?x=1" still matches.
                if ("https".equals(target.getScheme())
                        && "admin.dialer.example".equals(target.getHost())
                        && "/voip.v2/cnDelSuc.php".equals(target.getPath())) {
                    // A failed unblock is only logged, so the local deletes below still run.
                    try {
                        MainActivityNew.instance().getXmppService().unblockUserAll();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A null selection deletes every row of each provider.
                    getActivity().getContentResolver().delete(CallHistoryProvider.CONTENT_URI, null, null);
                    getActivity().getContentResolver().delete(SmsHistoryProvider.CONTENT_URI, null, null);
                    getActivity().getContentResolver().delete(ChatProvider.CONTENT_URI, null, null);
                    getActivity().getContentResolver().delete(GroupProvider.CONTENT_URI, null, null);
                    getActivity().getContentResolver().delete(RosterProvider.CONTENT_URI, null, null);

                    WaviService.resetAppInfo(getActivity());

                    // reset Preference
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().clear().commit();

                    getActivity().finish();
                    MainActivityNew.instance().exit(true);

                } else if (url.contains("/temp/skysim")) {
                    Intent intent = new Intent();
                    intent.setClassName("com.elite.casimphone", "com.elite.casimphone.activity.WelcomeActivity");
                    if (intent.equals("")) {
                        Toast.makeText(getActivity(), "没有下载该应用", Toast.LENGTH_SHORT).show();
                    }
                    // startActivity throws when the target app is not installed; the catch shows
                    // the same toast.
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), "没有下载该应用", Toast.LENGTH_SHORT).show();
                    }
                    // Returns true whether or not the launch worked, so the WebView never loads
                    // this URL.
                    return true;
                } else if (url.startsWith("alipays")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        Toast.makeText(getActivity(), "Opening payment application...", Toast.LENGTH_SHORT).show();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.lanterio.Log.d("payment", (e.getClass()) + " - " + e.getMessage());

                        new AlertDialog.Builder(getActivity())
                                .setMessage("Payment application not found, please install application before proceed")
                                .setPositiveButton(R.string.string_button_ok, null)
                                .show();
                    }
                } else if (!url.startsWith("http")){
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        Toast.makeText(getActivity(), "Opening payment application...", Toast.LENGTH_SHORT).show();
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        com.lanterio.Log.d("payment", (e.getClass()) + " - " + e.getMessage());

                        new AlertDialog.Builder(getActivity())
                                .setMessage("Payment application not found, please install application before proceed")
                                .setPositiveButton(R.string.string_button_ok, null)
                                .show();
                    }
                }
                return false;
            }
        });

        try {
            // Any failure here, such as missing app info, is only logged; no load starts, so the
            // error view is not shown either.
            AppInfo info = AppDataMgr.getAppInfo(getActivity());
            accountWebView.loadUrl(String.format(URL, info.getAccountId(), info.getAccessToken(),
                    URLEncoder.encode(Locale.getDefault().toString(), "UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the error view is handled; other clicks are ignored.
        if(id == R.id.main_other_account_web_error) {
            accountWebError.setVisibility(View.GONE);
            // reload() retries the last URL, which still carries the same access token.
            accountWebView.reload();
        }
    }
}
