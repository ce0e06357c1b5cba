/*
 * Shows a searchable list of phone contacts whose numbers also appear in this app's custom profile
 * data rows, and returns the chosen row as a chat-start intent to the caller. onResume and each
 * search keystroke call changeListAdapter, which runs two content-provider queries on a worker
 * thread. The first collects number-to-username pairs from the profile rows, and the second
 * fetches phone rows with those numbers, filtered by the search text. The cursor is posted back
 * through a main-thread handler, and a generation counter lets only the newest query reach the
 * adapter. The activity also starts and binds the chat service so that contact changes mark the
 * list for a requery on the next resume.
 */
package com.lanterio.im;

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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.lanterio.UIUtility;
import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChatCreateActivity  extends Activity implements AdapterView.OnItemClickListener, XMPPService.ContactChatListener {
	/**
	 * Case-insensitive name order; the AlphabetIndexer used for fast-scroll sections relies on
	 * rows arriving sorted this way.
	 */
	private static final String CONTACT_SORT = " UPPER(display_name) ASC";
	private static final String[] CONTACT_PROJECTION = new String[] {
	    ContactsContract.CommonDataKinds.Phone._ID,
	    ContactsContract.Contacts.DISPLAY_NAME,
	    ContactsContract.CommonDataKinds.Phone.NUMBER,
	    ContactsContract.Data.CONTACT_ID
	};

	/**
	 * Created on the main thread, so the runnables posted to it run on the UI thread, where the
	 * adapter and list may be touched.
	 */
	private Handler handler = new Handler();
	private Bitmap bitmapUnknown;
	/**
	 * Highlight colour passed to WaviUtils.getSpannableString for the parts of a name or number
	 * that match the search text.
	 */
	private int resultMatchedColor;
    
	private ListView contactListView;
	private EditText searchTextbox;
	private ContactListAdapter mCursorAdapter;
	/** Incremented for each query so that only the latest result is applied. */
	private int queryGeneration;
	/**
	 * Starts true so the first onResume runs the initial query; after that only onContactChange
	 * sets it again.
	 */
	private boolean contactChanged = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
		resultMatchedColor = getResources().getColor(R.color.white1);
		
		setContentView(R.layout.im_activity_chat_create);

		contactListView = (ListView) findViewById(R.id.im_chat_create_list_view);
		contactListView.setOnItemClickListener(this);
		// The empty view also shows when the phone query returns zero rows, for example when no
		// profile numbers exist.
		contactListView.setEmptyView(findViewById(R.id.im_chat_create_no_contact));
		contactListView.setFastScrollEnabled(true);
		contactListView.setScrollbarFadingEnabled(false);
		
		searchTextbox = (EditText) findViewById(R.id.im_chat_create_search_textbox);
		searchTextbox.addTextChangedListener(filterTextWatcher);

        // The service is started first so it keeps running beyond this binding; it is bound
        // through the application context, and onDestroy must unbind through that same context.
        final Intent xmppServiceIntent = new Intent(this, XMPPService.class);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ServiceUtil.startForegroundService(this, xmppServiceIntent);
		} else {
			Intent intent = new Intent(xmppServiceIntent);
			startService(intent);
		}

		getApplicationContext().bindService(xmppServiceIntent, xmppServiceConnection, Context.BIND_AUTO_CREATE);

		UIUtility.handleInsets(findViewById(R.id.im_chat_create_root), 
				new UIUtility.InsetConfiguration(
		        		UIUtility.InsetUsage.MARGIN,
		        		UIUtility.InsetUsage.MARGIN,
		        		UIUtility.InsetUsage.MARGIN,
		        		UIUtility.InsetUsage.IGNORE));
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			getWindow().setNavigationBarContrastEnforced(true);
		}

		// extra empty space below the last row of the list
		View padding = new View(this);
		// The minimum height is 160 pixels, not density-independent units, so the gap shrinks on
		// denser screens.
		padding.setMinimumHeight(160);
		contactListView.addFooterView(padding);
	}
	
	@Override
	protected void onResume() {
		// The list is requeried only when flagged, so returning to the activity with no contact
		// change keeps the current list and search.
		if(contactChanged) {
			changeListAdapter();
			contactChanged = false;
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		try {
			if (xmppServiceApi != null)
				xmppServiceApi.removeContactChatListeners(this);
			getApplicationContext().unbindService(xmppServiceConnection);
		} catch (Exception ex) {
		}
		// Bumping the generation makes any in-flight query close its cursor when it is posted
		// back, rather than applying it after destroy.
		queryGeneration++;
		if (mCursorAdapter != null)
			mCursorAdapter.changeCursor(null);
		super.onDestroy();
	}
	
	/**
	 * The synchronized lock only covers starting the thread. Each keystroke starts its own query
	 * thread, and only the result of the latest query is shown.
	 */
	private synchronized void changeListAdapter() {
		// The generation and search text are captured on the main thread, so the worker thread
		// reads no widget state.
		final int generation = ++queryGeneration;
		final String searchText = searchTextbox.getText().toString();
		new Thread() {
			public void run() { 
				try {
				    AppInfo appInfo = AppDataMgr.getAppInfo(ChatCreateActivity.this);
					Map<String, String> translatedNumberMap = new HashMap<String, String>(0);
					Set<String> numberList = new HashSet<String>(100);

					// First query: profile rows whose data1 is a phone number and data3 a
					// username; rows carrying the user's own username are skipped.
					Cursor cursor = getContentResolver().query(
						    ContactsContract.Data.CONTENT_URI,
						    new String[]{ "data1", "data3" },
						    "mimetype=?",
						    new String[]{ "vnd.android.cursor.item/vnd.hk.belremex.dialer.profile" },
						    null);
					
					if (cursor != null) {
						Map<String, String> map = new HashMap<String, String>(cursor.getCount());
						int indexNumber = cursor.getColumnIndex("data1");
						int indexUsername = cursor.getColumnIndex("data3");
						
						while (cursor.moveToNext()) {
							String username = cursor.getString(indexUsername);
							if (!username.equals(appInfo.getUsername())) {
								String phoneNumber = cursor.getString(indexNumber);
								map.put(phoneNumber, username);
								numberList.add(phoneNumber);
							}
						}
						// Maps each raw number to its username; if a number appears twice, the
						// last username read wins.
						translatedNumberMap = map;

						cursor.close();
					}

					// Builds e.g. number IN ('123', 'O''1') for numbers 123 and O'1, doubling
					// single quotes; with no numbers the clause is the literal "false", so the
					// phone query returns no rows.
					String contactClause = numberList.isEmpty() ? "false" : ContactsContract.CommonDataKinds.Phone.NUMBER + " IN (";
					boolean first = true;
					for (String translatedNumber : numberList) {
						if (first) {
							contactClause += "'" + translatedNumber.replaceAll("'", "''") + "'";
							first = false;
						} else {
							contactClause += ", '" + translatedNumber.replaceAll("'", "''") + "'";
						}
					}
					contactClause += numberList.isEmpty() ? "" : ")";

					// The search matches the display name, or the number with spaces, dashes and
					// parentheses removed; "(852) 1234-5678" becomes "85212345678", so typing
					// "21234" matches that row.
					if (searchText.length() > 0) {
					    final String keyword = searchText.replaceAll("'", "''");
					    contactClause = contactClause + " AND (" +
					    ContactsContract.Contacts.DISPLAY_NAME + " LIKE '%" + keyword + "%' OR " +
					    "REPLACE(REPLACE(REPLACE(REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ',''), '-',''), '(',''), ')','') LIKE '%" + keyword + "%')";
					}


					// This cursor is handed to the main thread, where it is either given to the
					// adapter or closed.
					final Cursor cursorFinal = getContentResolver().query(
							ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
							CONTACT_PROJECTION,
							contactClause,
							null,
							CONTACT_SORT);
					final Map<String, String> translatedNumberMapFinal = translatedNumberMap;
	
					handler.post(new Runnable() {
						@Override
						public void run() {
							try {
								// A newer keystroke or onDestroy has bumped the counter, so this
								// result is stale and its cursor is closed instead of shown.
								if (generation != queryGeneration) {
									if (cursorFinal != null)
										cursorFinal.close();
									return;
								}
								// The first result creates the adapter, whose constructor reads
								// column indexes from this cursor. Later results swap the number
								// map before the cursor, so getView never pairs new rows with the
								// old map.
								if (mCursorAdapter == null) {
									mCursorAdapter = new ContactListAdapter(cursorFinal, CONTACT_PROJECTION, new int[] {}, translatedNumberMapFinal);
									contactListView.setAdapter(mCursorAdapter);
								} else {
									mCursorAdapter.setTranslatedNumberMap(translatedNumberMapFinal);
									mCursorAdapter.changeCursor(cursorFinal);
								}
							} catch (Exception e) {

							}
						}
					});
				} catch(Exception e) {

				}		
			}
		}.start();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The footer padding row has no ViewHolder tag, so clicks on it are ignored.
		if (!(view.getTag() instanceof ViewHolder))
			return;
		((ViewHolder) view.getTag()).selected.setSelected(true);
		Log.e("TEST","Number:"+((ViewHolder) view.getTag()).translatedNumber);

		// The caller receives RESULT_OK with an intent built from the row's displayed value: the
		// mapped username if there is one, otherwise the phone number.
		setResult(Activity.RESULT_OK, CombineChatActivity.getActivityIntent(this, ((ViewHolder) view.getTag()).translatedNumber,null,null,0));
		finish();
	}

	private ServiceConnection xmppServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The listener is registered once the binder arrives and removed again in onDestroy
			// before unbinding.
			xmppServiceApi = ((XMPPService.XmppBinder) binder).getService();
			xmppServiceApi.addContactChatListeners(ChatCreateActivity.this);
		}
		public void onServiceDisconnected(ComponentName className) {
			
		}
	};

	@Override
	public void onRosterChange() {

	}

	@Override
	public void onChatChange() {

	}

	@Override
	public void onContactChange() {
		// This only sets the flag; the requery waits for the next onResume, so a change that
		// arrives while the list is on screen shows up after a pause and resume.
		contactChanged = true;
	}

	@Override
	public void onGroupChange() {

	}

	@Override
	public void onGroupMemberChange() {

	}
	
	private XMPPService.XmppService xmppServiceApi;

	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
	    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
			// The magnifier icon is shown only while the box is empty; every text change,
			// including clearing it, starts a new query.
			if (charSequence.length() == 0)
				searchTextbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sms_magnifier, 0, 0, 0);
			else
				searchTextbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
	    	changeListAdapter();
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {

	    }
	};
	
	class ContactListAdapter extends SimpleCursorAdapter implements SectionIndexer {
		/**
		 * Section letters for the fast-scroll index: "#" first, then A to Z, then ".", matched by
		 * AlphabetIndexer against the first letter of each display name.
		 */
		private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ.";
		private AlphabetIndexer mAlphabetIndexer;
		
		private Map<String, String> translatedNumberMap;
		private int displayNameIndex, phoneIndex, contactIdIndex;

		@Override
		public void changeCursor(Cursor c) {
			// The indexer switches to the new cursor before super replaces and closes the old one,
			// so section lookups never read a closed cursor.
			mAlphabetIndexer.setCursor(c);
			super.changeCursor(c);
		}
		
		public ContactListAdapter(Cursor cursor, String[] from, int[] to, Map<String, String> translatedNumberMap) {
			super(ChatCreateActivity.this, android.R.layout.simple_list_item_1, cursor, from, to, 0);
			
			this.translatedNumberMap = translatedNumberMap;
			// Column indexes are resolved once, from the first cursor; later cursors use the same
			// CONTACT_PROJECTION, so the same indexes still apply.
			displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			contactIdIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
			mAlphabetIndexer = new AlphabetIndexer(cursor, displayNameIndex, mSections);
		}

		@Override
		public View getView(int position, View reuseView, ViewGroup parent) {
			View rowView = reuseView;
			ImageView imageView;
			View frame;
			TextView nameView;
			TextView phoneView;
			TextView separator;
			ImageView selectedView;

			// New rows are inflated and their views cached in a ViewHolder tag; recycled rows
			// reuse the cached views without further lookups.
			if (rowView == null) {
				rowView = getLayoutInflater().inflate(R.layout.im_contact_cell, parent, false);
				ViewHolder viewHolder = new ViewHolder();

				imageView = (ImageView) rowView.findViewById(R.id.im_contact_image);
				viewHolder.icon = imageView;
				frame =  (ImageView) rowView.findViewById(R.id.im_contact_image_frame);
				viewHolder.frame = frame;
				nameView = (TextView) rowView.findViewById(R.id.im_contact_name);
				viewHolder.name = nameView;
				phoneView = (TextView) rowView.findViewById(R.id.im_contact_phone);
				viewHolder.phone = phoneView;
				separator = (TextView) rowView.findViewById(R.id.im_contact_subheader);
				viewHolder.separator = separator;
				selectedView =  (ImageView) rowView.findViewById(R.id.im_contact_selected);
				viewHolder.selected = selectedView;
				rowView.setTag(viewHolder);
			} else {
				ViewHolder viewHolder = (ViewHolder) rowView.getTag();
				imageView = viewHolder.icon;
				frame = viewHolder.frame;
				nameView = viewHolder.name;
				phoneView = viewHolder.phone;
				separator = viewHolder.separator;
				selectedView = viewHolder.selected;
			}

			Cursor cursor = getCursor();
			cursor.moveToPosition(position);

			String phoneNumber = cursor.getString(phoneIndex);
			// Map keys are raw profile numbers, the same values the IN clause matched on. For
			// example, if the number 85212345678 maps to user1, the row shows and returns user1.
			String translatedPhoneNumber = translatedNumberMap.get(phoneNumber);
			if (!TextUtils.isEmpty(translatedPhoneNumber))
				phoneNumber = translatedPhoneNumber;

			// The search text is lower-cased before being used as the highlight pattern for both
			// the name and the number.
			String searchHint = searchTextbox.getText().toString().toLowerCase();
			if (searchHint.length() > 0) {
				nameView.setText(WaviUtils.getSpannableString(cursor.getString(displayNameIndex), searchHint, resultMatchedColor));
				phoneView.setText(WaviUtils.getSpannableString(phoneNumber, searchHint, resultMatchedColor));
			} else {
				nameView.setText(cursor.getString(displayNameIndex));
				phoneView.setText(phoneNumber);
			}

			nameView.setSelected(true);
			phoneView.setSelected(true);

			long contactId = cursor.getLong(contactIdIndex);
			// A null result shows the placeholder with a hidden frame and queues a background
			// load; when that load returns a bitmap, the whole list is redrawn and this lookup
			// runs again.
			Bitmap bitmap = ContactUtility.getBitmapViaContactIdDirect(contactId, bitmapUnknown);
			if (bitmap == null) {
				imageView.setImageBitmap(bitmapUnknown);
				frame.setVisibility(View.INVISIBLE);
				new LoadContactBitmapTask().execute(contactId);
			} else {
				imageView.setImageBitmap(bitmap);
				// The reference comparison with the shared placeholder hides the frame for
				// contacts that have no photo.
				if (bitmap == bitmapUnknown)
					frame.setVisibility(View.INVISIBLE);
				else
					frame.setVisibility(View.VISIBLE);
			}
			selectedView.setVisibility(View.VISIBLE);
			
			((ViewHolder) rowView.getTag()).translatedNumber = phoneNumber;

			return rowView;
		}

		public void setTranslatedNumberMap(Map<String, String> translatedNumberMap) {
			this.translatedNumberMap = translatedNumberMap;
		}
		
		@Override
		public int getPositionForSection(int sectionIndex) {
			// All three SectionIndexer methods delegate to the AlphabetIndexer, which drives the
			// fast-scroll letters over the current cursor.
			return mAlphabetIndexer.getPositionForSection(sectionIndex);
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
	 * Per-row cache of the cell's views plus the value that is returned when that row is clicked.
	 */
	private class ViewHolder {
		ImageView icon;
		View frame;
		TextView name, phone, separator;
		ImageView selected;
		String translatedNumber;
    }
	
	/**
	 * Started from getView whenever a row's bitmap lookup returns null; a non-null result triggers
	 * a full-list redraw, not an update of a single row.
	 */
	private class LoadContactBitmapTask extends AsyncTask<Long, Void, Bitmap> {
		@Override
	    protected Bitmap doInBackground(Long... contactIds) {
			return ContactUtility.getBitmapViaContactId(getApplicationContext(), getContentResolver(), contactIds[0], bitmapUnknown);
	    }

	    @Override
	    protected void onPostExecute(Bitmap bitmap) {
	    	if (bitmap != null)
	    		mCursorAdapter.notifyDataSetChanged();
	    }
	}

}
