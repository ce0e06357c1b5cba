/*
 * Lists the device's contacts in one ListView in two modes: all contacts that have a phone number,
 * or only those with a Data row of the custom profile MIME type. Two floating buttons flip the
 * shared static isOnnet flag between the modes, and changeListAdapter queries on a worker thread,
 * then hands the cursor to a fresh adapter through handler on the main thread. Each row binds
 * lazily: its phone number, photo and onnet state come from AsyncTasks, the onnet result is cached
 * in contactOnnetMap, and each task ends by notifying an adapter so the row binds again. Blocked
 * numbers read from the roster provider into blockedUser drive a row badge and the long-press
 * menu, while tapping a row's onnet icon checks that contact's numbers online and dials one or
 * offers a choice.
 */
package hk.belremex.dialer.fragment;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.custom.CustomListDialog;
import com.custom.CustomNormalDialog;
import com.custom.MaterialLetterIcon;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.readystatesoftware.viewbadger.BadgeView;
import com.scalified.fab.ActionButton;
import com.lanterio.ContactActivity;
import com.lanterio.Log;
import com.lanterio.contact.ContactObserver;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.CombineChatActivity;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rmi.ContactInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the list's click and long-click listener, as the click listener of each row's onnet
 * icon, and as a ContactObserver whose invalidateContact reloads blocked users and the list.
 */
public class MainContactFragment extends Fragment implements AdapterView.OnItemLongClickListener,
		ContactObserver,View.OnClickListener,AdapterView.OnItemClickListener
{

	ListView mainContactList;
	/**
	 * Static, so its value is shared by every instance of this fragment; the posted adapter swaps
	 * and the load tasks read it to decide which adapter is current.
	 */
	private static boolean isOnnet;
	/**
	 * Adapter for the all-contacts mode; replaced on every reload, with the old one releasing its
	 * cursor.
	 */
	private ContactListAdapter mCursorAdapter;
	/**
	 * Adapter for the onnet mode, replaced and released the same way as mCursorAdapter.
	 */
	private ContactListAdapterForOnnet mCursorOnnetAdapter;
	private ContentResolver contentResolver;
	/**
	 * Of fabBttonnet and fabBttoffnet exactly one is visible, chosen by the current mode, and
	 * clicking either flips the mode.
	 */
	private ActionButton fabBttonnet;
	private ActionButton fabBttoffnet;

	/**
	 * Progress dialog shown while CheckContactOnlineTask runs.
	 */
	private CustomNormalDialog loadingDialog;
	/**
	 * Progress dialog for block and unblock; openLoadingDialog and closeLoadingDialog create and
	 * dismiss it on the main thread.
	 */
	private CustomNormalDialog loadingBlockDialog;
	/**
	 * Bound to the looper of the thread that constructs the fragment, the main thread in normal
	 * use; worker threads post all UI work through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Blocked users keyed by the phone number taken from their jid; getBlockUsers replaces the
	 * whole map instead of editing it, so readers on the main thread see either the old or the new
	 * map, never a partly filled one.
	 */
	private Map<String,BlockedUser> blockedUser = new HashMap<>();


	/**
	 * Shared placeholder bitmap; getView compares returned bitmaps against it by identity to tell
	 * "no photo" apart from a loaded photo.
	 */
	private Bitmap bitmapUnknown;

	/**
	 * Contacts with a display name and at least one phone number.
	 */
	private static final String CONTACT_SELECTION	=	Contacts.DISPLAY_NAME + " IS NOT NULL AND " +
			Contacts.HAS_PHONE_NUMBER + " IS 1";
	/**
	 * Data rows of the custom profile MIME type whose contact has a name and a phone number; the
	 * result has one row per such Data row.
	 */
	private static final String ONNET_ALL_SELECTION	=	ContactsContract.Data.MIMETYPE +"='" +
			"vnd.android.cursor.item/vnd.hk.belremex.dialer.profile" +
			"' AND " + Contacts.DISPLAY_NAME + " IS NOT NULL AND " +
			Contacts.HAS_PHONE_NUMBER + " IS 1";
	/**
	 * The same profile rows limited to one contact, whose id is bound as the single selection
	 * argument.
	 */
	private static final String ONNET_SELECTION	=	ContactsContract.Data.MIMETYPE +"='" +
			"vnd.android.cursor.item/vnd.hk.belremex.dialer.profile" +
			"' AND " + ContactsContract.Data.CONTACT_ID + "=?";
	/**
	 * Roster rows flagged as blocked.
	 */
	private static final String ROSTER_SELECTION = "block=1";

	/**
	 * Upper-casing sorts names case-insensitively, which keeps the cursor in the letter order the
	 * AlphabetIndexer expects.
	 */
	private static final String CONTACT_SORT_ORDER = " UPPER(" + Contacts.DISPLAY_NAME + ") ASC";
	private static final String ONNET_SORT_ORDER = " UPPER(" + Contacts.DISPLAY_NAME + ") ASC";

	/**
	 * DATA3 of a profile row holds the number used as translatedPhone and sent to the online
	 * check.
	 */
	private static final String[] ONNET_PROJECTION = new String[] {
			Contacts.DISPLAY_NAME,
			ContactsContract.Data.DATA3
	};
	/**
	 * Data._ID supplies the _id column a CursorAdapter needs; CONTACT_ID is what row clicks and
	 * row binding use as the contact id.
	 */
	private static final String[] ONNET_ALL_PROJECTION = new String[] {
			ContactsContract.Data._ID,
			ContactsContract.Data.CONTACT_ID,
			Contacts.DISPLAY_NAME,
			Contacts.LOOKUP_KEY,
			Contacts.PHOTO_ID
	};
	/**
	 * Contacts._ID serves both as the adapter's required _id column and as the contact id used by
	 * rows.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] {
			Contacts._ID,
			Contacts.DISPLAY_NAME,
			Contacts.LOOKUP_KEY,
			Contacts.PHOTO_ID
	};
	private static final String[] ROSTER_PROJECTION = new String[] {
			"jid",
	};



	/**
	 * Request code passed when sendSms starts the chat screen; the result goes to the hosting
	 * activity, since the activity starts it.
	 */
	public static final int SMS_ACTIVITY_REQ_CODE = 19;


	/**
	 * Kept for the adapters' getView methods, which inflate row layouts with it.
	 */
	private LayoutInflater mInflater;

	/**
	 * Resets the mode to all contacts, wires the list listeners and starts getBlockUsers, which
	 * loads the list as its last step; the adapter therefore appears only after the blocked-user
	 * read finishes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {


		AppDataMgr.getAppInfo(getActivity()).getUsername();


		contentResolver = getActivity().getContentResolver();

		bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());

		mInflater = inflater;

		View rootView = inflater.inflate(R.layout.fragment_main_contact, container, false);




		// The fragment always opens in all-contacts mode, even if an earlier instance left the
		// static flag true.
		isOnnet = false;

		mainContactList = (ListView) rootView.findViewById(R.id.main_contact_view);
		mainContactList.setEmptyView(rootView.findViewById(R.id.main_contact_no_history));
		// Fast scroll draws its letter sections from the adapters' SectionIndexer methods.
		mainContactList.setFastScrollEnabled(true);
		mainContactList.setScrollbarFadingEnabled(false);
		mainContactList.setOnItemClickListener(this);
		mainContactList.setOnItemLongClickListener(this);
		getBlockUsers();

		fabBttonnet = (ActionButton) rootView.findViewById(R.id.main_contact_action_onnet_button);

		fabBttoffnet = (ActionButton) rootView.findViewById(R.id.main_contact_action_offnet_button);

		// With isOnnet just set to false, only fabBttoffnet is shown here.
		if(isOnnet){
			fabBttonnet.setVisibility(View.VISIBLE);
			fabBttoffnet.setVisibility(View.GONE);
		}else{
			fabBttonnet.setVisibility(View.GONE);
			fabBttoffnet.setVisibility(View.VISIBLE);
		}

		// Both buttons run the same toggle: flip the flag, swap which button shows, then reload
		// the list for the new mode.
		fabBttonnet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isOnnet = !isOnnet;
				if(isOnnet){
					fabBttonnet.setVisibility(View.VISIBLE);
					fabBttoffnet.setVisibility(View.GONE);
				}else{
					fabBttonnet.setVisibility(View.GONE);
					fabBttoffnet.setVisibility(View.VISIBLE);
				}
				changeListAdapter();
			}
		});

		fabBttoffnet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				isOnnet = !isOnnet;
				if(isOnnet){
					fabBttonnet.setVisibility(View.VISIBLE);
					fabBttoffnet.setVisibility(View.GONE);
				}else{
					fabBttonnet.setVisibility(View.GONE);
					fabBttoffnet.setVisibility(View.VISIBLE);
				}
				changeListAdapter();

			}
		});
		return rootView;
	}

	/**
	 * Queries the cursor for the current mode off the main thread, then posts the adapter swap
	 * back through handler. The posted step checks isOnnet again because the user may flip the
	 * mode while the query runs; a cursor for the wrong mode is closed instead of shown. The new
	 * adapter is set on the list before the old one gets changeCursor(null), which closes its
	 * cursor, so the list never holds a closed cursor. An exception in the query is swallowed and
	 * the list keeps its current adapter.
	 */
	private synchronized void changeListAdapter(){

		new Thread() {

			@Override
			public void run() {
				try {

					if(isOnnet == false){
						final Cursor c =  contentResolver.query(Contacts.CONTENT_URI,
								CONTACT_PROJECTION,       // Columns to return for each row
								CONTACT_SELECTION, null ,/* Selection parameters. */
								CONTACT_SORT_ORDER);

						handler.post(new Runnable() {
							@Override
							public void run() {
								try{

									// The mode changed to onnet while this query ran, so this
									// cursor is dropped.
									if(isOnnet){
										if(c != null){
											c.close();
										}
										return;
									}
									ContactListAdapter oldAdapter = mCursorAdapter;
									mCursorAdapter = new ContactListAdapter(c, CONTACT_PROJECTION, new int[]{});
									mainContactList.setAdapter(mCursorAdapter);
									if(oldAdapter != null){
										// Passing null closes the old cursor and, through the
										// override, clears that adapter's indexer cursor too.
										oldAdapter.changeCursor(null);
									}

								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					} else {
						String selection = ONNET_ALL_SELECTION;
						final Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI,
								ONNET_ALL_PROJECTION /* Which columns to return. */,
								selection, null /* Selection parameters. */,
								ONNET_SORT_ORDER /* Sort order. */ );

						handler.post(new Runnable() {
							@Override
							public void run() {
								try{
									if(!isOnnet){
										if(c != null){
											c.close();
										}
										return;
									}
									ContactListAdapterForOnnet oldAdapter = mCursorOnnetAdapter;
									mCursorOnnetAdapter = new ContactListAdapterForOnnet(c, ONNET_ALL_PROJECTION, new int[]{});
									mainContactList.setAdapter(mCursorOnnetAdapter);
									if(oldAdapter != null){
										oldAdapter.changeCursor(null);
									}

								}catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}

				} catch (Exception e) {

				}
			}

		}.start();

	}



	/**
	 * Handles taps on a row's onnet icon, whose tag getView sets to the contact id as a string.
	 * Every profile number of that contact is read from DATA3 and passed together to
	 * CheckContactOnlineTask; a contact with no profile rows gets no task. The query itself runs
	 * on the main thread.
	 */
	@Override
	public void onClick(View v){
		switch(v.getId()){
			case R.id.main_contact_onnet:{
				String cid = (String)v.getTag();
				String[] whereArgs = new String[] {cid};


				Cursor onnetCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
						ONNET_PROJECTION /* Which columns to return. */,
						ONNET_SELECTION,
						whereArgs,
						null);
				if (onnetCursor != null)
				{
					if (onnetCursor.getCount() > 0)
					{
						List<String> data3List = new ArrayList<String>(onnetCursor.getCount());
						final int nameIndex = onnetCursor.getColumnIndex(ContactsContract.Data.DATA3);
						// The loop reads to the end of the cursor, so moveToFirst is needed before
						// the display name can be read.
						while (onnetCursor.moveToNext())
						{
							data3List.add(onnetCursor.getString(nameIndex));
						}
						if (data3List.size() > 0)
						{
							onnetCursor.moveToFirst();
							final String displayName = onnetCursor.getString(onnetCursor.getColumnIndex(Contacts.DISPLAY_NAME));
							final CheckContactOnlineTask task = new CheckContactOnlineTask(displayName);
							task.execute((String[])(data3List.toArray(new String[data3List.size()])));
						}
					}
					// Closed after its last read, whether or not a task was started.
					onnetCursor.close();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * When isFollowMeSms is false only a notice is shown. Otherwise it first asks the
	 * historyChatFragment of MainActivityNew to enter a chat for the raw number, and starts the
	 * chat activity with the translated and raw numbers only when that call returns false. The
	 * cast requires the host activity to be MainActivityNew.
	 */
	private void sendSms(ViewHolder viewHolder){
		if(!AppDataMgr.getAppInfo(getActivity()).isFollowMeSms()){
			new AlertDialog.Builder(getActivity()).setMessage(R.string.string_sms_na).setCancelable(false)
					.setPositiveButton(R.string.string_button_ok,null).show();
		}else{

			if(!((MainActivityNew)getActivity()).historyChatFragment.enterChat(viewHolder.contactPhone.rawPhone)){
				Intent smsIntent	=	CombineChatActivity.getActivityIntent(
						getActivity(),
						viewHolder.contactPhone.translatedPhone ,
						viewHolder.contactPhone.rawPhone,
						null,1);


				getActivity().startActivityForResult(smsIntent, SMS_ACTIVITY_REQ_CODE);

			}
		}
	}


	/**
	 * Blocks the jid built from the digits-only number prepared in onItemLongClick, on a worker
	 * thread between the loading dialog's open and close. A failure shows an error dialog, and the
	 * loading dialog is closed either way. blockedUser is not changed here, so the row badge
	 * updates only after getBlockUsers runs again.
	 */
	private void blockItem(final String input){

		openLoadingDialog();

		new Thread() {
			@Override
			public void run() {

				try{

					MainActivityNew.instance().getXmppService().blockUser(IMUtility.getJidFromPhoneNumber(input));


				}catch (Exception e){
					e.printStackTrace();
					openErrorBlockDialog(getString(R.string.string_history_chat_block_error));
				}
				closeLoadingDialog();
			}
		}.start();



	}
	/**
	 * Searches blockedUser for an entry matching the row and unblocks that entry's jid, stopping
	 * at the first match, so one call unblocks at most one user. For each entry the translated
	 * number is compared first, then the raw one.
	 */
	private void unblockItem(final ViewHolder viewHolder){

		openLoadingDialog();
		new Thread() {

			@Override
			public void run() {
				try{
					String phoneNumber;

					for (Map.Entry entry : blockedUser.entrySet()) {
						phoneNumber = (String)entry.getKey();

						BlockedUser user = (BlockedUser)entry.getValue();

						// The translated number is tried first when present, then the raw number.
						if (!TextUtils.isEmpty(viewHolder.contactPhone.translatedPhone))
						{
							// When both numbers have at least 8 characters only their last 8 are
							// compared, so a prefix does not matter: key "4412345678" and
							// "+4412345678" both end in "12345678" and match. Otherwise the whole
							// strings must be equal.
							if (phoneNumber.length() >= 8 && viewHolder.contactPhone.translatedPhone.length() >= 8)
							{
								String pNumberEnd = viewHolder.contactPhone.translatedPhone.substring(viewHolder.contactPhone.translatedPhone.length() - 8, viewHolder.contactPhone.translatedPhone.length());
								String numberEnd = phoneNumber.substring(phoneNumber.length() - 8, phoneNumber.length());
								if (TextUtils.equals(pNumberEnd, numberEnd))
								{

									MainActivityNew.instance().getXmppService().unblockUser(user.mJabberId);

									break;
								}
							} else
							{
								if (TextUtils.equals(viewHolder.contactPhone.translatedPhone, phoneNumber))
								{

									MainActivityNew.instance().getXmppService().unblockUser(user.mJabberId);

									break;
								}
							}
						}
						// Reached when the translated number is empty or did not match this entry;
						// the raw number is tested with the same two rules.
						if (!TextUtils.isEmpty(viewHolder.contactPhone.rawPhone))
						{
							if (phoneNumber.length() >= 8 && viewHolder.contactPhone.rawPhone.length() >= 8)
							{
								String pNumberEnd = viewHolder.contactPhone.rawPhone.substring(viewHolder.contactPhone.rawPhone.length() - 8, viewHolder.contactPhone.rawPhone.length());
								String numberEnd = phoneNumber.substring(phoneNumber.length() - 8, phoneNumber.length());
								if (TextUtils.equals(pNumberEnd, numberEnd))
								{

									MainActivityNew.instance().getXmppService().unblockUser(user.mJabberId);
									break;
								}
							} else
							{
								if (TextUtils.equals(viewHolder.contactPhone.rawPhone, phoneNumber))
								{

									MainActivityNew.instance().getXmppService().unblockUser(user.mJabberId);

									break;
								}
							}
						}



					}


				}catch (Exception e){
					e.printStackTrace();
					// Any exception from the lookup or the unblock call shows the unblock error;
					// closeLoadingDialog still runs afterwards.
					openErrorBlockDialog(getString(R.string.string_history_chat_unblock_error));
				}
				closeLoadingDialog();
			}
		}.start();
	}

	/**
	 * Asks for confirmation, then deletes the contact whose id the row stored as the onnet icon's
	 * tag, using the Contacts URI with that id appended. The delete runs on a worker thread,
	 * failures are ignored, and nothing here reloads the list.
	 */
	private void deleteRecord(final ViewHolder viewHolder){

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setMessage(R.string.string_history_confirm_delete).setCancelable(false)
				.setPositiveButton(R.string.string_button_confirm,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new Thread() {
							@Override
							public void run() {
								try{

									Uri deleteUri = Uri.withAppendedPath(Contacts.CONTENT_URI, (String) viewHolder.onnet.getTag());

									getActivity().getContentResolver().delete(deleteUri, null, null);

								}catch (Exception e){

								}
							}
						}.start();
					}
				}).setNegativeButton(R.string.string_button_cancel,null);

		builder.show();

	}


	/**
	 * Reads blocked roster entries on a worker thread into a new map keyed by the number taken
	 * from each jid, then swaps it into blockedUser. When two jids yield the same number, only the
	 * later entry is kept. Each entry's name comes from the contact found by that number and falls
	 * back to the number itself. Finally it clears the onnet cache and reloads the list on the
	 * main thread, so every row queries its onnet state again and rechecks blocking. If any step
	 * throws, including getActivity returning null on a detached fragment, the error is printed
	 * and the list is not reloaded.
	 */
	private void getBlockUsers(){
		new Thread() {
			@Override
			public void run() {

				try{
					Cursor rosterCursor = getActivity().getContentResolver().query(RosterProvider.CONTENT_URI,ROSTER_PROJECTION,ROSTER_SELECTION,null,null);

					if(rosterCursor != null){

						Map<String,BlockedUser> tempBlockedUser = new HashMap<>(rosterCursor.getCount());

						final int jidIndex = rosterCursor.getColumnIndex("jid");

						while (rosterCursor.moveToNext()){
							BlockedUser blocked = new BlockedUser();

							blocked.number = IMUtility.getPhoneNumberFromJID(rosterCursor.getString(jidIndex));
							blocked.name = ContactUtility.getNameViaContactId(getActivity().getContentResolver(),
									ContactUtility.getContactIdViaPhone(getActivity().getContentResolver(),blocked.number));
							blocked.mJabberId = rosterCursor.getString(jidIndex);

							if(TextUtils.isEmpty(blocked.name)){
								blocked.name = blocked.number;
							}

							tempBlockedUser.put(blocked.number,blocked);
						}


						rosterCursor.close();

						// Published only once the map is complete.
						blockedUser = tempBlockedUser;

					}

					handler.post(new Runnable() {
						@Override
						public void run() {
							// The lock is needed because LoadContactOnnetTask writes this cache
							// from background threads.
							synchronized (contactOnnetMap){
								contactOnnetMap.clear();
							}
							changeListAdapter();
						}
					});

				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**
	 * Can be called from worker threads because all dialog work is posted to the main thread. A
	 * dialog that is still showing is dismissed first, so at most one loading dialog exists. Posts
	 * run in order, so a close posted after this open always runs after it.
	 */
	private void openLoadingDialog(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(loadingBlockDialog!=null){
					loadingBlockDialog.dismiss();
					loadingBlockDialog = null;
				}


				loadingBlockDialog = new CustomNormalDialog(getActivity());
				loadingBlockDialog.setCanceledOnTouchOutside(false);
				loadingBlockDialog.setCancelable(false);
				loadingBlockDialog.style(CustomNormalDialog.STYLE_TWO);

				loadingBlockDialog.title(getString(R.string.string_button_loading));
				loadingBlockDialog.show();
			}
		});

	}

	/**
	 * Runs on the main thread after any open posted earlier; a second close finds null and does
	 * nothing.
	 */
	private void closeLoadingDialog(){

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingBlockDialog != null)
				{
					loadingBlockDialog.dismiss();
					loadingBlockDialog = null;
				}
			}
		});


	}

	/**
	 * Shows msg in a one-button dialog that cannot be dismissed by back or by touching outside;
	 * exceptions while building it are ignored.
	 */
	private void openErrorBlockDialog(final String msg){

		handler.post(new Runnable() {
			@Override
			public void run() {

				try
				{
					CustomNormalDialog dialog = new CustomNormalDialog(getActivity());
					dialog = dialog.style(CustomNormalDialog.STYLE_ONE)
							.content(msg).btnText(getString(R.string.string_button_ok))
							.isTitleShow(false);

					dialog = dialog.btnNum(1);
					dialog.setCanceledOnTouchOutside(false);
					dialog.setCancelable(false);
					dialog.show();

					dialog.setOnBtnClickL();

				}
				catch (Exception e)
				{
				}
			}
		});

	}

	/**
	 * Shows a progress dialog, asks WaviService which of the given profile numbers are online,
	 * then dials, shows a chooser or shows an error. doInBackground returns null on success, with
	 * the answer kept in contactInfos, and otherwise returns the error text to show.
	 */
	private class CheckContactOnlineTask extends AsyncTask<String, Void, String>
	{
		private String displayName;
		private ContactInfo[] contactInfos;

		public CheckContactOnlineTask(String displayName){
			this.displayName = displayName;
		}

		@Override
		protected void onPreExecute(){
			loadingDialog = new CustomNormalDialog(getActivity());
			loadingDialog.style(CustomNormalDialog.STYLE_TWO);
			loadingDialog.isTitleShow(true);
			loadingDialog.title(getString(R.string.string_contacts_check_online));
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0)
		{
			try
			{
				contactInfos = WaviService.checkContactOnline(getActivity(), arg0);
				return null;
			}
			catch (RestMessageException e) {
				// A server message is shown as it is when present; otherwise the generic
				// connection failure text is shown.
				return !TextUtils.isEmpty(e.getMessage()) ? e.getMessage() : getString(R.string.string_error_fail_to_connect);
			}
			catch (Exception e)
			{
				return getString(R.string.string_error_fail_to_connect);
			}
		}

		@Override
		protected void onPostExecute(String response)
		{
			// An empty response means success. With a single result, an online number is dialed
			// and an offline one shows the not-online message with the contact name. With several,
			// the online numbers are collected: none gives the not-online message, one is dialed,
			// and two or more open a chooser; for example, 3 results with 2 online show a list of
			// those 2. A null or empty result array is reported as a connection failure.
			if (TextUtils.isEmpty(response))
			{
				if (contactInfos != null && contactInfos.length > 0)
				{
					if (contactInfos.length == 1)
					{
						if (contactInfos[0].isOnline())
						{
							((MainActivityNew)getActivity()).setAddresGoToDialerAndCall("ON" + contactInfos[0].getTranslatedContactNum(), null, null);
						}
						else
						{
							showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
						}
					}
					else
					{
						List<String> onlineUsers = new ArrayList<String>(contactInfos.length);
						for (ContactInfo ci : contactInfos)
						{
							if (ci.isOnline())
							{
								onlineUsers.add(ci.getTranslatedContactNum());
							}
						}

						if (onlineUsers.size() == 0)
						{
							showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
						}
						else if (onlineUsers.size() == 1)
						{
							((MainActivityNew)getActivity()).setAddresGoToDialerAndCall("ON" + onlineUsers.get(0), null, null);
						}
						else
						{
							showOnnetSelectPopup(displayName, onlineUsers);
						}
					}
				}
				else
				{
					showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
				}
			}
			else
			{
				showOnnetErrorPopup(response);
			}
			// Dismissed after the popup is built, on every path.
			loadingDialog.dismiss();
			super.onPostExecute(response);
		}

	}


	/**
	 * Shows the given text in a plain dialog with an OK button.
	 */
	private void showOnnetErrorPopup(String list)
	{
		new AlertDialog.Builder(getActivity()).setMessage(list).setPositiveButton(R.string.string_button_ok, null).show();
	}

	/**
	 * Lists the online numbers; picking one dials it with "ON" prefixed and passes the contact
	 * name, where the single-result path passes none.
	 */
	private void showOnnetSelectPopup(String title, final List<String> list)
	{
		final String displayName = title;
		new AlertDialog.Builder(getActivity()).setTitle(title)
				.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, list), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						((MainActivityNew)getActivity()).setAddresGoToDialerAndCall("ON" + list.get(arg1), displayName, null);
					}
				})
				.show();
	}

	/**
	 * One blocked roster entry: number is its key in blockedUser, mJabberId is what unblockItem
	 * sends, and name is the contact name or the number.
	 */
	private class BlockedUser {
		String name;
		String number;
		String mJabberId;

	}


	/**
	 * Reads the contact id and name at the tapped position from the cursor of the adapter for the
	 * current mode, then opens ContactActivity with request code 15. In onnet mode the rows are
	 * Data rows, so CONTACT_ID is read instead of _ID.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id)
	{

		if(isOnnet == false)
		{

			Cursor cursor = mCursorAdapter.getCursor();
			cursor.moveToPosition(position);


				getActivity().startActivityForResult(ContactActivity.getActivityIntent(
						getActivity(),
						cursor.getLong(cursor.getColumnIndex(Contacts._ID)),
						cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME))),
						15);

		}
		else if (isOnnet)
		{
			Cursor cursor = mCursorOnnetAdapter.getCursor();
			cursor.moveToPosition(position);

				getActivity().startActivityForResult(
						ContactActivity.getActivityIntent(
						getActivity(),
						cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)),
						cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME))),
						15);

		}
	}


	/**
	 * Offers the row menu only when the row has a non-empty raw number other than "anonymous".
	 * getView sets rawPhone only once the onnet cache holds an entry for the contact, so rows
	 * still loading return false and get no menu. The menu always has three entries, in the order
	 * sms, block or unblock, delete, and the click handler maps positions 0, 1 and 2 onto them.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {

		// Every row view's tag is the ViewHolder that getView set.
		final ViewHolder viewHolder = (ViewHolder)arg1.getTag();

		// the row's number may still be loading
		String rawPhone = viewHolder.contactPhone != null ? viewHolder.contactPhone.rawPhone : null;
		if(rawPhone != null && rawPhone.equals("") == false && rawPhone.equalsIgnoreCase("anonymous") == false){

			ArrayList<DialogMenuItem> menu = new ArrayList<>();

			if(!viewHolder.isBlock){
				menu.add(new DialogMenuItem(getString(R.string.string_dialog_sms),R.drawable.dialog_sms));
				menu.add(new DialogMenuItem(getString(R.string.string_dialog_block),R.drawable.dialog_block));
				menu.add(new DialogMenuItem(getString(R.string.string_dialog_delete),R.drawable.dialog_delete));
			}else if(viewHolder.isBlock){
				menu.add(new DialogMenuItem(getString(R.string.string_dialog_sms),R.drawable.dialog_sms));
				menu.add(new DialogMenuItem(getString(R.string.string_dialog_unblock), R.drawable.dialog_unblock));
				menu.add(new DialogMenuItem(getString(R.string.string_dialog_delete),R.drawable.dialog_delete));
			}


			final CustomListDialog customListDialog = new CustomListDialog(getActivity(),menu);
			customListDialog.layoutAnimation(null)
					.isTitleShow(false)
					.itemTextColor(Color.parseColor("#58595b"))
					.itemTextSize(13)
					.cornerRadius(8)
					.widthScale(0.8f)
					.show();

			customListDialog.setOnOperItemClickL(new OnOperItemClickL()
			{
				@Override
				public void onOperItemClick(AdapterView<?> parent, View view, int position, long id){
					// Branches on the isBlock state the row got in its last bind.
					if(!viewHolder.isBlock){
						if(position == 0){
							sendSms(viewHolder);

						}else if(position == 1){

							String uriBlock = null;

							if (!TextUtils.isEmpty(viewHolder.contactPhone.translatedPhone)){
								// Drops every "+" that is not at the start and every run of other
								// non-digit characters, then removes the leading "+": "+12
								// 3456-7890" becomes "+1234567890" and then "1234567890". The
								// translated number is used before the raw one.
								String tempBlockNumber = viewHolder.contactPhone.translatedPhone.replaceAll("(?<!^)\\+|[^\\d+]+","");
								uriBlock = tempBlockNumber.replace("+","");
							}else if (!TextUtils.isEmpty(viewHolder.contactPhone.rawPhone)){

								String tempBlockNumber = viewHolder.contactPhone.rawPhone.replaceAll("(?<!^)\\+|[^\\d+]+","");
								uriBlock = tempBlockNumber.replace("+","");

							}

							blockItem(uriBlock);


						}else{
							deleteRecord(viewHolder);
						}
					}else if(viewHolder.isBlock){
						//blocked
						if(position == 0){
							sendSms(viewHolder);

						}else if(position == 1){
							unblockItem(viewHolder);

						}else{
							deleteRecord(viewHolder);
						}
					}

					customListDialog.dismiss();
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Reloads blocked users, which also clears the onnet cache and reloads the list.
	 */
	@Override
	public void invalidateContact() {
		getBlockUsers();
	}

	/**
	 * Adapter for the all-contacts mode. The base class gets a stock layout and no target views,
	 * but getView builds every row itself, so the base class is used for its cursor handling.
	 * SectionIndexer calls go to an AlphabetIndexer over the display-name column with 28 sections:
	 * "#", A to Z, and ".".
	 */
	private class ContactListAdapter extends SimpleCursorAdapter implements SectionIndexer {
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ.";
		private AlphabetIndexer mAlphabetIndexer;
		private int contactIdIndex;
		private int displayNameIndex;


		/**
		 * c must be non-null, since column indexes are read from it at once; the indexer stays on
		 * it until changeCursor swaps it.
		 */
		public ContactListAdapter(Cursor c, String[] from, int[] to) {
			super(getActivity(), android.R.layout.simple_list_item_1, c, from, to, 0);

			this.displayNameIndex = c.getColumnIndex(Contacts.DISPLAY_NAME);

			this.contactIdIndex = c.getColumnIndex(Contacts._ID);

			mAlphabetIndexer = new AlphabetIndexer(c, displayNameIndex, mSections);
		}


		/**
		 * Binds one row at its cursor position and starts background tasks for whatever is not
		 * ready yet: the phone number, the photo and the onnet entry. Each task ends by notifying
		 * an adapter, which runs this method again to pick up the result. Row height depends on
		 * whether the row begins a letter section, and a badge is shown when the contact's numbers
		 * match a blockedUser key.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;

			// A new row builds its holder and badge once, while a recycled row reuses them, so
			// every holder field below must be set again on each bind.
			if (convertView == null) {
				v = mInflater.inflate(R.layout.fragment_main_contact_item,parent,false);

				ViewHolder holder = new ViewHolder();
				holder.icon = (MaterialLetterIcon)v.findViewById(R.id.main_contact_image);
				holder.phonenumber = (TextView)v.findViewById(R.id.main_contact_phone_number);
				holder.name =(TextView)v.findViewById(R.id.main_contact_name);
				holder.separator =(TextView)v.findViewById(R.id.main_contact_subheader);
				holder.onnet = v.findViewById(R.id.main_contact_onnet);
				holder.badge = v.findViewById(R.id.main_contact_bagde_layout);
				holder.contact_cell_item = v.findViewById(R.id.contact_cell_item);
				holder.contact_empty = v.findViewById(R.id.contact_empty);
				holder.badgeView = new BadgeView(getActivity(),holder.badge);
				v.setTag(holder);
			}else{
				v = convertView;
			}

			ViewHolder holder = (ViewHolder)v.getTag();


			Cursor c = getCursor();
			c.moveToPosition(position);

			// Reset first, so a recycled row does not keep the previous contact's block state.
			holder.isBlock = false;

			holder.name.setText(c.getString(displayNameIndex));

			final long contactId = c.getLong(contactIdIndex);
			// When this returns null the number shows blank and LoadContactNumberTask looks it up;
			// its completion triggers a rebind that repeats this lookup.
			String leadNumber = ContactUtility.getPhoneViaContactIdDirect(contactId);
			if(leadNumber == null){
				holder.phonenumber.setText("");
				LoadContactNumberTask task = new LoadContactNumberTask();
				task.execute(contactId);
			}else{
				// The same cleanup as for blocking: "+12 3456-7890" is shown as "+1234567890".
				holder.phonenumber.setText(leadNumber.replaceAll("(?<!^)\\+|[^\\d+]+",""));
				holder.phonenumber.setSelected(true);
			}

			// A row starts its section when the indexer's first position for that section is this
			// row; such rows are 86dp tall to fit the letter header, the others 66dp. For "Adam,
			// Alice, Bob", Adam and Bob get headers and Alice does not.
			int section = getSectionForPosition(position);
			if (getPositionForSection(section) == position) {
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				holder.contact_cell_item.setLayoutParams(params);
				holder.separator.setVisibility(View.VISIBLE);
				// The section index points straight into mSections, so section 1 shows "A".
				holder.separator.setText(String.valueOf(mSections.charAt(section)));
			} else {
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				holder.contact_cell_item.setLayoutParams(params);
				holder.separator.setVisibility(View.GONE);
			}

			// There are three outcomes. Null means the photo is not loaded yet, so a letter icon
			// stands in and LoadContactBitmapTask runs. The shared bitmapUnknown, compared by
			// identity, means there is no photo, so the letter icon stays and no task runs.
			// Anything else is the photo itself.
			Bitmap bitmap = ContactUtility.getBitmapViaContactIdDirect(contactId, bitmapUnknown);
			if (bitmap == null)
			{
				holder.icon.setLetterCount(1);
				holder.icon.setOval(true);
				holder.icon.setText(holder.name.getText().toString());
				// A palette color is chosen only while the icon is still black, so a recycled icon
				// keeps its first color. position % 10 cycles through palette entries 0 to 9; row
				// 23 uses entry 3.
				if (holder.icon.getShapeColor() == Color.BLACK)
				{
					holder.icon.setShapeColor(MainActivityNew.instance().mMaterialColors[position%10]);
				}
				LoadContactBitmapTask task = new LoadContactBitmapTask();
				task.execute(contactId);
			}
			else if (bitmap == bitmapUnknown)
			{
				holder.icon.setLetterCount(1);
				holder.icon.setOval(true);
				holder.icon.setText(holder.name.getText().toString());
				if (holder.icon.getShapeColor() == Color.BLACK)
				{
					holder.icon.setShapeColor(MainActivityNew.instance().mMaterialColors[position%10]);
				}
			}
			else
			{
				holder.icon.setImageBitmap(bitmap);
			}


			// Read under the lock because LoadContactOnnetTask writes the map from background
			// threads. A missing entry hides the icon and starts that task; an entry with isOnnet
			// false also hides it but starts nothing.
			ContactPhone phone;
			synchronized (contactOnnetMap){
				phone = contactOnnetMap.get(contactId);
			}
			if(phone==null){
				holder.onnet.setVisibility(View.GONE);
				holder.onnet.setOnClickListener(null);
				// The tag always holds the contact id, which onClick and deleteRecord read.
				holder.onnet.setTag(String.valueOf(contactId));
				LoadContactOnnetTask task = new LoadContactOnnetTask();
				task.execute(contactId);
			}else{
				// Writes the cleaned lead number into the cached entry; this is how
				// onItemLongClick and the block checks get rawPhone, which stays null while the
				// number is still loading.
				phone.rawPhone = leadNumber == null ? leadNumber : leadNumber.replaceAll("(?<!^)\\+|[^\\d+]+","");
				if(phone.isOnnet){
					holder.onnet.setTag(String.valueOf(contactId));
					holder.onnet.setOnClickListener(MainContactFragment.this);
					holder.onnet.setVisibility(View.VISIBLE);
				}else{
					holder.onnet.setVisibility(View.GONE);
					holder.onnet.setOnClickListener(null);
					holder.onnet.setTag(String.valueOf(contactId));
				}

			}
			// Null while the onnet entry is loading, which skips the block check here and the
			// long-press menu.
			holder.contactPhone = phone;

			// Badge offset of 150dp from the left and 13dp from the top.
			int translateMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
			int translateMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13, getResources().getDisplayMetrics());

			if (holder.contactPhone != null){

				// long numbers match on their last 8 digits, short ones exactly
				for (Map.Entry entry : blockedUser.entrySet()) {
					// Each key is tried against translatedPhone, then rawPhone, by their last 8
					// characters when both sides have at least 8; keys shorter than 8 are compared
					// whole instead. A key of 8 or more characters never matches a number shorter
					// than 8 here. A match shows the badge and ends the loop, while a miss clears
					// the badge and flag, so after the loop the state shows whether any key
					// matched.
					String phoneNumber = (String)entry.getKey();

					if(TextUtils.isEmpty(holder.contactPhone.translatedPhone) == false && phoneNumber.length() >= 8 && holder.contactPhone.translatedPhone.length() >= 8){

						String pNumberEnd = holder.contactPhone.translatedPhone.substring(holder.contactPhone.translatedPhone.length()-8,holder.contactPhone.translatedPhone.length());
						String numberEnd = phoneNumber.substring(phoneNumber.length()-8,phoneNumber.length());
						if (TextUtils.equals(pNumberEnd, numberEnd))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();

							holder.isBlock = true;

							break;
						}
					}

					if(!TextUtils.isEmpty(holder.contactPhone.rawPhone) && phoneNumber.length() >= 8 && holder.contactPhone.rawPhone.length() >= 8){

						String pNumberEnd = holder.contactPhone.rawPhone.substring(holder.contactPhone.rawPhone.length()-8,holder.contactPhone.rawPhone.length());
						String numberEnd = phoneNumber.substring(phoneNumber.length()-8,phoneNumber.length());
						if (TextUtils.equals(pNumberEnd, numberEnd))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();

							holder.isBlock = true;

							break;
						}
					}

					if(phoneNumber.length() < 8){
						if(!TextUtils.isEmpty(holder.contactPhone.translatedPhone)
								&& TextUtils.equals(holder.contactPhone.translatedPhone, phoneNumber))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();
							holder.isBlock = true;

							break;
						}
						if(!TextUtils.isEmpty(holder.contactPhone.rawPhone)
								&& TextUtils.equals(holder.contactPhone.rawPhone, phoneNumber))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();
							holder.isBlock = true;

							break;
						}
					}

					holder.isBlock = false;
					holder.badgeView.hide();
				}
			}else{
				holder.isBlock = false;
				holder.badgeView.hide();
			}

			// With no blocked users the loop does not run, so this clears a badge a recycled row
			// might still show.
			if(blockedUser.isEmpty()){
				holder.badgeView.hide();
				holder.isBlock = false;
			}

			// The last row shows the trailing spacer view and wraps its content, replacing the
			// fixed height set above.
			if(position == getCount() - 1){
				holder.contact_empty.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.contact_cell_item.setLayoutParams(params);
			}else{
				holder.contact_empty.setVisibility(View.GONE);
			}

			v.setTag(holder);

			return v;
		}

		/**
		 * Keeps the indexer on the adapter's cursor; the base class closes the old cursor, which
		 * is how reloads release it with null.
		 */
		@Override
		public void changeCursor(Cursor c) {
			mAlphabetIndexer.setCursor(c);
			super.changeCursor(c);
		}

		@Override
		public int getPositionForSection(int section) {
			return mAlphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mAlphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}
	}




	/**
	 * Binds rows the same way as ContactListAdapter, over the onnet Data rows, with two
	 * differences: the contact id comes from the CONTACT_ID column, and the lead number is shown
	 * as returned, without removing non-digit characters.
	 */
	private class ContactListAdapterForOnnet extends SimpleCursorAdapter implements SectionIndexer {
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ.";
		private AlphabetIndexer mAlphabetIndexer;
		private int contactIdIndex;
		private int displayNameIndex;


		/**
		 * c must be non-null; CONTACT_ID gives the contact id, because _ID here is the Data row
		 * id.
		 */
		public ContactListAdapterForOnnet(Cursor c, String[] from, int[] to) {
			super(getActivity(), android.R.layout.simple_list_item_1, c, from, to, 0);

			this.displayNameIndex = c.getColumnIndex(Contacts.DISPLAY_NAME);
			this.contactIdIndex = c.getColumnIndex(ContactsContract.Data.CONTACT_ID);

			mAlphabetIndexer = new AlphabetIndexer(c, displayNameIndex, mSections);
		}


		/**
		 * Follows the same steps as ContactListAdapter.getView: holder reuse, lazy number, photo
		 * and onnet loads, the section header, the block badge and the last-row spacer.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v;

			if (convertView == null) {
				v = mInflater.inflate(R.layout.fragment_main_contact_item,parent,false);

				ViewHolder holder = new ViewHolder();
				holder.icon = (MaterialLetterIcon)v.findViewById(R.id.main_contact_image);
				holder.phonenumber = (TextView)v.findViewById(R.id.main_contact_phone_number);
				holder.name =(TextView)v.findViewById(R.id.main_contact_name);
				holder.separator =(TextView)v.findViewById(R.id.main_contact_subheader);
				holder.onnet = v.findViewById(R.id.main_contact_onnet);
				holder.badge = v.findViewById(R.id.main_contact_bagde_layout);
				holder.contact_cell_item = v.findViewById(R.id.contact_cell_item);
				holder.contact_empty = v.findViewById(R.id.contact_empty);
				holder.badgeView = new BadgeView(getActivity(),holder.badge);
				v.setTag(holder);
			}else{
				v = convertView;
			}
			ViewHolder holder = (ViewHolder)v.getTag();

			Cursor c = getCursor();
			c.moveToPosition(position);

			holder.isBlock = false;

			holder.name.setText(c.getString(displayNameIndex));
			final long contactId = c.getLong(contactIdIndex);
			String leadNumber = ContactUtility.getPhoneViaContactIdDirect(contactId);
			if(leadNumber == null){
				holder.phonenumber.setText("");
				LoadContactNumberTask task = new LoadContactNumberTask();
				task.execute(contactId);
			}else{
				// Shown without the digit cleanup the other adapter applies, though rawPhone below
				// is still cleaned.
				holder.phonenumber.setText(leadNumber);
				holder.phonenumber.setSelected(true);
			}

			int section = getSectionForPosition(position);
			if (getPositionForSection(section) == position) {
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 86, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				holder.contact_cell_item.setLayoutParams(params);
				holder.separator.setVisibility(View.VISIBLE);
				holder.separator.setText(String.valueOf(mSections.charAt(section)));
			} else {
				int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 66, getResources().getDisplayMetrics());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
				holder.contact_cell_item.setLayoutParams(params);
				holder.separator.setVisibility(View.GONE);
			}

			Bitmap bitmap = ContactUtility.getBitmapViaContactIdDirect(contactId, bitmapUnknown);
			if (bitmap == null)
			{
				holder.icon.setLetterCount(1);
				holder.icon.setOval(true);
				holder.icon.setText(holder.name.getText().toString());
				if (holder.icon.getShapeColor() == Color.BLACK)
				{
					holder.icon.setShapeColor(MainActivityNew.instance().mMaterialColors[position%10]);
				}
				LoadContactBitmapTask task = new LoadContactBitmapTask();
				task.execute(contactId);
			}
			else if (bitmap == bitmapUnknown)
			{
				holder.icon.setLetterCount(1);
				holder.icon.setOval(true);
				holder.icon.setText(holder.name.getText().toString());
				if (holder.icon.getShapeColor() == Color.BLACK)
				{
					holder.icon.setShapeColor(MainActivityNew.instance().mMaterialColors[position%10]);
				}
			}
			else
			{
				holder.icon.setImageBitmap(bitmap);
			}


			ContactPhone phone;
			synchronized (contactOnnetMap){
				phone = contactOnnetMap.get(contactId);
			}
			if(phone==null){
				holder.onnet.setVisibility(View.GONE);
				holder.onnet.setOnClickListener(null);
				holder.onnet.setTag(String.valueOf(contactId));
				LoadContactOnnetTask task = new LoadContactOnnetTask();
				task.execute(contactId);
			}else{
				// As in the other adapter, the cleaned number goes into the shared cache entry, so
				// both modes see the same rawPhone.
				phone.rawPhone = leadNumber == null ? leadNumber : leadNumber.replaceAll("(?<!^)\\+|[^\\d+]+","");
				if(phone.isOnnet){
					holder.onnet.setTag(String.valueOf(contactId));
					holder.onnet.setOnClickListener(MainContactFragment.this);
					holder.onnet.setVisibility(View.VISIBLE);
				}else{
					holder.onnet.setVisibility(View.GONE);
					holder.onnet.setOnClickListener(null);
					holder.onnet.setTag(String.valueOf(contactId));
				}

			}
			holder.contactPhone = phone;

			int translateMarginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
			int translateMarginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13, getResources().getDisplayMetrics());

			if (holder.contactPhone != null){

				// long numbers match on their last 8 digits, short ones exactly
				for (Map.Entry entry : blockedUser.entrySet()) {
					String phoneNumber = (String)entry.getKey();

					if(TextUtils.isEmpty(holder.contactPhone.translatedPhone) == false && phoneNumber.length() >= 8 && holder.contactPhone.translatedPhone.length() >= 8){

						String pNumberEnd = holder.contactPhone.translatedPhone.substring(holder.contactPhone.translatedPhone.length()-8,holder.contactPhone.translatedPhone.length());
						String numberEnd = phoneNumber.substring(phoneNumber.length()-8,phoneNumber.length());
						if (TextUtils.equals(pNumberEnd, numberEnd))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();

							holder.isBlock = true;

							break;
						}
					}

					if(!TextUtils.isEmpty(holder.contactPhone.rawPhone) && phoneNumber.length() >= 8 && holder.contactPhone.rawPhone.length() >= 8){

						String pNumberEnd = holder.contactPhone.rawPhone.substring(holder.contactPhone.rawPhone.length()-8,holder.contactPhone.rawPhone.length());
						String numberEnd = phoneNumber.substring(phoneNumber.length()-8,phoneNumber.length());
						if (TextUtils.equals(pNumberEnd, numberEnd))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();
							holder.isBlock = true;

							break;
						}
					}

					if(phoneNumber.length() < 8){
						if(!TextUtils.isEmpty(holder.contactPhone.translatedPhone)
								&& TextUtils.equals(holder.contactPhone.translatedPhone, phoneNumber))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();

							holder.isBlock = true;

							break;
						}
						if(!TextUtils.isEmpty(holder.contactPhone.rawPhone)
								&& TextUtils.equals(holder.contactPhone.rawPhone, phoneNumber))
						{
							holder.badgeView.setText(" ! ");
							holder.badgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
							holder.badgeView.setBadgeMargin(translateMarginLeft, translateMarginTop);
							holder.badgeView.show();
							holder.isBlock = true;

							break;
						}
					}

					holder.isBlock = false;
					holder.badgeView.hide();
				}
			}else{
				holder.isBlock = false;
				holder.badgeView.hide();
			}

			if(blockedUser.isEmpty()){
				holder.badgeView.hide();
				holder.isBlock = false;
			}

			if(position == getCount() - 1){
				holder.contact_empty.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				holder.contact_cell_item.setLayoutParams(params);
			}else{
				holder.contact_empty.setVisibility(View.GONE);
			}

			v.setTag(holder);

			return v;
		}

		@Override
		public void changeCursor(Cursor c) {
			mAlphabetIndexer.setCursor(c);
			super.changeCursor(c);
		}

		@Override
		public int getPositionForSection(int section) {
			return mAlphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return mAlphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return mAlphabetIndexer.getSections();
		}
	}

	/**
	 * Per-row state stored as the row view's tag; contactPhone and isBlock carry what getView
	 * found over to the long-press menu and its actions.
	 */
	private class ViewHolder
	{
		ContactPhone contactPhone;
		MaterialLetterIcon icon;
		View onnet;
		TextView phonenumber;
		TextView name;
		TextView separator;
		View badge;
		boolean isBlock;
		BadgeView badgeView;
		View contact_cell_item;
		View contact_empty;
	}

	/**
	 * Cached onnet result for one contact, shared by both adapters. translatedPhone is the profile
	 * row's DATA3 value when isOnnet is true, and an entry with isOnnet false records that no
	 * profile row was found, so the lookup is not repeated. getView fills rawPhone in later.
	 */
	public class ContactPhone
	{
		public Long contactId;
		public String rawPhone;
		public String translatedPhone;

		public boolean isOnnet;
	}


	/**
	 * Cache of ContactPhone keyed by contact id, with an initial capacity of 100; every access
	 * synchronizes on the map itself. getBlockUsers clears it, which makes every row query again.
	 */
	private LongSparseArray<ContactPhone> contactOnnetMap = new LongSparseArray<ContactPhone>(100);

	/**
	 * Looks the number up in the background only to trigger rebinds; the returned number is not
	 * stored here. Exceptions come back as text starting with "error:" and are logged instead of
	 * refreshing the list, and a null result does nothing.
	 */
	private class LoadContactNumberTask extends AsyncTask<Long,Void,String>{

		@Override
		protected String doInBackground(Long... params) {
			try{
				long contactId = params[0];
				return  ContactUtility.getPhoneViaContactId(getActivity().getContentResolver(), contactId);
			}catch(Exception e){
				return "error:"+e.getMessage();
			}


		}
		@Override
		protected void onPostExecute(String result){


			if(result == null)
				return;
			if(result.startsWith("error:")){
				Log.e("direct",result);
			}else{
				// Both adapters are refreshed, since either one may be showing the row.
				if (mCursorOnnetAdapter != null)
				{
					mCursorOnnetAdapter.notifyDataSetChanged();
				}
				if (mCursorAdapter != null)
				{
					mCursorAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Loads a contact's photo in the background and, when a bitmap comes back, refreshes the
	 * adapter of the current mode so getView picks it up. An exception leaves the result null, and
	 * then nothing is refreshed.
	 */
	private class LoadContactBitmapTask extends AsyncTask<Long,Void,Bitmap>{

		@Override
		protected Bitmap doInBackground(Long... params) {
			Bitmap bitmap = null;
			try
			{
				long contactId = params[0];
				bitmap = ContactUtility.getBitmapViaContactId(getActivity(), getActivity().getContentResolver(), contactId, bitmapUnknown);
			}
			catch (Exception e)
			{

			}
			return bitmap;
		}
		@Override
		protected void onPostExecute(Bitmap bitmap){

			if (bitmap != null)
			{
				if (!isOnnet)
				{
					mCursorAdapter.notifyDataSetChanged();
				}
				else
				{
					mCursorOnnetAdapter.notifyDataSetChanged();
				}
			}
		}
	}


	/**
	 * Fills contactOnnetMap for one contact. It returns early if an entry already exists, since
	 * several binds of the same row can start tasks. Otherwise the first profile row's DATA3
	 * becomes a ContactPhone with isOnnet true. If no row is found, the cursor is null or the
	 * query throws, a ContactPhone with isOnnet false is stored instead, so every finished task
	 * leaves an entry and the row stops starting new tasks.
	 */
	private class LoadContactOnnetTask extends AsyncTask<Long,Void,Void>{

		@Override
		protected Void doInBackground(Long... params) {
			long contactId = params[0];

			ContactPhone contactPhone = null;

			try{

				synchronized(contactOnnetMap){
					contactPhone = contactOnnetMap.get(contactId);
					if(contactPhone!=null){
						return null;
					}
				}



				Cursor onnetCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
						ONNET_PROJECTION /* Which columns to return. */,
						ONNET_SELECTION,
						new String[] {String.valueOf(contactId)},
						null);



				if (onnetCursor != null) {

					final int data3Index = onnetCursor.getColumnIndex(ContactsContract.Data.DATA3);

					if(onnetCursor.moveToNext()){
						contactPhone = new ContactPhone();
						contactPhone.translatedPhone = onnetCursor.getString(data3Index);
						contactPhone.isOnnet = true;
						synchronized(contactOnnetMap){
							contactOnnetMap.put(contactId, contactPhone);
						}


					}
					onnetCursor.close();
				}



			}catch(Exception e){
			}

			// The check and the put share one lock, so an entry stored by another task in the
			// meantime is not overwritten.
			synchronized(contactOnnetMap){
				if(contactOnnetMap.get(contactId)==null){
					contactPhone = new ContactPhone();
					contactPhone.isOnnet = false;
					contactOnnetMap.put(contactId, contactPhone);
				}
			}


			return null;
		}
		@Override
		protected void onPostExecute(Void result){

			// Only the current mode's adapter is refreshed; the other one reads the cache again
			// the next time it binds.
			if(!isOnnet)
			{
				if (mCursorAdapter != null)
				{
					mCursorAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				if (mCursorOnnetAdapter != null)
				{
					mCursorOnnetAdapter.notifyDataSetChanged();
				}
			}
		}
	}

}
