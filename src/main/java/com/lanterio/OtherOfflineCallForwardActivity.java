/*
 * Loads the user's offline call-forward settings from WaviService, shows the status, the number
 * and the country code, and lets the user switch forwarding on with a new number or switch it off.
 * onCreate wires the views and starts GetCallForwardInfoTask. When that task succeeds, it reads
 * AppInfo from AppDataMgr, builds CountryCodeAdapter from the allowed codes and splits the stored
 * number into a country code and a local part. onClick then sends flag "E" with the code and the
 * number, or flag "D", through UpdateCallForwardInfoTask. That task closes the screen on success
 * and shows a warning on failure. Both tasks share the loadingDialog field.
 */
package com.lanterio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.rest.RmiResult;

import hk.belremex.dialer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OtherOfflineCallForwardActivity extends Activity implements View.OnClickListener {

    /**
     * The change button turns on once the field holds at least MIN_LENGTH_ENABLE characters. The
     * two bounds below are passed to LinphoneUtils.checkLength only when the user confirms, so an
     * enabled button can still lead to a length error.
     */
    private static final int MIN_LENGTH_ENABLE = 1;
    private static final int MIN_LENGTH_VALID = 7;
    private static final int MAX_LENGTH_VALID = 15;
    private WaviService waviServiceApi;
    private TextView callForwardStatus;
    private TextView callForwardCountryCode;
    private EditText callFowardNumber;
    private Button callForwardOnButton;
    /**
     * Stays null until GetCallForwardInfoTask succeeds. The country-code picker gets its click
     * listener only in that same step, so the picker branch of onClick never sees a null adapter.
     */
    private CountryCodeAdapter countryCodeAdapter;
    /**
     * Each task's onPreExecute replaces this with a new dialog. The task then dismisses it at the
     * end of doInBackground, and any exception from that dismiss is ignored.
     */
    private CustomNormalDialog loadingDialog;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.inflater = getLayoutInflater();


        this.setContentView(R.layout.main_other_offline_call_forward_layout);

        this.callForwardStatus = (TextView)this.findViewById(R.id.main_other_offline_cf_status);
        this.callForwardCountryCode = (TextView)this.findViewById(R.id.main_other_offline_cf_number_country_code);
        this.callFowardNumber = (EditText)this.findViewById(R.id.main_other_offline_cf_number_edit_text);
        this.callForwardOnButton = (Button)this.findViewById(R.id.main_other_offline_cf_change_button);
        // Only the change, off and exit buttons are wired here; the country-code layout is wired
        // after the load succeeds.
        this.callForwardOnButton.setOnClickListener(this);
        this.callFowardNumber.addTextChangedListener(this.callForwardTextWatcher);
        this.findViewById(R.id.main_other_offline_cf_off_button).setOnClickListener(this);
        this.findViewById(R.id.main_other_offline_cf_exit_button).setOnClickListener(this);

        // Until this load finishes, the number field and status keep their layout defaults and the
        // country code cannot be picked.
        new GetCallForwardInfoTask().execute(new Void[0]);

        UIUtility.handleInsets(findViewById(R.id.main_other_offline_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN));
        // setNavigationBarContrastEnforced exists only from API level 29, so older devices skip
        // it.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setNavigationBarContrastEnforced(true);
        }
    }

    @Override
    public void onClick(View v) {
        // Enabling first validates the local part, then asks for confirmation, and only then sends
        // flag "E" with the country-code text put in front of the typed digits. For example, code
        // "852" and field "91234567" are sent as "85291234567".
        if (v.getId() == R.id.main_other_offline_cf_change_button) {
            final String number = this.callFowardNumber.getText().toString();
            if (this.isInputLengthValid(number)) {
                new AlertDialog.Builder(this)
                .setMessage(null)
                .setPositiveButton(R.string.string_button_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        new UpdateCallForwardInfoTask().execute("E", OtherOfflineCallForwardActivity.this.callForwardCountryCode.getText() + number);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.string_button_cancel, null)
                .show();
            }
        }
        else if (v.getId() == R.id.main_other_offline_cf_off_button) {
            // Disabling skips length validation and the confirmation dialog. The country code is
            // added only when the field is not empty, so an empty field sends "" with flag "D",
            // not a bare country code.
            String number = this.callFowardNumber.getText().toString();
            if (number.length() > 0) {
                number = this.callForwardCountryCode.getText() + number;
            }
            new UpdateCallForwardInfoTask().execute("D", number);
        }
        else if (v.getId() == R.id.main_other_offline_cf_exit_button) {
            this.finish();
        }
        else if (v.getId() == R.id.main_other_offline_cf_number_country_code_layout) {
            // Preselects the row of the code now shown; a code missing from the allowed list gives
            // position 0, so the first allowed code is highlighted.
            int selected = this.countryCodeAdapter.getCountryCodePosition(this.callForwardCountryCode.getText().toString());

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setSingleChoiceItems(this.countryCodeAdapter, selected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String selectedCode = countryCodeAdapter.getCountryCode(which);
                    // getCountryCode returns null when the position is at or past the end of the
                    // filtered list.
                    if (selectedCode != null) { // Just in case
                        callForwardCountryCode.setText(selectedCode);
                    }
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Returns true only for a non-empty input that checkLength accepts within 7 to 15 characters.
     * Each rejection shows its own dialog before returning false, so callers need not report
     * anything.
     */
    private boolean isInputLengthValid(String input) {
        if (input == null || input.length() == 0) {
            this.openInvalidInputDialog(R.string.string_actv_invalid_input);
            return false;
        }

        // 0 is treated as within range. Every nonzero result rejects the input; a negative one
        // shows the minimum-digit message and a positive one the maximum-digit message.
        int checkLengthResult = LinphoneUtils.checkLength(input, MIN_LENGTH_VALID, MAX_LENGTH_VALID);
        if (checkLengthResult != 0) {
            if (checkLengthResult < 0) {
                this.openInvalidInputDialog(R.string.string_error_input_min_digit);
            }
            else {
                this.openInvalidInputDialog(R.string.string_error_input_max_digit);
            }
            return false;
        }

        return true;
    }

    /**
     * Shows a non-cancelable message with an OK button that only closes the dialog. Any exception
     * thrown while showing it is swallowed, so a failed dialog never interrupts the caller.
     */
    private void openInvalidInputDialog(int messageId) {
        try {
            new AlertDialog.Builder(this)
            .setMessage(messageId)
            .setCancelable(false)
            .setPositiveButton(R.string.string_button_ok, null)
            .show();
        } catch (Exception e) {
        }
    }

    /**
     * Used by openErrorDialog, so pressing OK after a failed load closes the whole screen.
     * openWarningDialog has no listener, which keeps the screen open so the user can retry after a
     * failed update.
     */
    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            OtherOfflineCallForwardActivity.this.finish();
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

    private void openWarningDialog(String errMsg) {
        try {
            new AlertDialog.Builder(this)
                .setMessage(errMsg)
                .setCancelable(false)
                .setPositiveButton(R.string.string_button_ok, null)
                .show();
        } catch (Exception e) {
        }
    }

    /**
     * Lists only allowed country codes, even though the parent ArrayAdapter receives every record.
     * getCount, getView and the lookups all work on the filtered countryCode array, and
     * countryCodeMap maps each kept code to its index in that array.
     */
    private class CountryCodeAdapter extends ArrayAdapter<String> {

        private Map<String, String> countryNameMap;
        private Map<String, Integer> countryCodeMap;
        private String[] countryCode;

        public CountryCodeAdapter(Context context, int textViewResourceId, String[] countryNames, String allowedCountryCodeListString) {
            super(context, textViewResourceId, countryNames);

            // The allowed list is comma-separated and sorted as strings, not numbers. For example,
            // "86,852,1" becomes "1", "852", "86", because "852" sorts before "86".
            String[] allowedCountryCodes = allowedCountryCodeListString.split(",");
            Arrays.sort(allowedCountryCodes);

            this.countryCodeMap = new HashMap<String, Integer>(allowedCountryCodes.length);
            this.countryNameMap = new HashMap<String, String>(countryNames.length);
            int index;
            String record, countryCode, countryName;
            for (int i = 0; i < countryNames.length; i++) {
                record = countryNames[i];
                // Each record must hold a ';' between code and name; without one, indexOf gives -1
                // and substring throws. If a code appears twice, the later record's name wins.
                index = record.indexOf(";");
                countryCode = record.substring(0, index);
                countryName = record.substring(index + 1, record.length());
                this.countryNameMap.put(countryCode, countryName);
            }

            index = 0;
            List<String> countryCodeList = new ArrayList<String>(allowedCountryCodes.length);
            // Allowed codes with no name record are dropped. Indexes are given only to kept codes,
            // so map values line up with positions in the countryCode array.
            for (String item: allowedCountryCodes) {
                if (this.countryNameMap.containsKey(item)) {
                    countryCodeList.add(item);
                    this.countryCodeMap.put(item, index++);
                }
            }
            this.countryCode = countryCodeList.toArray(new String[countryCodeList.size()]);
        }

        public int getCount () {
            return this.countryCode.length;
        }

        public String getCountryCode (int position) {
            if (this.countryCode.length > position) {
                return this.countryCode[position];
            }
            return null;
        }

        public int getCountryCodePosition (String code) {
            if (this.countryCodeMap.containsKey(code)) {
                return this.countryCodeMap.get(code);
            }
            return 0;
        }

        /**
         * Tries prefixes from the longest to the shortest and returns the first one that is an
         * allowed code. At most 4 digits are tried, and for short numbers at most length minus
         * one, so at least one digit is always left after the code. Example: "85291234567" tries
         * "8529", then "852", and returns "852" if it is allowed. A one-character number returns
         * null.
         */
        public String findLongestMatchCountryCode (String phoneNumber) {
            int maxLen = phoneNumber.length() > 4 ? 4 : phoneNumber.length() - 1;
            for (int i = maxLen; i > 0; i--) {
                String number = phoneNumber.substring(0, i);
                if (this.countryCodeMap.containsKey(number)) {
                    int index = this.countryCodeMap.get(number);
                    if (index != -1) {
                        return this.countryCode[index];
                    }
                }
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one. Otherwise it inflates with the parent for
            // layout parameters but does not attach the row, which the list does itself.
            if (convertView == null) {
                convertView = OtherOfflineCallForwardActivity.this.inflater.inflate(com.lanterio.main.R.layout.main_country_code_cell, parent, false);
            }

            TextView countryCode = (TextView)convertView.findViewById(com.lanterio.main.R.id.main_country_code_no);
            TextView countryName = (TextView)convertView.findViewById(com.lanterio.main.R.id.main_country_code_name);
            String code = this.getCountryCode(position);
            countryCode.setText(code);

            countryName.setText(this.countryNameMap.get(code));
            countryName.setSelected(true);

            return convertView;
        }
    }

    /**
     * Returns null on success; otherwise it returns the text to show in the error dialog.
     */
    private class GetCallForwardInfoTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            loadingDialog = new CustomNormalDialog(OtherOfflineCallForwardActivity.this);
            loadingDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingDialog.isTitleShow(true);
            loadingDialog.title(OtherOfflineCallForwardActivity.this.getString(R.string.string_offline_cf_loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String returnStr = null;
            try {
                RmiResult result = WaviService.getCallForwardInfoRequest(OtherOfflineCallForwardActivity.this);
                // Any result code other than 1 counts as a failure and carries the server's error
                // message. An exception, such as a network failure, is replaced by the generic
                // connect-failure string.
                if (result.getResult() != 1) {
                    returnStr = result.getUtf8ErrorMsg();
                }
            }
            catch (Exception e) {
                returnStr = OtherOfflineCallForwardActivity.this.getString(R.string.string_error_fail_to_connect);
            }

            try {
                OtherOfflineCallForwardActivity.this.loadingDialog.dismiss();
            }
            catch (Exception e) {

            }

            return returnStr;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                AppInfo appInfo = AppDataMgr.getAppInfo(OtherOfflineCallForwardActivity.this);

                String cfFlag = appInfo.getCallForwardFlag();

                // Only the exact flag "E" is shown as on, which is the same flag the enable path
                // sends; any other value is shown as off.
                if (cfFlag.equals("E")) {
                    // Call Forward is enable.
                    OtherOfflineCallForwardActivity.this.callForwardStatus.setText(R.string.string_offline_cf_on);
                    OtherOfflineCallForwardActivity.this.callForwardStatus.setTextColor(OtherOfflineCallForwardActivity.this.getResources().getColor(R.color.other_small_text_green));
                }
                else {
                    OtherOfflineCallForwardActivity.this.callForwardStatus.setText(R.string.string_offline_cf_off);
                    OtherOfflineCallForwardActivity.this.callForwardStatus.setTextColor(OtherOfflineCallForwardActivity.this.getResources().getColor(R.color.other_small_text_grey));
                }

                String tmpNumber = appInfo.getCallForwardNum();
                String tmpCountryCode = appInfo.getDefaultCountryCode();

                String[] countries = OtherOfflineCallForwardActivity.this.getResources().getStringArray(R.array.country_code);
                // Built here because the allowed code list comes from AppInfo, which is read only
                // after the request succeeds.
                OtherOfflineCallForwardActivity.this.countryCodeAdapter =
                        OtherOfflineCallForwardActivity.this.new CountryCodeAdapter(
                                OtherOfflineCallForwardActivity.this,
                                R.layout.main_contact_cell,
                        countries, appInfo.getCfAllowedCountryCodeList());

                OtherOfflineCallForwardActivity.this.findViewById(R.id.main_other_offline_cf_number_country_code_layout).setOnClickListener(OtherOfflineCallForwardActivity.this);

                // Splits a stored full number into code and local part when it starts with an
                // allowed code. Example: "85291234567" with "852" allowed fills the field with
                // "91234567" and the code with "852". With no match, the full number stays in the
                // field and the default country code is shown.
                if (tmpNumber != null && tmpNumber.length() > 0) {
                    String countryCode = OtherOfflineCallForwardActivity.this.countryCodeAdapter.findLongestMatchCountryCode(tmpNumber);
                    if (countryCode != null) {
                        tmpNumber = tmpNumber.substring(countryCode.length());
                        tmpCountryCode = countryCode;
                    }
                }
                // Setting the text fires callForwardTextWatcher, so a stored number also turns the
                // change button on.
                OtherOfflineCallForwardActivity.this.callFowardNumber.setText(tmpNumber);
                OtherOfflineCallForwardActivity.this.callForwardCountryCode.setText(tmpCountryCode);
            }
            else {
                // The error dialog's OK button finishes the activity, so the screen cannot be used
                // without a successful load.
                OtherOfflineCallForwardActivity.this.openErrorDialog(result);
            }

            super.onPostExecute(result);
        }
    }

    /**
     * Expects params[0] to be the flag ("E" to enable, "D" to disable) and params[1] the full
     * number, as onClick supplies them.
     */
    private class UpdateCallForwardInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            loadingDialog = new CustomNormalDialog(OtherOfflineCallForwardActivity.this);
            loadingDialog.style(CustomNormalDialog.STYLE_TWO);
            loadingDialog.isTitleShow(true);
            loadingDialog.title(OtherOfflineCallForwardActivity.this.getString(R.string.string_offline_cf_update));
            loadingDialog.setCancelable(false);
            loadingDialog.show();

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String returnStr = null;
            try {
                RmiResult result = WaviService.updateCallForwardInfoRequest(OtherOfflineCallForwardActivity.this, params[0], params[1]);
                if (result.getResult() != 1) {
                    returnStr = result.getUtf8ErrorMsg();
                }
            }
            catch (Exception e) {
                returnStr = OtherOfflineCallForwardActivity.this.getString(R.string.string_error_fail_to_connect);
            }

            try {
                OtherOfflineCallForwardActivity.this.loadingDialog.dismiss();
            }
            catch (Exception e) {

            }

            return returnStr;
        }

        @Override
        protected void onPostExecute(String result) {
            // A successful update closes the screen. A failure shows the message and keeps the
            // entered values so the user can try again.
            if (result == null) {
                OtherOfflineCallForwardActivity.this.finish();
            }
            else {
                OtherOfflineCallForwardActivity.this.openWarningDialog(result);
            }

            super.onPostExecute(result);
        }
    }

    private TextWatcher callForwardTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only the length is checked here; digit content and the 7 to 15 range are checked
            // later by isInputLengthValid.
            if (s.length() >= MIN_LENGTH_ENABLE) {
                OtherOfflineCallForwardActivity.this.callForwardOnButton.setEnabled(true);
            }
            else {
                OtherOfflineCallForwardActivity.this.callForwardOnButton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

}
