/*
 * Lets the user pick up to ten phone contacts and block them through the chat service. On
 * creation, a background thread reads the blocked roster entries, removes their contacts from a
 * phone-contacts query, and posts a new cursor adapter to the main thread. Each row is bound from
 * cached lookups. When a number, on-net profile or photo is missing from the cache, a background
 * task loads it and then refreshes the list, so the row binds again. Selections are keyed by the
 * displayed number. Confirming blocks each selected number on a worker thread while a loading
 * dialog is shown.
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
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.custom.CustomNormalDialog;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.util.ServiceUtil;

import hk.belremex.dialer.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactPickActivity extends Activity
        implements AdapterView.OnItemClickListener, View.OnClickListener, XMPPService.ContactChatListener
{
    /**
     * Created with the activity on the main thread, so every runnable posted to it touches views
     * and dialogs on that thread.
     */
    private Handler handler=new Handler();
    /**
     * Uses the bound service once onServiceConnected has stored it, and otherwise falls back to
     * XMPPService.getInstance().
     */
    private XMPPService.XmppService getXmppService() {
        XMPPService.XmppService xmppService = xmppServiceApi;
        if(xmppService==null) {
            xmppService = XMPPService.getInstance();
        }
        return xmppService;
    }
    private XMPPService.XmppService xmppServiceApi;
    ListView contactPickList;
    private ContactListAdapter mCursorAdapter;
    /**
     * Caches the on-net lookup per contact id. Background tasks write to it, so each access
     * synchronizes on the map itself.
     */
    private LongSparseArray<ContactPhone> contactOnnetMap;
    private TextView confirmAddBtt;
    private CustomNormalDialog loadingDialog;
    private Bitmap bitmapUnknown;
    /**
     * The binder is cast to XMPPService.XmppBinder. After connecting, the activity registers as a
     * contact-chat listener, so onContactChange can reload the list.
     */
    private ServiceConnection xmppServiceConnection=new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            xmppServiceApi=((XMPPService.XmppBinder)binder).getService();
            xmppServiceApi.addContactChatListeners(ContactPickActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_pick_layout);
        // The map must exist before getBlockUsers runs, because the adapter and tasks read it
        // while rows are bound.
        contactOnnetMap=new LongSparseArray<>(100);
        bitmapUnknown= ContactUtility.getBitmapUnknown(getResources());
        findViewById(R.id.recent_back_btt).setOnClickListener(this);
        confirmAddBtt=findViewById(R.id.contact_pick_confirm);
        // The counter starts at "0" and onItemClick rewrites it with the selection size.
        confirmAddBtt.setText(String.format(getString(R.string.string_confirm_add_block),"0"));
        confirmAddBtt.setOnClickListener(this);
        contactPickList=findViewById(R.id.contact_pick_list);
        contactPickList.setEmptyView(findViewById(R.id.contact_pick_no_history));
        contactPickList.setFastScrollEnabled(true);
        contactPickList.setScrollbarFadingEnabled(false);
        contactPickList.setOnItemClickListener(this);
        getBlockUsers();
        Intent intent=new Intent(this,XMPPService.class);
        // From Android O on, the service is started through ServiceUtil.startForegroundService.
        // Older versions use a plain startService.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ServiceUtil.startForegroundService(this,intent);
        }else {
            startService(new Intent(intent));
        }
        // Binds through the application context. onDestroy must unbind through the same context,
        // and it does.
        getApplicationContext().bindService(intent, xmppServiceConnection, Context.BIND_AUTO_CREATE);
        UIUtility.handleInsets(findViewById(R.id.contact_pick_root), new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN,
                UIUtility.InsetUsage.MARGIN));
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(true);
        }
        View footerView=new View(this);
        // The blank footer's minimum height is in pixels. It lets the last rows scroll up past
        // anything drawn over the list's bottom edge.
        footerView.setMinimumHeight(160);
        contactPickList.addFooterView(footerView);
    }
    /**
     * Only the jid column of roster rows flagged block=1 is read. Each jid is turned back into a
     * phone number.
     */
    private static final String[] ROSTER_PROJECTION=new String[]{"jid"};
    private static final String ROSTER_SELECTION="block=1";

    // Extended with "AND _id!=..." for every blocked user before querying contacts
    private String CONTACT_SELECTION = ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL"
            + " AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " IS " + 1;
    private static final String[] CONTACT_PROJECTION = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_ID};
    /**
     * Matches the contact's data rows of the custom profile MIME type. The ? placeholder is bound
     * to one contact id.
     */
    private static final String ONNET_SELECTION = ContactsContract.Data.MIMETYPE + "='"
            + "vnd.android.cursor.item/vnd.hk.belremex.dialer.profile" + "'" + " AND " + ContactsContract.Data.CONTACT_ID + "=?";
    private static final String[] ONNET_PROJECTION = {ContactsContract.Contacts.DISPLAY_NAME, "data3"};
    /**
     * Sorts by uppercased display name, so "alice" and "Bob" order as a, b rather than by case.
     */
    private static final String CONTACT_SORT_ORDER = " UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") ASC";
    /**
     * Runs both queries off the main thread. For example, blocked numbers resolving to contacts 12
     * and 40 give the extra clause " AND _id!=12 AND _id!=40". The new cursor is handed to the
     * main thread through handler.
     */
    private synchronized void getBlockUsers(){
        new Thread(){
            @Override
            public void run() {
                try {
                    String where="";
                    Cursor cursor=getContentResolver().query(RosterProvider.CONTENT_URI,ROSTER_PROJECTION,ROSTER_SELECTION,null,null);
                    if( cursor!=null ){
                        List<BlockedUser> list=new ArrayList<>(cursor.getCount());
                        int jidIndex=cursor.getColumnIndex("jid");
                        while (cursor.moveToNext()) {
                            BlockedUser blockedUser=new BlockedUser();
                            blockedUser.number=IMUtility.getPhoneNumberFromJID(cursor.getString(jidIndex));
                            blockedUser.name = ContactUtility.getNameViaContactId(getContentResolver(),
                                    ContactUtility.getContactIdViaPhone(getContentResolver(),blockedUser.number));
                            blockedUser.mJabberId=cursor.getString(jidIndex);
                            // A blocked number with no matching contact name falls back to the
                            // number itself.
                            if(TextUtils.isEmpty(blockedUser.name)){
                                blockedUser.name=blockedUser.number;
                            }
                            list.add(blockedUser);
                            where=where+" AND "+ContactsContract.Contacts._ID
                                    +"!="+ContactUtility.getContactIdViaPhone(getContentResolver(),blockedUser.number);
                        }
                        cursor.close();
                    }
                    // The exclusions are appended to a copy of the field, so the adapter query below
                    // hides blocked users' contacts.
                    final String selection=CONTACT_SELECTION+where;

                    final Cursor mCursor=getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                            CONTACT_PROJECTION,selection,null,
                            CONTACT_SORT_ORDER);
                    // Swapping adapters must happen on the main thread. changeCursor(null) closes
                    // the previous adapter's cursor before it is replaced.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCursorAdapter != null) {
                                mCursorAdapter.changeCursor(null);
                            }
                            mCursorAdapter = new ContactListAdapter(mCursor);
                            contactPickList.setAdapter(mCursorAdapter);
                        }
                    });
                } catch (Exception e) {
                    // Any failure leaves the current adapter, or the empty view, in place.
                    e.printStackTrace();
                }
           }
        }.start();
    }

    @Override
    protected void onDestroy() {
        try {
            // xmppServiceApi is null if the service never connected; the catch covers unbinding
            // failures.
            if (xmppServiceApi != null) {
                xmppServiceApi.removeContactChatListeners(this);
            }
            getApplicationContext().unbindService(xmppServiceConnection);
        } catch (Exception e) {}
        // Closes the adapter's cursor when the activity goes away.
        if (mCursorAdapter != null) {
            mCursorAdapter.changeCursor(null);
        }
        super.onDestroy();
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

    /**
     * Each contact change reruns both queries and replaces the adapter.
     */
    @Override
    public void onContactChange() {
        getBlockUsers();
    }

    /**
     * Holds the phone numbers shown in selected rows. It is capped at 10 by onItemClick.
     */
    private Set<String> selected=new HashSet<>();
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Footer and unbound views have no ViewHolder tag, so tapping them does nothing.
        ViewHolder holder=(ViewHolder)view.getTag();
        if(holder==null){
            return;
        }
        // Tapping toggles the row's number. A new number is added only while fewer than 10 are
        // selected, so an 11th tap changes nothing but still refreshes the counter.
        if(selected.contains(holder.phoneNo)){
            holder.check.setSelected(false);
            selected.remove(holder.phoneNo);
        }else if(selected.size()<10 ){
            holder.check.setSelected(true);
            selected.add(holder.phoneNo);
        }
        confirmAddBtt.setText(String.format(getString(R.string.string_confirm_add_block),""+selected.size()));
        // Redraws all rows, so others showing the same number get the same check state from
        // getView.
        mCursorAdapter.notifyDataSetChanged();
    }

    /**
     * Holds one contact's on-net result. Either translatedPhone and mJabberID come from the
     * profile row and isOnnet is true, or it is a placeholder with isOnnet false.
     */
    public class ContactPhone{
        public Long contactId;
        public String mJabberID;
        public String rawPhone;
        public String translatedPhone;
        public boolean isOnnet;
    }

    /**
     * Columns are not bound through the from/to arrays (the to array is empty). getView fills
     * every row by hand from the cursor.
     */
    private class ContactListAdapter extends SimpleCursorAdapter {
        private int contactListIndexDisplayName;
        private int contactListIndexID;

        /**
         * The cursor must not be null, because column indices are read from it here.
         */
        public ContactListAdapter(Cursor cursor) {
            super(ContactPickActivity.this, android.R.layout.simple_list_item_1, cursor, new String[]{ContactsContract.Contacts._ID}, new int[]{});
            contactListIndexDisplayName = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contactListIndexID = cursor.getColumnIndex(ContactsContract.Contacts._ID);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String number,name;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.contact_pick_item, parent, false);
                holder=new ViewHolder();
                holder.number = convertView.findViewById(R.id.contact_pick_number);
                holder.name = (TextView) convertView.findViewById(R.id.contact_pick_name);
                holder.icon = (ImageView) convertView.findViewById(R.id.contact_pick_icon);
                holder.check=convertView.findViewById(R.id.contactpick_checkbox);
                holder.frame=convertView.findViewById(R.id.contactpick_image_frame);
                convertView.setTag(holder);
            } else {
                holder=(ViewHolder)convertView.getTag();
            }
            // The shared cursor is repositioned for each row, so its position reflects the last
            // row bound.
            Cursor cursor = getCursor();
            cursor.moveToPosition(position);
            long contactId = cursor.getLong(contactListIndexID);
            number=ContactUtility.getPhoneViaContactIdDirect(contactId);
            // With no number available yet, the row is left blank and a task loads it. Its
            // completion triggers a rebind.
            if( number==null ){
                holder.number.setText("");
                new LoadContactNumberTask().execute(contactId);
            }else{
                // Keeps digits and a leading '+', drops other characters, then removes the '+'.
                // For example, "+852 1234-5678" becomes "+85212345678" and then "85212345678".
                number=number.replaceAll("(?<!^)\\+|[^\\d+]+", "").replace("+", "");
                holder.number.setText(number);
                holder.number.setSelected(true);
            }

            ContactPhone contactPhone;
            synchronized (contactOnnetMap) {
                contactPhone = contactOnnetMap.get(contactId);
            }
            // The first bind of a contact starts the on-net lookup. Later binds reuse the cached
            // entry, even a placeholder.
            if (contactPhone == null) {
                new LoadContactOnnetTask().execute(contactId);
            } else {
                // rawPhone follows the number bound on each pass. A null number stays null.
                contactPhone.rawPhone = number == null ? number : number.replaceAll("(?<!^)\\+|[^\\d+]+", "");
                if (!TextUtils.isEmpty(contactPhone.translatedPhone)) {
                    holder.number.setText(contactPhone.translatedPhone);
                    // From here on the translated number replaces the raw one for the name
                    // fallback, the photo lookup, the check state and holder.phoneNo.
                    number = contactPhone.translatedPhone;
                }
            }

            name = cursor.getString(contactListIndexDisplayName);
            if (TextUtils.isEmpty(name)) {
                holder.name.setText(number);
            } else {
                holder.name.setText(name);
            }
            holder.name.setSelected(true);
            Bitmap mBitmap=ContactUtility.getBitmapViaPhoneDirect(number,bitmapUnknown);
            // A null result means no photo is loaded yet, so the placeholder is shown and a task
            // fetches it.
            if( mBitmap==null ){
                holder.icon.setImageBitmap(bitmapUnknown);
                holder.frame.setVisibility(View.INVISIBLE);
                new LoadContactBitmapTask().execute(number);
            }else{
                holder.icon.setImageBitmap(mBitmap);
                // The frame is shown only for a real photo. This is checked by identity with the
                // shared unknown bitmap.
                if(mBitmap==bitmapUnknown){
                    holder.frame.setVisibility(View.INVISIBLE);
                }else{
                    holder.frame.setVisibility(View.VISIBLE);
                }
            }
            if(selected.contains(number)){
                holder.check.setSelected(true);
            }else{
                holder.check.setSelected(false);
            }
            // The tapped row's number comes from here, so selection uses the translated number
            // when one exists.
            holder.phoneNo=number;
            holder.displayName=name;
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * Caches a row's child views plus the number and name last bound to it.
     */
    private class ViewHolder{
        TextView name,number;
        ImageView icon,check;
        String displayName;
        String phoneNo;
        View frame;
    }

    /**
     * Looks up one contact's profile data row and caches the result. It ends with a
     * notifyDataSetChanged on the main thread.
     */
    private class LoadContactOnnetTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... contactIdArray) {
            long contactId = contactIdArray[0];
            try {
                // Another task for the same id may already have filled the entry, so the query is
                // skipped.
                synchronized (contactOnnetMap) {
                    ContactPhone contactPhone = contactOnnetMap.get(contactId);
                    if (contactPhone != null) {
                        return null;
                    }
                }
                Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION,
                        new String[]{String.valueOf(contactId)}, null);
                if (cursor != null) {
                    int phoneIndex = cursor.getColumnIndex("data3");
                    // Only the first matching profile row is used. Its data3 value becomes the
                    // translated number and the source of the jid.
                    while (cursor.moveToNext()) {
                        ContactPhone temp=new ContactPhone();
                        temp.translatedPhone=cursor.getString(phoneIndex);
                        temp.mJabberID=IMUtility.getJidFromPhoneNumber(temp.translatedPhone);
                        temp.isOnnet=true;
                        synchronized (contactOnnetMap) {
                            contactOnnetMap.put(contactId,temp);
                        }
                        break;
                    }
                    cursor.close();
                }
            } catch (Exception e) {
            }
            // A contact without a profile row, or one whose query failed, gets a placeholder so
            // getView does not start the task again.
            synchronized (contactOnnetMap) {
                ContactPhone temp = contactOnnetMap.get(contactId);
                if (temp == null) {
                    temp = new ContactPhone();
                    temp.isOnnet = false;
                    contactOnnetMap.put(contactId,temp);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mCursorAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Errors come back as a string starting with "error:" and are logged. A null result leaves the
     * list untouched.
     */
    private class LoadContactNumberTask extends AsyncTask<Long, Void, String> {
        @Override
        protected String doInBackground(Long... contactIdArray) {
            try {
                return ContactUtility.getPhoneViaContactId(getContentResolver(), contactIdArray[0]);
            } catch (Exception ex) {
                return "error:" + ex.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String phoneNumber) {
            if (phoneNumber != null && phoneNumber.startsWith("error:")) {
                Log.e("direct", phoneNumber);
            } else if (phoneNumber != null) {
                // Rebinding makes getView read the number again through
                // getPhoneViaContactIdDirect.
                mCursorAdapter.notifyDataSetChanged();
            }
        }
    }

    private class LoadContactBitmapTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... strings) {
            try {
                // Any exception yields null, and then no refresh follows.
                return ContactUtility.getBitmapViaPhone(getApplicationContext(),getContentResolver(), strings[0],bitmapUnknown);
            } catch (Exception ignored) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                mCursorAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Built per blocked roster entry. The name falls back to the number when no contact name is
     * found.
     */
    private class BlockedUser{
        String name;
        String number;
        String mJabberId;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.recent_back_btt) {
            finish();
        } else if (id == R.id.contact_pick_confirm) {
            // With nothing selected, the confirm button does nothing.
            if(selected.size()>0){
                openLoadingDialog();
                // blockUser runs for each selected number in set order. The first exception stops
                // the loop, so numbers after it are not attempted and the activity stays open.
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            for(String number:selected){
                                getXmppService().blockUser(IMUtility.getJidFromPhoneNumber(number));
                            }
                            ContactPickActivity.this.finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The error dialog is posted to the handler, and the activity stays
                            // open to show it.
                            openErrorBlockDialog(getString(R.string.string_history_chat_block_error));
                        }
                        // Runs after success or failure. Since handler runs posts in order, the
                        // dismiss comes after the loading dialog was shown.
                        closeLoadingDialog();
                    }
                }.start();
            }
        }
    }

    /**
     * Posts to the main thread and dismisses any earlier loading dialog first, so only one is ever
     * referenced. The dialog is not cancelable, so only closeLoadingDialog removes it.
     */
    private void openLoadingDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                loadingDialog = new CustomNormalDialog(ContactPickActivity.this);
                loadingDialog.style(CustomNormalDialog.STYLE_TWO);
                loadingDialog.isTitleShow(true);
                loadingDialog.title(getString(R.string.string_button_loading));
                loadingDialog.setCancelable(false);
                loadingDialog.show();
            }
        });
    }
    /**
     * Safe to call from the worker thread, because the dismiss is posted to the main thread. It
     * does nothing if no dialog is open.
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
     * Callable from the worker thread. The alert is built and shown on the main thread, and its OK
     * button only closes it.
     */
    private void openErrorBlockDialog(String message){
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(ContactPickActivity.this)
                        .setMessage(message)
                        .setPositiveButton(R.string.string_button_ok,null)
                        .show();
            }
        });
    }
}
