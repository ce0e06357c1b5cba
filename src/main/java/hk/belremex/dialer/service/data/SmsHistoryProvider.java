/*
 * A content provider over one SQLite table that answers a collection URI and a numeric single-row
 * URI. Query, delete and update pass the caller's condition through rowWhere and rowArgs, which
 * narrow a row URI to its _id with the id as the first bind argument. Inserts take only the
 * collection URI and go through insertRow, which demands four columns. Every successful write
 * notifies observers and then calls WaviService.syncAppBadge. The helper is made in onCreate, and
 * each call opens the database through it.
 */
package hk.belremex.dialer.service.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lanterio.service.WaviService;

import java.util.ArrayList;

/**
 * SMS sent and received through the server, one thread per chatId, oldest first.
 */
public class SmsHistoryProvider extends ContentProvider {

    /**
     * Tag for infoLog, which logs at info level.
     */
    private static final String TAG = "u2.SmsHistoryProvider";

    /**
     * Set in onCreate; query and the write methods ask it for a database on each call, so nothing
     * is opened before the first use.
     */
    private SQLiteOpenHelper mOpenHelper;
    public static final String TABLE_NAME = "sms_history";

    public static final String AUTHORITY = "hk.belremex.dialer.provider.SmsHistory";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    /**
     * Codes returned by URI_MATCHER; an unmatched URI gives NO_MATCH (-1), which rowWhere and
     * getType reject.
     */
    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, MESSAGES);
        // "#" matches only a numeric segment, so ".../sms_history/abc" is NO_MATCH and is rejected
        // rather than read as a row.
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", MESSAGE_ID);
    }

    public static final class SmsHistoryConstants implements BaseColumns {

        private SmsHistoryConstants() {
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lanterio.sms_history";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lanterio.sms_history";

        /**
         * Used by query when sortOrder is null or empty; ascending time puts the oldest message
         * first.
         */
        public static final String DEFAULT_SORT_ORDER = "time ASC";

        public static final String TYPE = "type";
        public static final String MSG_ID = "msgId";
        public static final String MESSAGE = "message";
        public static final String TIME = "time";
        public static final String READ = "read";
        public static final String SENT = "sent";
        public static final String PHONE_NUM = "phone_num";
        public static final String CHAT_ID = "chatId";
        public static final String SHOW_BADGE = "show_badge";

        /**
         * Builds a new list on each call. insertRow rejects values lacking any of these keys;
         * other columns may be left out and take the table defaults (READ, SENT and SHOW_BADGE get
         * 0, the rest null).
         */
        public static ArrayList<String> getRequiredColumns() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(TYPE);
            tmpList.add(TIME);
            tmpList.add(PHONE_NUM);
            tmpList.add(CHAT_ID);
            return tmpList;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * onUpgrade drops the table, so raising this number deletes all stored history on the next
         * open.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "BELREMEX_SMS_HISTORY.db";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so a row URI never
            // comes to point at a newer message.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + SmsHistoryConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + SmsHistoryConstants.TYPE + " TEXT,"
                    + SmsHistoryConstants.MSG_ID + " TEXT,"
                    + SmsHistoryConstants.MESSAGE + " TEXT,"
                    + SmsHistoryConstants.TIME + " INTEGER,"
                    + SmsHistoryConstants.READ + " INTEGER DEFAULT 0,"
                    + SmsHistoryConstants.SENT + " INTEGER DEFAULT 0,"
                    + SmsHistoryConstants.PHONE_NUM + " TEXT,"
                    + SmsHistoryConstants.CHAT_ID + " TEXT,"
                    + SmsHistoryConstants.SHOW_BADGE + " INTEGER DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration: the table is rebuilt empty with the current schema.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only the helper is made here; the database file is created or opened on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables(TABLE_NAME);

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = SmsHistoryConstants.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // rowWhere throws IllegalArgumentException for an unknown URI before any query runs.
        Cursor ret = qBuilder.query(db, projectionIn, rowWhere(url, selection), rowArgs(url, selectionArgs),
                null, null, orderBy);

        if (null == ret) {
            infoLog("SmsHistoryProvider.query: failed");
        } else {
            // The cursor is tied to the query URL, so the notifyChange calls in insert,
            // bulkInsert, delete and update on that URI (or a row under it) tell its observers to
            // reload.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    @Override
    public String getType(Uri url) {
        switch (URI_MATCHER.match(url)) {
            case MESSAGES:
                return SmsHistoryConstants.CONTENT_TYPE;
            case MESSAGE_ID:
                return SmsHistoryConstants.CONTENT_ITEM_TYPE;
            default:
                // Only the two matcher patterns have a type; anything else is an error rather than
                // null.
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // A row URI such as .../sms_history/5 is rejected: new rows get their id from the table.
        if (URI_MATCHER.match(url) != MESSAGES) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        long rowId = insertRow(mOpenHelper.getWritableDatabase(), url, initialValues);
        // Built from CONTENT_URI, not from url, so a new row with id 12 always yields
        // .../sms_history/12.
        Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);

        getContext().getContentResolver().notifyChange(noteUri, null);

        // Runs after the row is committed, so it sees the new message.
        WaviService.syncAppBadge(getContext());

        return noteUri;
    }

    /**
     * All rows go in one transaction, and observers hear of them once.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        if (URI_MATCHER.match(url) != MESSAGES) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // If any insertRow throws (a missing column or a failed insert), setTransactionSuccessful
        // is skipped, endTransaction rolls back every row, and neither the notification nor the
        // badge sync happens.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                insertRow(db, url, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        getContext().getContentResolver().notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        // Only reached when all rows went in, so this is the number inserted; an empty array
        // returns 0 yet still notifies.
        return values.length;
    }

    private static long insertRow(SQLiteDatabase db, Uri url, ContentValues initialValues) {
        // Copies so the caller's values are not changed; null becomes empty and then fails with
        // "Missing column: type", the first required name.
        ContentValues values = (initialValues != null) ? new ContentValues(initialValues) : new ContentValues();

        for (String colName : SmsHistoryConstants.getRequiredColumns()) {
            if (!values.containsKey(colName)) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
        }

        long rowId = db.insert(TABLE_NAME, SmsHistoryConstants.PHONE_NUM, values);
        // SQLiteDatabase.insert reports failure as -1 instead of throwing; here it becomes an
        // SQLException.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        return rowId;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // On the collection URI a null where deletes every row; a row URI limits it to that id.
        int count = db.delete(TABLE_NAME, rowWhere(url, where), rowArgs(url, whereArgs));

        // Notifies even when count is 0.
        getContext().getContentResolver().notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Row URIs are narrowed the same way as in delete; the count is rows changed.
        int count = db.update(TABLE_NAME, values, rowWhere(url, where), rowArgs(url, whereArgs));

        getContext().getContentResolver().notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        return count;
    }

    /**
     * On a single-row URL the row's id, as the first argument, is added to the caller's
     * condition.
     */
    private static String rowWhere(Uri url, String where) {
        switch (URI_MATCHER.match(url)) {
            case MESSAGES:
                return where;
            case MESSAGE_ID:
                if (TextUtils.isEmpty(where)) {
                    return SmsHistoryConstants._ID + "=?";
                }
                // The parentheses keep an OR in the caller's text inside the id test: row 5 with
                // "read=0 OR sent=1" becomes "_id=? AND (read=0 OR sent=1)".
                return SmsHistoryConstants._ID + "=? AND (" + where + ")";
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    private static String[] rowArgs(Uri url, String[] whereArgs) {
        // For the collection URI the arguments pass through unchanged, null included.
        if (URI_MATCHER.match(url) != MESSAGE_ID) {
            return whereArgs;
        }
        // For .../sms_history/5 with {"1"} the result is {"5", "1"}; with null it is {"5"},
        // matching the "_id=?" that rowWhere puts first.
        int count = whereArgs != null ? whereArgs.length : 0;
        String[] args = new String[count + 1];
        // Path segments of .../sms_history/5 are ["sms_history", "5"], so index 1 is the id.
        args[0] = url.getPathSegments().get(1);
        if (count > 0) {
            System.arraycopy(whereArgs, 0, args, 1, count);
        }
        return args;
    }

    private static void infoLog(String s) {
        Log.i(TAG, s);
    }
}
