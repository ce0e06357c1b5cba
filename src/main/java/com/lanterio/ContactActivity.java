/*
 * Shows one contact's phone numbers and returns the user's choice (call, SMS, IM or on-net call)
 * to the calling activity through setResult and finish. The caller builds the launch intent with
 * getActivityIntent, which carries the contact id and name. onCreate builds the views and starts
 * and binds the XMPP service so that contact and roster callbacks reach this activity.
 * LoadContactTask queries the contact's numbers and the matching on-net profile rows in the
 * background and fills ContactDetailAdapter, then loadContactImage fetches the photo. Row buttons
 * carry their numbers in view tags that onClick reads; on-net presses run CheckContactOnlineTask,
 * which asks the server which numbers are online.
 */
package com.lanterio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.custom.CustomNormalDialog;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rmi.ContactInfo;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends Activity implements View.OnClickListener,
		XMPPService.ContactChatListener {
	/**
	 * Matches the phone rows of a single contact; the placeholder is bound to contactID in
	 * LoadContactTask.
	 */
	private static String NUMBER_SELECTION = ContactsContract.CommonDataKinds.Phone.CONTACT_ID
			+ " = ?";
	/**
	 * Matches the app's own profile data rows whose data1 equals a given phone number; the DATA3
	 * column of a match is used as that number's translated on-net number.
	 */
	private static String ONNET_SELECTION = "mimetype='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND data1=?";

	private static String[] NUMBER_PROJECTION = {
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.LABEL };

	private static String[] ONNET_PROJECTION = { ContactsContract.Data.DATA3 };

	private static final String CONTACT_ID = "CONTACT_ID";
	private static final String CONTACT_NAME = "CONTACT_NAME";

	/**
	 * Result extra that tells the caller which action was chosen, holding one of the three type
	 * constants below.
	 */
	public static final String CONTACT_RESULT_TYPE = "CONTACT_RESULT_TYPE";
	/**
	 * Result extra carrying the stripped raw number for SMS and IM results.
	 */
	private static final String SMS_NUMBER = "SMS_NUMBER";
	public static final int CONTACT_RESULT_TYPE_CALL = 0;
	public static final int CONTACT_RESULT_TYPE_SMS = 1;
	public static final int CONTACT_RESULT_TYPE_IM = 2;

	/**
	 * Created on the main thread during construction, so runnables posted from the image thread
	 * update views on the UI thread.
	 */
	private Handler handler = new Handler();
	private ContactDetailAdapter contactDetailAdapter;
	private TextView contactNameView;
	private ImageView contactImageView;
	private View contactImageFrameView;
	/**
	 * Set only when a real photo was found; a tap on the image does nothing while it is empty.
	 */
	private String contactImageUri;
	private ListView contactListView;

	private String contactName;
	private String username;
	private long contactID;
	/**
	 * Placeholder bitmap; it is compared by reference to tell whether a real photo was loaded.
	 */
	private Bitmap bitmapUnknown;

	public static Intent getActivityIntent(Context ctx, long contactID,
			String named) {
		Intent intent = new Intent(ctx, ContactActivity.class);
		intent.putExtra(CONTACT_ID, contactID);
		intent.putExtra(CONTACT_NAME, named);
		return intent;
	}
	
	/**
	 * Null until the bind completes in onServiceConnected, which is why onDestroy checks it before
	 * removing the listener.
	 */
	private XMPPService.XmppService xmppServiceApi = null;
	
    private ServiceConnection xmppServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
        	
            XMPPService.XmppBinder serviceBinder = (XMPPService.XmppBinder) binder;
            xmppServiceApi = serviceBinder.getService();
            // Registers this activity for contact and roster callbacks; onDestroy removes it
            // again.
            xmppServiceApi.addContactChatListeners(ContactActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// A missing id extra gives -1, which finishes the activity just below.
			contactID = getIntent().getLongExtra(CONTACT_ID, -1L);
			contactName = getIntent().getStringExtra(CONTACT_NAME);
		} catch (Exception e) {

		}

		if (contactID == -1L) {
			finish();
			return;
		}

		// Own account name, which getView compares against translated numbers to hide on-net
		// buttons on the user's own entry.
		username = AppDataMgr.getAppInfo(this).getUsername();
		bitmapUnknown = ContactUtility.getBitmapUnknown(this.getResources());
		setContentView(R.layout.main_contact_detail_layout);
		contactNameView = (TextView) findViewById(R.id.contact_detail_name);
		contactNameView.setText(contactName);
		contactNameView.setSelected(true);
		contactImageView = (ImageView) findViewById(R.id.contact_detail_image);
		contactImageView.setOnClickListener(this);
		contactImageFrameView = (View) findViewById(R.id.contact_detail_image_frame);
		contactListView = (ListView) findViewById(R.id.contact_detail_list);
		findViewById(R.id.contact_detail_back_btt).setOnClickListener(this);
		
		// The service is started (as a foreground service from API 26) and also bound through the
		// application context, and onDestroy unbinds through that same context.
		Intent service = new Intent(this, XMPPService.class);
		if (Build.VERSION.SDK_INT >= 26) {
			ServiceUtil.startForegroundService(this, service);
		} else {
			Intent servIntent = new Intent(service);
			startService(servIntent);
		}
		
		getApplicationContext().bindService(service, xmppServiceConnection, Context.BIND_AUTO_CREATE);
		
        UIUtility.handleInsets(findViewById(R.id.contact_detail_root), new UIUtility.InsetConfiguration(
        	UIUtility.InsetUsage.MARGIN,
			UIUtility.InsetUsage.MARGIN,
        	UIUtility.InsetUsage.MARGIN,
			UIUtility.InsetUsage.IGNORE
		));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}

		// A 160-pixel empty footer adds space below the last number in the list.
		View padding = new View(this);
		padding.setMinimumHeight(160);
		contactListView.addFooterView(padding);
	}

	@Override
	protected void onResume() {
		// contactChanged starts true, so the first resume always loads; onContactChange sets it
		// again so that the next resume reloads.
		if (contactChanged) {
			new LoadContactTask().execute();
			contactChanged = false;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// Teardown errors are ignored.
			if (xmppServiceApi != null) {
				xmppServiceApi.removeContactChatListeners(this);
			}
			getApplicationContext().unbindService(xmppServiceConnection);
		} catch(Exception e) {
			
		}
		super.onDestroy();
	}

	private void loadContactImage() {
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread. The placeholder is passed as the fallback, and if that
				// same reference comes back no photo URI is looked up and the frame stays hidden.
				Bitmap bitmap = bitmapUnknown;
				bitmap = ContactUtility.getBitmapViaContactId(getApplicationContext(),
						getContentResolver(), contactID, bitmapUnknown);
				if (bitmap != bitmapUnknown) {
					contactImageUri = ContactUtility.getBitmapURIViaProfile(
							getApplicationContext(), getContentResolver(),
							null, contactID);
				}
				setContactImage(bitmap);
			}
		}.start();
	}

	private void setContactImage(final Bitmap bitmap) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				contactImageView.setImageBitmap(bitmap);
				if (bitmap == bitmapUnknown) {
					contactImageFrameView.setVisibility(View.INVISIBLE);
				} else {
					contactImageFrameView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		// The call button's tag is the raw number string set in getView, not a ChatViewHolder.
		if (id == R.id.main_contact_detail_item_call) {
			String number = (String) view.getTag();
			// Local numbers longer than 8 digits are trimmed to their last 8 digits
			if (number.length() > 8
					&& !number.startsWith("+")) {
				// The length is always above 8 here, so the last 8 characters are kept; for
				// example "85291234567" becomes "91234567", while "+85291234567" is left
				// unchanged.
				int trimChar = number.length() > 8 ? 8
						: number.length();
				number = number.substring(number.length() - trimChar,
						number.length());
			}
			Intent result = new Intent();
			// The chosen number travels as the result's data URI, and the caller reads the action
			// from CONTACT_RESULT_TYPE.
			result.setData(Uri.parse(number));
			result.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_CALL);
			setResult(RESULT_OK, result);
			finish();

		} else if (id == R.id.main_contact_detail_item_sms) {

			// SMS is refused with a dialog unless follow-me SMS is enabled for the account, and
			// the activity stays open.
			if (!AppDataMgr.getAppInfo(this).isFollowMeSms()) {
				new AlertDialog.Builder(this)
						.setMessage(R.string.string_sms_na)
						.setCancelable(false)
						.setPositiveButton(R.string.string_button_ok, null)
						.show();
				return;
			}

			Intent result = new Intent();
			// phoneNumber holds the translated number, which is null for rows with no on-net
			// match, so the data is set only when it exists; the raw number is always sent in
			// SMS_NUMBER.
			if(((ChatViewHolder) view.getTag()).phoneNumber!=null){
				result.setData(Uri.parse(((ChatViewHolder) view.getTag()).phoneNumber));
			}
			result.putExtra(SMS_NUMBER, ((ChatViewHolder) view.getTag()).rawphoneNumber);
			result.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_SMS);
			setResult(RESULT_OK, result);
			finish();

		} else if (id == R.id.main_contact_detail_item_onnet) {
			// The translated number from the profile row is the one sent to the online check.
			String number = ((ChatViewHolder) view.getTag()).phoneNumber;
			new CheckContactOnlineTask(contactName).execute(number);

		} else if (id == R.id.main_contact_detail_item_im){
			Intent result = new Intent();
			// IM buttons get a listener only on on-net rows, where phoneNumber holds the
			// translated number.
			result.setData(Uri.parse(((ChatViewHolder) view.getTag()).phoneNumber));
			result.putExtra(SMS_NUMBER, ((ChatViewHolder) view.getTag()).rawphoneNumber);
			result.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_IM);
			setResult(RESULT_OK, result);
			finish();
			
		} else if (id == R.id.contact_detail_image) {
			if (TextUtils.isEmpty(contactImageUri)) {
				return;
			}
			Uri uri;
			try {
				// Content URIs are used as is. Anything else is treated as a local file path, handed
				// to the viewer through the app's FileProvider with a read grant. The MIME type is
				// guessed from the name, and a failure to open a viewer is ignored.
				if (contactImageUri.startsWith("content")) {
					uri = Uri.parse(contactImageUri);
				} else {
					uri = FileProvider.getUriForFile(this, "hk.belremex.dialer.im.provider.IMMedia", new File(contactImageUri));
				}
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(uri.toString()));
				startActivity(intent);
			} catch (Exception e) {

			}
		} else if (id == R.id.contact_detail_back_btt) {
			finish();
		}
	}

	private void showOnnetErrorPopup(String errorMsg) {
		new AlertDialog.Builder(this).setMessage(errorMsg)
				.setPositiveButton(R.string.string_button_ok, null)
				.show();
	}

	/**
	 * Lists the online numbers; picking one returns it as an on-net call through
	 * setOnnetResultAndReturn.
	 */
	private void showOnnetSelectPopup(String title,
			final List<String> onnetList) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setAdapter(
						new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1, onnetList),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								setOnnetResultAndReturn(onnetList.get(which));
							}
						}).show();
	}

	private void setOnnetResultAndReturn(String onnetNum) {
		Intent result = new Intent();
		// The number is prefixed with "ON", so a translated "1234" is returned as data "ON1234"
		// with the call type, which sets it apart from the plain numbers the call button returns.
		result.setData(Uri.parse("ON" + onnetNum));
		result.putExtra(CONTACT_RESULT_TYPE, CONTACT_RESULT_TYPE_CALL);
		setResult(RESULT_OK, result);
		finish();
	}

    /**
     * Created in CheckContactOnlineTask.onPreExecute and dismissed at the end of its
     * onPostExecute.
     */
    private CustomNormalDialog loadingDialog;
	private boolean contactChanged = true;

	/**
	 * Loads numbers off the main thread. A null cursor returns null and a contact with no numbers
	 * returns an empty array; in both cases onPostExecute leaves the list as it was.
	 */
	private class LoadContactTask extends AsyncTask<String, Void, ContactPhone[]> {

		@Override
		protected ContactPhone[] doInBackground(String... params) {
			Cursor cursor = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					NUMBER_PROJECTION, NUMBER_SELECTION,
					new String[] { String.valueOf(contactID) }, null);
			if (cursor == null) {
				return null;
			}

			int colNamedIndex = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			int colNumIndex = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			int colTypeIndex = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
			int colTypeLabelIndex = cursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);

			List<ContactPhone> list = new ArrayList<ContactPhone>(
					cursor.getCount());

			String number;
			while (cursor.moveToNext()) {
				// Each row overwrites contactName from the background thread, so the name shown
				// afterwards is the last row's display name.
				contactName = cursor.getString(colNamedIndex);
				number = cursor.getString(colNumIndex);
				ContactPhone contactPhone = new ContactPhone();
				// Keep only digits and a leading plus sign
				contactPhone.rawPhone = number == null ? number : number
						.replaceAll("(?<!^)\\+|[^\\d+]+", "");
				contactPhone.display = ContactUtility.getPhoneString(
						cursor.getInt(colTypeIndex),
						cursor.getString(colTypeLabelIndex));
				contactPhone.isOnnet = false;
				// The on-net lookup uses the original, unstripped number, so a match depends on
				// how the number is stored, and only the first matching row is used.
				Cursor c = getContentResolver().query(
						ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION,
						ONNET_SELECTION, new String[] { number }, null);
				if (c != null) {
					if (c.moveToNext()) {
						contactPhone.translatedPhone = c
								.getString(c
										.getColumnIndex(ContactsContract.Data.DATA3));
						contactPhone.isOnnet = true;
					}
					c.close();
				}
				list.add(contactPhone);
			}
			cursor.close();
			return list.toArray(new ContactPhone[list.size()]);
		}

		@Override
		protected void onPostExecute(ContactPhone[] result) {
			if (result != null && result.length > 0) {
				// The adapter is created on the first load and then refilled through setItem, so
				// later reloads keep the same ListView adapter.
				if (contactDetailAdapter == null) {
					contactListView.setAdapter(contactDetailAdapter = new ContactDetailAdapter(
							ContactActivity.this, R.layout.main_contact_phone,
							result));
				} else {
					contactDetailAdapter.setItem(result);
				}
				contactNameView.setText(contactName);
				contactNameView.setSelected(true);

				// The photo is fetched again after each load that returned at least one number.
				loadContactImage();
			}
		}
	}

	/**
	 * Keeps its own array, which getCount and getItem read in place of the superclass list, so
	 * setItem can swap the contents and refresh the list.
	 */
	private class ContactDetailAdapter extends ArrayAdapter<ContactPhone> {

		private ContactPhone[] contactPhones;

		public ContactDetailAdapter(Context context, int resource,
				ContactPhone[] contactPhones) {
			super(context, resource, contactPhones);
			this.contactPhones = contactPhones;
		}

		@Override
		public int getCount() {
			return contactPhones.length;
		}

		@Override
		public ContactPhone getItem(int position) {
			return contactPhones[position];
		}

		public void setItem(ContactPhone[] contactPhones) {
			this.contactPhones = contactPhones;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every tag, listener and visibility below is set again on each
			// bind rather than only when a row is inflated.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.main_contact_detail_cell, parent, false);
				convertView.findViewById(
						R.id.main_contact_detail_item_layout)
						.setVisibility(View.VISIBLE);
			}
			TextView phoneTypeView = (TextView) convertView
					.findViewById(R.id.main_contact_detail_item_type);
			TextView phoneView = (TextView) convertView
					.findViewById(R.id.main_contact_detail_item_phone);
			View callView = convertView
					.findViewById(R.id.main_contact_detail_item_call);
			View smsView = convertView
					.findViewById(R.id.main_contact_detail_item_sms);
			View onnetView = convertView
					.findViewById(R.id.main_contact_detail_item_onnet);
			View imView =
					convertView.findViewById(R.id.main_contact_detail_item_im);

			ContactPhone phone = getItem(position);
			// A fresh holder on each bind gives the SMS, on-net and IM buttons both the raw and
			// the translated number of this row.
			ChatViewHolder viewHolder = new ChatViewHolder();

			phoneTypeView.setText(phone.display);
			phoneTypeView.setSelected(true);
			// The translated on-net number is shown when one exists; otherwise the stripped raw
			// number is shown.
			if (TextUtils.isEmpty(phone.translatedPhone)) {
				phoneView.setText(phone.rawPhone);
			} else {
				phoneView.setText(phone.translatedPhone);
			}
			phoneView.setSelected(true);

			viewHolder.rawphoneNumber = phone.rawPhone;
			viewHolder.phoneNumber = phone.translatedPhone;

			callView.setTag(phone.rawPhone);
			smsView.setTag(viewHolder);

			callView.setOnClickListener(ContactActivity.this);
			smsView.setOnClickListener(ContactActivity.this);

			if (phone.isOnnet) {
				// An on-net number equal to the user's own account gets no on-net or IM buttons,
				// so the user cannot call or message themselves.
				if (!username.equals(phone.translatedPhone)) {
					onnetView
							.setOnClickListener(ContactActivity.this);
					imView.setOnClickListener(ContactActivity.this);

					onnetView.setTag(viewHolder);
					imView.setTag(viewHolder);
					onnetView.setVisibility(View.VISIBLE);
					imView.setVisibility(View.VISIBLE);
				} else {
					// Listeners are cleared as well as hidden, because a recycled row may still
					// carry them from an earlier on-net row.
					onnetView.setOnClickListener(null);
					imView.setOnClickListener(null);
					onnetView.setVisibility(View.INVISIBLE);
					imView.setVisibility(View.INVISIBLE);
				}
			} else {
				onnetView.setOnClickListener(null);
				imView.setOnClickListener(null);
				onnetView.setVisibility(View.INVISIBLE);
				imView.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

	}

	private class ChatViewHolder {

		public String rawphoneNumber;
		public String phoneNumber;
	}

	public class ContactPhone {

		public String rawPhone;
		public String translatedPhone;
		public String display;
		public boolean isOnnet;
	}

	/**
	 * Shows a non-cancelable loading dialog, asks WaviService which of the given numbers are
	 * online, and hands onPostExecute either an error text or null, with the answers kept in
	 * contactInfos.
	 */
	private class CheckContactOnlineTask extends
			AsyncTask<String, Void, String> {

		private ContactInfo[] contactInfos;
		private String displayName;

		public CheckContactOnlineTask(String displayName) {
			this.displayName = displayName;
		}

		public void onPreExecute() {

			loadingDialog = new CustomNormalDialog(ContactActivity.this);
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_contacts_check_online));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... nums) {
			String errorMessage = null;
			try {
				contactInfos = WaviService.checkContactOnline(
						ContactActivity.this, nums);
			} catch (RestMessageException e) {
				// The server's own message is shown when it has one; other failures fall back to
				// the generic connection error.
				if (!TextUtils.isEmpty(e.getMessage())) {
					errorMessage = e.getMessage();
				} else {
					errorMessage = getString(R.string.string_error_fail_to_connect);
				}
			} catch (Exception e) {
				errorMessage = getString(R.string.string_error_fail_to_connect);
			}
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			if (TextUtils.isEmpty(errorMessage)) {
				// No answers count as a connection error. A single answer is returned at once if
				// it is online. With several answers, only the online ones are collected: none
				// gives the not-online popup, one is returned directly, and more open a selection
				// dialog.
				if (contactInfos == null || contactInfos.length <= 0) {
					showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
				} else {
					if (contactInfos.length == 1) {
						if (contactInfos[0].isOnline()) {
							setOnnetResultAndReturn(contactInfos[0]
									.getTranslatedContactNum());
						} else {
							showOnnetErrorPopup(String
									.format(getString(R.string.string_contacts_user_not_online),
											displayName));
						}
					} else {

						List<String> list = new ArrayList<String>(
								contactInfos.length);
						for (ContactInfo info : contactInfos) {
							if (info.isOnline()) {
								list.add(info.getTranslatedContactNum());
							}
						}

						if (list.size() == 0) {
							showOnnetErrorPopup(String
									.format(getString(R.string.string_contacts_user_not_online),
											displayName));
						} else if (list.size() == 1) {
							setOnnetResultAndReturn(list.get(0));
						} else {
							showOnnetSelectPopup(displayName, list);
						}
					}
				}
			} else {
				showOnnetErrorPopup(errorMessage);
			}
			// The loading dialog is dismissed after whichever popup or result was chosen above.
			loadingDialog.dismiss();
			super.onPostExecute(errorMessage);
		}
	}

	@Override
	public void onContactChange() {
		contactChanged = true;
	}

	@Override
	public void onRosterChange() {
		new LoadContactTask().execute();
	}

	@Override
	public void onChatChange() {
		
	}

	@Override
	public void onGroupChange() {
		
	}

	@Override
	public void onGroupMemberChange() {
		
	}
}
