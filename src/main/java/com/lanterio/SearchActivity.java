/*
 * Shows a contact search screen that filters device contacts with a LIKE match on display name or
 * phone number as the user types, and lists them with photo, number and an "on-net" button. Each
 * text change runs the contact query on a new thread and posts the cursor to the main thread,
 * where it is dropped if the search text has moved on. Per-row number, photo and on-net status are
 * fetched by small AsyncTasks that redraw the whole list when done. Tapping a row opens the
 * contact screen, whose result starts a chat, SMS or call. Tapping the on-net button checks online
 * state through WaviService before dialing.
 */
package com.lanterio;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.custom.CustomNormalDialog;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.CombineChatActivity;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rmi.ContactInfo;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * CONTACT_ACTIVITY_REQ_CODE is the only code onActivityResult acts on. CHAT_ACTIVITY_REQ_CODE
     * and SMS_ACTIVITY_REQ_CODE are passed when starting the chat screen, and this class does not
     * check results for them.
     */
    public static final int CONTACT_ACTIVITY_REQ_CODE = 15;
    public static final int CHAT_ACTIVITY_REQ_CODE = 18;
    public static final int SMS_ACTIVITY_REQ_CODE = 19;

    /**
     * Extra key whose value onActivityResult passes to the chat screen as the display name.
     */
    private final static String SMS_NUMBER = "SMS_NUMBER";

    /**
     * Created with the activity on the main thread, so runnables posted from the query thread run
     * where views may be touched.
     */
    private Handler handler = new Handler();

    /**
     * _ID and DISPLAY_NAME are read by the adapter and by onItemClick, and DISPLAY_NAME also feeds
     * the AlphabetIndexer.
     */
    private final static String[] CONTACT_PROJECTION = new String[] { BaseColumns._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID };
    /**
     * Base filter for every query: only contacts that have a name and at least one phone number.
     * Search clauses are appended to it with AND.
     */
    private final static String CONTACT_SELECTION = ContactsContract.Data.DISPLAY_NAME + " IS NOT NULL AND has_phone_number IS 1";
    /**
     * Sorting on the upper-cased name keeps the rows in the case-insensitive order that
     * AlphabetIndexer needs for its section lookups.
     */
    private final static String CONTACT_SORT_ORDER = " UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC";

    private final static String[] PHONE_PROJECTION = new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER};
    /**
     * Strips spaces, dashes and parentheses from the stored number before the LIKE. For example,
     * "(555) 123-4567" is compared as "5551234567", so typing "5551234" finds it. The typed text
     * itself is not stripped.
     */
    private final static String PHONE_SELECTION = "REPLACE(REPLACE(REPLACE(REPLACE(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ' ',''), '-',''), '(',''), ')','') LIKE ?";

    /**
     * Selects one contact's data rows of this app's profile MIME type. The ? is bound to the
     * contact ID as a string.
     */
    private final static String ONNET_SELECTION = ContactsContract.Data.MIMETYPE + "='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND " + ContactsContract.Data.CONTACT_ID + "=?";
    /**
     * DATA3 of a profile row holds the on-net number, which is compared with the logged-in
     * username.
     */
    private static final String[] ONNET_PROJECTION = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA3};

    /**
     * Tri-state cache per contact ID: missing means not yet checked, true means it has an on-net
     * number other than the user's own, false means it has none. LoadContactOnnetTask reads and
     * writes it under a lock on the map, and getView reads it on the main thread.
     */
    private LongSparseArray<Boolean> contactOnnetMap = new LongSparseArray<>(100);
    private String username;

    /**
     * Text whose result the list currently shows. It is null when the list is cleared, so the next
     * text always queries.
     */
    private String lastFilterText;
    private EditText searchTextbox;
    private ListView searchList;

    private ContactListAdapter mCursorAdapter;

    /**
     * Placeholder photo. getView compares bitmaps against this exact instance to tell "no photo"
     * from a real one.
     */
    private Bitmap bitmapUnknown;

    private CustomNormalDialog loadingDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
        username = AppDataMgr.getAppInfo(this).getUsername();

        setContentView(R.layout.search_layout);

        findViewById(R.id.search_back_btt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.search_action).setOnClickListener(this);

        searchTextbox = findViewById(R.id.search_edittext);
        // Every edit goes through searchTextWatcher, which drives all queries. Nothing is listed
        // until the first character is typed.
        searchTextbox.addTextChangedListener(searchTextWatcher);

        searchList = findViewById(R.id.search_list);
        searchList.setEmptyView(findViewById(R.id.search_no_contact));
        // Fast scroll takes its section letters from ContactListAdapter's SectionIndexer methods.
        searchList.setFastScrollEnabled(true);
        searchList.setScrollbarFadingEnabled(false);
        searchList.setOnItemClickListener(this);

        // Pushes the root view in by the system bar and cutout insets as margins on left, top and
        // right, and leaves the bottom untouched.
        UIUtility.handleInsets(findViewById(R.id.search_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.IGNORE));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(true);
        }

        // add footer to bottom
        View footerView = new View(this);
        // A 160-pixel blank footer added as not selectable, so item clicks land only on cursor
        // rows and click positions match cursor positions.
        footerView.setMinimumHeight(160);
        searchList.addFooterView(footerView, null, false);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) makes the adapter release its last query cursor before the activity
        // goes away.
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            // The search button has no action. Filtering happens on each text change.
            case R.id.search_action:
                break;
            case R.id.search_onnet:
                // getView stores the row's contact ID as a string in this tag, only while the
                // button is shown.
                String contactId = (String)v.getTag();

                Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION, new String[] { contactId }, null);
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        List<String> onNetNums = new ArrayList<>(cursor.getCount());

                        int onnetNumberIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
                        while(cursor.moveToNext()) {
                            String num = cursor.getString(onnetNumberIndex);
                            // The user's own number is skipped, so a contact whose only profile
                            // row is the user gets no online check.
                            if(username.equals(num)) {
                                continue;
                            }
                            onNetNums.add(num);
                        }

                        if(onNetNums.size() > 0) {
                            // The loop has left the cursor past the end, so it is moved back to
                            // read the name from the first row.
                            cursor.moveToFirst();
                            String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            new CheckContactOnlineTask(displayName).execute(onNetNums.toArray(new String[onNetNums.size()]));
                        }
                    }
                    cursor.close();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions map straight to cursor rows because the footer is not clickable.
        Cursor cursor = mCursorAdapter.getCursor();
        cursor.moveToPosition(position);

        long contactId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
        String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

        startActivityForResult(ContactActivity.getActivityIntent(this, contactId, contactName), CONTACT_ACTIVITY_REQ_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only on a completed contact screen. Other request codes and cancellations just
        // reach super.
        if(requestCode == CONTACT_ACTIVITY_REQ_CODE && resultCode == RESULT_OK) {
            String number = data.getDataString();
            String displayName = data.getStringExtra(SMS_NUMBER);
            // An empty number returns early, without finishing and without calling super.
            if(TextUtils.isEmpty(number))
                return;

            // 0 = call, 1 = sms, 2 = chat
            int resultType = data.getIntExtra("CONTACT_RESULT_TYPE", -1);
            // The contact screen reports which action was chosen. An unknown type, such as the
            // default -1, starts nothing but still finishes this screen.
            switch(resultType) {
                case ContactActivity.CONTACT_RESULT_TYPE_IM: {
                    startActivityForResult(CombineChatActivity.getActivityIntent(this, number, displayName, null, 0), CHAT_ACTIVITY_REQ_CODE);
                    break;
                }
                case ContactActivity.CONTACT_RESULT_TYPE_SMS: {
                    startActivityForResult(CombineChatActivity.getActivityIntent(this, number, displayName, null, 1), SMS_ACTIVITY_REQ_CODE);
                    break;
                }
                case ContactActivity.CONTACT_RESULT_TYPE_CALL: {
                    MainActivityNew.instance().setAddresGoToDialerAndCall(number, null, null);
                    break;
                }
            }
            // Search closes after handing off to chat, SMS or the dialer.
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
                // Non-empty text triggers a query. Empty text clears the list and lastFilterText,
                // so typing "a", clearing, then typing "a" again runs the query anew.
                public void afterTextChanged(Editable s){
                    String text = s.toString();
                    if(!text.isEmpty()) {
                        changeListAdapter(text);
                    } else if (mCursorAdapter != null) {
                        mCursorAdapter.changeCursor(null);
                        lastFilterText = null;
                    }
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after){}
                public void onTextChanged(CharSequence s, int start, int before, int count){}
            };

    /**
     * Each call starts its own thread with the text captured at that moment. Several queries may
     * be running at once, and the check on the main thread keeps only the one matching the current
     * text.
     */
    private synchronized void changeListAdapter(final String currentFilterText) {
        // use a separate thread for this or device might slow down
        // as more and more contacts are returned
        (new Thread() {
            @Override
            public void run() {

                try {
                    // Skips the query when the text matches the one whose result is shown.
                    if (!TextUtils.equals(lastFilterText, currentFilterText)) {
                        String selection = CONTACT_SELECTION;
                        if (!TextUtils.isEmpty(currentFilterText)) {

                            Set<String> contactIdSet = new HashSet<>(100);
                            // Doubling single quotes keeps the text inside the SQL string literal.
                            // For example, "O'Neil" becomes "O''Neil".
                            final String escapedText = currentFilterText.replaceAll("'", "''");
                            // Opens a parenthesised OR group: the name match, plus the phone-match
                            // IDs below. The group is closed after the loop.
                            selection += " AND (" + ContactsContract.Data.DISPLAY_NAME + " LIKE '%" + escapedText + "%'";

                            // First finds the contact IDs whose phone numbers contain the text,
                            // since the Contacts table has no number column to match on.
                            Cursor phoneCursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, PHONE_SELECTION, new String[] { "%" + escapedText + "%" }, null);
                            if (phoneCursor != null) {
                                int index = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                                while (phoneCursor.moveToNext()) {
                                    String contactId = phoneCursor.getString(index);
                                    // The set drops duplicate IDs from contacts that have several
                                    // matching numbers.
                                    contactIdSet.add(contactId);
                                }
                                phoneCursor.close();
                            }

                            // Phone._ID is the plain _id column, so here it matches the contacts'
                            // own IDs. For example, IDs {7, 12} give " OR _id IN (7, 12)".
                            if(contactIdSet.size() > 0) {
                                selection += " OR " + ContactsContract.CommonDataKinds.Phone._ID + " IN (";
                                int count = 0;
                                for (String contactId : contactIdSet) {
                                    if (count == 0) {
                                        selection += contactId;
                                    } else {
                                        selection += ", " + contactId;
                                    }
                                    count++;
                                }
                                selection += ")";
                            }

                            selection += ")";
                        }

                        // Final query on the Contacts table with the combined selection, sorted
                        // for the indexer.
                        final Cursor cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                                CONTACT_PROJECTION, selection,
                                null, CONTACT_SORT_ORDER);

                        // Adapter and list must be changed on the main thread; the handler was
                        // created there with the activity. A result for a text that has changed
                        // since is dropped: the newer text's own query shows its result.
                        handler.post(new Runnable() {
                            public void run() {
                                try {
                                    if (!currentFilterText.equals(searchTextbox.getText().toString())) {
                                        // The dropped cursor belongs to no adapter, so it is
                                        // closed here.
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        return;
                                    }
                                    if (mCursorAdapter == null) {
                                        // The adapter is created with the first result and reused
                                        // after that. changeCursor swaps rows and releases the
                                        // previous cursor.
                                        searchList.setAdapter(mCursorAdapter = new ContactListAdapter(cursor));
                                    } else {
                                        mCursorAdapter.changeCursor(cursor);
                                    }
                                    // Recorded only once the result is actually shown, so a
                                    // dropped result never blocks a later query for the same text.
                                    lastFilterText = currentFilterText;
                                } catch (Exception e){
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }


    /**
     * Caches the row's child views in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView icon;
        TextView phonenumber;
        TextView name;
        View onnet;
        View frame;
    }

    /**
     * Binds contact rows by hand in getView, and gives fast scroll its sections through an
     * AlphabetIndexer over the name column.
     */
    private class ContactListAdapter extends SimpleCursorAdapter implements SectionIndexer {

        private int contactIdIndex;
        private int displayNameIndex;

        public ContactListAdapter(Cursor cursor) {
            // The column mapping passed to super binds nothing, since getView fills every view
            // itself.
            super(SearchActivity.this, android.R.layout.simple_list_item_1, cursor, new String[] { BaseColumns._ID }, new int[] { });

            displayNameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contactIdIndex = cursor.getColumnIndex(BaseColumns._ID);

            // The column indexes and the indexer are set up once. They stay valid for later
            // cursors because every query uses CONTACT_PROJECTION.
            mAlphabetIndexer = new AlphabetIndexer(cursor, displayNameIndex, mSections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView icon;
            TextView phonenumber;
            TextView name;
            View onnet;
            View frame;

            // A new row is inflated only when there is no recycled view to reuse.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.search_item, parent, false);
                ViewHolder holder = new ViewHolder();
                icon = convertView.findViewById(R.id.search_icon);
                holder.icon = icon;
                name = convertView.findViewById(R.id.search_name);
                holder.name = name;
                phonenumber = convertView.findViewById(R.id.search_number);
                holder.phonenumber = phonenumber;
                onnet = convertView.findViewById(R.id.search_onnet);
                holder.onnet = onnet;
                frame = convertView.findViewById(R.id.search_frame);
                holder.frame = frame;

                convertView.setTag(holder);
            } else {
                ViewHolder holder = (ViewHolder)convertView.getTag();
                icon = holder.icon;
                phonenumber = holder.phonenumber;
                name = holder.name;
                onnet = holder.onnet;
                frame = holder.frame;
            }

            Cursor cursor = getCursor();
            // The shared cursor is moved to this row before any column is read.
            cursor.moveToPosition(position);

            name.setText(cursor.getString(displayNameIndex));
            name.setSelected(true);

            long contactId = cursor.getLong(contactIdIndex);

            // update phone number
            String number = ContactUtility.getPhoneViaContactIdDirect(contactId);
            if(number != null) {
                phonenumber.setText(number);
            } else {
                phonenumber.setText(number);

                LoadContactNumberTask loadNumber = new LoadContactNumberTask();
                loadNumber.execute(contactId);
            }

            // update bitmap
            Bitmap bitmap = ContactUtility.getBitmapViaContactIdDirect(contactId, bitmapUnknown);
            if(bitmap == null) {
                icon.setImageBitmap(bitmapUnknown);
                frame.setVisibility(View.INVISIBLE);

                LoadContactBitmapTask loadBitmap = new LoadContactBitmapTask();
                loadBitmap.execute(contactId);
            } else {
                icon.setImageBitmap(bitmap);
                // The comparison is by reference: only the placeholder instance itself hides the
                // frame.
                if(bitmap == bitmapUnknown) {
                    frame.setVisibility(View.INVISIBLE);
                } else {
                    frame.setVisibility(View.VISIBLE);
                }
            }

            // update onnet
            Boolean isOnnet = contactOnnetMap.get(contactId);
            if(isOnnet == null) {
                onnet.setVisibility(View.GONE);
                onnet.setOnClickListener(null);
                onnet.setTag(null);

                LoadContactOnnetTask loadContactOnnet = new LoadContactOnnetTask();
                loadContactOnnet.execute(contactId);
            } else if(isOnnet == true){
                onnet.setTag(String.valueOf(contactId));
                onnet.setOnClickListener(SearchActivity.this);
                onnet.setVisibility(View.VISIBLE);
            } else {
                onnet.setVisibility(View.GONE);
                onnet.setOnClickListener(null);
                onnet.setTag(null);
            }

            return convertView;
        }

        @Override
        public void changeCursor(Cursor cursor) {
            // The indexer is pointed at the new cursor before super swaps it, so section lookups
            // follow the new rows.
            mAlphabetIndexer.setCursor(cursor);
            super.changeCursor(cursor);
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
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

        private AlphabetIndexer mAlphabetIndexer;
        /**
         * Each character is one fast-scroll section, in the order of the sorted names.
         */
        private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ.";

    }

    /**
     * Loads one contact's number off the main thread. It exists only to trigger a redraw once the
     * number can be found.
     */
    private class LoadContactNumberTask extends AsyncTask<Long, Void, String> {

        @Override
        protected String doInBackground(Long... params) {

            try {
                return ContactUtility.getPhoneViaContactId(getContentResolver(), params[0]);
            } catch (Exception e) {
                // Failures come back as "error:" strings, so onPostExecute logs them instead of
                // redrawing.
                return "error:" + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, meaning no number, neither logs nor redraws.
            if(result != null && result.startsWith("error:")) {
                Log.e("direct", result);
            } else if(result != null) {
                // force an update on all views
                mCursorAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Loads one contact's photo off the main thread. An exception becomes null, which skips the
     * redraw.
     */
    private class LoadContactBitmapTask extends AsyncTask<Long, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Long... params) {

            try {
                return ContactUtility.getBitmapViaContactId(getApplicationContext(), getContentResolver(), params[0], bitmapUnknown);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(bitmap != null) {
                // force an update on all views
                mCursorAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills contactOnnetMap for one contact. getView may start several of these for the same
     * contact before the first one finishes, so each rechecks the map first.
     */
    private class LoadContactOnnetTask extends AsyncTask<Long, Void, Void> {

        @Override
        protected Void doInBackground(Long... params) {

            long contactId = params[0];

            try {
                // An existing entry means another task already decided this contact, and the query
                // is skipped.
                synchronized (contactOnnetMap) {
                    Boolean isOnnet = contactOnnetMap.get(contactId);
                    if(isOnnet != null) {
                        return null;
                    }
                }

                Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION, new String[] { String.valueOf(contactId) }, null);
                if(cursor != null) {
                    int onnetNumberIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
                    while(cursor.moveToNext()) {
                        String num = cursor.getString(onnetNumberIndex);
                        // The first profile number that is not the user's marks the contact
                        // on-net. A null username never marks anyone.
                        if(username != null && !username.equals(num)) {
                            synchronized (contactOnnetMap) {
                                contactOnnetMap.put(contactId, true);
                            }
                            break;
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {

            }

            // Anything not marked true becomes false, including after an exception or an empty
            // cursor, so getView stops starting tasks for that contact.
            synchronized (contactOnnetMap) {
                Boolean isOnnet = contactOnnetMap.get(contactId);
                if (isOnnet == null) {
                    contactOnnetMap.put(contactId, false);
                }
            }

            return null;
        }

        /**
         * Redraws even when the task returned early, which is harmless since getView then reads
         * the cached value.
         */
        @Override
        protected void onPostExecute(Void nothing) {
            // force an update on all views
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    private void showOnnetErrorPopup(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(R.string.string_button_ok, null);
        builder.show();
    }

    /**
     * Lets the user pick among several online numbers. The chosen one is dialed with the same "ON"
     * prefix as the single-number case.
     */
    private void showOnnetSelectPopup(String displayName, final List<String> numbers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(displayName).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, numbers), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivityNew.instance().setAddresGoToDialerAndCall("ON" + numbers.get(which), displayName, null);
            }
        });
        builder.show();
    }

    /**
     * Asks WaviService which of a contact's on-net numbers are online, then dials one, offers a
     * choice, or shows an error. The result array is kept in a field because doInBackground
     * returns only the error text.
     */
    private class CheckContactOnlineTask extends AsyncTask<String, Void, String> {

        private String displayName;
        private ContactInfo[] contactInfos;

        public CheckContactOnlineTask(String displayName) {
            this.displayName = displayName;
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable loading dialog blocks the screen until onPostExecute dismisses it.
            loadingDialog = new CustomNormalDialog(SearchActivity.this);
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
                // A RestMessageException's own message is shown when it has one. Any other failure
                // gets the generic connection error.
                contactInfos = WaviService.checkContactOnline(SearchActivity.this, params);
            } catch (RestMessageException e) {
                if(!TextUtils.isEmpty(e.getMessage())) {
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
            // Decision table. An error shows its text, and a null or empty result shows the
            // connection error. One entry dials if online, else a "not online" popup. Several
            // entries keep only the online ones: zero shows the popup, one dials, more opens the
            // chooser. For example, three numbers with two online open the chooser with two.
            if(TextUtils.isEmpty(errorMessage)) {
                if(contactInfos != null && contactInfos.length > 0) {
                    if(contactInfos.length == 1) {
                        if(contactInfos[0].isOnline()) {
                            MainActivityNew.instance().setAddresGoToDialerAndCall("ON" + contactInfos[0].getTranslatedContactNum(), null, null);
                        } else {
                            showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
                        }
                    } else {
                        List<String> onNetNums = new ArrayList<>(contactInfos.length);
                        for(ContactInfo info : contactInfos) {
                            if(info.isOnline()) {
                                onNetNums.add(info.getTranslatedContactNum());
                            }
                        }

                        if(onNetNums.size() == 0) {
                            showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
                        } else if(onNetNums.size() == 1) {
                            MainActivityNew.instance().setAddresGoToDialerAndCall("ON" + onNetNums.get(0), null, null);
                        } else {
                            showOnnetSelectPopup(displayName, onNetNums);
                        }
                    }
                } else {
                    showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
                }
            } else {
                showOnnetErrorPopup(errorMessage);
            }

            // Dismissed on every path, after the follow-up popup or call has been started.
            loadingDialog.dismiss();

            super.onPostExecute(errorMessage);
        }
    }
}
