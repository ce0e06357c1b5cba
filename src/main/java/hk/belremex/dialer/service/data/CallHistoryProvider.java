/*
 * Keeps call rows in one SQLite table and serves them through a content provider whose URI matcher
 * tells the whole table apart from a single row by id. For a row URI, rowWhere and rowArgs fold
 * the id into the caller's selection, so query, update and delete use one path for both forms.
 * Every insert must carry type, start_time and phone_num. Insert, bulkInsert, update and delete
 * each notify observers and then resync the app badge, and query registers its cursor for those
 * notifications.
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
 * Calls made and received here (incoming, outgoing, missed, rejected) and the voice mail and
 * missed call notices fetched from the server (VM, MCN, CFMCN), newest first.
 */
public class CallHistoryProvider extends ContentProvider {

    private static final String TAG = "u2.CallHistoryProvider";

    /**
     * Created in onCreate; every query and write gets its database through it.
     */
    private SQLiteOpenHelper mOpenHelper;
    public static final String TABLE_NAME = "call_history";

    public static final String AUTHORITY = "hk.belremex.dialer.provider.CallHistory";
    /**
     * The table URI; appending /<id> gives a single-row URI, which matches as CALL_ID.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

    private static final int CALLS = 1;
    private static final int CALL_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, CALLS);
        // '#' matches only a numeric segment, so a non-numeric suffix, like any other unmatched
        // URI, makes each public method throw.
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", CALL_ID);
    }

    /**
     * Column names and MIME types of the table; _ID comes from BaseColumns.
     */
    public static final class CallHistoryConstants implements BaseColumns {

        private CallHistoryConstants() {
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lanterio.call_history";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lanterio.call_history";

        /**
         * Applied by query when the caller gives no order, so rows come newest start_time first.
         */
        public static final String DEFAULT_SORT_ORDER = "start_time DESC";

        public static final String TYPE = "type";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String PHONE_NUM = "phone_num";
        public static final String MESSAGE_ID = "message_id";
        public static final String VOICE_MAIL_URL = "voice_mail_url";
        public static final String VOICE_MAIL_DURATION = "voice_mail_duration";
        public static final String VOICE_MAIL_RETRIEVED = "voice_mail_retrieved";
        public static final String VOICE_MAIL_LISTENED = "voice_mail_listened";
        public static final String VOICE_MAIL_SYNC = "voice_mail_sync";
        public static final String SHOW_BADGE = "show_badge";

        /**
         * These are the columns insertRow requires in every row. A new list is built on each call,
         * so one caller changing it does not affect another.
         */
        public static ArrayList<String> getRequiredColumns() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(TYPE);
            tmpList.add(START_TIME);
            tmpList.add(PHONE_NUM);
            return tmpList;
        }
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this runs onUpgrade, which discards all stored history.
         */
        private static final int DATABASE_VERSION = 1;
        private static final String DATABASE_NAME = "BELREMEX_CALL_HISTORY.db";

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Times are stored as INTEGER; the voice mail and badge flags default to 0 when an
            // insert leaves them out.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + CallHistoryConstants._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + CallHistoryConstants.TYPE + " TEXT,"
                    + CallHistoryConstants.START_TIME + " INTEGER,"
                    + CallHistoryConstants.END_TIME + " INTEGER,"
                    + CallHistoryConstants.PHONE_NUM + " TEXT,"
                    + CallHistoryConstants.MESSAGE_ID + " TEXT,"
                    + CallHistoryConstants.VOICE_MAIL_URL + " TEXT,"
                    + CallHistoryConstants.VOICE_MAIL_DURATION + " INTEGER DEFAULT 0,"
                    + CallHistoryConstants.VOICE_MAIL_RETRIEVED + " INTEGER DEFAULT 0,"
                    + CallHistoryConstants.VOICE_MAIL_LISTENED + " INTEGER DEFAULT 0,"
                    + CallHistoryConstants.VOICE_MAIL_SYNC + " INTEGER DEFAULT 0,"
                    + CallHistoryConstants.SHOW_BADGE + " INTEGER DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade keeps no rows: the table is dropped and created again empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // The database itself is opened lazily by the helper on the first getReadableDatabase or
        // getWritableDatabase call.
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables(TABLE_NAME);

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = CallHistoryConstants.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        // rowWhere and rowArgs narrow a CALL_ID URI to its row, and both throw on an unmatched
        // URI, so a bad URI fails here instead of returning a cursor.
        Cursor ret = qBuilder.query(db, projectionIn, rowWhere(url, selection), rowArgs(url, selectionArgs),
                null, null, orderBy);

        if (null == ret) {
            infoLog("CallHistoryProvider.query: failed");
        } else {
            // The cursor observes the request URI and the URIs below it, so a notify on the table
            // or on one of its rows after a write tells it to refresh.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    @Override
    public String getType(Uri url) {
        switch (URI_MATCHER.match(url)) {
            case CALLS:
                return CallHistoryConstants.CONTENT_TYPE;
            case CALL_ID:
                return CallHistoryConstants.CONTENT_ITEM_TYPE;
            default:
                // An unmatched URI throws instead of returning null.
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Inserts are accepted only on the table URI; a row URI throws.
        if (URI_MATCHER.match(url) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        long rowId = insertRow(mOpenHelper.getWritableDatabase(), url, initialValues);
        Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);

        // The new row's URI lies below the table URI, so cursors opened on the table hear this
        // notify too.
        getContext().getContentResolver().notifyChange(noteUri, null);

        // Each write path notifies first and then resyncs the app badge.
        WaviService.syncAppBadge(getContext());

        return noteUri;
    }

    /**
     * All rows go in one transaction, and observers hear of them once.
     */
    @Override
    public int bulkInsert(Uri url, ContentValues[] values) {
        if (URI_MATCHER.match(url) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A missing required column or a failed insert throws inside the try, so endTransaction
        // runs without setTransactionSuccessful and rolls back every row of the batch.
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                insertRow(db, url, value);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // One notification for the whole batch, sent on the table URI.
        getContext().getContentResolver().notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        // Counts the values given; reaching this line means each of them was inserted.
        return values.length;
    }

    private static long insertRow(SQLiteDatabase db, Uri url, ContentValues initialValues) {
        // The values are copied so the caller's set is not changed. A null set becomes empty,
        // which then fails the required-column check.
        ContentValues values = (initialValues != null) ? new ContentValues(initialValues) : new ContentValues();

        for (String colName : CallHistoryConstants.getRequiredColumns()) {
            // containsKey accepts a key that is present with a null value, so only a missing key
            // is refused.
            if (!values.containsKey(colName)) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
        }

        long rowId = db.insert(TABLE_NAME, CallHistoryConstants.PHONE_NUM, values);
        // SQLiteDatabase.insert returns -1 on failure; that is turned into an SQLException naming
        // the URI.
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }
        return rowId;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // On the table URI with a null where, SQLite deletes every row.
        int count = db.delete(TABLE_NAME, rowWhere(url, where), rowArgs(url, whereArgs));

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // On the table URI with a null where, every row is updated.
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
        // Example: CONTENT_URI/7 with where "type=?" and args {"missed"} becomes "_id=? AND
        // (type=?)" with args {"7","missed"}. The parentheses keep an OR inside where from
        // bypassing the id check.
        switch (URI_MATCHER.match(url)) {
            case CALLS:
                return where;
            case CALL_ID:
                if (TextUtils.isEmpty(where)) {
                    return CallHistoryConstants._ID + "=?";
                }
                return CallHistoryConstants._ID + "=? AND (" + where + ")";
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }
    }

    private static String[] rowArgs(Uri url, String[] whereArgs) {
        // Mirrors rowWhere: for a row URI the id goes first, to match the leading _id=?.
        if (URI_MATCHER.match(url) != CALL_ID) {
            return whereArgs;
        }
        int count = whereArgs != null ? whereArgs.length : 0;
        String[] args = new String[count + 1];
        // Path segments are call_history and then the id, so index 1 is the id.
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
