/*
 * Serves the im_group table through a content provider, one row per group chat keyed by jid,
 * holding its name, status and last message. It opens the same IMDatabaseHelper database file as
 * the chat provider. A URI matcher splits calls between the whole table and one row by _id, and
 * query reads through SQLiteQueryBuilder with the table aliased main_result. Insert, delete and
 * update all end in notifyChange, which throttles notifications on the table URI using a Handler,
 * one shared Runnable and the time of the previous call.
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

public class GroupProvider extends ContentProvider {

    private static final String TAG = "u2im.GroupProvider";

    /**
     * Alias given to im_group in every query, so caller selections and sort orders may name
     * columns as main_result.<column>.
     */
    public static final String QUERY_ALIAS = "main_result";
    /**
     * Notifies the table URI, never a row URI, whichever row changed; it runs either straight from
     * notifyChange or later from mNotifyHandler.
     */
    private Runnable mNotifyChange = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "notifying change");
            getContext().getContentResolver().notifyChange(GroupProvider.CONTENT_URI, null);
        }
    };

    /**
     * Created when the provider object is constructed, so it posts to that thread's looper, and
     * delayed notifications run there.
     */
    private Handler mNotifyHandler = new Handler();
    private SQLiteOpenHelper mOpenHelper;

    public static final String TABLE_NAME = "im_group";
    private static final int GROUPS = 1;
    private static final int GROUP_ID = 2;

    public static final String AUTHORITY = "hk.belremex.dialer.im.provider.IMGroup";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TABLE_NAME);

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME, GROUPS);
        URI_MATCHER.addURI(AUTHORITY, TABLE_NAME + "/#", GROUP_ID);

    }

    public static final class GroupConstants implements BaseColumns {

        private GroupConstants() {
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lanterio.im_group";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lanterio.im_group";

        /**
         * Used by query only for the table URI when no sort is given: the most recent last message
         * comes first.
         */
        public static final String DEFAULT_SORT_ORDER = "last_message_time DESC";

        public static final String JID = "jid";
        public static final String GROUP_NAME = "group_name";
        public static final String LAST_MESSAGE_SENDER = "last_message_sender";
        public static final String LAST_MESSAGE_TEXT = "last_message_text";
        public static final String LAST_MESSAGE_TIME = "last_message_time";
        public static final String LAST_MESSAGE_DIRECTION = "last_message_direction";
        public static final String GROUP_STATUS = "group_status";

        public static final int GROUP_STATUS_JOINED = 0;
        public static final int GROUP_STATUS_LEFT = 1;
        public static final int GROUP_STATUS_KICKED = 2;
        public static final int GROUP_STATUS_DESTROYED = 3;

        /**
         * Builds a new list on each call; insert requires only jid.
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
        int match = URI_MATCHER.match(url);
        switch (match) {
            case GROUPS:
                return GroupProvider.GroupConstants.CONTENT_TYPE;
            case GROUP_ID:
                return GroupProvider.GroupConstants.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
        int match = URI_MATCHER.match(url);


        switch (match) {
            case GROUPS:
                qBuilder.setTables(TABLE_NAME + " " + QUERY_ALIAS);
                break;
            case GROUP_ID:
                qBuilder.setTables(TABLE_NAME + " " + QUERY_ALIAS);
                qBuilder.appendWhere(GroupConstants._ID + "=");
                // Path segment 1 is digits by the # match; appendWhere gives _id=<id>, ANDed with
                // any caller selection.
                qBuilder.appendWhere(url.getPathSegments().get(1));
                break;

            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        String orderBy;
        // For a row URI an empty sortOrder passes through unchanged, so that query has no ORDER
        // BY.
        if (TextUtils.isEmpty(sortOrder) && match == GROUPS) {
            orderBy = GroupConstants.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }


        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        Cursor ret = qBuilder.query(db, projectionIn, selection, selectionArgs,
                null, null, orderBy);

        if (null == ret) {
            infoLog("RosterProvider.query: failed");
        } else {
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Only the table URI accepts inserts; a row URI throws.
        if (URI_MATCHER.match(url) != GROUPS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        ContentValues values = (initialValues != null) ? new ContentValues(
                initialValues) : new ContentValues();

        for (String colName : GroupProvider.GroupConstants
                .getRequiredColumns()) {
            if (!values.containsKey(colName)) {
                throw new IllegalArgumentException(
                        "Missing column: " + colName);
            }
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String newTable = GroupProvider.TABLE_NAME;

        // jid is UNIQUE ON CONFLICT REPLACE in the schema, so inserting a jid that already exists
        // replaces the old row with a new one under a new _id instead of failing.
        long rowId = db.insert(newTable, GroupConstants.JID, values);
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }

        Uri noteUri = ContentUris.withAppendedId(GroupProvider.CONTENT_URI, rowId);

        notifyChange();

        return noteUri;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        int match = URI_MATCHER.match(url);

        switch (match) {
            case GROUPS:
                // The table URI deletes whatever where selects; a null where removes every group
                // row.
                count = db.delete(TABLE_NAME, where, whereArgs);
                break;
            case GROUP_ID:
                String segment = url.getPathSegments().get(1);
                String newWhere;
                if (TextUtils.isEmpty(where)) {
                    newWhere = GroupConstants._ID + "=" + segment;
                } else {
                    newWhere = GroupConstants._ID + "=" + segment + " AND (" + where + ")";
                }

                count = db
                        .delete(TABLE_NAME, newWhere, whereArgs);

                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: "
                        + url);
        }

        notifyChange();

        return count;
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
                      String[] whereArgs) {
        int count;
        long rowId = 0;
        int match = URI_MATCHER.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
            case GROUPS:
                count = db.update(TABLE_NAME, values, where,
                        whereArgs);
                break;

            case GROUP_ID:

                String segment = url.getPathSegments().get(1);
                // Example: updating im_group/3 with where group_status=? gives _id=3 AND
                // (group_status=?).
                rowId = Long.parseLong(segment);
                String newWhere;
                if (TextUtils.isEmpty(where)) {
                    newWhere = GroupConstants._ID + "=" + rowId;
                } else {
                    newWhere = GroupConstants._ID + "=" + rowId + " AND (" + where + ")";
                }

                count = db.update(TABLE_NAME,
                        values, newWhere,
                        whereArgs);
                break;

            default:

                throw new UnsupportedOperationException("Cannot update URL: "
                        + url);
        }

        // Called even when count is 0.
        notifyChange();

        return count;
    }

    /**
     * Cancels any pending delayed notification first, so at most one is queued. If more than 500
     * ms passed since the previous call it notifies at once, otherwise it posts one for 200 ms
     * later. Example: writes at 0, 300 and 400 ms notify at 0, and the post from 300 is replaced
     * by one due at 600. Writes coming less than 200 ms apart keep pushing that post back until
     * they stop.
     */
    private void notifyChange() {
        mNotifyHandler.removeCallbacks(mNotifyChange);

        long now = System.currentTimeMillis();
        long timeSinceLast = now - last_notify;

        // notify at once unless the last notification was recent; otherwise coalesce
        if (timeSinceLast > 500) {
            mNotifyChange.run();
        } else {
            mNotifyHandler.postDelayed(mNotifyChange, 200);
        }
        // Updated on every call, immediate or not, so the 500 ms window is measured from the
        // latest write.
        last_notify = now;
    }

    /**
     * Wall-clock time in ms of the previous notifyChange call; starting at 0 makes the first call
     * notify at once.
     */
    long last_notify = 0;

    private static void infoLog(String s) {
        Log.i(TAG, s);
    }
}
