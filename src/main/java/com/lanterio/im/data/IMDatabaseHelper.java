/*
 * Creates and versions the one SQLite database file that ChatProvider and GroupProvider each open
 * through their own helper instance. onCreate builds the im_chats, im_group and im_roster tables
 * from the providers' column constants, and onUpgrade rebuilds them from scratch.
 */
package com.lanterio.im.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IMDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade the next time an existing file is
     * opened.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "BELREMEX_IM.db";

    public IMDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pid is UNIQUE, so two messages with the same non-null pid cannot both be stored, while
        // rows without a pid are allowed because SQLite treats NULLs as distinct. The count
        // columns default to 0, so update's increment starts from a number.
        db.execSQL("CREATE TABLE " + ChatProvider.TABLE_NAME + " ("
                + ChatProvider.ChatConstants._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + ChatProvider.ChatConstants.DATE + " INTEGER,"
                + ChatProvider.ChatConstants.DIRECTION + " INTEGER,"
                + ChatProvider.ChatConstants.JID + " TEXT,"
                + ChatProvider.ChatConstants.SENDER + " TEXT,"
                + ChatProvider.ChatConstants.MESSAGE + " TEXT,"
                + ChatProvider.ChatConstants.DELIVERY_STATUS + " INTEGER,"
                + ChatProvider.ChatConstants.FILE_STATUS + " INTEGER,"
                + ChatProvider.ChatConstants.FILE_NAME + " TEXT,"
                + ChatProvider.ChatConstants.FILE_TYPE + " INTEGER,"
                + ChatProvider.ChatConstants.COUNT_SENT + " INTEGER DEFAULT 0,"
                + ChatProvider.ChatConstants.COUNT_RECEIPT + " INTEGER DEFAULT 0,"
                + ChatProvider.ChatConstants.PACKET_ID + " TEXT UNIQUE"
                + ");");

        // jid uses ON CONFLICT REPLACE, so writing a group jid that already exists replaces that
        // row instead of failing.
        db.execSQL("CREATE TABLE " + GroupProvider.TABLE_NAME + " ("
                + GroupProvider.GroupConstants._ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + GroupProvider.GroupConstants.JID
                + " TEXT UNIQUE ON CONFLICT REPLACE, "
                + GroupProvider.GroupConstants.GROUP_NAME
                + " TEXT, "
                + GroupProvider.GroupConstants.GROUP_STATUS
                + " INTEGER, "
                + GroupProvider.GroupConstants.LAST_MESSAGE_SENDER
                + " TEXT, "
                + GroupProvider.GroupConstants.LAST_MESSAGE_TIME
                + " INTEGER, "
                + GroupProvider.GroupConstants.LAST_MESSAGE_DIRECTION
                + " INTEGER,"
                + GroupProvider.GroupConstants.LAST_MESSAGE_TEXT
                + " TEXT"
                + ");");

        // Defined with literal column names rather than provider constants; jid again replaces on
        // conflict.
        db.execSQL("CREATE TABLE im_roster ("
                + "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "jid"
                + " TEXT UNIQUE ON CONFLICT REPLACE, "
                + "alias"
                + " TEXT, "
                + "status_mode"
                + " INTEGER, "
                + "status_message"
                + " TEXT, "
                + "last_typing"
                + " INTEGER, "
                + "block"
                + " INTEGER, "
                + "roster_group" + " TEXT"
                + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every upgrade drops all three tables and recreates them empty, so stored messages,
        // groups and roster rows are lost whatever the old and new versions are.
        db.execSQL("DROP TABLE IF EXISTS " + ChatProvider.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + GroupProvider.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS im_roster");
        onCreate(db);
    }
}
