/*
 * Shows the details of a single phone number passed in the launch intent and, when the user picks
 * an action, returns it to the caller as an activity result. onCreate starts and binds the XMPP
 * service so this activity hears contact and roster changes. LoadContactTask looks up the on-net
 * profile, name and photo off the main thread and then fills the header and the one-row list that
 * ContactDetailAdapter draws. Row buttons route back to onClick, which either finishes with a call
 * or IM result or runs CheckContactOnlineTask, whose outcome ends in an error popup, a chooser, or
 * an on-net call result.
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
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rmi.ContactInfo;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class ContactSMSActivity extends Activity implements View.OnClickListener, XMPPService.ContactChatListener {	

	/**
	 * Extra key shared by getContactActivityIntent and onCreate; both must use the same key for
	 * the number to arrive.
	 */
	private static final String CONTACT_NUMBER = "CONTACT_NUMBER";
	/**
	 * Only column 3 of the matching profile row is read; LoadContactTask takes it as the on-net
	 * translated number.
	 */
	private static final String[] ONNET_PROJECTION = new String[] { ContactsContract.Data.DATA3 };
	/**
	 * Matches rows of this app's profile mimetype whose data3 ends with the bound argument,
	 * because LoadContactTask binds "%" followed by the number.
	 */
	private static final String ONNET_SELECTION = "mimetype='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND data3 LIKE ?";
	
	private Handler handler = new Handler();
	/**
	 * Builds the launch intent. onCreate finishes at once if this number is null or empty.
	 */
	public static Intent getContactActivityIntent(Context context, String phoneNumber) {
		Intent intent = new Intent(context, ContactSMSActivity.class);
		intent.putExtra(CONTACT_NUMBER, phoneNumber);
		return intent;
	}
	
	private ListView contactListView;
	private ImageView contactImageView;
	private View contactImageFrameView;
	private TextView contactNameView;
	private ContactDetailAdapter contactDetailAdapter;
	private XMPPService.XmppService xmppServiceApi;

	private CustomNormalDialog loadingDialog;
	private Bitmap contactImage;
	private String contactImageUri;
	private Bitmap bitmapUnknown;
	private String phoneNumber;
	private String contactName;
	private String username;
	/**
	 * Binding gives xmppServiceApi and registers this activity for contact-change callbacks; until
	 * the connection arrives xmppServiceApi stays null.
	 */
	private ServiceConnection xmppServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			XMPPService.XmppBinder binder = (XMPPService.XmppBinder) service;
			xmppServiceApi = binder.getService();
			xmppServiceApi.addContactChatListeners(ContactSMSActivity.this);
		}
	};
	/**
	 * Starts true so the first onResume loads the contact; onContactChange sets it again to force
	 * a reload on the next resume.
	 */
	private boolean contactChanged = true;
	/**
	 * Set only when the profile query finds a row, and never cleared, so after one match later
	 * loads keep taking the on-net branch.
	 */
	private String translatedPhoneNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			phoneNumber = getIntent().getStringExtra(CONTACT_NUMBER);
		} catch (Exception e) {
		}
		// Without a number there is nothing to look up, so the activity closes before inflating
		// any views.
		if (TextUtils.isEmpty(phoneNumber)) {
			finish();
			return;
		}
		AppInfo appInfo = AppDataMgr.getAppInfo(this);
		this.username = appInfo.getUsername();
		this.bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());

		setContentView(R.layout.main_contact_detail_layout);

		contactNameView = (TextView) this.findViewById(R.id.contact_detail_name);
		// The raw number is shown until LoadContactTask replaces it with the contact name, if one
		// is found.
		contactNameView.setText(phoneNumber);
		
		contactImageView = (ImageView) this.findViewById(R.id.contact_detail_image);
		contactImageView.setOnClickListener(this);
		contactImageFrameView = this.findViewById(R.id.contact_detail_image_frame);
		contactListView = (ListView) this.findViewById(R.id.contact_detail_list);
		this.findViewById(R.id.contact_detail_back_btt).setOnClickListener(this);

        // On O and later the service is started as a foreground service; after that the same
        // intent is bound with auto-create.
        Intent intent = new Intent(this, XMPPService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        	ServiceUtil.startForegroundService(this, intent);
        } else {
        	startService(new Intent(intent));
        }
		// Binding goes through the application context, so onDestroy must unbind through the same
		// context.
		getApplicationContext().bindService(intent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		// Reloads only when flagged, so returning from another screen does not query again unless
		// the contact changed.
		if (contactChanged) {
			new LoadContactTask().execute();
			contactChanged = false;
		}
		super.onResume();
	}

	
	@Override
	protected void onDestroy() {
		try {
			// xmppServiceApi is still null if the service never connected. The catch absorbs any
			// unbind failure.
			if (xmppServiceApi != null) {
				xmppServiceApi.removeContactChatListeners(this);
			}
			getApplicationContext().unbindService(xmppServiceConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Call, onnet and IM buttons carry their number in the view tag, set in
		// ContactDetailAdapter.getView.
		if (viewId == R.id.main_contact_detail_item_call) {
			String item = (String) v.getTag();
			int maxLength = 8;
			// keep only the last 8 digits of local numbers
			if (item.length() > maxLength && !item.startsWith("+")) {
				// The ternary always yields maxLength here, since the length already exceeds 8;
				// for "85212345678" this is substring(3, 11), giving "12345678".
				item = item.substring(item.length() - (item.length() <= maxLength ? item.length() : maxLength), item.length());
			}
			Intent intent = new Intent();
			intent.setData(Uri.parse(item));
			intent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_CALL);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (viewId == R.id.main_contact_detail_item_sms) {
			finish();
		} else if (viewId == R.id.main_contact_detail_item_onnet) {
			// The tag holds the translated number; the task is given the loaded name for its
			// popups.
			String tag = (String) v.getTag();
			new CheckContactOnlineTask(contactName).execute(tag);
		} else if (viewId == R.id.main_contact_detail_item_im) {
			Intent intent = new Intent();
			intent.setData(Uri.parse((String) v.getTag()));
			intent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_IM);
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else if (viewId == R.id.contact_detail_image){
			if (TextUtils.isEmpty(contactImageUri)) {
				return;
			}
			try {
				Uri uri = null;
				// Profile images may be content URIs or plain file paths; a file goes to the viewer
				// through the app's FileProvider with a read grant.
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
			} catch (Exception ex) {
			}
		} else if (viewId == R.id.contact_detail_back_btt) {
			finish();
		}
	}
	
	/**
	 * Keeps its own array and overrides getCount and getItem to read it, so setItem can swap the
	 * rows without touching the superclass list.
	 */
	private class ContactDetailAdapter extends ArrayAdapter<ContactPhone> {
		private ContactPhone [] contactPhones;

		public ContactDetailAdapter(Context context, int resource, ContactPhone [] objects) {
			super(context, resource, objects);
			this.contactPhones = objects;
		}

		@Override
		public int getCount() {
			return contactPhones.length;
		}

		@Override
		public ContactPhone getItem(int position) {
			return contactPhones[position];
		}
		
		public void setItem(ContactPhone [] contactPhones) {
			this.contactPhones = contactPhones;
			this.notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Only freshly inflated cells get the item layout made visible; recycled cells keep
			// the state set before.
			if (convertView == null) {
				view = getLayoutInflater().inflate(R.layout.main_contact_detail_cell, parent, false);
				View contactView = view.findViewById(R.id.main_contact_detail_item_layout);
				contactView.setVisibility(View.VISIBLE);
			} else {
				view = convertView;
			}
			TextView contactType = (TextView)view.findViewById(R.id.main_contact_detail_item_type);
			TextView contactPhone = (TextView)view.findViewById(R.id.main_contact_detail_item_phone);
			View contactCall = view.findViewById(R.id.main_contact_detail_item_call);
			View contactSms = view.findViewById(R.id.main_contact_detail_item_sms);
			View contactOnnet = view.findViewById(R.id.main_contact_detail_item_onnet);
			View contactIm = view.findViewById(R.id.main_contact_detail_item_im);
			
			ContactPhone contactPhoneItem = getItem(position);
			contactType.setText(contactPhoneItem.display);
			contactType.setSelected(true);
			contactPhone.setText(contactPhoneItem.rawPhone);
			contactPhone.setSelected(true);
			// Call and SMS buttons carry the raw number, while the onnet and IM buttons below
			// carry the translated one.
			contactCall.setTag(contactPhoneItem.rawPhone);
			contactSms.setTag(contactPhoneItem.rawPhone);
			
			contactCall.setOnClickListener(ContactSMSActivity.this);
			contactSms.setOnClickListener(ContactSMSActivity.this);
			
			if (contactPhoneItem.isOnnet) {
				// The on-net buttons are hidden when the translated number equals the signed-in
				// username, so a row for the user's own account offers no on-net actions.
				if (!username.equals(contactPhoneItem.translatedPhone)) {
					contactOnnet.setOnClickListener(ContactSMSActivity.this);
					contactIm.setOnClickListener(ContactSMSActivity.this);
					contactOnnet.setTag(contactPhoneItem.translatedPhone);
					contactIm.setTag(contactPhoneItem.translatedPhone);
					contactOnnet.setVisibility(View.VISIBLE);
					contactIm.setVisibility(View.VISIBLE);
				} else {
					// Recycled views are reset here; otherwise a reused cell could keep the
					// listeners and visibility of an on-net row.
					contactOnnet.setOnClickListener(null);
					contactIm.setOnClickListener(null);
					contactOnnet.setVisibility(View.INVISIBLE);
					contactIm.setVisibility(View.INVISIBLE);					
				}
			} else {
				contactOnnet.setOnClickListener(null);
				contactIm.setOnClickListener(null);
				contactOnnet.setVisibility(View.INVISIBLE);
				contactIm.setVisibility(View.INVISIBLE);
			}
			// The SMS button is always removed and the placeholder is kept invisible, whatever the
			// row.
			contactSms.setVisibility(View.GONE);
			View placeHolder = view.findViewById(R.id.main_contact_detail_item_placeholder);
			placeHolder.setVisibility(View.INVISIBLE);
			return view;
		}
	}
	
	/**
	 * rawPhone is the number as passed in, translatedPhone the on-net number from the profile, or
	 * the raw number when none matched.
	 */
	public class ContactPhone {
		public String rawPhone;
		public String display;
		public boolean isOnnet;
		public String translatedPhone;
	}
	
	private class LoadContactTask extends AsyncTask<String, Void, ContactPhone []> {
		@Override
		protected ContactPhone[] doInBackground(String... params) {
			// Only one row is ever built: the number that opened the activity.
			List<ContactPhone> contactPhoneList = new ArrayList<>(1);

			// initial default phone contact
			ContactPhone phone = new ContactPhone();
			phone.rawPhone = phoneNumber;
			phone.display = "";
			phone.isOnnet = false;
			phone.translatedPhone = phoneNumber;
			// check contact is Wavi On-Net
			Cursor onnetCursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION,
					ONNET_SELECTION, new String [] {"%" + phoneNumber},
					null);
			// Only the first matching profile row is used; a null cursor or no match leaves the
			// row marked not on-net.
			if (onnetCursor != null) {
				if (onnetCursor.moveToNext()) {
					phone.translatedPhone = onnetCursor.getString(0);
					phone.isOnnet = true;
					translatedPhoneNumber = phone.translatedPhone;
				}
				onnetCursor.close();
			}
			contactPhoneList.add(phone);

			// Find contact details
			if (!TextUtils.isEmpty(translatedPhoneNumber)) {
				// On-Net contact
				contactName = ContactUtility.getNameViaPhone(getContentResolver(), translatedPhoneNumber);
				contactImage = ContactUtility.getBitmapViaProfile(getApplicationContext(), getContentResolver(), translatedPhoneNumber, bitmapUnknown);
				// The helpers return bitmapUnknown itself when no photo exists, so this identity
				// check decides whether a photo URI is worth fetching.
				if (contactImage != bitmapUnknown) {
					contactImageUri = ContactUtility.getBitmapURIViaProfile(getApplicationContext(), getContentResolver(), translatedPhoneNumber, -1L);
				}
			} else {
				// Local contact
				contactName = ContactUtility.getNameViaPhone(getContentResolver(), phoneNumber);
				contactImage = ContactUtility.getBitmapViaPhone(getApplicationContext(), getContentResolver(), phoneNumber, bitmapUnknown);
				if (contactImage != bitmapUnknown) {
					contactImageUri = ContactUtility.getBitmapURIViaProfile(getApplicationContext(), getContentResolver(), phoneNumber, -1L);
				}
			}
			// Name, photo and URI are left in activity fields; onPostExecute reads them on the
			// main thread.
			return (ContactPhone []) contactPhoneList.toArray(new ContactPhone[contactPhoneList.size()]);
		}
		
		@Override
		protected void onPostExecute(ContactPhone[] result) {
			// An empty result leaves the header and list as they were.
			if (result == null || result.length <= 0) {
				return;
			}

			// The adapter is created on the first load and reused afterwards, so reloads keep the
			// same list adapter.
			if (contactDetailAdapter == null) {
				contactListView.setAdapter(contactDetailAdapter =
						new ContactDetailAdapter(ContactSMSActivity.this, R.layout.main_contact_phone, result));
			} else {
				contactDetailAdapter.setItem(result);
			}
			contactNameView.setText(TextUtils.isEmpty(contactName) ? phoneNumber : contactName);
			contactNameView.setSelected(true);
			contactImageView.setImageBitmap(contactImage);
			// The photo frame shows only when a real photo was found.
			if (contactImage == bitmapUnknown) {
				contactImageFrameView.setVisibility(View.INVISIBLE);
			} else {
				contactImageFrameView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Asks the server which of the given numbers are online, and then returns a call result,
	 * offers a choice, or explains the failure.
	 */
	private class CheckContactOnlineTask extends AsyncTask<String, Void, String> {
		private String displayName;
		private ContactInfo [] contactInfos;

		public CheckContactOnlineTask(String displayName) {
			this.displayName = displayName;
		}

		@Override
		protected void onPreExecute() {
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			loadingDialog = new CustomNormalDialog(ContactSMSActivity.this);
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);			
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_contacts_check_online));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String errorMessage = null;
			try {
				// On success the result is kept in contactInfos and null is returned; any
				// exception becomes a message instead.
				contactInfos = WaviService.checkContactOnline(ContactSMSActivity.this, params);
			} catch (RestMessageException e) {
				// A server message wins when present; otherwise the generic connection error is
				// used.
				errorMessage = !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : getString(R.string.string_error_fail_to_connect);
			} catch (Exception e) {
				errorMessage = getString(R.string.string_error_fail_to_connect);
			}
			return errorMessage;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A non-empty result means doInBackground failed. A null or empty server answer is
			// also shown as a connection error.
			if (!TextUtils.isEmpty(result)) {
				showOnnetErrorPopup(result);
			} else if (contactInfos != null && contactInfos.length > 0) {
				// With one answer, offline means a popup; with several, only online entries count:
				// none gives a popup, one returns directly, and two or more open a chooser.
				if (contactInfos.length == 1) {
					if (contactInfos[0].isOnline())  {
						setOnnetResultAndReturn(contactInfos[0].getTranslatedContactNum());
					} else {
						showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
					}
				} else {
					List<String> items = new ArrayList<String>(contactInfos.length);
					for (ContactInfo contactInfo : contactInfos) {
						if (contactInfo.isOnline()) {
							items.add(contactInfo.getTranslatedContactNum());
						}
					}
					if (items.size() == 0) {
						showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));					
					} else if (items.size() == 1) {
						setOnnetResultAndReturn(items.get(0));
					} else {
						showOnnetSelectPopup(displayName, items);
					}
				}
			} else {
				showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
			}
			// The dialog is dismissed after every branch, including errors.
			loadingDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	private void showOnnetErrorPopup(String message) {
		new AlertDialog.Builder(ContactSMSActivity.this)
				.setMessage(message)
				.setPositiveButton(R.string.string_button_ok, null)
				.show();
	}

	/**
	 * Tapping an entry returns the number at that position, which finishes the activity.
	 */
	private void showOnnetSelectPopup(String title, List<String> items) {
		new AlertDialog.Builder(ContactSMSActivity.this)
				.setTitle(title)
				.setAdapter(new ArrayAdapter<String>(ContactSMSActivity.this, android.R.layout.simple_list_item_1, items),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								setOnnetResultAndReturn(items.get(which));
							}
						}).show();
	}

	/**
	 * The chosen number, prefixed with "ON", goes back as the data URI under the call result type,
	 * and the activity closes.
	 */
	private void setOnnetResultAndReturn(String item) {
		Intent intent = new Intent();
		intent.setData(Uri.parse("ON" + item));
		intent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_CALL);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public void onContactChange() {
		contactChanged = true;
	}

	@Override
	public void onChatChange() {
	}

	@Override
	public void onRosterChange() {
		new LoadContactTask().execute();
	}

	@Override
	public void onGroupMemberChange() {
	}

	@Override
	public void onGroupChange() {
	}
}
