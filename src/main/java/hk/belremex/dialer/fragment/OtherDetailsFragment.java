/*
 * Builds the information tab by wiring seven rows to one click handler and showing the user's
 * number with its country code set apart. Clicks open preferences through the main activity for a
 * result, confirm deactivation, open the FAQ in a browser, start the share or feedback screens,
 * launch a companion app or offer its store page, or show an about dialog. The about dialog reuses
 * the number text set in onCreateView.
 */
package hk.belremex.dialer.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lanterio.FeedBackActivity;
import com.lanterio.OtherShareActivity;
import com.lanterio.preference.PreferenceActivity;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import java.net.URLEncoder;
import java.util.Locale;

public class OtherDetailsFragment extends Fragment implements View.OnClickListener{
    /**
     * Holds the formatted number, and showAboutDialog copies its text, so it must be filled in
     * onCreateView first.
     */
    private TextView aboutText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_other_layout_information, container, false);

        aboutText = view.findViewById(R.id.main_other_about_text);
        // Every row shares this fragment as its listener, and onClick dispatches by view id.
        view.findViewById(R.id.main_other_info_faq).setOnClickListener(this);
        view.findViewById(R.id.main_other_info_share).setOnClickListener(this);
        view.findViewById(R.id.main_other_info_skytone).setOnClickListener(this);
        view.findViewById(R.id.main_other_info_about).setOnClickListener(this);
        view.findViewById(R.id.main_other_info_feedback).setOnClickListener(this);
        view.findViewById(R.id.main_other_text_preference).setOnClickListener(this);
        view.findViewById(R.id.main_other_text_deactivate).setOnClickListener(this);

        // Any exception in this block is swallowed, leaving the text as the layout defines it.
        try {
            AppInfo info = AppDataMgr.getAppInfo(getActivity());
            String username = info.getUsername(); // with country code prefix
            String countryCode = info.getUsernameCountryCode();
            // An empty per-user country code falls back to the default country code.
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = info.getDefaultCountryCode();
            }
            // replaceFirst treats countryCode as a regex and rewrites its first match anywhere,
            // e.g. "85291234567" with "852" becomes "+852 91234567".
            aboutText.setText(username.replaceFirst(countryCode, "+" + countryCode + " "));
        } catch (Exception e) {
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Started from the main activity rather than the fragment, so the result is delivered to
        // that activity's onActivityResult.
        if (id == R.id.main_other_text_preference) {
            Intent intent = new Intent(getActivity(), PreferenceActivity.class);
            // The main screen reloads the SIP and audio config when this screen returns (request 12).
            MainActivityNew.instance().startActivityForResult(intent, MainActivityNew.PREFERENCE_AUDIO_REQ_CODE);

        } else if (id == R.id.main_other_text_deactivate) {
            showDeleteAccountDialog();

        } else if (id == R.id.main_other_info_faq) {
            try {
                // The one-argument URLEncoder.encode uses the platform default charset.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://admin.dialer.example/cnAppFaq.php?lan=" + URLEncoder.encode(Locale.getDefault().toString()))));
            } catch (Exception e) {
                // Catches any exception, not only the case where no browser is installed.
                Toast.makeText(getActivity(), "No application can handle this request.\nPlease install a web browser", Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.main_other_info_share) {
            startActivity(new Intent(getActivity(), OtherShareActivity.class));

        } else if (id == R.id.main_other_info_skytone) {
          startSkytoneActivity();


        } else if (id == R.id.main_other_info_feedback) {
            startActivity(new Intent(getActivity(), FeedBackActivity.class));

        } else if (id == R.id.main_other_info_about) {
            showAboutDialog();

        }
    }

    private void showDeleteAccountDialog() {
        // Not cancelable, so only OK or Cancel closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.string_others_confirm_delete_account)
                .setCancelable(false)
                .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the app info is reset here; unlike the account page's wipe,
                        // provider rows and preferences are left as they are.
                        WaviService.resetAppInfo(getActivity());
                    }
                })
                .setNegativeButton(R.string.string_button_cancel, null)
                .show();
    }

    private void showAboutDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the dialog supplies the container through setView.
        View layout = inflater.inflate(R.layout.main_other_about_layout, null);
        ((TextView) (layout.findViewById(R.id.main_other_about_number))).setText(aboutText.getText());
        ((TextView) (layout.findViewById(R.id.main_other_about_version))).setText(R.string.string_internal_version_name);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.string_others_about)
                .setView(layout)
                .setPositiveButton(R.string.string_button_ok, null)
                .show();
    }

    public void startSkytoneActivity() {
        try {
            // Returns null when the package is not installed or has no launcher activity.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("hk.belremex.flycard");

            if (intent != null) {
                // We found the activity now start the activity
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (intent == null) {
                // Not installed: offer to open its store page
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.string_others_skytone_popup)
                        .setCancelable(false)
                        .setPositiveButton(R.string.string_button_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // If nothing can open the store link, the
                                    // ActivityNotFoundException is only logged and the dialog
                                    // closes.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=hk.belremex.flycard")));
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(R.string.string_button_cancel, null)
                        .show();
            }
        } catch (Exception e) {
            // Any other exception is logged, and nothing is shown to the user.
            e.printStackTrace();
        }
    }

}
