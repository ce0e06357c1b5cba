/*
 * Shows the numbers from the call history that are not yet blocked in the IM roster, lets the user
 * tick up to 10 of them and blocks the ticked ones through the XMPP service. In onCreate,
 * getBlockUsers reads the roster's blocked JIDs on a worker thread and then calls getRecentUsers.
 * getRecentUsers reads the call history, folds duplicate numbers together and removes blocked
 * ones. It then posts a new CallHistoryAdapter to the main thread through the shared handler. Row
 * taps change the selected set. The confirm button blocks each selected number on a worker thread,
 * wraps the work in a loading dialog and then closes the activity. A contact change reported by
 * the service runs the whole load chain again.
 */
package com.lanterio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RecentCallActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, XMPPService.ContactChatListener{
	ListView recentCallList;
	private TextView confirmAddBtt;
	/**
	 * Created as a field on the main thread, so runnables posted here run where views may be
	 * touched.
	 */
	private Handler handler = new Handler();
	private CustomNormalDialog loadingDialog;
	private Bitmap bitmapUnknown;
	private CallHistoryAdapter allCallHistoryAdapter;
	/**
	 * Stays null until a roster cursor has been fully read; it is replaced as a whole list, never
	 * edited in place.
	 */
	private List<BlockedUser> blockedUser;
	private List<RecentUser> recentUsers;
	/**
	 * Picks this app's profile data row for one contact; the ? is bound to the contact id in
	 * getView.
	 */
	private static final String ONNET_SELECTION = "mimetype='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND contact_id=?";
	private static final String ROSTER_SELECTION = "block=1";
	private static final String[] ROSTER_PROJECTION = new String[] {"jid"};
	private static final String[] HISTORY_PROJECTION = new String[] { "_id", "type", "phone_num" };
	private static final String[] ONNET_PROJECTION = new String[] { ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, "data3"};
	/**
	 * Set only once onServiceConnected runs; null before that.
	 */
	private XMPPService.XmppService xmppServiceApi;
	private ServiceConnection xmppServiceConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}
		
		// Registering the activity as a listener is what lets onContactChange trigger a reload.
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppServiceApi = ((XMPPService.XmppBinder)service).getService();
			xmppServiceApi.addContactChatListeners(RecentCallActivity.this);
		}
	};

	/**
	 * Falls back to XMPPService.getInstance() while the binder has not arrived yet.
	 */
	private XMPPService.XmppService getXmppService(){
		if (xmppServiceApi == null)
			return XMPPService.getInstance();
		else
			return xmppServiceApi;
	}
	/**
	 * Holds the rawPhone values of ticked rows; onItemClick caps it at 10, and the confirm worker
	 * reads it.
	 */
	private Set<String> selected = new HashSet<String>();
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_call_layout);
		bitmapUnknown = ContactUtility.getBitmapUnknown (getResources ());
		findViewById(R.id.recent_back_btt).setOnClickListener(this);
		confirmAddBtt = ((TextView) findViewById(R.id.recent_call_confirm));
		confirmAddBtt.setText(String.format(getString(R.string.string_confirm_add_block),"0"));
		confirmAddBtt.setOnClickListener(this);
		recentCallList = ((ListView) findViewById(R.id.recent_call_list));
		recentCallList.setEmptyView((View) findViewById(R.id.recent_call_no_history));
		recentCallList.setFastScrollEnabled(true);
		recentCallList.setScrollbarFadingEnabled(false);
		recentCallList.setOnItemClickListener(this);
		// Starts the background load chain; the list stays empty until both worker threads finish.
		getBlockUsers();
		final Intent service = new Intent(this, XMPPService.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			ServiceUtil.startForegroundService(RecentCallActivity.this, service);
		}else{
			startService(new Intent(service));
		}
		// Bound through the application context; onDestroy unbinds through the same context, and
		// the two must match.
		getApplicationContext().bindService(service, xmppServiceConnection, BIND_AUTO_CREATE);
		UIUtility.handleInsets(findViewById(R.id.recent_call_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}
		// A 160-pixel gap below the last row; it carries no ViewHolder tag, which onItemClick
		// relies on.
		View returnGap = new View(this);
		returnGap.setMinimumHeight(160);
		recentCallList.addFooterView(returnGap);
	}
	/**
	 * synchronized only guards starting the thread; the queries run on the new thread.
	 */
	private synchronized void getBlockUsers(){
		Thread th = new Thread() {
			public void run() {
				try {
					Cursor c = getContentResolver().query (RosterProvider.CONTENT_URI, ROSTER_PROJECTION, ROSTER_SELECTION, null, null);
					if (c != null) {
						final List <BlockedUser> list = new ArrayList<>(c.getCount ());
						final int phoneIndex = c.getColumnIndex ("jid");
						while (c.moveToNext ()) {
							final BlockedUser item = new BlockedUser ();
							// The roster stores JIDs, so the number is taken from the JID, and the
							// contact name is found through the contact id for that number.
							item.number = IMUtility.getPhoneNumberFromJID(c.getString (phoneIndex));
							item.name = ContactUtility.getNameViaContactId(getContentResolver(), ContactUtility.getContactIdViaPhone(getContentResolver(), item.number));
							item.mJabberId = c.getString (phoneIndex);
							if (TextUtils.isEmpty (item.name)) {
								item.name = item.number;
							}
							list.add (item);
						}
						c.close ();
						// Assigned only after the list is complete, so getRecentUsers never sees a
						// half-built list.
						blockedUser = list;
					}
					// Called from this worker so the blocked list is ready before recent numbers
					// are filtered against it.
					getRecentUsers();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		th.start();
	}
	private synchronized void getRecentUsers(){
		Thread th = new Thread() {
			public void run() {
				try {
					if(recentUsers != null) {
						recentUsers.clear();
					}
					Cursor c = getContentResolver().query(CallHistoryProvider.CONTENT_URI,
						HISTORY_PROJECTION, null, null,
						null);
					if (c != null) {
						recentUsers = new ArrayList<RecentUser>(c.getCount());
						final int phoneIndex = c.getColumnIndex("phone_num");
						while (c.moveToNext()) {
							final RecentUser item = new RecentUser();
							item.number = c.getString(phoneIndex);
							// Removes every "ON" and "+", e.g. "ON+85291234567" becomes
							// "85291234567".
							item.number = item.number.replaceAll("ON", "").replace("+", "");
							item.name = (ContactUtility.getNameViaPhone(getContentResolver(), item.number));
							if (TextUtils.isEmpty(item.name)) {
								item.name = item.number;
							}
							// Numbers count as the same when their last 8 digits match (or fully, if shorter)
							boolean isDuplicate = false;
							// Example: if "85291234567" comes first, a later "91234567" shares its
							// last 8 digits and is dropped; the first row in cursor order wins.
							for(int i=0;i<recentUsers.size();i++) {
								if(item.number.length() >= 8 && recentUsers.get(i).number.length() >= 8) {
									if(TextUtils.equals(item.number.substring(item.number.length() - 8, item.number.length()), recentUsers.get(i).number.substring(recentUsers.get(i).number.length() - 8, recentUsers.get(i).number.length()))) {
										isDuplicate = true;
										break;
									}
								} else {
									if(TextUtils.equals(item.number, recentUsers.get(i).number)) {
										isDuplicate = true;
										break;
									}
								}
							}
							if(isDuplicate == false) {
								recentUsers.add(new RecentUser(item.number, item.name));
							}
						}
						c.close();
					}
					// Keeps only recent numbers that match no blocked number, using the same
					// last-8-digit rule as the duplicate check.
					final List<RecentUser> groupRecentUser = new ArrayList<>(recentUsers.size());
					for(int i=0;i<recentUsers.size();i++) {
						boolean contained = false;
						blockVerify:
						for(int k=0;k<blockedUser.size();k++) {
							if(blockedUser.get(k).number.length() >= 8 && recentUsers.get(i).number.length() >= 8) {
								if(TextUtils.equals(blockedUser.get(k).number.substring(blockedUser.get(k).number.length() - 8, blockedUser.get(k).number.length()), recentUsers.get(i).number.substring(recentUsers.get(i).number.length() - 8, recentUsers.get(i).number.length()))) {
									contained = true;
									break blockVerify;
								}
							} else {
								if(TextUtils.equals(blockedUser.get(k).number, recentUsers.get(i).number)) {
									contained = true;
									break blockVerify;
								}
							}
						}
						if(contained == false) {
							groupRecentUser.add(recentUsers.get(i));
						} else {
							continue;
						}
					}
					// Each reload builds a fresh adapter on the main thread; the setAdapter call
					// is made there because it changes the view.
					handler.post(new Runnable() {
						@Override
						public void run() {
							recentCallList.setAdapter (allCallHistoryAdapter = new CallHistoryAdapter (RecentCallActivity.this, groupRecentUser));
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		th.start();
	}

	@Override
	protected void onDestroy() {
		// Any exception from removing the listener or unbinding is ignored, so super.onDestroy
		// still runs.
		try {
			if (xmppServiceApi != null) {
				xmppServiceApi.removeContactChatListeners(this);
			}
			getApplicationContext().unbindService(xmppServiceConnection);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ViewHolder viewHolder = (ViewHolder)view.getTag();
		// The footer gap has no holder
		if(viewHolder == null) {
			return;
		}
		// Tapping toggles the row; a tap that would add an 11th number is ignored, but the label
		// is still refreshed.
		if(selected.contains(viewHolder.rawPhone)) {
			viewHolder.check.setSelected(false);
			selected.remove(viewHolder.rawPhone);
		} else {
			if(selected.size() < 10) {
				viewHolder.check.setSelected(true);
				selected.add(viewHolder.rawPhone);
			}
		}
		confirmAddBtt.setText(String.format(getString(R.string.string_confirm_add_block),selected.size() + ""));
		// Redrawing the rows makes getView set every check mark again from selected.
		allCallHistoryAdapter.notifyDataSetChanged();
	}


	@Override
	public void onClick(View view) {
		int viewId = view.getId();
		if (viewId == R.id.recent_back_btt) {
			finish();
		} else if (viewId == R.id.recent_call_confirm) {
			// With nothing selected the button does nothing.
			if(selected.size() > 0) {
				openLoadingDialog();
				Thread th = new Thread() {
					public void run() {
						try {
							// Each number is turned into a JID and blocked in turn. The first
							// exception stops the remaining numbers and queues an error dialog.
							// The loading dialog is closed and the activity finishes in both
							// cases.
							for(String number : selected) {
								getXmppService().blockUser(IMUtility.getJidFromPhoneNumber(number));
							}
						} catch (Exception e) {
							e.printStackTrace();
							openErrorBlockDialog(getString(R.string.string_history_chat_block_error));
						}
						closeLoadingDialog();
						finish();
					}
				};
				th.start();
			}
		}
	}
	/**
	 * Any earlier loading dialog is dismissed first, so at most one is tracked. Posting through
	 * the handler lets worker threads call this.
	 */
	private void openLoadingDialog(){
		handler.post(new Runnable() {
			public void run() {
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				loadingDialog = new CustomNormalDialog(RecentCallActivity.this);
				loadingDialog.style(CustomNormalDialog.STYLE_TWO);
				loadingDialog.isTitleShow(true);
				loadingDialog.title(getString(R.string.string_button_loading));
				loadingDialog.setCancelable(false);
				loadingDialog.show();
			}
		});
	}
	private void closeLoadingDialog(){
		handler.post(new Runnable() {
			public void run() {
				if(loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}
	/**
	 * Posted to the main thread, since the caller is the blocking worker.
	 */
	private void openErrorBlockDialog(final String message) {
		handler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(RecentCallActivity.this).setMessage(message).setPositiveButton(R.string.string_button_ok, null).show();
			}
		});
	}

	/**
	 * Reloads both the blocked and recent lists; the selected set is kept as it is.
	 */
	@Override
	public void onContactChange() {
		getBlockUsers();
	}
	@Override
	public void onChatChange() {

	}
	@Override
	public void onRosterChange() {

	}

	@Override
	public void onGroupChange() {

	}


	@Override
	public void onGroupMemberChange() {

	}

	private class ViewHolder {
		TextView number;
		TextView name;
		ImageView icon;
		ImageView check;
		String displayName;
		String phoneNo;
		String rawPhone;
		String translatedNumber;
		View frame;
	}
	/**
	 * Fetches a contact photo off the main thread. The result itself is not stored; a non-null
	 * result only refreshes the list, so getView asks getBitmapViaPhoneDirect again.
	 */
	private class LoadContactBitmapTask extends AsyncTask <String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground (String... params) {
				try {
					return ContactUtility.getBitmapViaPhone (getApplicationContext (), getContentResolver (), params [0], bitmapUnknown);
				} catch (Exception e) {
					// A failed load returns null, which skips the refresh.
					return null;
				}


		}

		@Override
		protected void onPostExecute (Bitmap o) {
			if (o != null)
				allCallHistoryAdapter.notifyDataSetChanged ();
		}
	}

	/**
	 * Its own recentUsers field hides the activity's field and holds the filtered list passed in.
	 */
	private class CallHistoryAdapter extends ArrayAdapter<RecentUser> {
		private List<RecentUser> recentUsers;
		public CallHistoryAdapter(Context context, List<RecentUser> callItems) {
			super(context, 0, callItems);
			this.recentUsers = callItems;
		}

		@Override
		public int getCount() {
			return recentUsers.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			// Recycled rows reuse their ViewHolder from the tag; new rows are inflated and tagged
			// once.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.recent_call_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.number = (TextView) convertView.findViewById(R.id.recent_call_number);
				viewHolder.name = (TextView) convertView.findViewById(R.id.recent_call_name);
				viewHolder.icon = (ImageView) convertView.findViewById(R.id.recent_call_icon);
				viewHolder.check = (ImageView)convertView.findViewById(R.id.recent_checkbox);
				viewHolder.frame = convertView.findViewById(R.id.recent_image_frame);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final String rawPhone = recentUsers.get(position).number;
			final String name = recentUsers.get(position).name;
			String phone;
			// Numbers starting with "ON" lose only that prefix. Other numbers lose every
			// non-leading "+" and every run of characters other than digits and "+", then the
			// remaining "+". For example, "+852 9123-4567" becomes "85291234567".
			if (rawPhone.startsWith("ON")) {
				phone = rawPhone.replaceFirst ("ON", "");
				viewHolder.translatedNumber = phone;
			} else  {
				phone = rawPhone.replaceAll ("(?<!^)\\+|[^\\d+]+", "").replace("+", "");
			}
			viewHolder.rawPhone = phone;
			// When the lookup returns anything other than -2, rawPhone is replaced by data3 from
			// the contact's profile rows, the last row read winning. That value is what gets
			// selected and blocked.
			final long contactId = ContactUtility.getContactIdViaPhone (getContentResolver (), phone);
			if (contactId != -2) {
				final Cursor cursor = getContentResolver ().query (ContactsContract.Data.CONTENT_URI,
					ONNET_PROJECTION,
					ONNET_SELECTION,
					new String [] { String.valueOf (contactId) },
					null);
				if (cursor != null) {
					final int columnIndex = cursor.getColumnIndex ("data3");
					while (cursor.moveToNext ()) {
						viewHolder.rawPhone = cursor.getString (columnIndex);
					}
					cursor.close ();
				}
			}
			if (TextUtils.isEmpty (name)) {
				viewHolder.name.setText (phone);
			} else {
				viewHolder.name.setText (name);
			}
			viewHolder.name.setSelected (true);
			// With no bitmap, the row shows the placeholder with its frame hidden and starts an
			// async load. The frame is shown only for a real photo, never for bitmapUnknown.
			final Bitmap bp = ContactUtility.getBitmapViaPhoneDirect (phone, bitmapUnknown);
			if (bp == null) {
				viewHolder.icon.setImageBitmap (bitmapUnknown);
				viewHolder.frame.setVisibility(View.INVISIBLE);
				new LoadContactBitmapTask ().execute (phone);
			} else {
				viewHolder.icon.setImageBitmap (bp);
				if(bp == bitmapUnknown) {
					viewHolder.frame.setVisibility(View.INVISIBLE);
				} else {
					viewHolder.frame.setVisibility(View.VISIBLE);
				}
			}
			// Set in both branches because a recycled row would otherwise keep the check state of
			// the row it last showed.
			if(selected.contains(viewHolder.rawPhone)) {
				viewHolder.check.setSelected(true);
			} else {
				viewHolder.check.setSelected(false);
			}
			viewHolder.number.setText (phone);
			viewHolder.number.setSelected (true);
			viewHolder.phoneNo = phone;
			viewHolder.displayName = name;
			convertView.setTag(viewHolder);
			return convertView;
		}
	}

	/**
	 * Built with the cleaned number and the contact name, or the number when no name is found.
	 */
	private class RecentUser {
		String name;
		String number;
		public RecentUser() {
		}
		public RecentUser(String number, String name) {
			this.number = number;
			this.name = name;
		}
	}

	/**
	 * Only number is compared in getRecentUsers' filter; name falls back to the number like
	 * RecentUser.
	 */
	private class BlockedUser {
		String name;
		String number;
		String mJabberId;
	}
}
