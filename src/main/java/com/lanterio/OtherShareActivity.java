/*
 * Fetches share-message templates from WaviService, puts the first one into an editable text field
 * and passes the text to the system share chooser. onCreate starts GetShareMessageTemplateTask.
 * Only when that task returns a non-empty list does onPostExecute wire the share button, the
 * template picker and a watcher that turns sharing off for empty text. A failed or empty fetch
 * shows a dialog whose OK button closes the screen. onDestroy cancels the task and dismisses the
 * loading dialog.
 */
package com.lanterio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.service.WaviService;
import com.lanterio.service.exception.RestMessageException;

import hk.belremex.dialer.R;

public class OtherShareActivity extends Activity implements View.OnClickListener {

    private Button shareButton;
    private EditText shareText;
    private CustomNormalDialog loadingDialog;
    private String[] shareMessageTemplates;
    /**
     * Kept so onDestroy can cancel it. cancel(false) lets a running doInBackground finish, but
     * AsyncTask then skips onPostExecute, so no dialog or view work runs after the activity is
     * gone.
     */
    private GetShareMessageTemplateTask templateTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.main_other_share_layout);

        this.templateTask = new GetShareMessageTemplateTask();
        this.templateTask.execute(new Void[0]);

        UIUtility.handleInsets(findViewById(R.id.other_share_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN));
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(true);
        }
    }

    @Override
    protected void onDestroy() {
        if (this.templateTask != null) {
            this.templateTask.cancel(false);
        }
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
        super.onDestroy();
    }

    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            OtherShareActivity.this.finish();
        }
    };

    private void openErrorDialog(String errMsg) {
        try {
            new AlertDialog.Builder(this)
                .setMessage(errMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.string_button_ok, exitListener)
                .show();
        } catch (Exception e) {
        }
    }

    /**
     * Can only be reached after a successful fetch, because the picker's click listener is set
     * only then, so shareMessageTemplates is non-null here. The list rows get blank lines around
     * each template for spacing, while the chosen index maps back to the unwrapped text.
     */
    private void openTemplateDialog() {
        String[] items = new String[this.shareMessageTemplates.length];

        int index = 0;
        for (String template: this.shareMessageTemplates) {
            items[index++] = String.format("\n%s\n", template);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                OtherShareActivity.this.shareText.setText(OtherShareActivity.this.shareMessageTemplates[which]);
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.other_share_choose_template) {
            this.openTemplateDialog();
        }
        else if (id == R.id.other_share_button) {
            try {
                // Sends the current field text as plain text through a chooser with no title. Any
                // exception from startActivity is reported with a toast instead of crashing.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(Intent.EXTRA_TEXT, this.shareText.getText().toString());

                startActivity(Intent.createChooser(shareIntent, null));
            }
            catch (Exception e) {
                Toast.makeText(this, "No application available for sharing text", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class GetShareMessageTemplateTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            loadingDialog = new CustomNormalDialog(OtherShareActivity.this);
            loadingDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingDialog.isTitleShow(true);
            loadingDialog.title(OtherShareActivity.this.getString(R.string.string_vm_language_loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String returnStr = null;

            try {
                // This runs on the background thread, and the field it sets is read later in
                // onPostExecute on the main thread.
                OtherShareActivity.this.shareMessageTemplates = WaviService.performGetShareMsgTemplate(OtherShareActivity.this).getShareMessageTemplateList();
            }
            catch (RestMessageException connError) {
                returnStr = connError.getMessage();
            }
            catch (Exception e) {
                returnStr = OtherShareActivity.this.getString(R.string.string_error_fail_to_connect);
            }

            return returnStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result alone is not enough: a missing or empty list also goes to the error
            // dialog, which closes the screen.
            if (result == null && OtherShareActivity.this.shareMessageTemplates != null && OtherShareActivity.this.shareMessageTemplates.length > 0) {
                OtherShareActivity.this.shareButton = (Button)OtherShareActivity.this.findViewById(R.id.other_share_button);
                OtherShareActivity.this.shareButton.setOnClickListener(OtherShareActivity.this);
                OtherShareActivity.this.findViewById(R.id.other_share_choose_template).setOnClickListener(OtherShareActivity.this);

                OtherShareActivity.this.shareText = (EditText)OtherShareActivity.this.findViewById(R.id.other_share_text);
                // The first template is put in before the watcher is added, so this setText does
                // not change the share button's state.
                OtherShareActivity.this.shareText.setText(OtherShareActivity.this.shareMessageTemplates[0]);
                OtherShareActivity.this.shareText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Sharing is turned on only while the text is non-empty.
                        if (s.length() > 0) {
                            OtherShareActivity.this.shareButton.setEnabled(true);
                        }
                        else {
                            OtherShareActivity.this.shareButton.setEnabled(false);
                        }
                    }
                });
            }
            else {
                OtherShareActivity.this.openErrorDialog(result);
            }

            // Dismissed on both paths, and only after the UI is set up or the error dialog is
            // shown.
            OtherShareActivity.this.loadingDialog.dismiss();

            super.onPostExecute(result);
        }

    }


}
