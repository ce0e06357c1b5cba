/*
 * Shows the roster entries marked as blocked, and lets the user search them, unblock one by
 * tapping it, or block a number picked from contacts, recent calls or typed by hand. The XMPP
 * service is started and then bound; until the binding delivers xmppServiceApi, getXmppService
 * falls back to the service's static instance. changeListAdapter reads the blocked rows on a
 * worker thread, fills the shared blockedUser list and posts a copy to the UI handler. The search
 * filter reads that shared list on its own thread. Block and unblock calls run on worker threads,
 * with a loading dialog and error dialogs posted through the same handler.
 */
package com.lanterio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.custom.CustomNormalDialog;
import com.custom.PopupMenu;
import com.flyco.dialog.listener.OnBtnClickL;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import java.util.ArrayList;
import java.util.List;

public class BlacklistActivity extends Activity implements XMPPService.ContactChatListener, View.OnClickListener, PopupMenu.OnItemClickListener, PopupWindow.OnDismissListener
{
	/**
	 * Columns from the Roster table that are used in the UI.
	 */
	private static final String[] ROSTER_PROJECTION = new String[] { "jid", };
	/**
	 * Only data3 is read from this projection; it becomes the number that is blocked when a typed
	 * number matches a contact.
	 */
	private static final String[] ONNET_PROJECTION = new String[] { "display_name", "data3", };
	
	/**
	 * Limits the roster query to blocked entries.
	 */
	private static final String ROSTER_SELECTION = "block=1";
	/**
	 * contact_id is bound from the contact id found for the typed number.
	 */
	private static final String ONNET_SELECTION = "mimetype='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND contact_id=?";

	private PopupMenu popupMenu;

	/**
	 * The header background works as a touch catcher: it is shown while the popup menu is open,
	 * and tapping it closes the menu.
	 */
	private View main_other_blacklist_header_search;
	private View main_other_blacklist_header_background;

	private ContactListAdapter mArrayAdapter; // blacklist 표시하기 위한 adapter
	private ListView contactListView; // blacklist 표시하기 위한 listview

	// searchbox
	private EditText searchTextbox; // 검색할 단어를 입력

	private CustomNormalDialog loadingDialog;
	private Bitmap bitmapUnknown;

	/**
	 * Created with the activity on the main thread, so every post from the worker threads runs on
	 * the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by onContactChange and consumed in onResume, so a contact change leads to one reload
	 * when the screen returns.
	 */
	private boolean contactChanged = false;
	/**
	 * Set only in onServiceConnected.
	 */
	private XMPPService.XmppService xmppServiceApi;

	/**
	 * Before the binding has connected, the call falls back to the service's static instance, so
	 * early block or unblock taps still reach a service object.
	 */
	private XMPPService.XmppService getXmppService()
	{
		return xmppServiceApi != null ? xmppServiceApi : XMPPService.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());

		setContentView(R.layout.main_other_blacklist);

		popupMenu = new PopupMenu(BlacklistActivity.this, R.layout.popup_menu_blacklist_add_icon, 0);
		popupMenu.mode(-1);

		ImageView search = (ImageView)findViewById(R.id.main_other_blacklist_search);
		ImageView add = (ImageView)findViewById(R.id.main_other_blacklist_add);
		ImageView hotel = (ImageView)findViewById(R.id.main_other_blacklist_hotel);
		ImageView setting = (ImageView)findViewById(R.id.main_other_blacklist_setting);

		main_other_blacklist_header_background = (View)findViewById(R.id.main_other_blacklist_header_background);
		main_other_blacklist_header_search = (View)findViewById(R.id.main_other_blacklist_header_search);

		View other_search_back_btt = findViewById(R.id.other_search_back_btt);
		View actionbar_search = findViewById(R.id.actionbar_search);
		searchTextbox = (EditText)findViewById(R.id.actionbar_search_edittext);
		View other_back_btt = findViewById(R.id.other_back_btt);

		add.setOnClickListener(this);
		search.setOnClickListener(this);
		hotel.setOnClickListener(this);
		setting.setOnClickListener(this);
		main_other_blacklist_header_background.setOnClickListener(this);
		popupMenu.setOnDismissListener(this);
		popupMenu.setOnItemClickListener(this);
		other_search_back_btt.setOnClickListener(this);
		actionbar_search.setOnClickListener(this);
		other_back_btt.setOnClickListener(this);
		// Shows the soft keyboard when the search box gets focus and hides it when focus leaves.
		searchTextbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(v, 0);
				}
				else
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});
		searchTextbox.addTextChangedListener(filterTextWatcher);

		contactListView = (ListView)findViewById(R.id.blocklist_view);
		contactListView.setEmptyView(findViewById(R.id.blocklist_no_contact));
		contactListView.setFastScrollEnabled(true);
		contactListView.setScrollbarFadingEnabled(false);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(
					AdapterView<?> parent,
					final View view,
					int position,
					long id)
			{
				// The footer view added at the end of onCreate has no ViewHolder tag, so a tap on
				// it is ignored here.
				if ( !(view.getTag() instanceof ViewHolder) )
					return;
				final CustomNormalDialog dialog = new CustomNormalDialog(BlacklistActivity.this);
				dialog.content(getString(R.string.string_confirm_unblock))
						.btnText(getResources().getString(R.string.string_button_cancel), getString(R.string.string_button_ok))
						.style(CustomNormalDialog.STYLE_ONE)
						.btnNum(2)
						.isTitleShow(false);

				dialog.setCanceledOnTouchOutside(false);
				dialog.setCancelable(false);

				// cancel button listener 없음
				dialog.show();
				dialog.setOnBtnClickL(null, new OnBtnClickL() {

					@Override
					public void onBtnClick() {
						dialog.dismiss();

						// The unblock uses the jid stored in the tapped row's holder by getView.
						final ViewHolder viewHolder = (ViewHolder) view.getTag();

						openLoadingDialog();

						// The service call runs off the UI thread. The loading dialog is closed
						// whether the call succeeds or fails; a failure also shows the unblock
						// error dialog.
						new Thread() {
							@Override
							public void run() {
								try {
									getXmppService().unblockUser(viewHolder.mJabberID);

								} catch (Exception e) {
									openErrorBlockDialog(getString(R.string.string_history_chat_unblock_error));
								}

								closeLoadingDialog();
							}
						}.start();
					}
				});
			}
		});

		// The service is started and then bound through the application context; onDestroy unbinds
		// through the same context.
		Intent serviceintent = new Intent(this, XMPPService.class);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			ServiceUtil.startForegroundService(this,serviceintent);
		}
		else
		{
			startService(new Intent (serviceintent)); // start xmpp service
		}
		getApplicationContext().bindService(serviceintent, xmppServiceConnection, Context.BIND_AUTO_CREATE);

		// The first load can run before the binding connects, because it reads the roster provider
		// directly.
		changeListAdapter();

		UIUtility.handleInsets(findViewById(R.id.main_other_blacklist_root),
				new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN,
						UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.IGNORE));

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
			getWindow().setNavigationBarContrastEnforced(true);

		// blocklist 끝에 여백용 footer 추가
		View footerView = new View(this);
		// Leaves blank space under the last row so that it can scroll clear of the screen bottom.
		footerView.setMinimumHeight(160);
		contactListView.addFooterView(footerView);
	}

	@Override
	public void onClick(View v) {
		// Of all the buttons, the hotel button is the only one with no action; the setting button
		// closes the screen.
		if ( v.getId() == R.id.main_other_blacklist_search) {
			main_other_blacklist_header_search.setVisibility(View.VISIBLE);
			searchTextbox.requestFocus();	
		}
		else if ( v.getId() == R.id.main_other_blacklist_add)
		{
			main_other_blacklist_header_background.setVisibility(View.VISIBLE);
			popupMenu.showLocation(R.id.main_other_blacklist_add, 0);
		}
		else if ( v.getId() == R.id.main_other_blacklist_hotel)
		{
		}
		else if ( v.getId() == R.id.main_other_blacklist_setting)
		{
			finish();
		}
		else if ( v.getId() == R.id.main_other_blacklist_header_background)
		{
			popupMenu.dismiss();
			main_other_blacklist_header_background.setVisibility(View.GONE);
		}
		else if ( v.getId() == R.id.other_search_back_btt)
		{
			// Clearing the text fires the text watcher, which posts the full blocked list back to
			// the adapter.
			searchTextbox.setText("");
			searchTextbox.clearFocus();
			main_other_blacklist_header_search.setVisibility(View.GONE);
		}
		else if ( v.getId() == R.id.actionbar_search)
		{
			// Reloads from the provider, not just from the in-memory list.
			changeListAdapter();
		}
		else if ( v.getId() == R.id.other_back_btt)
		{
			searchTextbox.clearFocus();
			this.onBackPressed();
		}
	}

	@Override
	public void onClick(PopupMenu.MENUITEM item, String number) {
		main_other_blacklist_header_background.setVisibility(View.GONE);

		// ITEM1 picks a contact, ITEM2 picks from recent calls, and ITEM3 opens a dialog for a
		// typed number.
		if ( item.compareTo(PopupMenu.MENUITEM.ITEM1) == 0)
		{
			startActivity(new Intent(BlacklistActivity.this, ContactPickActivity.class));
		}
		else if ( item.compareTo(PopupMenu.MENUITEM.ITEM2) == 0)
		{
			startActivity(new Intent(BlacklistActivity.this, RecentCallActivity.class));
		}
		else if ( item.compareTo(PopupMenu.MENUITEM.ITEM3) == 0)
		{
			final CustomNormalDialog dialog = new CustomNormalDialog(this);

			dialog.title(getString(R.string.string_header_select_manual))
					.btnText(getResources().getString(R.string.string_button_cancel), getString(R.string.string_button_ok))
					.style(CustomNormalDialog.STYLE_THREE)
					.btnNum(2)
					.isTitleShow(true);

			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);

			// cancel button listener 없음
			dialog.show();
			dialog.setOnBtnClickL(null, new OnBtnClickL() {

				@Override
				public void onBtnClick() {
                    // Drops every '+' that is not the first character and every run of other
                    // non-digit characters, then removes the leading '+'. For example, "+852
                    // 1234-5678" becomes "+85212345678" and then "85212345678". A one-element
                    // array is used so the worker thread can replace the value.
                    final String[] input = {dialog.editText.getText().toString().replaceAll("(?<!^)\\+|[^\\d+]+", "").replace("+","")};
                    // Empty input blocks nothing, and the dialog is still dismissed.
                    if(input[0].length()>0) {
                        Log.e("direct", "new block number:" + input[0]);

                        openLoadingDialog();

                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    // When this lookup gives any id other than -2, the contact's
                                    // profile rows are scanned and the typed number is replaced by
                                    // their data3 value.
                                    long id = ContactUtility.getContactIdViaPhone(getContentResolver(), input[0]);

                                    if (id != -2L) {
                                        // find contact related have same id
                                        Cursor c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                ONNET_PROJECTION, ONNET_SELECTION, new String[]{String.valueOf(id)}, null);
                                        if (c != null) {
                                            int col = c.getColumnIndex("data3");
                                            // With several matching rows, the last row's data3 is
                                            // the one kept.
                                            while (c.moveToNext()) {
                                                input[0] = c.getString(col);
                                            }
                                            c.close();
                                        }
                                    }

                                    // Blocking is by jid, built from the typed or resolved number.
                                    getXmppService().blockUser(IMUtility.getJidFromPhoneNumber(input[0]));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    openErrorBlockDialog(getString(R.string.string_history_chat_block_error));
                                }
                                closeLoadingDialog();
                            }
                        }.start();
                    }
					dialog.dismiss();
				}
			});		
		}
	}

	@Override
	public void onDismiss() {
		main_other_blacklist_header_background.setVisibility(View.GONE);
	}


	/**
	 * Each edit starts a new filter thread, so several filters can be running at once; the result
	 * that is posted last decides what the list shows.
	 */
	private TextWatcher filterTextWatcher =
			new TextWatcher()
			{

				@Override
				public void afterTextChanged(Editable s)
				{
					// filter here
					changeListAdapterForSearch();
				}

				@Override
				public void beforeTextChanged(
						CharSequence s,
						int start,
						int count,
						int after) {}

				@Override
				public void onTextChanged(
						CharSequence s,
						int start,
						int before,
						int count) {}

			};



	@Override
	protected void onResume()
	{
		// The reload waits until the screen is visible again instead of running on each contact
		// change callback.
		if ( contactChanged )
		{
			changeListAdapter();
			contactChanged = false;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// Any failure here is ignored so that onDestroy still completes.
			if ( xmppServiceApi != null )
				xmppServiceApi.removeContactChatListeners(this);
			// Runs after the listener removal; if that removal throws, the unbind is skipped,
			// because both sit in the same try.
			getApplicationContext().unbindService(xmppServiceConnection);
		}
		catch ( Exception e )
		{
		}

        super.onDestroy();
	}


	private ServiceConnection xmppServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to XMPPService.XmppBinder. The listener added here is removed in
			// onDestroy.
			xmppServiceApi = ((XMPPService.XmppBinder)service).getService();

			xmppServiceApi.addContactChatListeners(BlacklistActivity.this);
		}
	};


	@Override
	public void onContactChange()
	{
		contactChanged = true;
	}

	@Override
	public void onChatChange()
	{
	}

	@Override
	public void onGroupChange()
	{
	}

	@Override
	public void onRosterChange()
	{   
		// Roster changes, such as a block or unblock done here, reload the list at once; the
		// loading itself runs on its own thread.
		changeListAdapter();
	}
	
	@Override
	public void onGroupMemberChange()
	{
		
	}
	
	/**
	 * getView fills name, image, phone, translatedNumber and mJabberID; the unblock handler reads
	 * mJabberID.
	 */
	private class ViewHolder
	{
		View headerLayout;
		TextView headerText;
		View clickArea;
		TextView name;
		ImageView image;
		TextView phone;
		String translatedNumber;
		String mJabberID;
	}
	
	/**
	 * The superclass receives only the first list. setBlockedUser swaps only this class's own
	 * field, so getCount and getView read from that field. ArrayAdapter methods that are not
	 * overridden, such as getItem, still see the first list.
	 */
	private class ContactListAdapter extends ArrayAdapter<BlockedUser>
	{
		private List<BlockedUser> blockedUser;

		public ContactListAdapter(Context context, List<BlockedUser> user)
		{
			super(context, 0, user);
			blockedUser= user;
		}
		
		@Override
		public int getCount()
		{    
			return blockedUser.size();    
		}
		
		@Override
		public View getView(
			    int position, 
			    View v, 
			    ViewGroup parent)
		{
			View view = v;
			ViewHolder holder;
			
			// A recycled view already has its holder as its tag, so inflating and finding the
			// views only happens for new rows.
			if ( view == null )
			{
				LayoutInflater vi = getLayoutInflater();
				view = vi.inflate(R.layout.block_list_item, parent, false);
				
				holder = new ViewHolder();
				holder.image = (ImageView) view.findViewById(R.id.block_list_item_image);
				holder.name = (TextView) view.findViewById(R.id.block_list_item_name);
				holder.phone = (TextView) view.findViewById(R.id.block_list_item_phone);
				view.setTag(holder);
			}
			
			holder = (ViewHolder) view.getTag();
			
			String name = blockedUser.get(position).name;
			String number = blockedUser.get(position).number;
			String mjabberid = blockedUser.get(position).mJabberId;
			
			holder.name.setText(name);
			holder.phone.setText(number);
			holder.name.setSelected(true);
			holder.phone.setSelected(true);
			Log.e("direct","mjabber:"+mjabberid);
			holder.mJabberID = mjabberid;
			holder.translatedNumber = number;
			
			view.setTag(holder);
			return view;
		}
		public void setBlockedUser(List<BlockedUser> blockedUser) {
			this.blockedUser = blockedUser;
		}
	}



	/* block으로 등록된 user를 새로 고침하고,
	 * listview를 다시 그려준다
	 * */
	private List<BlockedUser> blockedUser = new ArrayList<BlockedUser>();
	/**
	 * synchronized covers only the start of the thread; the query and the list swap run
	 * unsynchronized on the new thread. Each jid becomes a phone number, a display name is looked
	 * up for that number, and a number with no contact name is shown as its own name.
	 */
	private synchronized void changeListAdapter()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					List<BlockedUser> loaded = new ArrayList<BlockedUser>();
					Cursor c = getContentResolver().query(RosterProvider.CONTENT_URI,
							ROSTER_PROJECTION,
							ROSTER_SELECTION,
							null,
							"jid ASC");

					if ( c != null )
					{
						// Rows are collected in a local list, which replaces the shared one
						// only once complete. The search filter reads whichever list is current.
						loaded = new ArrayList<BlockedUser>(c.getCount());
						int col_number = c.getColumnIndex("jid");

						while(c.moveToNext())
						{
							BlockedUser user = new BlockedUser();
							user.number = IMUtility.getPhoneNumberFromJID(c.getString(col_number));
							user.name = ContactUtility.getNameViaPhone(getContentResolver(), user.number);
							user.mJabberId = c.getString(col_number);
							if(TextUtils.isEmpty(user.name)) {
								user.name = user.number;
							}
							loaded.add(user);
						}
						c.close();
					}
					// The shared reference is replaced in one step, so the search thread sees
					// either the old complete list or the new one.
					blockedUser = loaded;

					// The adapter gets a copy, so the filter thread and later reloads never change
					// the list the adapter is reading.
					final List<BlockedUser> blockedUserslist = new ArrayList<BlockedUser>(loaded);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								// The adapter is created on the first load; after that its list is
								// swapped, and setAdapter is called again to redraw the rows.
								if ( mArrayAdapter == null )
								{
									mArrayAdapter = new ContactListAdapter(BlacklistActivity.this, blockedUserslist);
									contactListView.setAdapter(mArrayAdapter);
								}
								else
								{
									mArrayAdapter.setBlockedUser(blockedUserslist);
									contactListView.setAdapter(mArrayAdapter);
								}

							}
							catch(Exception e){}
						}
					});
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	private class BlockedUser {
		String name;
		String number;
		String mJabberId;
	}


	/* search bar에 있는 검색단어를 가져와 설정하고,
	 * 검색된 단어를 가진 단어를 포함한 list만 listview에 보여주도록 한다 */
	private synchronized void changeListAdapterForSearch()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					final List<BlockedUser> searchuser = new ArrayList<BlockedUser>();
					if(searchTextbox.getText().length()>0) {
						String filterString = searchTextbox.getText().toString().toLowerCase();

						for(int num=0; num < blockedUser.size(); num++) {
							if(blockedUser.get(num).name.toLowerCase().contains(filterString) || blockedUser.get(num).number.toLowerCase().contains(filterString)) {
								searchuser.add(blockedUser.get(num));
							}
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								try {
									mArrayAdapter.setBlockedUser(searchuser);
									contactListView.setAdapter(mArrayAdapter);
								} catch (Exception e) {
								}
							}
						});
					} else {
						final List<BlockedUser> blockedUserslist = new ArrayList<BlockedUser>(blockedUser);
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									if ( mArrayAdapter == null )
									{
										mArrayAdapter = new ContactListAdapter(BlacklistActivity.this, blockedUserslist);
										contactListView.setAdapter(mArrayAdapter);
									}
									else
									{
										mArrayAdapter.setBlockedUser(blockedUserslist);
										contactListView.setAdapter(mArrayAdapter);
									}

								}
								catch(Exception e){}
							}
						});
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}


	/**
	 * Any loading dialog still open is dismissed first, so at most one is held in loadingDialog.
	 */
	private void openLoadingDialog() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}

				loadingDialog = new CustomNormalDialog(BlacklistActivity.this);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.setCancelable(false);

				loadingDialog.style(CustomNormalDialog.STYLE_TWO);
				loadingDialog.title(getString(R.string.string_button_loading));
				loadingDialog.show();
			}
		});
	}

	/**
	 * Posted like the open call, so it runs after a pending open and leaves no dialog on screen.
	 */
	private void closeLoadingDialog() {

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
	 * Worker threads call this, so building and showing the dialog is posted to the UI thread.
	 */
	private void openErrorBlockDialog(final String error) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					CustomNormalDialog customdialog = new CustomNormalDialog(BlacklistActivity.this);
					customdialog.style(CustomNormalDialog.STYLE_ONE)
							.content(error)
							.btnText(getString(R.string.string_button_ok))
							.isTitleShow(false)
							.btnNum(1);
					customdialog.setCanceledOnTouchOutside(false);
					customdialog.setCancelable(false);
					customdialog.show();
					customdialog.setOnBtnClickL();
				} catch (Exception e) {

				}
			}
		});
	}
}
