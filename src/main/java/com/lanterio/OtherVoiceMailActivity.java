/*
 * Lets the user view and change the voicemail language among English, Cantonese and Mandarin. On
 * creation, a background task asks WaviService for the current language. Tapping a row runs a
 * second task that sends that row's code. Both tasks show a non-cancelable loading dialog held in
 * the shared loadingDialog field and treat a result of 1 as success. On success they read the
 * language from AppDataMgr's AppInfo to decide which tick to show.
 */
package com.lanterio;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rest.RmiResult;

import hk.belremex.dialer.R;

public class OtherVoiceMailActivity extends Activity implements View.OnClickListener {

    private View englishTickView;
    private View cantoneseTickView;
    private View mandarinTickView;

    private static final String VM_ENGLISH = "VM_EN";            // english
    private static final String VM_CANTONESE = "VM_ZH_HK";       // Chinese (Cantonese)
    private static final String VM_MANDARIN = "VM_ZH_CN";        // Chinese (Mandarin)

    /**
     * Shared by both tasks: each onPreExecute replaces it with a new dialog, and onPostExecute and
     * onDestroy dismiss whichever one it last held.
     */
    private CustomNormalDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_other_voice_mail_layout);

        englishTickView = findViewById(R.id.main_other_vm_english_tick);
        cantoneseTickView = findViewById(R.id.main_other_vm_cantonese_tick);
        mandarinTickView = findViewById(R.id.main_other_vm_mandarin_tick);
        findViewById(R.id.main_other_vm_english_layout).setOnClickListener(this);
        findViewById(R.id.main_other_vm_cantonese_layout).setOnClickListener(this);
        findViewById(R.id.main_other_vm_mandarin_layout).setOnClickListener(this);

        // starting task
        new GetVoiceMailLanguageTask().execute();

        // All four inset arguments are MARGIN, so the root view is kept clear of the system bars
        // by margins only.
        UIUtility.handleInsets(findViewById(R.id.main_other_voice_mail_root), new UIUtility.InsetConfiguration(
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN));



        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            getWindow().setNavigationBarContrastEnforced(true);
    }

    @Override
    protected void onDestroy() {
        // A task may still be running when the activity is destroyed, so its dialog is dismissed
        // here rather than left attached to a finished activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // A new task is created per click because an AsyncTask instance can execute only once;
        // tapping the Cantonese row, for example, passes "VM_ZH_HK" as params[0].
        if (v.getId() == R.id.main_other_vm_english_layout) {
            new UpdateVoiceMailLanguageTask().execute(VM_ENGLISH);

        } else if (v.getId() == R.id.main_other_vm_cantonese_layout) {
            new UpdateVoiceMailLanguageTask().execute(VM_CANTONESE);

        } else if (v.getId() ==  R.id.main_other_vm_mandarin_layout) {
            new UpdateVoiceMailLanguageTask().execute(VM_MANDARIN);

        }
    }


    /**
     * Used only by openErrorDialog: pressing OK closes the activity, since a failed initial load
     * leaves nothing to show.
     */
    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Not cancelable, so OK is the only way out and it finishes the activity; any exception from
     * building or showing the dialog is swallowed and nothing appears.
     */
    private void openErrorDialog(String msg) {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_button_ok, exitListener)
                    .show();
        } catch (Exception e) { }
    }


    /**
     * Same as openErrorDialog except that OK only closes the dialog, so after a failed update the
     * user stays on the screen and can retry.
     */
    private void openWarningDialog(String msg) {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_button_ok, null)
                    .show();
        } catch (Exception e) { }
    }

    /**
     * Runs once, from onCreate; returns null on success or an error message, which picks between
     * showing a tick and the exiting error dialog.
     */
    private class GetVoiceMailLanguageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            loadingDialog = new CustomNormalDialog(OtherVoiceMailActivity.this);
            loadingDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingDialog.isTitleShow(true);
            loadingDialog.title(getString(R.string.string_vm_language_loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                RmiResult rmiResult = WaviService.getVMLanguageID(OtherVoiceMailActivity.this);

                // Result 1 yields null; any other result, for example 0, yields the service's
                // UTF-8 error text.
                return (rmiResult.getResult() == 1) ? null : rmiResult.getUtf8ErrorMsg();
            } catch (Exception e) {
                // Any exception from the call, including a network failure, becomes the generic
                // connection-failure string.
                return getString(R.string.string_error_fail_to_connect);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s == null) {
                // The code is read from AppInfo, not from rmiResult; if it matches none of the
                // three, no tick appears. Only the matching tick is turned on and none is hidden,
                // as this runs once at start.
                AppInfo appInfo = AppDataMgr.getAppInfo(OtherVoiceMailActivity.this);
                if (appInfo.getVmLanguageID().equals(VM_ENGLISH)) {
                    englishTickView.setVisibility(View.VISIBLE);

                } else if (appInfo.getVmLanguageID().equals(VM_CANTONESE)) {
                    cantoneseTickView.setVisibility(View.VISIBLE);

                } else if (appInfo.getVmLanguageID().equals(VM_MANDARIN)) {
                    mandarinTickView.setVisibility(View.VISIBLE);
                }
            } else {
                openErrorDialog(s);
            }

            loadingDialog.dismiss();

            super.onPostExecute(s);
        }

    }


    /**
     * Unlike the load task, a failure here only shows a warning and keeps the activity open.
     */
    private class UpdateVoiceMailLanguageTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            loadingDialog = new CustomNormalDialog(OtherVoiceMailActivity.this);
            loadingDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingDialog.isTitleShow(true);
            loadingDialog.title(getString(R.string.string_vm_language_update));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                RmiResult rmiResult = WaviService.updateVMLanguageID(OtherVoiceMailActivity.this, params[0]);

                return (rmiResult.getResult() == 1) ? null : rmiResult.getUtf8ErrorMsg();
            } catch (Exception e) {
                return getString(R.string.string_error_fail_to_connect);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            if (s == null) {
                // After the update, the stored code's tick is shown and the other two hidden, so
                // exactly one is visible; an unknown code leaves the ticks unchanged.
                AppInfo appInfo = AppDataMgr.getAppInfo(OtherVoiceMailActivity.this);
                if (appInfo.getVmLanguageID().equals(VM_ENGLISH)) {
                    englishTickView.setVisibility(View.VISIBLE);
                    cantoneseTickView.setVisibility(View.GONE);
                    mandarinTickView.setVisibility(View.GONE);

                } else if (appInfo.getVmLanguageID().equals(VM_CANTONESE)) {
                    englishTickView.setVisibility(View.GONE);
                    cantoneseTickView.setVisibility(View.VISIBLE);
                    mandarinTickView.setVisibility(View.GONE);

                } else if (appInfo.getVmLanguageID().equals(VM_MANDARIN)) {
                    englishTickView.setVisibility(View.GONE);
                    cantoneseTickView.setVisibility(View.GONE);
                    mandarinTickView.setVisibility(View.VISIBLE);
                }
            } else {
                openWarningDialog(s);
            }

            loadingDialog.dismiss();

            super.onPostExecute(s);
        }
    }
}
