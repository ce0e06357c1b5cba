/*
 * Lets the user pick a contact, or the number typed in the search box, to start an SMS chat, and
 * returns the choice to the caller as a result intent. onCreate wires up the list and search box
 * and starts and binds XMPPService. onResume and every text change call changeListAdapter, which
 * queries matching phone numbers and then contacts on a background thread and posts the cursor to
 * the main thread, where ContactListAdapter is created or given the new cursor. queryGeneration is
 * shared between these steps, so only the newest query's cursor is applied. A click reads the
 * number stored in the row's ViewHolder and finishes with RESULT_OK, unless follow-me SMS is
 * turned off.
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
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.lanterio.LinphoneUtils;
import com.lanterio.Log;
import com.lanterio.UIUtility;
import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.service.XMPPService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import java.util.HashSet;
import java.util.Set;

public class SmsCreateActivity extends Activity implements AdapterView.OnItemClickListener,XMPPService.ContactChatListener{
	/**
	 * Keeps only contacts that have a display name and at least one phone number;
	 * changeListAdapter ANDs its name or ID clause onto this.
	 */
	private static final String CONTACT_SELECTION = Contacts.DISPLAY_NAME + " IS NOT NULL AND "+Contacts.HAS_PHONE_NUMBER + " IS 1";
	/**
	 * Strips spaces, dashes and parentheses from each stored number before the LIKE, so a stored
	 * "(555) 12-34" becomes "5551234" and matches the argument "%5512%".
	 */
	private static final String PHONE_SELECTION = "REPLACE(REPLACE(REPLACE(REPLACE(" + CommonDataKinds.Phone.NUMBER + ", ' ',''), '-',''), '(',''), ')','') LIKE ?";
	/**
	 * UPPER makes the sort case-insensitive; AlphabetIndexer expects rows ordered by the column it
	 * indexes.
	 */
	private static final String CONTACT_SORT_ORDER = " UPPER(" + Contacts.DISPLAY_NAME + ") ASC";
	/**
	 * Passed as fromColumns with an empty toViews array, so SimpleCursorAdapter binds nothing
	 * itself and getView fills every row.
	 */
	private static final String[] CONTACT_PROJECTION = new String[] {Contacts._ID,Contacts.DISPLAY_NAME,Contacts.LOOKUP_KEY,Contacts.PHOTO_ID};
	/**
	 * Only CONTACT_ID is read from these rows.
	 */
	private static final String[] PHONE_PROJECTION = new String[] {CommonDataKinds.Phone.CONTACT_ID,CommonDataKinds.Phone.NUMBER};

	private ContactListAdapter mCursorAdapter;
	private EditText searchTextbox;
	private ListView contactListView;
	/**
	 * Created on the main thread with the activity, so runnables posted from the query thread run
	 * on the UI thread.
	 */
	private Handler handler = new Handler();
	private Bitmap bitmapUnknown;
	private int resultMatchedColor;
	/**
	 * Starts true so the first onResume loads the list.
	 */
	private boolean contactChanged = true;
	/**
	 * Incremented for each query and in onDestroy; a posted result whose captured value no longer
	 * matches is closed and dropped.
	 */
	private int queryGeneration;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
        resultMatchedColor = getResources().getColor(R.color.white1);

        setContentView( R.layout.im_activity_sms_create);
        
        contactListView = findViewById(R.id.im_chat_create_list_view);
        contactListView.setOnItemClickListener(this);
        contactListView.setEmptyView(findViewById(R.id.im_chat_create_no_contact));
        contactListView.setFastScrollEnabled(true);
        contactListView.setScrollbarFadingEnabled(false);
        searchTextbox = findViewById(R.id.im_chat_create_search_textbox);
        searchTextbox.addTextChangedListener(filterTextWatcher);
        
        final Intent intent = new Intent(this, XMPPService.class);
        // From API 26 the service is started through ServiceUtil.startForegroundService; older
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= 26) {
			ServiceUtil.startForegroundService(this,intent);
		} else {
			startService(new Intent(intent));
		} 
        // Binding is done on the application context, and onDestroy unbinds on that same context.
        getApplicationContext().bindService(intent,xmppServiceConnection,Context.BIND_AUTO_CREATE);
        
        UIUtility.handleInsets(findViewById(R.id.im_new_sms_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.IGNORE));
        if (Build.VERSION.SDK_INT >= 29) {
        	getWindow().setNavigationBarContrastEnforced(true);
        }
        
        // Adds blank space after the last row; passing isSelectable false to addFooterView keeps
        // clicks off this footer, which has no ViewHolder tag for onItemClick to read.
        final View insetHelperView = new View(this);
        insetHelperView.setMinimumHeight(160);
        contactListView.addFooterView(insetHelperView, null, false);
    }

	@Override
	protected void onResume() {
		// The query only reruns when contactChanged is set, which happens at start and through
		// onContactChange. The flag is cleared once the query is started.
		if (contactChanged) {
			changeListAdapter();
			contactChanged = false;
		}
		
		super.onResume();
	}

	private XMPPService.XmppService xmppServiceApi ;
	private ServiceConnection xmppServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once bound, the activity registers as a contact listener so onContactChange can flag
			// a reload; onServiceDisconnected leaves xmppServiceApi unchanged.
			xmppServiceApi = ((XMPPService.XmppBinder) service).getService();
			xmppServiceApi.addContactChatListeners(SmsCreateActivity.this);
		}

		public void onServiceDisconnected(ComponentName arg0) {

		}
	};
	
    @Override
    protected void onDestroy() {
    	// The service may not be connected yet when the activity is destroyed. Any failure here is
    	// logged, and super.onDestroy still runs.
    	try { 
    		if (xmppServiceApi != null) {
    			xmppServiceApi.removeContactChatListeners(this);
    		}
    		getApplicationContext().unbindService(xmppServiceConnection);
    	}catch(Exception e) {
    		Log.e("SmsCreateActivity", e.toString());
    	}
    	// Bumping the generation makes any query still running close its cursor instead of
    	// installing it; changeCursor(null) closes the cursor the adapter holds.
    	queryGeneration++;
    	if (mCursorAdapter != null) {
    		mCursorAdapter.changeCursor(null);
    	}
    	
    	super.onDestroy();
    }

	/**
	 * Both contact queries run on a new thread, and the result of the latest request is applied on
	 * the main thread. Each keystroke and each flagged resume starts another thread.
	 */
	private synchronized void changeListAdapter() {
		// The value captured here is compared on the main thread against the newest generation.
		final int generation = ++queryGeneration;
        new Thread() {
            public void run()
            {
                try {
                    Cursor phoneCursor;
                    // The set removes duplicate contact IDs when one contact has several matching
                    // numbers.
                    Set<String> contactIds = new HashSet<String>(100);
                    String contactSelection;
                    String selection = SmsCreateActivity.CONTACT_SELECTION;
                    // Single quotes are doubled because the key is placed inside an SQL string
                    // literal for the name match, so "O'Neil" becomes "O''Neil".
                    String searchKey =  searchTextbox.getText().toString().replaceAll("'", "''");
                    // The parenthesis opened here is closed after the optional ID list, giving for
                    // example "... AND (display_name LIKE '%ann%' OR _id IN (3, 17))".
                    selection += " AND (" +ContactsContract.Contacts.DISPLAY_NAME + " LIKE '%" +searchKey+"%'";
                    // search name or number
                    phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, PHONE_SELECTION, new String[]{"%" + searchKey + "%"}, null);
                    if (phoneCursor != null) {
                        int contactIdColumn = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                        while (phoneCursor.moveToNext()) {
                            contactIds.add(phoneCursor.getString(contactIdColumn));
                        }
                        phoneCursor.close();
                    }
                    // When no number matches, the IN clause is left out and only the name
                    // condition remains inside the parentheses.
                    if (contactIds.size() > 0) {
                        selection += " OR " + ContactsContract.Contacts._ID + " IN (";
                    	boolean firstTime = true;
                        for (String id : contactIds) {
                            if (firstTime == true) {
                            	selection += id;
                            	firstTime = false;
                            } else {
                                selection += ", " + id;
                            }
                        }
                        selection += ")";
                    }
                    contactSelection = selection + ")";
                    // From here the cursor belongs to the posted runnable, which either hands it
                    // to the adapter or closes it.
                    final Cursor contactCursor = getContentResolver().query(Contacts.CONTENT_URI, CONTACT_PROJECTION, contactSelection, null, CONTACT_SORT_ORDER);
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                        	try { 
                        		// A newer keystroke, a newer resume or onDestroy has raised
                        		// queryGeneration, so this older result is thrown away.
                        		if (generation != queryGeneration) {
                        			if (contactCursor != null) {
                        				contactCursor.close();
                        			}
                        			return;
                        		}
	    	                    // The first result builds the adapter, whose constructor reads
	    	                    // column indexes from this cursor. Later results only swap
	    	                    // cursors, and changeCursor closes the previous one.
	    	                    if (mCursorAdapter == null) {
	    	                        mCursorAdapter = new ContactListAdapter(contactCursor, CONTACT_PROJECTION, new int[0]);
	    	                        contactListView.setAdapter( mCursorAdapter);
	    	                    } else {
	    	                        mCursorAdapter.changeCursor(contactCursor);
	    	                    }
                        	}catch(Exception e) {
                        		// The cursor is closed only if the adapter did not take it, so the
                        		// adapter is never left holding a closed cursor.
                        		if (contactCursor != null && (mCursorAdapter == null || mCursorAdapter.getCursor() != contactCursor)) {
                        			contactCursor.close();
                        		}
                        		Log.e("SmsCreateActivity", e.toString());
                        	}
                        }
                    });
                }catch(Exception e) {
                    Log.e("SmsCreateActivity", e.toString());
                }
            }
        }.start();
    }
	
	/**
	 * Caches a row's child views; rawNumber is the number that row returns when clicked.
	 */
	private class ViewHolder {
        ImageView icon;
        View frame;
        TextView name;
        TextView phone;
        TextView separator;
        ImageView selected;
        String rawNumber;
    }
	
	class ContactListAdapter extends SimpleCursorAdapter implements SectionIndexer {
        /**
         * Section letters for the fast-scroll index, with '#' first and '.' last.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ."; 
        private AlphabetIndexer mAlphabetIndexer;
        private int displayNameIndex;
        private int contactIdIndex;
        
		/**
		 * The cursor must not be null, since column indexes and the indexer are taken from it
		 * here.
		 */
		public ContactListAdapter(Cursor cursor, String[] fromColumns, int[] toViews) {
            super(SmsCreateActivity.this, android.R.layout.simple_list_item_1, cursor, fromColumns, toViews, 0);

            displayNameIndex = cursor.getColumnIndex(Contacts.DISPLAY_NAME);
            contactIdIndex = cursor.getColumnIndex(Contacts._ID);
            mAlphabetIndexer = new AlphabetIndexer( cursor, displayNameIndex, mSections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {        
            View view;
            ImageView icon;
            View frame;
            TextView name;
            TextView phone;
            TextView separator;
            ImageView selected;

            // New rows are inflated and their children cached in a ViewHolder tag; recycled rows
            // reuse the cached references.
            if (convertView == null) {
                view = getLayoutInflater().inflate( R.layout.im_contact_cell, parent,false);
                ViewHolder viewHolder = new ViewHolder();
                icon = view.findViewById(R.id.im_contact_image);
                viewHolder.icon = icon;
                frame = view.findViewById(R.id.im_contact_image_frame);
                viewHolder.frame = frame;
                name =  view.findViewById(R.id.im_contact_name);
                viewHolder.name = name;
                phone =  view.findViewById(R.id.im_contact_phone);
                viewHolder.phone = phone;
                separator =  view.findViewById(R.id.im_contact_subheader);
                viewHolder.separator = separator;
                selected = view.findViewById(R.id.im_contact_selected);
                viewHolder.selected = selected;
                view.setTag( viewHolder);
            } else {
            	view = convertView;
            	ViewHolder viewHolder = (ViewHolder) view.getTag();
                icon = viewHolder.icon;
                frame = viewHolder.frame;
                name = viewHolder.name;
                phone = viewHolder.phone;
                separator = viewHolder.separator;
                selected = viewHolder.selected;
            }

            // While the search box has text, position 0 is a row for the typed text itself and
            // cursor rows move down by one, matching getCount.
            if (searchTextbox.getEditableText().length() > 0) {
            	ViewHolder viewHolder = (ViewHolder) view.getTag();
                if (position == 0) {
                	String searchKey = searchTextbox.getEditableText().toString().toLowerCase();
                	
                	// Removes every '+' not at the start and every run of characters other than
                	// digits and '+', so "+1 (555) 12+3" becomes "+1555123".
                	String phoneNumber = searchKey.replaceAll("(?<!^)\\+|[^\\d+]+", "");
                	// The leading '+' is put back before replaceNonDigits' result only when the
                	// search text starts with '+'.
                	if (searchKey.indexOf('+') == 0) {
						phoneNumber = "+" + LinphoneUtils.replaceNonDigits(phoneNumber);
					} else {
						phoneNumber = LinphoneUtils.replaceNonDigits(phoneNumber);
					}
                	
                	name.setText(WaviUtils.getSpannableString(searchKey, searchKey, resultMatchedColor));
                	phone.setText(WaviUtils.getSpannableString(searchKey, searchKey, resultMatchedColor));
                	phone.setSelected(true);
                	icon.setImageBitmap(bitmapUnknown);
                	frame.setVisibility(View.INVISIBLE);
                	selected.setVisibility(View.VISIBLE);
                	// Clicking this row returns the number derived from the search text, not the
                	// raw text.
                	viewHolder.rawNumber = phoneNumber;
                	return view;
                } else {
                    // Set the person info for a query result row
                    int realPosition = position-1;
                    Cursor cursor = getCursor();
                    cursor.moveToPosition(realPosition);
                    
                    long contactId = cursor.getLong(contactIdIndex);
                    // A null result starts LoadContactNumberTask; on success it calls
                    // notifyDataSetChanged, which redraws the rows and runs this lookup again.
                    String phoneNumber = ContactUtility.getPhoneViaContactIdDirect(contactId);
                    if (phoneNumber == null) {
						new LoadContactNumberTask().execute(contactId);
                    } else {
                    	name.setText(cursor.getString( displayNameIndex));
                    	phone.setText(phoneNumber.replaceAll("(?<!^)\\+|[^\\d+]+", ""));
                    	phone.setSelected(true);
                    } 		

                	// The name and number are then set again, highlighted against the search key,
                	// replacing the plain text set above.
                	String searchKey = searchTextbox.getEditableText().toString().toLowerCase();
                    if (searchKey.length() > 0) {
                    	name.setText(WaviUtils.getSpannableString(cursor.getString( displayNameIndex), searchKey, resultMatchedColor));
                    	phone.setText(WaviUtils.getSpannableString(phoneNumber, searchKey, resultMatchedColor));
                    } else {
                    	name.setText(cursor.getString( displayNameIndex));
                    	if (phoneNumber != null) {
                    		phone.setText(phoneNumber.replaceAll("(?<!^)\\+|[^\\d+]+", ""));
                    	}
                    	phone.setSelected(true);
                    }
                    name.setSelected(true);
                    phone.setSelected(true);
                    
                    // Null means the photo has not been loaded yet, so the placeholder is shown
                    // while LoadContactBitmapTask fetches it. Getting bitmapUnknown back means the
                    // contact has no photo, and the frame stays hidden.
                    Bitmap b = ContactUtility.getBitmapViaContactIdDirect(contactId, bitmapUnknown);
                    if (b == null) {
                    	icon.setImageBitmap(bitmapUnknown);
                    	frame.setVisibility(View.INVISIBLE);

						new LoadContactBitmapTask().execute(contactId);
                	} else {
                    	icon.setImageBitmap(b);
                    	if (b == bitmapUnknown) {
                    		frame.setVisibility(View.INVISIBLE);
                    	} else {
                    		frame.setVisibility(View.VISIBLE);
                    	}
                    }
                    
                    selected.setVisibility(View.VISIBLE);
                    // Can be null while the number is still loading.
                    viewHolder.rawNumber = phoneNumber;
                    
                	return view;
                }
            } else {
            	ViewHolder viewHolder = (ViewHolder) view.getTag();
                // Set the person info for a query result row
                int realPosition = position;
                Cursor cursor = getCursor();
                cursor.moveToPosition(realPosition);
                long contactId = cursor.getLong(contactIdIndex);

                String phoneNumber = ContactUtility.getPhoneViaContactIdDirect(contactId);
                if (phoneNumber == null) {
					new LoadContactNumberTask().execute(contactId);
                } else {
                	name.setText(cursor.getString( displayNameIndex));
                	phone.setText(phoneNumber.replaceAll("(?<!^)\\+|[^\\d+]+", ""));
                	phone.setSelected(true);
                } 

            	String searchKey = searchTextbox.getEditableText().toString().toLowerCase();
                if (searchKey.length() > 0) {
                	name.setText(WaviUtils.getSpannableString(cursor.getString( displayNameIndex), searchKey, resultMatchedColor));
                	phone.setText(WaviUtils.getSpannableString(phoneNumber, searchKey, resultMatchedColor));
                } else {
                	name.setText(cursor.getString( displayNameIndex));
                	if (phoneNumber != null) {
                		phone.setText(phoneNumber.replaceAll("(?<!^)\\+|[^\\d+]+", ""));
                	}
                	phone.setSelected(true);
                }
                name.setSelected(true);
                phone.setSelected(true);

                Bitmap b = ContactUtility.getBitmapViaContactIdDirect(contactId, bitmapUnknown);
                if (b == null) {
                	icon.setImageBitmap(bitmapUnknown);
                	frame.setVisibility(View.INVISIBLE);
					new LoadContactBitmapTask().execute(contactId);
            	} else {
                	icon.setImageBitmap(b);
                	if (b == bitmapUnknown) {
                		frame.setVisibility(View.INVISIBLE);
                	} else {
                		frame.setVisibility(View.VISIBLE);
                	}
                }

                selected.setVisibility(View.VISIBLE);
                
                viewHolder.rawNumber = phoneNumber;

                return view;
            }
        }

		@Override
		public int getCount() {
			// Adds the typed-text row, so 5 matching contacts with "55" typed give 6 rows.
			if (searchTextbox.getEditableText().length() > 0) {
				return super.getCount()+1;
			} else {
				return super.getCount();
			}
		}

		@Override
        public void changeCursor(Cursor cursor) {
            // The indexer is moved to the new cursor before super swaps and closes the old one, so
            // fast-scroll sections follow the new rows.
            mAlphabetIndexer.setCursor(cursor);
            super.changeCursor( cursor);
        }

        /**
         * These section methods all delegate to AlphabetIndexer for the list's fast scroller.
         */
        public int getPositionForSection( int section) {
            return mAlphabetIndexer.getPositionForSection(section);
        }

        public int getSectionForPosition( int position) {
            return mAlphabetIndexer.getSectionForPosition(position);
        }

        public Object[] getSections() {
            return mAlphabetIndexer.getSections();
        }
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With follow-me SMS off, a dialog is shown, the activity stays open and no result is set.
		if ( AppDataMgr.getAppInfo(this).isFollowMeSms() == false) {
			new AlertDialog.Builder(this).setMessage(R.string.string_sms_na).setCancelable(false).setPositiveButton(R.string.string_button_ok, null).show();
			return;
		}
		((ViewHolder)view.getTag()).selected.setSelected( true);

		// The row's stored number is put into a CombineChatActivity intent, which is returned to
		// the caller as the result before the activity finishes.
		Intent intent = CombineChatActivity.getActivityIntent(this,null,((ViewHolder)view.getTag()).rawNumber,null,1);
		setResult(Activity.RESULT_OK,intent);
		finish();
	}
	
	/**
	 * Loads a contact photo off the main thread; a non-null result redraws the list so getView's
	 * direct lookup runs again.
	 */
	private class LoadContactBitmapTask extends AsyncTask<Long, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(Long... parms) {
			return ContactUtility.getBitmapViaContactId(getApplicationContext(),getContentResolver(), parms[0], bitmapUnknown);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				mCursorAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class LoadContactNumberTask extends AsyncTask<Long, Void, String> {
		@Override
		protected String doInBackground(Long... parms) {
			String contactNumber;
			try {
				// Exceptions are turned into an "error:"-prefixed string, so onPostExecute logs
				// them instead of refreshing the list.
				contactNumber = ContactUtility.getPhoneViaContactId(getContentResolver(), parms[0]);
			} catch (Exception e) {
				contactNumber = "error:" + e.getMessage();
			}

			return contactNumber;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.startsWith("error:")) {
				Log.e("direct", result);
			} else {
				if (result != null && mCursorAdapter != null) {
					mCursorAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	 
	 private TextWatcher filterTextWatcher  = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The magnifier icon is shown only while the box is empty.
				if(s.length() == 0) {
					searchTextbox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sms_magnifier, 0, 0, 0);
				} else {
					searchTextbox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				// Every edit starts a new query; results from earlier edits are dropped by the
				// generation check.
				changeListAdapter();
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
		};

	/**
	 * The service's chat, group, member and roster callbacks are ignored; only contact changes
	 * matter here.
	 */
	@Override
	public void onChatChange() {}

	@Override
	public void onGroupChange() {}

	@Override
	public void onGroupMemberChange() {}

	@Override
	public void onRosterChange() {}


	@Override
	public void onContactChange() {
		// The reload is left until the next onResume instead of running straight away.
		contactChanged = true;
	}
}
