/*
 * Sync adapter that copies device phone contacts, whose numbers the server confirms as members,
 * into raw contacts of the sync account, each carrying a custom MIME data row. onPerformSync runs
 * only when the app is activated, and it has two independent try blocks. First, getContact reads
 * every phone row, syncContact asks the server in batches of 150, and addContact creates or
 * extends raw contacts. Then removeMimeData deletes custom rows whose number has vanished from the
 * source contact and passes their raw contact ids to removeMimeRawContact, which deletes those
 * left with no custom rows. The phone list and the server answer array must stay index-aligned.
 */
package com.lanterio.contact;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import androidx.collection.LongSparseArray;

import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.rmi.ContactInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = "CheckContact";

	/**
	 * Maximum number of contacts per checkContact call; 320 contacts give three requests of 150,
	 * 150 and 20.
	 */
	private static final int CHECK_CONTACT_LIMIT = 150;

	public static final String CUSTOM_MIME = "vnd.android.cursor.item/vnd.hk.belremex.dialer.profile";

	/**
	 * Finds custom MIME rows under a given aggregate contact, to learn whether a raw contact
	 * carrying them already exists there.
	 */
	private static final String ADD_RAW_CONTACT_SELECTION = Data.MIMETYPE + "='" + CUSTOM_MIME + "' AND " +
			Data.CONTACT_ID + "=?";

	private static final String[] ADD_RAW_CONTACT_PROJECTION = {
			Data.RAW_CONTACT_ID
	};

	/**
	 * Like the selection above, but also matches DATA3, the translated number, to tell whether
	 * this exact number already has a custom row.
	 */
	private static final String ADD_RAW_CONTACT_MIME_SELECTION = Data.MIMETYPE + "='" + CUSTOM_MIME + "' AND " +
			Data.CONTACT_ID + "=? AND " + Data.DATA3 + "=?";

	private static final String[] ADD_RAW_CONTACT_MIME_PROJECTION = {
			Data._ID
	};

	/**
	 * Passed as the sort order so the query ends in ORDER BY 1 LIMIT 1; the existence checks only
	 * need to know whether one row matches.
	 */
	private static final String EXIST_LIMIT_SORT_OPTIMIZATION = "1 LIMIT 1";

	private static final String[] DELETE_CONTACT_MIME_PROJECTION = {
			Data._ID,
			Data.CONTACT_ID,
			Data.DATA1,
			Data.RAW_CONTACT_ID
	};

	/**
	 * Selects every custom MIME row on the device, with no account filter.
	 */
	private static final String DELETE_CONTACT_MIME_SELECTION = Data.MIMETYPE + "='" + CUSTOM_MIME + "'";

	/**
	 * Checks that the aggregate contact still has a phone row whose number equals the stored
	 * DATA1.
	 */
	private static final String DELETE_PHONE_SELECTION =  Data.CONTACT_ID + "=? AND " + Data.DATA1 + "=?";

	private static final String[] DELETE_PHONE_PROJECTION = {
			Data._ID
	};

	private static final String[] DELETE_RAW_CONTACT_PROJECTION = {
			Data._ID
	};

	/**
	 * Finds custom rows still left on one raw contact after the data deletion.
	 */
	private static final String DELETE_RAW_CONTACT_SELECTION = Data.MIMETYPE + "='" + CUSTOM_MIME + "' AND " + Data.RAW_CONTACT_ID + "=?";

	private final Context mContext;

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		// Nothing is synced or cleaned up until the app reports itself activated.
		if (!AppDataMgr.getAppInfo(mContext).isActivated()) {
			return;
		}

		ContentResolver cr = mContext.getContentResolver();

		// A failure while reading, checking or adding counts one IO exception and still lets the
		// cleanup block below run.
		try {
			log(TAG, "[GET     ] GET contact START");
			List<Contact> phoneList = getContact(cr);
			log(TAG, "[GET     ] GET contact END");

			// A failed read (null) or an empty contact list skips the server call and the
			// insertion.
			if (phoneList != null && phoneList.size() > 0) {
				log(TAG, "[SYNC    ] SYNC contact START");
				ContactInfo[] ci = syncContact(phoneList);
				log(TAG, "[SYNC    ] SYNC contact END");

				log(TAG, "[ADD     ] ADD contact START");
				addContact(cr, account, phoneList, ci);
				log(TAG, "[ADD     ] ADD contact END");
			}
		} catch (Exception e) {
			log(TAG, "[SYNC    ] SYNC contact exception " + e);
			syncResult.stats.numIoExceptions++;
		}

		// Cleanup runs on every activated sync, even when the add step failed, so custom rows
		// whose source number was removed are still dropped.
		try {
			log(TAG, "[DEL DATA] DELETE contact MIME DATA START");
			Set<Long> toDeleteRawContacts = removeMimeData(cr);
			log(TAG, "[DEL DATA] DELETE contact MIME DATA END");

			log(TAG, "[DEL RAW ] DELETE contact MIME RAW CONTACT START");
			removeMimeRawContact(cr, toDeleteRawContacts);
			log(TAG, "[DEL RAW ] DELETE contact MIME RAW CONTACT END");
		} catch (Exception e) {
			log(TAG, "[DELETE  ] DELETE contact exception " + e);
			syncResult.stats.numIoExceptions++;
		}
	}

	/**
	 * Gives one row per phone number, so a contact with two numbers yields two Contact entries.
	 */
	final String[] CONTACT_PROJECTION = {
			Phone.RAW_CONTACT_ID,
			Phone.CONTACT_ID,
			Phone.DISPLAY_NAME,
			Phone.NUMBER
	};

	/**
	 * Case-insensitive ascending name order; it decides which contacts share a server batch.
	 */
	final String CONTACT_SORT = " UPPER(" + Phone.DISPLAY_NAME + ") ASC";

	/**
	 * Get system contacts
	 */
	private List<Contact> getContact(ContentResolver cr) {
		List<Contact> phones = null;
		Cursor cur = null;

		cur = cr.query(Phone.CONTENT_URI, CONTACT_PROJECTION, null, null, CONTACT_SORT);
		// The list capacity is sized to the row count.
		phones = new ArrayList<Contact>(cur.getCount());

		try {
			int dnIdx = cur.getColumnIndex(Phone.DISPLAY_NAME);
			int pnIdx = cur.getColumnIndex(Phone.NUMBER);
			int cIdIdx = cur.getColumnIndex(Phone.CONTACT_ID);
			int rcIdIdx = cur.getColumnIndex(Phone.RAW_CONTACT_ID);

			while (cur.moveToNext()) {
				Contact pi = new Contact();
				pi.displayName = cur.getString(dnIdx);
				pi.phoneNumber = cur.getString(pnIdx);
				pi.contactId = cur.getLong(cIdIdx);
				pi.rawContactId = cur.getLong(rcIdIdx);
				phones.add(pi);
			}
		} catch (Exception e) {
			// Any error while reading makes the whole result null, which onPerformSync treats as
			// nothing to sync.
			log(TAG, "[GET     ] GET contact exception " + e);
			phones = null;
		} finally {
			if(cur != null) {
				cur.close();
				cur = null;
			}
		}

		return phones;
	}

	/**
	 * Sync with server
	 */
	private ContactInfo[] syncContact(List<Contact> phones) {
		// Entry k answers phones.get(k); slots with no server answer stay null.
		ContactInfo[] ciArr = new ContactInfo[phones.size()];
		ContactInfo[] splitCiArr = null;

		// how many request we need?
		int reqCnt = (int)Math.ceil(phones.size() / (double)CHECK_CONTACT_LIMIT);
		for (int i = 0; i < reqCnt; i++) {
			int pos = i * CHECK_CONTACT_LIMIT;
			// Batch i covers positions i*150 up to min(i*150+150, size); with 320 phones the third
			// batch is subList(300, 320).
			int end = pos + CHECK_CONTACT_LIMIT > phones.size() ? phones.size() : pos + CHECK_CONTACT_LIMIT;
			List<Contact> pis = phones.subList(pos, end);

			// ask server
			splitCiArr = WaviService.checkContact(mContext, pis);

			// A null answer stops all later batches, and their slots stay null, so addContact
			// skips those phones.
			if (splitCiArr == null) {
				break;
			}

			for (int j = 0; j < splitCiArr.length; j++) {
				// Each reply goes back to its absolute index pos+j, which assumes the server
				// answers in request order.
				ciArr[pos+j] = splitCiArr[j];
			}
		}

		return ciArr;
	}

	/**
	 * Process new contacts (from local contact list)
	 */
	private void addContact(ContentResolver cr, Account account, List<Contact> phones, ContactInfo[] ciArr) {
		ContactInfo ci = null;
		Contact pi = null;

		if (phones == null) {
			return;
		}

		// Maps an aggregate contact id to the raw contact id found for it, so several numbers of
		// one contact need one lookup; it is filled only from the lookup query, not from inserts
		// made in this pass.
		LongSparseArray<Long> contactIds = new LongSparseArray<>(phones.size());

		for(int i = 0; i < phones.size(); i++) {
			pi = phones.get(i);
			ci = ciArr[i];

			// A null ci means the server gave no answer for this index.
			if (pi == null || ci == null) {
				continue;
			}

			log(TAG, "[DUMP    ] " + pi.phoneNumber + "; CONTACT_ID: " + pi.contactId + "; DISPLAY_NAME: " + pi.displayName);

			// Three checks must all pass before anything is written: the server says member, its
			// id equals the local contact id, and its number equals the local number exactly.
			if (!ci.isMember()) {
				log(TAG, "[CHECK   ] " + pi.phoneNumber + " is not member");
				continue;
			}

			if (pi.contactId != ci.getId()) {
				log(TAG, "[CHECK   ] " + pi.phoneNumber + " ID not match");
				continue;
			}

			if (!pi.phoneNumber.equals(ci.getContactNum())) {
				log(TAG, "[CHECK   ] " + pi.phoneNumber + " phone number not match");
				continue;
			}

			// check whether we have relative RAW CONTACT
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(3);
			Cursor cur = null;
			// Zero means no raw contact is known yet, because get returns the default 0 on a cache
			// miss.
			long rawId = contactIds.get(pi.contactId, (long)0);

			if (rawId == 0) {
				cur = cr.query(
						ContactsContract.Data.CONTENT_URI,
						ADD_RAW_CONTACT_PROJECTION,
						ADD_RAW_CONTACT_SELECTION,
						new String[] { String.valueOf(pi.contactId)  },
						null
				);

				if (cur != null) {
					if (cur.moveToNext()) {
						// Takes the raw contact id of the first matching row only.
						rawId = cur.getLong(cur.getColumnIndex(Data.RAW_CONTACT_ID));
						contactIds.put(pi.contactId, rawId);
					}

					cur.close();
				}
			}

			// create custom MIME and related data (we are going to deal something new, are we?)
			if (rawId == 0) {
				log(TAG, "[ADD RAW ] " + pi.phoneNumber + " custom MIME RAW CONTACT not exist");

				// Four operations go into one applyBatch: the raw contact insert, a name row and a
				// custom row that back-reference it, and an aggregation exception.
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());

				builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
				builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
				// SOURCE_ID records the local raw contact id that this copy was made from.
				builder.withValue(RawContacts.SOURCE_ID, pi.rawContactId);
				ops.add(builder.build());

				log(TAG, "[ADD RAW ] " + pi.phoneNumber + " create RAW CONTACT");

				// Index 0 of ops is the raw contact insert, and the later rows take its generated
				// id through back-references.
				int rawIdx = 0;

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);
				builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredName.DISPLAY_NAME, pi.displayName);
				ops.add(builder.build());

				log(TAG, "[ADD DATA] " + pi.phoneNumber + " create MIME DATA display name: " + pi.displayName);

				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
				builder.withValueBackReference(Data.RAW_CONTACT_ID, rawIdx);
				builder.withValue(Data.MIMETYPE, CUSTOM_MIME);
				// DATA1 keeps the local number, which removeMimeData later matches against phone
				// rows; DATA3 keeps the server's translated number, which the existence check
				// matches.
				builder.withValue(Data.DATA1, pi.phoneNumber);
				builder.withValue(Data.DATA2, "Belremex");
				builder.withValue(Data.DATA3, ci.getTranslatedContactNum());
				ops.add(builder.build());

				log(TAG, "[ADD DATA] " + pi.phoneNumber + " create MIME DATA phone number: " + pi.phoneNumber);

				// link this contact with others on the phone
				builder = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
				builder.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, rawIdx);
				builder.withValue(AggregationExceptions.RAW_CONTACT_ID2, pi.rawContactId);
				// TYPE 1 is AggregationExceptions.TYPE_KEEP_TOGETHER, which joins the new raw
				// contact to the local one so they show as one contact.
				builder.withValue(AggregationExceptions.TYPE, 1);
				ops.add(builder.build());
			} else {
				// check mobile number if exist
				cur = cr.query(
						Data.CONTENT_URI,
						ADD_RAW_CONTACT_MIME_PROJECTION,
						ADD_RAW_CONTACT_MIME_SELECTION,
						new String[] { String.valueOf(pi.contactId), ci.getTranslatedContactNum() },
						EXIST_LIMIT_SORT_OPTIMIZATION
				);

				if (cur != null) {
					// The raw contact exists but has no custom row for this translated number, so
					// one custom row is added to it by its known id.
					if (cur.getCount() == 0) {
						log(TAG, "[ADD RAW ] " + pi.phoneNumber + " custom MIME RAW CONTACT exist");
						log(TAG, "[ADD DATA] " + pi.phoneNumber + " custom MIME DATA phone number not exist");

						log(TAG, "[DUMP    ] " + pi.phoneNumber + "; DISPLAY_NAME: " + pi.displayName + "; CONTACT_ID: " + pi.contactId + "; RAW_CONTACT_ID" + rawId);

						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
						builder.withValue(Data.RAW_CONTACT_ID, rawId);
						builder.withValue(Data.MIMETYPE, CUSTOM_MIME);
						builder.withValue(Data.DATA1, pi.phoneNumber);
						builder.withValue(Data.DATA2, "Belremex");
						builder.withValue(Data.DATA3, ci.getTranslatedContactNum());
						ops.add(builder.build());

						log(TAG, "[ADD DATA] " + pi.phoneNumber + " create MIME DATA phone number: " + pi.phoneNumber);
					} else {
						log(TAG, "[ADD RAW ] " + pi.phoneNumber + " custom MIME RAW CONTACT exist");
						log(TAG, "[ADD DATA] " + pi.phoneNumber + " custom MIME DATA phone number exist");
					}

					cur.close();
					cur = null;
				}
			}

			try {
				// A failed batch is only logged, and the loop continues with the next phone.
				if (ops.size() > 0) {
					log(TAG, "[ADD SQL ] " + pi.phoneNumber + " ADD contact batch applied");
					cr.applyBatch(ContactsContract.AUTHORITY, ops);
				}
			} catch (Exception e) {
				log(TAG, "[ADD SQL ] " + pi.phoneNumber + " ADD contact batch exception " + e);
			}
		}
	}

	/**
	 * Find and remove MIME data not exist from local contact
	 */
	private Set<Long> removeMimeData(ContentResolver cr) {
		String contactId = null;
		Cursor cur = null;
		Cursor phoneCur = null;

		Set<Long> deleteRawId = null;
		Set<Long> deleteMimeId = null;

		int idIdx;
		int ciIdx;
		int pnIdx;
		int riIdx;

		// Scans every custom MIME row and checks whether its aggregate contact still has a phone
		// row with the same number.
		cur = cr.query(
				Data.CONTENT_URI,
				DELETE_CONTACT_MIME_PROJECTION,
				DELETE_CONTACT_MIME_SELECTION,
				null,
				null
		);

		if (cur != null) {
			deleteRawId = new HashSet<Long>(cur.getCount());
			deleteMimeId = new HashSet<Long>(cur.getCount());

			idIdx = cur.getColumnIndex(Data._ID);
			ciIdx = cur.getColumnIndex(Data.CONTACT_ID);
			pnIdx = cur.getColumnIndex(Data.DATA1);
			riIdx = cur.getColumnIndex(Data.RAW_CONTACT_ID);

			while(cur.moveToNext()) {
				long id = cur.getLong(idIdx);
				// The contact id is read as a string because it goes straight into the selection
				// arguments.
				contactId = cur.getString(ciIdx);
				String data1 = cur.getString(pnIdx);

				log(TAG, "[DUMP    ] " + data1 + "; CONTACT_ID: " + contactId + "; _ID: " + id);

				phoneCur = cr.query(
						Phone.CONTENT_URI,
						DELETE_PHONE_PROJECTION,
						DELETE_PHONE_SELECTION,
						new String[] { contactId, data1 },
						EXIST_LIMIT_SORT_OPTIMIZATION
				);

				if (phoneCur != null) {
					// local phone number no longer exist
					if (phoneCur.getCount() == 0) {
						log(TAG, "[DEL DATA] " + data1 + " MIME DATA phone number no longer exist in contact, delete");
						// The raw contact is only a candidate for deletion; removeMimeRawContact
						// deletes it later if no custom rows remain on it.
						deleteMimeId.add(id);
						// hold raw contact id, will check later
						deleteRawId.add(cur.getLong(riIdx));
					}

					phoneCur.close();
					phoneCur = null;
				}
			}

			if (cur != null) {
				cur.close();
				cur = null;
			}

			// The ids are joined into one IN list seeded with -1, so no leading comma is needed;
			// ids 12 and 40 give _ID IN (-1, 12, 40), in set order.
			if (deleteMimeId.size() > 0) {
				// write SQL delete statement
				StringBuilder sb = new StringBuilder();
				// The MIMETYPE guard keeps the delete from touching rows of any other type that
				// share these ids.
				sb.append(Data.MIMETYPE).append("=").append("'").append(CUSTOM_MIME).append("'").append(" AND ")
						.append(Data._ID).append(" IN (-1");
				for (long i : deleteMimeId) {
					sb.append(", " + i);
				}
				sb.append(")");

				// The sync-adapter flag tells the contacts provider that the change comes from
				// this account's own sync.
				cr.delete(
						Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
						sb.toString(),
						null
				);

				log(TAG, "[DEL SQL ] DELETE contact batch applied: " + sb.toString());
			}
		}

		// Null only when the scan query returned no cursor; removeMimeRawContact accepts both null
		// and an empty set.
		return deleteRawId;
	}

	/**
	 * Remove orphan RAW CONTACT
	 */
	private void removeMimeRawContact(ContentResolver cr, Set<Long> deleteRawId) {
		// With no candidates, no queries or delete are issued.
		if (deleteRawId == null || deleteRawId.size() == 0) {
			return;
		}

		Cursor cur = null;
		Set<Long> toDeleteId = new HashSet<Long>(deleteRawId.size());

		for (long rcId : deleteRawId) {
			log(TAG, "[DUMP   ] " + rcId + " RAW CONTACT");

			// raw contact no longer holds any custom MIME data, delete
			cur = cr.query(
					Data.CONTENT_URI,
					DELETE_RAW_CONTACT_PROJECTION,
					DELETE_RAW_CONTACT_SELECTION,
					new String[] { String.valueOf(rcId) },
					EXIST_LIMIT_SORT_OPTIMIZATION
			);

			if (cur != null) {
				// A candidate is deleted only if no custom row remains on it, so a raw contact
				// that still holds another number survives.
				if (cur.getCount() == 0) {
					log(TAG, "[DEL RAW ] " + rcId + " RAW CONTACT no longer associate with any custom MIME DATA, delete");
					toDeleteId.add(rcId);
				}

				cur.close();
				cur = null;
			}
		}

		// write SQL delete statement
		if (toDeleteId.size() > 0) {
			StringBuilder sb = new StringBuilder();
			// Uses the same -1-seeded IN list; deleting through RawContacts with the sync-adapter
			// flag removes the raw contact outright rather than only marking it deleted.
			sb.append(RawContacts._ID).append(" IN (-1");
			for (long i : toDeleteId) {
				sb.append(", " + i);
			}
			sb.append(")");

			cr.delete(
					RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
					sb.toString(),
					null
			);

			log(TAG, "[DEL SQL ] DELETE RAW CONTACT batch applied: " + sb.toString());
		}
	}

	/**
	 * Empty body, so every message built in this class is discarded.
	 */
	private void log(String tag, String msg) {
	}

	/**
	 * One phone row of the local contacts; as an inner class, each instance holds a reference to
	 * its adapter.
	 */
	public class Contact {
		public String displayName;
		public String phoneNumber;
		public long contactId = 0l;
		public long rawContactId = 0l;

		public Contact() { }
	}
}
