/*
 * Shows country codes parsed from a string-array resource and returns the row the user picks. The
 * incoming COUNTRY_CODE extra, or the app's default code when it is absent, decides which row is
 * highlighted and scrolled to. The adapter constructor finds that row and writes it into the
 * activity's selection field before onCreate scrolls the list. On a tap, the chosen country name
 * is stored under two default-preference keys. The activity then finishes with RESULT_OK and puts
 * the row position, an int, under the same COUNTRY_CODE key.
 */
package com.lanterio.activation;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanterio.UIUtility;
import com.lanterio.service.data.AppDataMgr;

import hk.belremex.dialer.R;

public class ActivationCountryCodeActivity extends AppCompatActivity {
	private CountryCodeAdapter countryCodeAdapter;
	private String countryCode;
	/**
	 * Row index to highlight. It stays 0 when no entry matches the requested code and is
	 * overwritten with the tapped position just before the activity finishes.
	 */
	private int selection;
	private LayoutInflater layoutInflater;
	private int yellowColor;
	private int whiteColor;
	public static final String COUNTRY_CODE_KEY = "COUNTRY_CODE";
	public static final String COUNTRY_NAME_KEY = "COUNTRY_NAME";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_country_code);

		yellowColor = getResources().getColor(R.color.yellow1);
		whiteColor = getResources().getColor(R.color.white1);
		layoutInflater = getLayoutInflater();

		// Any failure reading the extras, such as a missing bundle, is treated like a missing
		// code.
		try {
			Bundle extras = getIntent().getExtras();
			countryCode = extras.getString(COUNTRY_CODE_KEY);
		} catch (Exception e) {
			countryCode = null;
		}
		if (countryCode == null)
			countryCode = AppDataMgr.getAppInfo(this).getDefaultCountryCode();

		ListView countryListView = (ListView) findViewById(R.id.activation_cc_list);
		countryCodeAdapter = new CountryCodeAdapter(this, R.layout.main_contact_cell,
				getResources().getStringArray(R.array.country_code), countryCode);
		countryListView.setAdapter(countryCodeAdapter);
		countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				final SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = sharedPref.edit();
				// Both keys receive the same name, and commit writes synchronously before the
				// result is set.
				editor.putString("last_username_countryname", countryCodeAdapter.getCountryName(position));
				editor.putString("last_msisdn_countryname", countryCodeAdapter.getCountryName(position));
				editor.commit();

				Intent returnIntent = new Intent();
				returnIntent.putExtra(COUNTRY_CODE_KEY, selection = position);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		// Works only because the adapter constructor has already set selection.
		countryListView.setSelection(selection);

		UIUtility.handleInsets(
				findViewById(R.id.activation_cc_root),
				new UIUtility.InsetConfiguration(
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.IGNORE));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}

		// Add bottom spacing.
		final View view = new View(this);
		view.setMinimumHeight(160);
		// Passing false as isSelectable keeps the spacer footer from responding to taps, so clicks
		// never reach a position beyond the array.
		countryListView.addFooterView(view, null, false);

	}

	private class CountryCodeAdapter extends ArrayAdapter<String> {

		private String[] countryCode;
		private String[] countryName;

		/**
		 * Each entry must have the form code;name, so "44;United Kingdom" splits into "44" and
		 * "United Kingdom". An entry without ';' makes substring throw.
		 */
		public CountryCodeAdapter(Context context, int resource, String[] values, String selectedCountryCode) {
			super(context, resource, values);
			countryCode = new String[values.length];
			countryName = new String[values.length];
			for (int index = 0; index < values.length; index++) {
				countryCode[index] = values[index].substring(0, values[index].indexOf(";"));
				countryName[index] = values[index].substring(values[index].indexOf(";") + 1, values[index].length());
				if (countryCode[index].equals(selectedCountryCode))
					selection = index;
			}
		}

		/**
		 * Returns null for a position past the end instead of throwing.
		 */
		public String getCountryName(int position) {
			if (countryName.length > position)
				return countryName[position];

			return null;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.activation_country_code_item, parent, false);
			}

			TextView codeView = convertView.findViewById(R.id.activation_country_code_no);
			TextView nameView = convertView.findViewById(R.id.activation_country_code_name);

			codeView.setText(countryCode[pos]);
			nameView.setText(countryName[pos]);
			nameView.setSelected(true);

			// Both branches set the tick visibility and the colours, because a recycled row would
			// otherwise keep the previous row's highlight.
			if (pos == selection) {
				convertView.findViewById(R.id.activation_country_code_tick).setVisibility(View.VISIBLE);
				codeView.setTextColor(yellowColor);
				nameView.setTextColor(yellowColor);
			} else {
				convertView.findViewById(R.id.activation_country_code_tick).setVisibility(View.INVISIBLE);
				codeView.setTextColor(whiteColor);
				nameView.setTextColor(whiteColor);
			}

			return convertView;
		}
	}
}
