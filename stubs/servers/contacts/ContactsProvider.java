/*
 * Queries read two SQL views, view_contacts and view_data, which work out each contact's display
 * name, phone flag, lookup key and photo id from its data rows on every read, so writes touch only
 * the three base tables, and delete and update then drop any contact left with no raw contact.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

/**
 * Stand-in for the system contacts provider (authority com.android.contacts), which Robolectric
 * does not have. Register it with Robolectric.setupContentProvider(ContactsProvider.class,
 * ContactsContract.AUTHORITY). It keeps contacts, raw contacts and data rows in SQLite and serves
 * only what the app uses:
 * <ul>
 * <li>contacts, contacts/# (query, delete), contacts/#/photo (query): _id, display_name,
 * has_phone_number, lookup, photo_id, photo_uri;</li>
 * <li>raw_contacts (insert, delete): account_name, account_type, sourceid;</li>
 * <li>data, data/#, data/phones (query, insert, delete): the data row's _id, raw_contact_id,
 * mimetype, data1..data15 with its contact's contact_id and contact columns;</li>
 * <li>phone_lookup/&lt;number&gt; (query): _id (the contact), number, display_name, type, label,
 * lookup, photo_id, matched like PhoneNumberUtils.compare;</li>
 * <li>aggregation_exceptions (update): TYPE_KEEP_TOGETHER moves raw_contact_id1 into the
 * contact of raw_contact_id2.</li>
 * </ul>
 * A contact's display name is its first structured name, else its first phone number. Every change
 * notifies ContactsContract.AUTHORITY_URI, which every cursor watches, and Contacts.CONTENT_URI.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int CONTACT_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int DATA = 5;
	private static final int DATA_ID = 6;
	private static final int PHONES = 7;
	private static final int PHONE_LOOKUP = 8;
	private static final int AGGREGATION_EXCEPTIONS = 9;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		URI_MATCHER.addURI(a, "contacts", CONTACTS);
		URI_MATCHER.addURI(a, "contacts/#", CONTACT_ID);
		URI_MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
		URI_MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		URI_MATCHER.addURI(a, "data", DATA);
		URI_MATCHER.addURI(a, "data/phones", PHONES);
		URI_MATCHER.addURI(a, "data/#", DATA_ID);
		URI_MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
		URI_MATCHER.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private static final String[] PHONE_LOOKUP_COLUMNS = {"_id", "number", "display_name", "type", "label", "lookup", "photo_id"};

	private SQLiteOpenHelper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "stand_in_contacts.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, sourceid TEXT)");
			StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0");
			for (int i = 1; i <= 14; i++) {
				data.append(", data").append(i).append(" TEXT");
			}
			db.execSQL(data.append(", data15 BLOB)").toString());

			String contactColumns = contactColumns("c._id");
			db.execSQL("CREATE VIEW view_contacts AS SELECT c._id AS _id, " + contactColumns + " FROM contacts c");
			StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT d._id AS _id,"
					+ " d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id, d.mimetype AS mimetype,"
					+ " d.is_primary AS is_primary");
			for (int i = 1; i <= 15; i++) {
				view.append(", d.data").append(i).append(" AS data").append(i);
			}
			db.execSQL(view.append(", ").append(contactColumns("r.contact_id"))
					.append(" FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id").toString());
		}

		/**
		 * The contact-level columns of the contact whose id is the SQL expression cid.
		 */
		private static String contactColumns(String cid) {
			String rows = " FROM data x JOIN raw_contacts y ON x.raw_contact_id = y._id WHERE y.contact_id = " + cid;
			// The lookup key is the contact id as text, and photo_uri is always NULL. The real
			// provider gives opaque lookup keys and a photo URI when a photo exists.
			return "COALESCE((SELECT x.data1" + rows + " AND x.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "' ORDER BY x._id LIMIT 1),"
					+ " (SELECT x.data1" + rows + " AND x.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "' ORDER BY x._id LIMIT 1)) AS display_name,"
					+ " EXISTS (SELECT 1" + rows + " AND x.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
					+ " CAST(" + cid + " AS TEXT) AS lookup,"
					+ " (SELECT x._id" + rows + " AND x.mimetype = '" + Photo.CONTENT_ITEM_TYPE + "' ORDER BY x._id LIMIT 1) AS photo_id,"
					+ " NULL AS photo_uri";
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = URI_MATCHER.match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor;
		if (match == PHONE_LOOKUP) {
			cursor = phoneLookup(db, uri.getLastPathSegment(), projection);
		} else {
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			String where = selection;
			String[] args = selectionArgs;
			switch (match) {
				case CONTACTS:
					builder.setTables("view_contacts");
					break;
				case CONTACT_ID:
					builder.setTables("view_contacts");
					where = and("_id = ?", selection);
					args = prepend(uri.getPathSegments().get(1), selectionArgs);
					break;
				case CONTACT_PHOTO:
					builder.setTables("view_data");
					projection = new String[]{Photo.PHOTO};
					where = "contact_id = ? AND mimetype = ?";
					args = new String[]{uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE};
					break;
				case RAW_CONTACTS:
					builder.setTables("raw_contacts");
					break;
				case DATA:
					builder.setTables("view_data");
					break;
				case DATA_ID:
					builder.setTables("view_data");
					where = and("_id = ?", selection);
					args = prepend(uri.getLastPathSegment(), selectionArgs);
					break;
				case PHONES:
					builder.setTables("view_data");
					where = and("mimetype = ?", selection);
					args = prepend(Phone.CONTENT_ITEM_TYPE, selectionArgs);
					break;
				default:
					throw new IllegalArgumentException("Unknown URI " + uri);
			}
			cursor = builder.query(db, projection, where, args, null, null, sortOrder);
		}
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	/**
	 * One row per phone data row whose number matches, in contact order.
	 */
	private Cursor phoneLookup(SQLiteDatabase db, String number, String[] projection) {
		String[] columns = projection != null ? projection : PHONE_LOOKUP_COLUMNS;
		MatrixCursor result = new MatrixCursor(columns);
		Cursor phones = db.rawQuery("SELECT contact_id, data1, display_name, data2, data3, lookup, photo_id"
				+ " FROM view_data WHERE mimetype = ? ORDER BY contact_id, _id", new String[]{Phone.CONTENT_ITEM_TYPE});
		try {
			while (phones.moveToNext()) {
				if (!PhoneNumberUtils.compare(phones.getString(1), number)) {
					continue;
				}
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					int index = indexOf(PHONE_LOOKUP_COLUMNS, columns[i]);
					row[i] = index < 0 ? null : phones.isNull(index) ? null : phones.getString(index);
				}
				result.addRow(row);
			}
		} finally {
			phones.close();
		}
		return result;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Uri result;
		switch (URI_MATCHER.match(uri)) {
			case RAW_CONTACTS: {
				ContentValues contact = new ContentValues();
				contact.put("created", System.currentTimeMillis());
				long contactId = db.insertOrThrow("contacts", null, contact);
				ContentValues row = new ContentValues(values);
				row.put("contact_id", contactId);
				// Each raw contact gets a contact of its own. The real provider may join it to an
				// existing contact by automatic aggregation; here only the aggregation_exceptions
				// update joins contacts.
				result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, row));
				break;
			}
			case DATA:
				result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
				break;
			default:
				throw new IllegalArgumentException("Cannot insert into " + uri);
		}
		notifyChange();
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		// Rows are removed at once. The real provider only marks raw contacts of a synced account
		// as deleted until their sync adapter confirms.
		db.beginTransaction();
		try {
			switch (URI_MATCHER.match(uri)) {
				case CONTACT_ID: {
					String[] id = {uri.getPathSegments().get(1)};
					db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
					db.delete("raw_contacts", "contact_id = ?", id);
					count = db.delete("contacts", "_id = ?", id);
					break;
				}
				case RAW_CONTACTS:
					db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts" + whereClause(selection) + ")", selectionArgs);
					count = db.delete("raw_contacts", selection, selectionArgs);
					break;
				case DATA:
					count = db.delete("data", "_id IN (SELECT _id FROM view_data" + whereClause(selection) + ")", selectionArgs);
					break;
				default:
					throw new IllegalArgumentException("Cannot delete from " + uri);
			}
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		notifyChange();
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (URI_MATCHER.match(uri) != AGGREGATION_EXCEPTIONS) {
			throw new IllegalArgumentException("Cannot update " + uri);
		}
		// Any other type changes nothing and returns 0, whereas the real provider also applies
		// TYPE_KEEP_SEPARATE and TYPE_AUTOMATIC.
		if (values.getAsInteger(AggregationExceptions.TYPE) != AggregationExceptions.TYPE_KEEP_TOGETHER) {
			return 0;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?) WHERE _id = ?",
				new Object[]{values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2), values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1)});
		db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
		notifyChange();
		return 1;
	}

	/**
	 * Null for every URI, unlike the real provider, which gives the MIME type of contacts, raw
	 * contacts and data rows.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
		// a device's content service also tells the observers of the URIs below; Robolectric's does not
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null, false);
	}

	private static String and(String condition, String selection) {
		return selection == null || selection.isEmpty() ? condition : condition + " AND (" + selection + ")";
	}

	private static String whereClause(String selection) {
		return selection == null || selection.isEmpty() ? "" : " WHERE " + selection;
	}

	private static String[] prepend(String first, String[] rest) {
		int count = rest != null ? rest.length : 0;
		String[] args = new String[count + 1];
		args[0] = first;
		if (count > 0) {
			System.arraycopy(rest, 0, args, 1, count);
		}
		return args;
	}

	private static int indexOf(String[] array, String value) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
