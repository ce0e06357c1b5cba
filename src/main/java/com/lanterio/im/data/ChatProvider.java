/*
 * Exposes the im_chats message table through a content provider. A URI matcher sends each call to
 * one of three targets: the whole table, one row by _id, or a per-conversation summary URI. Reads
 * go through SQLiteQueryBuilder, except the summary, which builds raw SQL that joins in unread
 * counts. Writes check the URI, change the table through the IMDatabaseHelper made in onCreate,
 * notify observers and then pass the context to WaviService.syncAppBadge. ChatConstants holds the
 * column names and the integer codes stored in them, and onCreate must run before query, insert,
 * delete or update, since all four use mOpenHelper.
 */
package com.lanterio.im.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lanterio.service.WaviService;

import java.util.ArrayList;

public class ChatProvider extends ContentProvider {

    private static final String TAG = "u2im.ChatProvider";

    /**
     * Created in onCreate and shared by query, insert, delete and update; each call asks it for a
     * readable or writable database.
     */
    private SQLiteOpenHelper mOpenHelper;
    public static final String TABLE_NAME = "im_chats";

    public static final String AUTHORITY = "hk.belremex.dialer.im.provider.IMChats";
    /**
     * Base URI for the table; insert returns it with the new row id appended (e.g.
     * .../im_chats/42), and the summary query registers its cursor on it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + ChatProvider.AUTHORITY + "/" + ChatProvider.TABLE_NAME);

    private static final int MESSAGES = 1;
    private static final int MESSAGE_ID = 2;
    private static final int MESSAGE_GROUP = 3;

    /**
     * Maps im_chats to MESSAGES, im_chats/<number> to MESSAGE_ID, and im_chats_GROUP to
     * MESSAGE_GROUP; im_chats_GROUP is a separate path segment, not a child path. Anything else
     * yields NO_MATCH, which every method here rejects with an exception.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(ChatProvider.AUTHORITY,
                ChatProvider.TABLE_NAME, MESSAGES);

        // The # wildcard matches digits only, so for MESSAGE_ID path segment 1 is always numeric
        // when it is put into SQL or parsed with Long.parseLong.
        URI_MATCHER.addURI(ChatProvider.AUTHORITY,
                TABLE_NAME + "/#", MESSAGE_ID);

        URI_MATCHER.addURI(ChatProvider.AUTHORITY,
                ChatProvider.TABLE_NAME + "_GROUP", MESSAGE_GROUP);

    }

    /**
     * Column names and stored codes for im_chats; _ID comes from BaseColumns, and the private
     * constructor keeps the holder from being instantiated.
     */
    public static final class ChatConstants implements BaseColumns {

        private ChatConstants() {
        }

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lanterio.im_chat";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lanterio.im_chat";

        public static final String DEFAULT_SORT_ORDER = "_id ASC";
        public static final String DATE = "date";
        public static final String PACKET_ID = "pid";

        /**
         * The column is named from_me and holds INCOMING (0) or OUTGOING (1); the summary query
         * counts only rows with 0 as unread.
         */
        public static final String DIRECTION = "from_me";
        public static final int INCOMING = 0;
        public static final int OUTGOING = 1;

        public static final String JID = "jid";
        public static final String SENDER = "sender";
        public static final String MESSAGE = "message";

        /**
         * Stored in the column named read. update treats a write that sets DS_ACKED as a receipt
         * and raises COUNT_RECEIPT, and the summary counts incoming rows still at DS_NEW.
         */
        public static final String DELIVERY_STATUS = "read";
        public static final int DS_NEW = 0;
        public static final int DS_SENT_OR_READ = 1;
        public static final int DS_ACKED = 2;
        public static final int DS_FAILED = 3;
        public static final int DS_PENDING = 4;

        public static final String FILE_STATUS = "file_status";
        public static final int FILE_STATUS_NEW = 0;
        public static final int FILE_STATUS_PROCESSING = 1;
        public static final int FILE_STATUS_COMPLETED = 2;
        public static final int FILE_STATUS_FAILED = 3;

        public static final String FILE_NAME = "file_name";

        public static final String FILE_TYPE = "file_type";
        public static final int FILE_TYPE_AUDIO = 0;
        public static final int FILE_TYPE_VIDEO = 1;
        public static final int FILE_TYPE_IMAGE = 2;

        /**
         * Both columns default to 0 in the table; COUNT_RECEIPT goes up by one in update for each
         * write that sets DS_ACKED.
         */
        public static final String COUNT_SENT = "count_sent";
        public static final String COUNT_RECEIPT = "count_receipt";

        /**
         * Builds a fresh list on each call of the columns insert insists on; ContentValues lacking
         * any of them makes insert throw before the database is touched.
         */
        public static ArrayList<String> getRequiredColumns() {
            ArrayList<String> tmpList = new ArrayList<String>();
            tmpList.add(DATE);
            tmpList.add(DIRECTION);
            tmpList.add(JID);
            tmpList.add(MESSAGE);
            return tmpList;
        }

    }

    /**
     * Only builds the helper; SQLiteOpenHelper opens or creates the database file when a method
     * first asks for it.
     */
    public boolean onCreate() {
        mOpenHelper = new IMDatabaseHelper(getContext());
        return true;
    }

    public Cursor query(Uri url, String[] projectionIn, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();

        Cursor ret = null;

        int match = URI_MATCHER.match(url);

        switch (match) {
            case MESSAGES:
                qBuilder.setTables(ChatProvider.TABLE_NAME);
                break;
            case MESSAGE_ID:
                qBuilder.setTables(ChatProvider.TABLE_NAME);
                // appendWhere joins its pieces with no separator, so the two calls give e.g.
                // _id=42, which the builder ANDs with any caller selection.
                qBuilder.appendWhere(ChatProvider.ChatConstants._ID + "=");
                qBuilder.appendWhere(url.getPathSegments().get(1));
                break;
            // Returns one row per conversation jid: the columns of a message row plus _count, the
            // number of incoming messages for that jid still at DS_NEW. The LEFT JOIN leaves
            // _count NULL when a jid has none.
            case MESSAGE_GROUP:
                SQLiteDatabase db = mOpenHelper.getReadableDatabase();

                String rawQuery = "SELECT a.*, b.COUNT as _count FROM " + ChatProvider.TABLE_NAME + " a LEFT JOIN " +
                        "(SELECT COUNT(" + ChatProvider.ChatConstants.JID + ") AS COUNT, " + ChatProvider.ChatConstants.JID + " " +
                        "FROM " + ChatProvider.TABLE_NAME + " WHERE " + ChatProvider.ChatConstants.DIRECTION +
                        "=" + ChatProvider.ChatConstants.INCOMING + " AND " + ChatProvider.ChatConstants.DELIVERY_STATUS + "=" + ChatProvider.ChatConstants.DS_NEW + " GROUP BY "
                        + ChatProvider.ChatConstants.JID + ") b ON a." + ChatProvider.ChatConstants.JID + " = b." + ChatProvider.ChatConstants.JID + " WHERE ";

                // The caller's selection is wrapped in parentheses and ANDed with a filter that
                // drops jids containing @conference; projectionIn and sortOrder are not used on
                // this path.
                String whereClause = "";
                if (selection != null) {
                    whereClause += "(" + selection + ") AND ";
                }
                // Example: the selection jid = ? becomes (jid = ?) AND jid NOT LIKE
                // '%@conference%', and the replacement below turns every jid in it into a.jid,
                // because both a and b have a jid column.
                whereClause += ChatProvider.ChatConstants.JID + " NOT LIKE '%@conference%'";

                // only the WHERE part gets the table alias prefix
                rawQuery += whereClause.replaceAll(ChatProvider.ChatConstants.JID, "a." + ChatProvider.ChatConstants.JID);
                // Grouping on a.jid collapses each conversation to one row, and the newest date
                // comes first.
                rawQuery += " GROUP BY a." + ChatProvider.ChatConstants.JID + " ORDER BY " + ChatProvider.ChatConstants.DATE + " DESC";

                // selectionArgs bind to the ? markers left in the caller's selection.
                ret = db.rawQuery(rawQuery, selectionArgs);

                // Registered on the chats table URI rather than the _GROUP URI, because writes
                // notify only URIs under im_chats.
                if (ret != null)
                    ret.setNotificationUri(getContext().getContentResolver(),
                            ChatProvider.CONTENT_URI);

                return ret;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // A null or empty sortOrder falls back to _id ASC, oldest row first.
        String orderBy;
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = ChatProvider.ChatConstants.DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        ret = qBuilder.query(db, projectionIn, selection, selectionArgs, null,
                null, orderBy);

        if (null == ret) {
            infoLog("ChatProvider.query: failed");
        } else {
            // Ties the cursor to the requested URI, so writes that notify this URI reach the
            // cursor's observers.
            ret.setNotificationUri(getContext().getContentResolver(), url);
        }

        return ret;
    }

    @Override
    public String getType(Uri url) {
        int match = URI_MATCHER.match(url);
        switch (match) {
            case MESSAGES:
                return ChatProvider.ChatConstants.CONTENT_TYPE;
            case MESSAGE_ID:
                return ChatProvider.ChatConstants.CONTENT_ITEM_TYPE;
            // The summary URI reports the directory type because it returns many rows.
            case MESSAGE_GROUP:
                return ChatProvider.ChatConstants.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        // Only the table URI accepts inserts; a row URI or the summary URI throws.
        if (URI_MATCHER.match(url) != MESSAGES) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        // The check below works on a copy of the caller's values; null input becomes an empty set,
        // which then fails on the first required column, date.
        ContentValues values = (initialValues != null) ? new ContentValues(
                initialValues) : new ContentValues();

        for (String colName : ChatProvider.ChatConstants.getRequiredColumns()) {
            if (!values.containsKey(colName)) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        String newTable = ChatProvider.TABLE_NAME;

        // DATE is passed as the null-column hack. Because pid is UNIQUE, a second insert with the
        // same pid fails, insert returns -1, and this method throws SQLException.
        long rowId = db.insert(newTable, ChatProvider.ChatConstants.DATE,
                values);
        if (rowId < 0) {
            throw new SQLException("Failed to insert row into " + url);
        }

        Uri noteUri = ContentUris.withAppendedId(ChatProvider.CONTENT_URI, rowId);

        // Notifies the new row's URI, then passes the context to WaviService.syncAppBadge, as
        // delete and update also do.
        getContext().getContentResolver().notifyChange(noteUri, null);

        WaviService.syncAppBadge(getContext());

        return noteUri;
    }

    /**
     * For the table URI this deletes every row the where clause matches; for a row URI it deletes
     * by _id, with any caller where ANDed on. It returns the count SQLite reports.
     */
    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        int match = URI_MATCHER.match(url);

        switch (match) {
            case MESSAGES:
                count = db.delete(ChatProvider.TABLE_NAME, where, whereArgs);
                break;
            case MESSAGE_ID:
                String segment = url.getPathSegments().get(1);
                String newWhere;
                if (TextUtils.isEmpty(where)) {
                    newWhere = ChatProvider.ChatConstants._ID + "=" + segment;
                } else {
                    // Example: deleting im_chats/7 with where pid=? gives _id=7 AND (pid=?), so
                    // the row goes only when both conditions hold.
                    newWhere = ChatProvider.ChatConstants._ID + "=" + segment + " AND (" + where + ")";
                }

                count = db
                        .delete(ChatProvider.TABLE_NAME, newWhere, whereArgs);

                break;
            default:
                throw new IllegalArgumentException("Cannot delete from URL: "
                        + url);
        }

        // Notifies even when count is 0.
        getContext().getContentResolver().notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        return count;
    }

    /**
     * Selects rows the same way delete does. When the values set DELIVERY_STATUS to DS_ACKED, a
     * second statement then raises COUNT_RECEIPT by one on the rows picked by the same where
     * clause and arguments.
     */
    @Override
    public int update(Uri url, ContentValues values, String where,
                      String[] whereArgs) {
        int count;
        // Stays 0 for the table URI; the row path parses it for its where clause, and the log line
        // prints it.
        long rowId = 0;
        int match = URI_MATCHER.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        boolean updateReceiptCount = false;
        String newWhere;

        switch (match) {
            case MESSAGES:
                count = db.update(ChatProvider.TABLE_NAME, values, where,
                        whereArgs);
                newWhere = where;
                if (values.containsKey(ChatProvider.ChatConstants.DELIVERY_STATUS) && values.getAsInteger(ChatProvider.ChatConstants.DELIVERY_STATUS) == ChatProvider.ChatConstants.DS_ACKED) {
                    updateReceiptCount = true;
                }

                break;

            case MESSAGE_ID:

                String segment = url.getPathSegments().get(1);
                // The matcher allows digits only, so parseLong succeeds for any id that fits in a
                // long.
                rowId = Long.parseLong(segment);
                if (TextUtils.isEmpty(where)) {
                    newWhere = ChatProvider.ChatConstants._ID + "=" + rowId;
                } else {
                    newWhere = ChatProvider.ChatConstants._ID + "=" + rowId + " AND (" + where + ")";
                }

                count = db.update(ChatProvider.TABLE_NAME, values, newWhere, whereArgs);

                if (values.containsKey(ChatProvider.ChatConstants.DELIVERY_STATUS) && values.getAsInteger(ChatProvider.ChatConstants.DELIVERY_STATUS) == ChatProvider.ChatConstants.DS_ACKED) {
                    updateReceiptCount = true;
                }

                break;

            default:

                throw new UnsupportedOperationException("Cannot update URL: "
                        + url);
        }

        // Example: updating im_chats/7 with read=2 first sets read on row 7, then runs UPDATE
        // im_chats SET count_receipt = count_receipt + 1 WHERE _id=7, so a row acked three times
        // ends with count_receipt 3.
        if (updateReceiptCount) {
            String query = "UPDATE " + ChatProvider.TABLE_NAME +
                    " SET " + ChatProvider.ChatConstants.COUNT_RECEIPT + " = " + ChatProvider.ChatConstants.COUNT_RECEIPT + " + 1 WHERE " + newWhere;
            SQLiteStatement rawStatement = db.compileStatement(query);
            try {
                // whereArgs bind as strings to the same ? markers the update used, and the
                // statement is closed even if execute throws.
                rawStatement.bindAllArgsAsStrings(whereArgs);
                rawStatement.execute();
            } finally {
                rawStatement.close();
            }
        }

        infoLog("*** notifyChange() rowId: " + rowId + " url " + url);

        final ContentResolver res = getContext().getContentResolver();

        // Notifies the URI that was passed in, on both paths.
        res.notifyChange(url, null);

        WaviService.syncAppBadge(getContext());

        return count;
    }

    private static void infoLog(String s) {

        Log.i(TAG, s);

    }
}
