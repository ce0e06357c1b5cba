/*
 * Collects a phone number and a verification code and activates the app against a server, with a
 * country-code picker and an SMS listener that can fill in the code. onCreate fills the form from
 * saved preferences and a "code;name" resource array. Click handling checks input lengths and
 * starts ActivationThread or ProfileThread, which call WaviService on worker threads and report
 * through dialogs posted to the main-thread Handler. Pressing the SMS-code button puts the form in
 * SMS mode for 60 seconds; in that mode the next button sends a 6-character code to the profile
 * request, and otherwise it sends a 5-character code with a new activation request. Success
 * finishes with RESULT_OK, while confirming exit or dismissing the connection-error dialog
 * finishes with RESULT_CANCELED.
 */
package com.lanterio.activation;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.LinphoneUtils;
import com.lanterio.OtherWebActivity;
import com.lanterio.UIUtility;
import com.lanterio.WaviUtils;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rest.RmiResult;

import hk.belremex.dialer.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Activation activity.
 *
 */
public class ActivationMsisdnActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on
     * COUNTRY_CODE_PHONE_REQ_CODE, which the country-code row launches.
     */
    private static final int ACTIVATION_CODE_REQ_CODE = 1;
    private static final int COUNTRY_CODE_PHONE_REQ_CODE = 2;
    private static final int COUNTRY_CODE_MOBILE_REQ_CODE = 3;
    /**
     * True from the SMS-code button press until its 60-second countdown ends. It decides whether
     * the next button sends a 6-character code to ProfileThread or a 5-character code with
     * ActivationThread, and whether ActivationThread sends an empty code.
     */
    private boolean isSmsCode = false;
    private EditText phoneInput;
    /**
     * Raw entries of R.array.country_code, each split at its first ';' into dialling code and
     * name; onActivityResult indexes it by the position the picker returns.
     */
    private String[] countryCodeArray;
    /**
     * Maps dialling code to country name and is built from countryCodeArray in onCreate; it names
     * the default country code. Duplicate codes keep the last entry's name.
     */
    private HashMap<String, String> countryCode = new HashMap<String, String>();
    private TextView countryCodeNo;
    private TextView countryCodeName;

    private EditText activationCodeInput;
    private TextView activation_code_button;
    /**
     * Set when the SMS-code button is pressed; in SMS mode it picks which length check runs on the
     * code, and so which message an empty code shows.
     */
    private boolean isClick = false;

    /**
     * Set by ProfileThread while its request runs; onClick skips the next button while it is true,
     * and a ProfileThread that starts while it is set does nothing.
     */
    private boolean profileTaskRunning = false;
    /**
     * Same guard for ActivationThread, which both the SMS-code button and the next button can
     * start.
     */
    private boolean taskRunning = false;

    // UI related.
    private Handler handler = new Handler();
    /**
     * Read and written only inside Runnables posted to handler, so it is touched on one thread; at
     * most one loading dialog is kept here.
     */
    private CustomNormalDialog loadingDialog;
    /**
     * Last warning or connection-error dialog, kept so onDestroy can dismiss it; invalid-input and
     * exit dialogs are not stored here.
     */
    private Dialog dialog;

    //isRequireMsisdn
    private boolean requireMsisdn;

    /**
     * Non-null only between registerSMSReceiver and onDestroy, which unregisters it and clears the
     * field.
     */
    private BroadcastReceiver smsBroadcastReceiver;

    // event handling
    private DialogInterface.OnClickListener exitListener
            = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Shared by the exit confirmation and the connection-error dialog; RESULT_CANCELED
            // tells the caller that activation did not complete.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activation_form_active_code);

        // Without a connection the form is never wired: no fields are looked up and no click
        // listeners are set. Only the connection-error dialog is usable, and its OK finishes the
        // activity.
        if (LinphoneUtils.haveNetworkConnectionIgnoreWifiOnly(
                                                ActivationMsisdnActivity.this) == true) {

            phoneInput = findViewById(R.id.activation_phone_input);

            countryCodeArray = getResources().getStringArray(R.array.country_code);

            AppInfo appInfo = AppDataMgr.getAppInfo(this);
            // When this is true, the saved MSISDN values below override the username values
            // restored just before.
            requireMsisdn = appInfo.isRequireMsisdn();

            countryCodeNo = findViewById(R.id.activation_country_code_no);
            countryCodeName = findViewById(R.id.activation_country_code_name);
            findViewById(R.id.activation_phone_country_code_layout).setOnClickListener(this);
            findViewById(R.id.activation_phone_agree_tnc_text).setOnClickListener(this);

            activationCodeInput = findViewById(R.id.activation_code_input);

            // Every entry must contain ';'. For example, "44;United Kingdom" gives key "44" and
            // value "United Kingdom".
            for (int i = 0; i < countryCodeArray.length; i++) {
                countryCode.put(countryCodeArray[i].substring(0,
                        countryCodeArray[i].indexOf(";")), countryCodeArray[i].substring(
                        countryCodeArray[i].indexOf(";") + 1,
                        countryCodeArray[i].length()));
            }

            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Values saved by earlier use; any of them may be null, and a missing code or name
            // falls back to the app's default country code.
            String lastUserSaved = mPrefs.getString("last_username", null);
            String lastUserCountryCodeSaved = mPrefs.getString("last_username_countrycode", null);
            String lastUserCountryNameSaved = mPrefs.getString("last_username_countryname", null);

            // No saved username: show the default country code and its name from the map, which is
            // null if the default is not in the array.
            if (TextUtils.isEmpty(lastUserSaved)) {
                countryCodeNo.setText(appInfo.getDefaultCountryCode());
                countryCodeName.setText(countryCode.get(appInfo.getDefaultCountryCode()));
            } else {
                if (TextUtils.isEmpty(lastUserCountryCodeSaved)) {
                    lastUserCountryCodeSaved = appInfo.getDefaultCountryCode();
                }

                if (TextUtils.isEmpty(lastUserCountryNameSaved)) {
                    lastUserCountryNameSaved = countryCode.get(appInfo.getDefaultCountryCode());
                }

                countryCodeNo.setText(lastUserCountryCodeSaved);
                countryCodeName.setText(lastUserCountryNameSaved);
                // replaceFirst removes the first match of the saved code, read as a regex,
                // anywhere in the number: "4479001234" with code "44" leaves "79001234".
                phoneInput.setText(lastUserSaved.replaceFirst(lastUserCountryCodeSaved, ""));
            }

            if (requireMsisdn) {
                String lastMsisdnSaved = mPrefs.getString("last_msisdn", null);
                String lastMsisdnCountryCodeSaved = mPrefs.getString("last_msisdn_countrycode", null);
                String lastMsisdnCountryNameSaved = mPrefs.getString("last_msisdn_countryname", null);

                // With no saved MSISDN, the default country is shown again, replacing any country
                // restored from the username, while the phone field keeps the number taken from
                // the username.
                if (TextUtils.isEmpty(lastMsisdnSaved)) {
                    countryCodeNo.setText(appInfo.getDefaultCountryCode());
                    countryCodeName.setText(countryCode.get(appInfo.getDefaultCountryCode()));
                } else {
                    if (TextUtils.isEmpty(lastMsisdnCountryCodeSaved)) {
                        lastMsisdnCountryCodeSaved = appInfo.getDefaultCountryCode();
                    }

                    if (TextUtils.isEmpty(lastMsisdnCountryNameSaved)) {
                        lastMsisdnCountryNameSaved = countryCode.get(appInfo.getDefaultCountryCode());
                    }

                    countryCodeNo.setText(lastMsisdnCountryCodeSaved);
                    countryCodeName.setText(lastMsisdnCountryNameSaved);
                    phoneInput.setText(lastMsisdnSaved.replaceFirst(lastMsisdnCountryCodeSaved, ""));
                }
            }

            activation_code_button = findViewById(R.id.activation_code_button);
            activation_code_button.setOnClickListener(this);

            findViewById(R.id.activation_code_button_next).setOnClickListener(this);

            phoneInput.requestFocus();
        } else {
            //connection error
            openConnectionErrorDialog();
        }

        // Applied in both branches, since the layout is set before the connection check.
        UIUtility.handleInsets(findViewById(R.id.activation_phone_root),
                new UIUtility.InsetConfiguration(
                        UIUtility.InsetUsage.MARGIN,
                        UIUtility.InsetUsage.MARGIN,
                        UIUtility.InsetUsage.MARGIN,
                        UIUtility.InsetUsage.PADDING));

        // setNavigationBarContrastEnforced exists only from API 29 (Q), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            this.getWindow().setNavigationBarContrastEnforced(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Exceptions are swallowed so super.onDestroy always runs, for example if
        // unregisterReceiver throws.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }

            if (smsBroadcastReceiver != null) {
                unregisterReceiver(smsBroadcastReceiver);
                smsBroadcastReceiver = null;
            }
        } catch (Exception ex) {
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == COUNTRY_CODE_PHONE_REQ_CODE
                        && resultCode == Activity.RESULT_OK) {
            // The picker returns an index into countryCodeArray, or -1 when none was chosen. Code
            // and name are split from that entry the same way as in onCreate.
            int countryID = data.getIntExtra("COUNTRY_CODE", -1);

            // for mobile phone, user could configure phone number for each
            // country code, so country code could be modified here
            if (countryID != -1) {

                String curCountryCodeInfo = countryCodeArray[countryID];
                countryCodeNo.setText(curCountryCodeInfo.substring(
                        0, curCountryCodeInfo.indexOf(";")));

                countryCodeName.setText(curCountryCodeInfo.substring(
                        curCountryCodeInfo.indexOf(";") + 1, curCountryCodeInfo.length()));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // SMS-code button: needs an 8 to 15 character phone number. It then locks the number and
        // country, shows the SMS hint, and starts a 60-second countdown together with an
        // ActivationThread.
        if (v.getId() == R.id.activation_code_button) {
            if (isInputLengthValid(phoneInput.getEditableText().toString(), 8, 15) == false) {
                phoneInput.requestFocus();
                return;
            }

            isSmsCode = true;
            isClick = true;
            activationCodeInput.setHint(getString(R.string.string_verify_num1_input_hint));
            activationCodeInput.setText("");
            findViewById(R.id.verify_text_1).setVisibility(View.GONE);
            findViewById(R.id.verify_text_2).setVisibility(View.VISIBLE);
            activation_code_button.setEnabled(false);
            phoneInput.setEnabled(false);

            findViewById(R.id.activation_phone_country_code_layout).setEnabled(false);

            activationCodeInput.requestFocus();

            //Timer count
            new CountDownTimer(60000, 1000) {
                // Called about once a second for 60 seconds, as set by CountDownTimer(60000,
                // 1000).
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates: with 42700 ms left the button shows the label
                    // followed by "(42)".
                    activation_code_button.setText(getString(R.string.string_actv_next_text)
                            + "(" + millisUntilFinished / 1000 + ")");
                }

                public void onFinish() {
                    // After 60 seconds the form returns to SIM mode: isSmsCode false restores the
                    // 5-character code path, and the number and country can be edited again.
                    isSmsCode = false;

                    findViewById(R.id.activation_phone_country_code_layout).setEnabled(true);
                    activationCodeInput.setText("");
                    activationCodeInput.setHint(getString(R.string.string_verify_sim_input_hint));
                    findViewById(R.id.verify_text_1).setVisibility(View.VISIBLE);
                    findViewById(R.id.verify_text_2).setVisibility(View.GONE);
                    activation_code_button.setText(getString(R.string.string_actv_next));
                    activation_code_button.setEnabled(true);
                    phoneInput.setEnabled(true);
                }
            }.start();

            // Started while isSmsCode is already true, so ActivationThread sends an empty
            // activation code.
            new ActivationThread().start();
        } else if (v.getId() ==
                R.id.activation_phone_country_code_layout) {
            // The current code goes to the picker, and the chosen index comes back in
            // onActivityResult.
            Intent intent = new Intent(this,
                    ActivationCountryCodeActivity.class);
            intent.putExtra("COUNTRY_CODE",
                    countryCodeNo.getText().toString());
            startActivityForResult(intent, COUNTRY_CODE_PHONE_REQ_CODE);
        } else if (v.getId() ==
                R.id.activation_phone_agree_tnc_text) {
            Intent intent = new Intent(this, OtherWebActivity.class);
            intent.putExtra(getString(com.lanterio.main.R.string.argument_web_info_type_key),
                            OtherWebActivity.InfoType.INFO_TNC);
            startActivity(intent);
        } else if (v.getId() ==
                R.id.activation_code_button_next) {

            // Next button: the phone number is checked again even in SMS mode, where the field is
            // disabled.
            if (isInputLengthValid(phoneInput.getEditableText().toString(), 8, 15) == false) {
                phoneInput.requestFocus();
                return;
            }

            // Ignored while a ProfileThread runs; taskRunning is not checked here, because
            // ActivationThread checks it itself.
            if (profileTaskRunning == false) {
                String mActivationCode = activationCodeInput.getEditableText().toString();

                // SMS mode sends a 6-character code to the profile request; SIM mode sends a
                // 5-character code with a new activation request.
                if (isSmsCode == true) {
                    // The two checks differ only in the message for an empty code:
                    // string_sim_digit here, the min-digit message otherwise.
                    if (isClick == false) {
                        if (isInputLengthValidForVerification(mActivationCode, 6, 6) == true) {
                            //profile server request thread
                            new ProfileThread().start();
                        }
                    } else {
                        if (isInputLengthValid(mActivationCode, 6, 6) == true) {
                            //profile server request thread
                            new ProfileThread().start();
                        }
                    }
                } else {
                    if (isInputLengthValidForVerification(mActivationCode, 5, 5) == true) {
                        //activation server request thread
                        new ActivationThread().start();
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly: it asks for confirmation, and OK finishes with
        // RESULT_CANCELED.
        openExitDialog();
    }

    /**
     * Listens for incoming SMS and copies a code from a matching message into the code field; the
     * receiver is stored in smsBroadcastReceiver so onDestroy can unregister it.
     */
    private void registerSMSReceiver() {

        smsBroadcastReceiver = new BroadcastReceiver() {

            private SmsMessage[] getMessagesFromIntent(Intent intent) {
                SmsMessage retMsgs[] = null;
                Bundle bdl = intent.getExtras();
                try {
                    // Each "pdus" element is one raw PDU. If reading the extras fails before the
                    // array exists, null is returned and onReceive skips the broadcast.
                    Object pdus[] = (Object[]) bdl.get("pdus");
                    retMsgs = new SmsMessage[pdus.length];

                    for (int n = 0; n < pdus.length; n++) {
                        byte[] byteData = (byte[]) pdus[n];
                        retMsgs[n] = SmsMessage.createFromPdu(byteData);
                    }
                } catch (Exception ex) {
                }
                return retMsgs;
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String mAction = intent.getAction();
                if (mAction.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                    SmsMessage msgs[] = getMessagesFromIntent(intent);

                    if (msgs != null) {
                        for (int i = 0; i < msgs.length; i++) {
                            String smsBody = msgs[i].getDisplayMessageBody();
                            // Only messages that contain this fixed marker phrase are searched.
                            if (smsBody.contains("Verification code from MmTalk")) {
                                // Matches exactly four digits with no digit on either side: in
                                // "code 1234, ref 567890" only "1234" matches. Each match
                                // overwrites the field, so the last one stays, and the cursor
                                // moves to its end.
                                Pattern p = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)");
                                Matcher m = p.matcher(smsBody);
                                while (m.find()) {
                                    activationCodeInput.setText(m.group());
                                    activationCodeInput.setSelection(activationCodeInput.getText().
                                            length());
                                }
                            }
                        }
                    }
                }
            }
        };
        // Receives only SMS_RECEIVED broadcasts; registration goes through
        // WaviUtils.registerReceiverExported.
        IntentFilter smsFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        WaviUtils.registerReceiverExported(this, smsBroadcastReceiver, smsFilter);
    }

    ////////////////// Helper methods /////////////////
    private boolean isInputLengthValid(String inputString, int allowedMin, int allowedMax) {
        // Returns true only when LinphoneUtils.checkLength gives 0. A negative result shows the
        // min-digit message and a positive one the max-digit message; empty or null input shows
        // the min-digit message without calling it.
        if (inputString == null || inputString.length() == 0) {
            openInvalidInputDialog(R.string.string_error_input_min_digit);
            return false;
        }
        int ret = LinphoneUtils.checkLength(inputString, allowedMin, allowedMax);
        if (ret == 0) {
            return true;
        }
        if (ret < 0) {
            openInvalidInputDialog(R.string.string_error_input_min_digit);
        } else {
            openInvalidInputDialog(R.string.string_error_input_max_digit);
        }
        return false;
    }

    private boolean isInputLengthValidForVerification(String inputString, int allowedMin,
                                                      int allowedMax) {
        // Same as isInputLengthValid, except that empty or null input shows string_sim_digit.
        if (inputString == null || inputString.length() == 0) {
            openInvalidInputDialog(R.string.string_sim_digit);
            return false;
        }
        int ret = LinphoneUtils.checkLength(inputString, allowedMin, allowedMax);
        if (ret == 0) {
            return true;
        }
        if (ret < 0) {
            openInvalidInputDialog(R.string.string_error_input_min_digit);
        } else {
            openInvalidInputDialog(R.string.string_error_input_max_digit);
        }
        return false;
    }

    private void openInvalidInputDialog(final int msgID) {
        // Posted to handler so worker threads can call it; the Handler belongs to the thread that
        // built the activity. Exceptions from show(), for example after the activity is gone, are
        // dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    new AlertDialog.Builder(ActivationMsisdnActivity.this)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.string_button_ok,
                                            null)
                                    .setMessage(msgID)
                                    .show();
                } catch (Exception ex) {}
            }
        });
    }

    private void openWarningDialog(final String message) {
        // Also posted to handler; each shown dialog replaces the reference in dialog, so onDestroy
        // dismisses only the latest one.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = new AlertDialog.Builder(ActivationMsisdnActivity.this)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.string_button_ok,
                                            null)
                                    .show();
                } catch (Exception ex) {}
            }
        });
    }

    private void openErrorDialog(final String message) {
        // Errors and warnings look the same, since both go through openWarningDialog.
        openWarningDialog(message);
    }

    private void openExitDialog() {
        // Not posted through handler, so it must run on the UI thread, as onBackPressed does.
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.string_confirm_exit)
                    .setCancelable(true)
                    .setPositiveButton(
                            R.string.string_button_ok,
                            exitListener)
                    .setNegativeButton(
                            R.string.string_button_cancel,
                            null)
                    .show();
        } catch (Exception ex) {}
    }

    private void openConnectionErrorDialog() {
        // Non-cancelable, and its OK button goes to exitListener, so the only way out is finishing
        // with RESULT_CANCELED.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog = new AlertDialog.Builder(ActivationMsisdnActivity.this)
                                    .setMessage(R.string.string_error_fail_to_connect)
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            R.string.string_button_ok,
                                            exitListener)
                                    .show();
                } catch (Exception ex) {}
            }
        });
    }

    private void openLoadingDialog() {
        // Dismisses any loading dialog still shown before creating a new one, so overlapping
        // requests leave only one on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {

                // Stop the existed one
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                loadingDialog = new CustomNormalDialog(ActivationMsisdnActivity.this);
                loadingDialog.style(CustomNormalDialog.STYLE_TWO);
                loadingDialog.isTitleShow(true);
                loadingDialog.title(getString(R.string.string_button_loading));
                loadingDialog.setCancelable(false);
                loadingDialog.show();

            }
        });
    }

    private void closeLoadingDialog() {
        // Handler runs posts in order, so a close from a finished request runs after that
        // request's own open.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Sends the code typed in SMS mode to WaviService.sendProfileRequest on a worker thread and
     * reports the outcome through posted dialogs.
     */
    private class ProfileThread extends Thread {
        @Override
        public void run() {
            // Returns at once if another ProfileThread has already set the flag.
            if (!profileTaskRunning) {

                int result = 0;
                RmiResult rmiResult = null;
                String utf8ErrorMsg = "";

                profileTaskRunning = true;

                openLoadingDialog();
                try {

                    rmiResult = WaviService.sendProfileRequest(
                        ActivationMsisdnActivity.this,
                        activationCodeInput.getEditableText().toString());
                    // Any exception, including one from a null rmiResult, lands in the catch and
                    // shows the connection-failure message.
                    result = rmiResult.getResult();

                    switch (result) {
                        case WaviService.ACTIVATION_SINGLE_STEP_RESULT:
                            //OK
                            setResult(RESULT_OK);
                            finish();
                            break;
                        // These two codes show the server's message as a warning; any other
                        // non-success code shows it through openErrorDialog, which looks the same.
                        case 408:
                        case 416:
                            utf8ErrorMsg = rmiResult.getUtf8ErrorMsg();
                            openWarningDialog(utf8ErrorMsg);
                            break;
                        default:
                            openErrorDialog(rmiResult.getUtf8ErrorMsg());
                            break;
                    }
                } catch (Exception ex) {
                    // Connection error:
                    openErrorDialog(getString(R.string.string_error_fail_to_connect));
                }
                // Reached after success, a server error or a caught exception, so the flag and the
                // loading dialog are reset in each case.
                profileTaskRunning = false;
                closeLoadingDialog();
                // A Thread subclass built with no Runnable does nothing in super.run().
                super.run();
            }
        }
    }

    /**
     * Sends the country code and phone number, plus the typed code in SIM mode, to
     * WaviService.sendActivationRequest on a worker thread.
     */
    private class ActivationThread extends Thread {
        @Override
        public void run() {

            if (!taskRunning) {
                taskRunning = true;

                int result = 0;
                RmiResult rmiResult = null;
                String utf8ErrorMsg = "";

                openLoadingDialog();

                try {
                    // Country code and number are joined with no separator: "44" and "79001234"
                    // give "4479001234". The same number is passed twice and the code three times.
                    String msisdn =
                            countryCodeNo.getText().toString() +
                                    phoneInput.getEditableText().toString();
                    String countrycode =
                            countryCodeNo.getText().toString();
                    String msisdn1 =
                            countryCodeNo.getText().toString() +
                                    phoneInput.getEditableText().toString();
                    String country1 =
                            countryCodeNo.getText().toString();
                    //Not use activation code
                    String mActivationCode = "";
                    // SMS mode sends an empty code; SIM mode sends the 5-character code already
                    // checked in onClick.
                    if (isSmsCode == false) {
                        mActivationCode = activationCodeInput.getEditableText().toString();
                    }

                    rmiResult = WaviService.sendActivationRequest(
                                                ActivationMsisdnActivity.this,
                                                msisdn,
                                                countrycode,
                                                msisdn1,
                                                country1,
                                                countrycode,
                                                mActivationCode);

                    result = rmiResult.getResult();

                    switch (result) {
                        case WaviService.ACTIVATION_SINGLE_STEP_RESULT:
                            //OK
                            setResult(RESULT_OK);
                            finish();
                            break;
                        // These three codes show the server's message as a warning.
                        case 407:
                        case 419:
                        case 443:
                            utf8ErrorMsg = rmiResult.getUtf8ErrorMsg();
                            openWarningDialog(utf8ErrorMsg);
                            break;
                        // ACTIVATION_NORMAL_RESULT resets the stored countdown to 0, then moves focus to the code field
                        // and forces the soft keyboard open. commit() writes synchronously, which
                        // happens here on the worker thread.
                        case WaviService.ACTIVATION_NORMAL_RESULT:
                            //Save countdown
                            long initMillis = 0;
                            SharedPreferences mPrefs = PreferenceManager.
                                    getDefaultSharedPreferences(
                                            ActivationMsisdnActivity.this);
                            String mCountDownTimer = getString(
                                    com.lanterio.main.R.string.pref_call_me_countdown);
                            mPrefs.edit().putLong(
                                    mCountDownTimer, initMillis).commit();
                            activationCodeInput.requestFocus();
                            InputMethodManager inputMethodManager =
                                    (InputMethodManager) ActivationMsisdnActivity.this.
                                            getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.toggleSoftInput(
                                    InputMethodManager.SHOW_FORCED,
                                    InputMethodManager.HIDE_IMPLICIT_ONLY);
                            break;
                        default:
                            openErrorDialog(rmiResult.getUtf8ErrorMsg());
                            break;
                    }
                } catch (Exception ex) {
                    // Connection error:
                    openErrorDialog(getString(R.string.string_error_fail_to_connect));
                }
                // Cleared after each handled outcome, so either button can start another request.
                taskRunning = false;
                closeLoadingDialog();
                super.run();
            }
        }
    }
}
