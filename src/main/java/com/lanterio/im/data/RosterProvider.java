/*
 * Serves a single content URI over the roster table: query, insert, update and delete each reject
 * any other URI and then run directly against the database opened by the helper made in onCreate.
 * Every write then goes through notifyChange, which tells resolver observers of CONTENT_URI about
 * the change either at once or after a short delay, so a burst of writes reaches them as one
 * notification. Queries register their cursor for notifications on the URI they were asked with.
 * The time of the last notification is instance state that all writers share.
 */
package com.lanterio.im.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * The XMPP roster: one row per contact JID with its profile alias, presence, typing time and
 * whether the user blocked it. Kept in IMDatabaseHelper's im_roster table.
 */
public class RosterProvider extends ContentProvider {

    private static final String TAG = "u2im.RosterProvider";

    private Runnable mNotifyChange = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "notifying change");
            getContext().getContentResolver().notifyChange(RosterProvider.CONTENT_URI, null);
        }
    };

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * provider; delayed notifications run there.
     */
    private Handler mNotifyHandler = new Handler();
    private SQLiteOpenHelper mOpenHelper;

    public static final String TABLE_NAME = "im_roster";
    /**
     * The only match code. A URL with a row id appended, such as the one insert returns, does not
     * match it, so every entry point refuses that URL.
     */
    private static final int ROSTERS = 1;

    public static final String AUTHORITY = "hk.belremex.dialer.im.provider.IMRoster";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, ROSTERS);
    }

    public static final class RosterConstants implements BaseColumns {

        private RosterConstants() {
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lanterio.im_roster";

        /**
         * Used by query when the caller passes a null or empty sort order.
         */
        public static final String DEFAULT_SORT_ORDER = "jid ASC";

        public static final String JID = "jid";
        public static final String ALIAS = "alias";
        public static final String STATUS_MODE = "status_mode";
        public static final String STATUS_MESSAGE = "status_message";
        public static final String LAST_TYPING = "last_typing";
        public static final String BLOCK = "block";
        public static final String ROSTER_GROUP = "roster_group";

        /**
         * The columns insert will not do without. Only JID is required, so a row may be inserted
         * with every other column absent.
         */
        public static ArrayList<String> getRequiredColumns() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(JID);
            return tmpList;
        }
    }


    @Override
    public boolean onCreate() {
        mOpenHelper = new IMDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri url) {
        // Only the table URI has a type; any other URI throws instead of returning null.
        if (URI_MATCHER.match(url) != ROSTERS) {
            throw new IllegalArgumentException("Unknown URL");
        }
        return RosterConstants.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (URI_MATCHER.match(url) != ROSTERS) {
            throw new IllegalArgumentException("Unknown URL " + url);
        }

        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        qBuilder.setTables(TABLE_NAME);

        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = RosterConstants.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // No grouping and no having clause. The selection and its arguments pass through
        // unchanged, so the caller supplies the whole where clause.
        Cursor ret = qBuilder.query(db, projectionIn, selection, selectionArgs,
                null, null, orderBy);

        if (null == ret) {
            infoLog("RosterProvider.query: failed");
        } else {
            // Cursor observers hear about later writes because notifyChange announces CONTENT_URI,
            // the same URI the callers query.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    /**
     * A row for a JID already present replaces it (the column is UNIQUE ON CONFLICT REPLACE).
     */
    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        if (URI_MATCHER.match(url) != ROSTERS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        // Works on a copy of the caller's values. A null argument becomes an empty set, which then
        // fails the JID check below.
        ContentValues values = (initialValues != null) ? new ContentValues(
                initialValues) : new ContentValues();

        for (String colName : RosterConstants.getRequiredColumns()) {
            if (!values.containsKey(colName)) {
                throw new IllegalArgumentException(
                        "Missing column: " + colName);
            }
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        // JID is passed as the null-column hack, which matters only for an empty values set; the
        // required-column check already rules that out.
        long rowId = db.insert(TABLE_NAME, RosterConstants.JID, values);
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }

        // The returned URI carries the new row id, but that URI does not match URI_MATCHER, so it
        // cannot be passed back to this provider.
        Uri noteUri = ContentUris.withAppendedId(CONTENT_URI, rowId);

        notifyChange();

        return noteUri;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        if (URI_MATCHER.match(url) != ROSTERS) {
            throw new IllegalArgumentException("Cannot delete from URL: " + url);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null where clause deletes every row. notifyChange runs even when count is 0.
        int count = db.delete(TABLE_NAME, where, whereArgs);

        notifyChange();

        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
                      String[] whereArgs) {
        if (URI_MATCHER.match(url) != ROSTERS) {
            // Unlike the other entry points, this one throws UnsupportedOperationException for an
            // unknown URL.
            throw new UnsupportedOperationException("Cannot update URL: " + url);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(TABLE_NAME, values, where, whereArgs);

        notifyChange();

        return count;
    }

    private void notifyChange() {
        // Any delayed notification still pending is dropped first, so at most one is ever queued.
        mNotifyHandler.removeCallbacks(mNotifyChange);

        long now = System.currentTimeMillis();
        // Measured from the previous call, not from the previous notification actually delivered,
        // because last_notify is set on every call.
        long timeSinceLast = now - last_notify;

        // notify at once unless the last notification was recent; otherwise coalesce
        if (timeSinceLast > 500) {
            // Example: writes at 0, 100 and 250 ms. The first notifies at once. The second posts a
            // notification for 300 ms. The third cancels that post and reposts it for 450 ms. As
            // long as writes keep coming under 500 ms apart, the single delayed post keeps moving
            // later.
            mNotifyChange.run();
        } else {
            mNotifyHandler.postDelayed(mNotifyChange, 200);
        }
        last_notify = now;
    }

    /**
     * Wall-clock milliseconds of the last notifyChange call; it starts at 0, so the first write
     * notifies at once.
     */
    long last_notify = 0;

    private static void infoLog(String s) {
        Log.i(TAG, s);
    }
}
