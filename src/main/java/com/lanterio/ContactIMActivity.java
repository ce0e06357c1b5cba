/*
 * Shows one phone number's contact details and sends the user's chosen action (call, SMS, IM or
 * on-net call) back to the calling activity as a result, then finishes. onCreate reads the number
 * from the intent, starts and binds the XMPP service, and registers as its contact listener once
 * connected. Each onResume after a contact change runs LoadContactTask, which fills the single-row
 * list and starts LoadImageTask for the picture. The first load also refreshes the profile picture
 * over FTP on a worker thread. The on-net button runs CheckContactOnlineTask, which picks which
 * online number to return.
 */
package com.lanterio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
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

public class ContactIMActivity extends Activity implements View.OnClickListener, XMPPService.ContactChatListener {
	
	/**
	 * Intent extra keys shared by getContactActivityIntent, which writes them, and onCreate, which
	 * reads them.
	 */
	private static final String CONTACT_NUMBER = "CONTACT_NUMBER";
	private static final String SHOW_IM = "SHOW_IM";
	
	/**
	 * Created on the main thread with the activity, so runnables posted from the profile download
	 * thread run on the UI thread.
	 */
	private Handler 		handler 			= new Handler();
	private XMPPService.XmppService 	xmppServiceApi;
	private ContactDetailAdapter contactDetailAdapter;
	private String phoneNumber;
	private String contactImageUri;
	/**
	 * Placeholder picture; LoadImageTask compares against it by reference to tell "no profile
	 * picture" from a real one.
	 */
	private Bitmap bitmapUnknown;
	private Bitmap contactImage;
	private String contactName;
	private String username;
	private CustomNormalDialog loadingDialog;
	private ImageView contactImageView;
	private View contactImageFrameView;
	private TextView contactNameView;
	private ListView contactListView;

	private boolean showIM;
	
	/**
	 * The binder hands over the service API, and this activity registers for contact callbacks
	 * only after the connection exists; onDestroy undoes both.
	 */
	private ServiceConnection xmppServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			
			xmppServiceApi = ((XMPPService.XmppBinder) service).getService();
			xmppServiceApi.addContactChatListeners(ContactIMActivity.this);
		}

		public void onServiceDisconnected(ComponentName name) {
			
		}
	};
	
	/**
	 * Starts true so the first onResume loads the contact; onContactChange sets it again so the
	 * next resume reloads.
	 */
	private boolean contactChanged = true;
	
	/**
	 * Makes the FTP profile refresh run once per activity instance, although LoadContactTask can
	 * run many times.
	 */
	private boolean hasInitialLoadImage = false;
	
	public static Intent getContactActivityIntent(Context context, String phoneNumber, boolean showIM){
		Intent intent = new Intent(context, ContactIMActivity.class);
		intent.putExtra(CONTACT_NUMBER, phoneNumber);
		intent.putExtra(SHOW_IM, showIM);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try{
			phoneNumber = getIntent().getStringExtra(CONTACT_NUMBER);
			// Defaults to true, so the IM button is allowed unless the caller passes false.
			showIM = getIntent().getBooleanExtra(SHOW_IM, true);
		}catch(Exception e){}
		
		// Without a number there is nothing to show; finishing here skips the service binding and
		// view setup, and the catch in onDestroy absorbs the failed unbind of a never-bound
		// connection.
		if(TextUtils.isEmpty(phoneNumber)){
			finish();
			return;
		}
		
		username = AppDataMgr.getAppInfo(this).getUsername();

		bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
		setContentView(R.layout.main_contact_detail_layout);

		contactNameView = (TextView) findViewById(R.id.contact_detail_name);
		contactNameView.setText(phoneNumber);
		contactImageView = (ImageView) findViewById(R.id.contact_detail_image);
		contactImageView.setOnClickListener(this);
		
		contactImageFrameView = findViewById(R.id.contact_detail_image_frame);
		contactListView = (ListView) findViewById(R.id.contact_detail_list);
		
		findViewById(R.id.contact_detail_back_btt).setOnClickListener(this);
		
		Intent intent = new Intent(this, XMPPService.class);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
			ServiceUtil.startForegroundService(this, intent);
		else
			startService(new Intent(intent));
		// Bound on the application context, so the unbind in onDestroy must use the same context
		// to match this binding.
		this.getApplicationContext().bindService(intent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Insets Handling
		UIUtility.handleInsets(findViewById(R.id.contact_detail_root)
				, new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}
	}
	
	@Override
	protected void onResume() {
		//Load data
		if(contactChanged){
			// Cleared after starting the task so later resumes reuse the loaded data until a
			// contact change is reported.
			new LoadContactTask().execute();
			contactChanged = false;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try{
			if(xmppServiceApi != null)
				xmppServiceApi.removeContactChatListeners(this);
			// Unbinding throws if the connection was never bound; the surrounding catch ignores
			// that.
			this.getApplicationContext().unbindService(xmppServiceConnection);
		}catch(Exception e){}
		super.onDestroy();
	}

	public void onClick(View v) {
		
		int id = v.getId();
		if(id == R.id.main_contact_detail_item_call){
			
			String number = (String) v.getTag();
			 
			// Keep only the last 8 digits of numbers without an international prefix
			if(number.length() > 8 && !number.startsWith("+"))
			{
				// The length check above guarantees more than 8 characters, so the last 8 are
				// kept: "98765432100" becomes "65432100", while "+85291234567" and "91234567" pass
				// through unchanged.
				number = number.substring(number.length() - ((number.length() <= 8)?number.length():8), number.length());
			}
			
			Intent intent = new Intent();
			intent.setData(Uri.parse(number));
			// Every result carries the number as the intent data and a CONTACT_RESULT_TYPE extra
			// that tells the caller which action was chosen.
			intent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_CALL);
			setResult(RESULT_OK, intent);
			finish();
		}else if(id == R.id.main_contact_detail_item_sms){
			// SMS is only returned when the account's follow-me SMS setting is on; otherwise the
			// user gets a notice and stays here.
			if(!AppDataMgr.getAppInfo(this).isFollowMeSms()) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.string_sms_na)
				.setCancelable(false)
                .setPositiveButton(R.string.string_button_ok, null)
                .show();
			}
			else {
				Intent resultIntent = new Intent();
				resultIntent.setData(Uri.parse((String) v.getTag()));
				resultIntent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_SMS);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}else if(id == R.id.main_contact_detail_item_onnet){
			String phoneNo = (String) v.getTag();
			// The button's tag holds the translated number set in getView; contactName is passed
			// for use in the popups' messages.
			new CheckContactOnlineTask(contactName).execute(phoneNo);
		}else if(id == R.id.main_contact_detail_item_im){

			Intent resultIntent = new Intent();
			resultIntent.setData(Uri.parse((String) v.getTag()));
			resultIntent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_IM);
			setResult(RESULT_OK, resultIntent);
			finish();
		}else if(id == R.id.contact_detail_image){
			// contactImageUri is only set when LoadImageTask found a real picture, so tapping the
			// placeholder does nothing.
			if(TextUtils.isEmpty(contactImageUri)){
				return;
			}else{
				try{
					Uri imageUri = null;
					// "content" values are parsed as URIs, and anything else is treated as a file
					// path, handed to the viewer through the app's FileProvider with a read grant.
					// The MIME type is guessed from the name.
					if(contactImageUri.startsWith("content")){
						imageUri = Uri.parse(contactImageUri);
					}else{
						imageUri = FileProvider.getUriForFile(this, "hk.belremex.dialer.im.provider.IMMedia", new File(contactImageUri));
					}
					Intent viewIntent = new Intent();
					viewIntent.setAction(Intent.ACTION_VIEW);
					viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					viewIntent.setDataAndType(imageUri, URLConnection.guessContentTypeFromName(imageUri.toString()));
					// Failures such as a path outside the provider's roots or no app to view the
					// image are swallowed, leaving the user on this screen.
					startActivity(viewIntent);
				}catch(Exception e){
				
				}
			}
		}else if(id == R.id.contact_detail_back_btt){
			finish();
		}
	}
	
	private void showOnnetErrorPopup(String message){
		new AlertDialog.Builder(this)
		.setMessage(message)
        .setPositiveButton(R.string.string_button_ok, null)
        .show();
	}
	
	/**
	 * The adapter lists the numbers in the same order as contacts, so the tapped index "which"
	 * picks the matching number.
	 */
	private void showOnnetSelectPopup(String title, final List<String> contacts){
		new AlertDialog.Builder(this)
        .setTitle(title)
        .setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1
        		, contacts), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				setOnnetResultAndReturn(contacts.get(which));
			}
		})
        .show();
	}
	
	private void setOnnetResultAndReturn(String onnetNumber){
		Intent resultIntent = new Intent();
		// The "ON" prefix on the number marks the call as on-net for the caller; the result type
		// is still CALL.
		resultIntent.setData(Uri.parse("ON" + onnetNumber));
		resultIntent.putExtra("CONTACT_RESULT_TYPE", ContactActivity.CONTACT_RESULT_TYPE_CALL);
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * Builds the rows for the list and resolves the display name from the device contacts on a
	 * background thread.
	 */
	private class LoadContactTask extends AsyncTask<Void, Void, ContactPhone[]>{

		@Override
		protected ContactPhone[] doInBackground(Void... params) {
			contactName = ContactUtility.getNameViaPhone(getContentResolver(), phoneNumber);
			List<ContactPhone> phones = new ArrayList<ContactPhone>(1);

			// Exactly one row: the given number, flagged on-net, with its translated form equal to
			// the raw number and an empty type label.
			ContactPhone contactPhone = new ContactPhone();
			contactPhone.rawPhone = phoneNumber;
			contactPhone.display = "";
			contactPhone.isOnnet = true;
			contactPhone.translatedPhone = phoneNumber;
			phones.add(contactPhone);
			
			return phones.toArray(new ContactPhone[phones.size()]);
		}
		
		@Override
		protected void onPostExecute(ContactPhone[] result) {
			if(result != null && result.length > 0){
				// The first load creates the adapter; later loads swap in the new array so the
				// list view keeps its adapter.
				if(contactDetailAdapter == null){
					contactListView.setAdapter(contactDetailAdapter = new ContactDetailAdapter(ContactIMActivity.this, R.layout.main_contact_phone, result));
				}else{
					contactDetailAdapter.setItem(result);
				}
				// Falls back to the raw number when no contact name was found.
				contactNameView.setText((TextUtils.isEmpty(contactName)? phoneNumber : contactName));
				contactNameView.setSelected(true);
				// Shows whatever picture is cached now; the one-time refresh below reloads it
				// again after the download attempt.
				new LoadImageTask().execute();

				if (!hasInitialLoadImage) {
					// Refresh the profile picture from the server once, then reload the image
					new Thread() {
						@Override
						public void run() {

							// For number 91234567 these are
							// <storage>DIRECT-TX_profile/91234567.jpg and
							// <storage>DIRECT-TX_profile/91234567_temp.jpg.
							String sd = IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_profile/%s.jpg", phoneNumber);
							String tempSD = IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_profile/%s.jpg", phoneNumber + "_temp");
				        	int status = IMUtility.downloadFileFtp(ContactIMActivity.this, String
				        			.format("profile/%s.jpg", phoneNumber), tempSD, "[profile]");

							// Downloading to the temp file means a failed download leaves the
							// existing picture in place; only on status 200 is the old file
							// replaced and the cached bitmaps dropped.
							if (status == 200) {

								new File(sd).delete();
								new File(tempSD).renameTo(new File(sd));

								ContactUtility.removeProfileBitmapMap(phoneNumber);
								ContactUtility.clearContactPhoneBitmap();
								// Tells observers of the roster data that a profile picture
								// changed.
								getContentResolver().notifyChange(RosterProvider.CONTENT_URI, null);
			        		}

							// Runs whether or not the download succeeded, because AsyncTask has to
							// be started from the UI thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									new LoadImageTask().execute();
								}
							});
						}
					}.start();
					hasInitialLoadImage = true;
				}
			}
		}
	}
	
	/**
	 * One row of the detail list: rawPhone goes to the call and SMS buttons, translatedPhone to
	 * the on-net and IM buttons and the username check.
	 */
	public class ContactPhone{
		public String rawPhone;
		public String display;
		public String translatedPhone;
		public boolean isOnnet;
	}
	
	private class LoadImageTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// bitmapUnknown is passed as the fallback, so an identical reference back means no
			// picture was found.
			contactImage = ContactUtility.getBitmapViaProfile(getApplicationContext(), 
					getContentResolver(), phoneNumber, bitmapUnknown);
	        if(contactImage != bitmapUnknown){
		        // Looked up only for a real picture; when none is found the previous
		        // contactImageUri is left unchanged.
		        contactImageUri = ContactUtility.getBitmapURIViaProfile(getApplicationContext(), getContentResolver(), phoneNumber, -1L);
	        }
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			contactImageView.setImageBitmap(contactImage);
			if(contactImage == bitmapUnknown){
				// INVISIBLE rather than GONE keeps the frame's space in the layout.
				contactImageFrameView.setVisibility(View.INVISIBLE);
			}else{
				contactImageFrameView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Keeps its own array so setItem can replace the rows; getCount and getItem read from that
	 * array.
	 */
	private class ContactDetailAdapter extends ArrayAdapter<ContactPhone>{
		
		private ContactPhone[] contactPhones;

		public ContactDetailAdapter(Context context, int layoutId,
				ContactPhone[] contactPhones) {
			super(context, layoutId, contactPhones);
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
		
		public void setItem(ContactPhone[] contactPhones){
			this.contactPhones = contactPhones;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The item layout is made visible only when a row is first inflated; recycled rows
				// keep that state.
				convertView = getLayoutInflater().inflate(R.layout.main_contact_detail_cell, parent, false);
				convertView.findViewById(R.id.main_contact_detail_item_layout).setVisibility(View.VISIBLE);
			}
			
			TextView typeView = (TextView) convertView.findViewById(R.id.main_contact_detail_item_type);
			TextView phoneView = (TextView) convertView.findViewById(R.id.main_contact_detail_item_phone);
			View callView = convertView.findViewById(R.id.main_contact_detail_item_call);
			View smsView = convertView.findViewById(R.id.main_contact_detail_item_sms);
			View onnetView = convertView.findViewById(R.id.main_contact_detail_item_onnet);
			View imView = convertView.findViewById(R.id.main_contact_detail_item_im);
			ContactPhone contactPhone = getItem(position);
			typeView.setText(contactPhone.display);
			typeView.setSelected(true);
			
			// Shows the translated number when there is one, else the raw number.
			if(TextUtils.isEmpty(contactPhone.translatedPhone)){
				phoneView.setText(contactPhone.rawPhone);
			}else{
				phoneView.setText(contactPhone.translatedPhone);
			}
			phoneView.setSelected(true);
			
			callView.setTag(contactPhone.rawPhone);
			smsView.setTag(contactPhone.rawPhone);
			callView.setOnClickListener(ContactIMActivity.this);
			smsView.setOnClickListener(ContactIMActivity.this);
			
			// Rows are recycled, so every branch resets both the listeners and the visibility of
			// the on-net and IM buttons.
			if(contactPhone.isOnnet){
				// Hides on-net and IM when the number is the logged-in user's own username.
				if(!username.equals(contactPhone.translatedPhone)){	// Prevent from seeing itself in onnet
					onnetView.setOnClickListener(ContactIMActivity.this);
					imView.setOnClickListener(ContactIMActivity.this);
					onnetView.setTag(contactPhone.translatedPhone);
					imView.setTag(contactPhone.translatedPhone);
					onnetView.setVisibility(View.VISIBLE);
					imView.setVisibility(View.VISIBLE);
				}else{
					onnetView.setOnClickListener(null);
					imView.setOnClickListener(null);
					onnetView.setVisibility(View.INVISIBLE);
					imView.setVisibility(View.INVISIBLE);
				}
			}else{
				onnetView.setOnClickListener(null);
				imView.setOnClickListener(null);
				onnetView.setVisibility(View.INVISIBLE);
				imView.setVisibility(View.INVISIBLE);
			}
			
			// Applied last so the caller's showIM=false hides IM even for an on-net row.
			if (!showIM) {
				imView.setOnClickListener(null);
				imView.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
	}
	
	/**
	 * Asks the server which numbers are online; returns an error text, or null on success with the
	 * results kept in contactInfos.
	 */
	private class CheckContactOnlineTask extends AsyncTask<String, Void, String>{

		private String displayName;
		private ContactInfo[] contactInfos;

		public CheckContactOnlineTask(String displayName) {
			this.displayName = displayName;
		}

		@Override
		protected void onPreExecute() {
			// Stored in the activity field and dismissed in onPostExecute; not cancellable, so the
			// user waits for the check.
			loadingDialog = new CustomNormalDialog(ContactIMActivity.this);
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_contacts_check_online));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String error = null;
			try{
				contactInfos = WaviService.checkContactOnline(ContactIMActivity.this, params);
			}catch(RestMessageException e){
				// A RestMessageException message is shown as-is; an empty one, or any other
				// exception, becomes the generic connection error.
				if(!TextUtils.isEmpty(e.getMessage())){
					error = e.getMessage();
				}else{
					error = getString(R.string.string_error_fail_to_connect);
				}
			}catch(Exception e){
				error = getString(R.string.string_error_fail_to_connect);
			}
			return error;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// With no error: one result returns directly if online; several results are filtered
			// to the online ones, e.g. 3 results with 2 online open the selection popup, and with
			// exactly 1 online it returns straight away. An empty or null result counts as a
			// connection failure.
			if(TextUtils.isEmpty(result)){
				if(contactInfos != null && contactInfos.length > 0){
					if(contactInfos.length == 1){
						if(contactInfos[0].isOnline()){
							setOnnetResultAndReturn(contactInfos[0].getTranslatedContactNum());
						}else{
							showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
						}
					}else{
						List<String> contacts = new ArrayList<String>(contactInfos.length);
						for(ContactInfo info : contactInfos){
							if(info.isOnline()){
								contacts.add(info.getTranslatedContactNum());
							}
						}
						if(contacts.size() == 0){
							showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
						}else if(contacts.size() == 1){
							setOnnetResultAndReturn(contacts.get(0));
						}else{
							showOnnetSelectPopup(displayName, contacts);
						}
					}
				}else{
					showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
				}
			}else{
				showOnnetErrorPopup(result);
			}
			// Runs after every branch, including the ones that have just called finish.
			loadingDialog.dismiss();
			super.onPostExecute(result);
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
