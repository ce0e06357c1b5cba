/*
 * Caches contact display names, phone numbers, contact ids and avatar bitmaps looked up from the
 * Android contacts provider, the app's group and roster providers, and profile or group image
 * files under external storage. Each cache pairs a map with a separate lock object. Each lookup
 * method holds its lock object for the whole miss path, so only one provider query per cache kind
 * runs at a time. The inner map monitor is held only briefly, so the matching "Direct" getters can
 * read what is already cached without waiting on a query. A key stored with a null value records a
 * lookup that found nothing, which readers turn into the caller's default.
 */
package com.lanterio.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import androidx.collection.LongSparseArray;

import com.lanterio.LinphoneUtils;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;

import hk.belremex.dialer.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ContactUtility {
	/**
	 * Id that getContactIdViaPhone returns and caches when no contact matches the number.
	 */
	public static final long CONTACT_ID_NOT_EXIST = -2;
	
	/**
	 * Lazily decoded placeholder bitmaps, shared by every caller once the first call has decoded
	 * them.
	 */
	private static Bitmap bitmapUnknown, bitmapGroupUnknown;
	
	/**
	 * Contact id to avatar bitmap; a null value means the id was looked up and has no picture of
	 * its own.
	 */
	private static final LongSparseArray<Bitmap> contactBitmapMap = new LongSparseArray<Bitmap>(100);
	/**
	 * Phone number to avatar bitmap, filled by getBitmapViaPhone and getBitmapViaProfile, with
	 * null for a cached miss.
	 */
	private static final Map<String,Bitmap> phoneBitmapMap = new HashMap<String,Bitmap>();
	/**
	 * Phone number to display name; a null value is a cached "no contact".
	 */
	private static final Map<String,String> numberNameMap = new HashMap<String,String>();
	/**
	 * Room cache keys to group names; misses are stored as "" rather than null.
	 */
	private static final Map<String,String> roomNameMap = new HashMap<String,String>();
	private static final Map<String,Bitmap> roomBitmapMap = new HashMap<String,Bitmap>();
	
	/*
	 * Direct specific
	 */
	private static final Map<String,Bitmap> profileBitmapMap = new HashMap<String,Bitmap>();
	private static final Map<String,String> profileNameMap = new HashMap<String,String>();
	/**
	 * Selects contacts-provider data rows of the app's own profile MIME type for one contact id;
	 * their DATA3 value names the profile image file.
	 */
	private static final String ONNET_SELECTION = ContactsContract.Data.MIMETYPE+"='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND "+Phone.CONTACT_ID+"=?";
    private static final String[] ONNET_PROJECTION = new String[] { Phone.DATA3 };
    private static final String PHONE_SELECTION = Phone.CONTACT_ID;
	
	/**
	 * Contact id to display name, filled both by getNameViaContactId and as a side effect of
	 * getContactIdViaPhone.
	 */
	private static final LongSparseArray<String> contactIDNameMap = new LongSparseArray<String>(100);
	/**
	 * Phone number to contact id, with CONTACT_ID_NOT_EXIST cached for numbers that match no
	 * contact.
	 */
	private static final Map<String,Long> numberContactIDMap = new HashMap<String,Long>();
	private static final Map<Long,String> contactIDNumberMap = new HashMap<Long,String>();
	
	/**
	 * Empty arrays used only as monitors that serialise the slow miss path of each cache; the maps
	 * themselves guard the short reads and writes.
	 */
	private static final Object[] contactBitmapMapLock = {};
	private static final Object[] phoneBitmapMapLock = {};
	private static final Object[] numberNameMapLock = {};
	private static final Object[] roomNameMapLock = {};
	private static final Object[] roomBitmapMapLock = {};
	private static final Object[] profileBitmapMapLock = {};
	private static final Object[] profileNameMapLock = {};
	private static final Object[] contactIDNameMapLock = {};
	private static final Object[] numberContactIDMapLock = {};
	private static final Object[] contactIDNumberMapLock = {};
	
	/**
	 * Maps a Phone.TYPE_* constant to a fixed English label; TYPE_CUSTOM yields aCustom unchanged
	 * and any unlisted type yields "".
	 */
	public static String getPhoneString(int aType, String aCustom){
		switch(aType){
		case Phone.TYPE_HOME:
			return "Home";
		case Phone.TYPE_MOBILE:
			return "Mobile";
		case Phone.TYPE_WORK:
			return "Work";
		case Phone.TYPE_FAX_WORK:
			return "Fax Work";
		case Phone.TYPE_FAX_HOME:
			return "Fax Home";
		case Phone.TYPE_PAGER:
			return "Pager";
		case Phone.TYPE_OTHER:
			return "Other";
		case Phone.TYPE_CALLBACK:
			return "Callback";
		case Phone.TYPE_CAR:
			return "Car";
		case Phone.TYPE_COMPANY_MAIN:
			return "Company_Main";
		case Phone.TYPE_ISDN:
			return "ISDN";
		case Phone.TYPE_MAIN:
			return "Main";
		case Phone.TYPE_OTHER_FAX:
			return "Other Fax";
		case Phone.TYPE_RADIO:
			return "Radio";
		case Phone.TYPE_TELEX:
			return "Telex";
		case Phone.TYPE_TTY_TDD:
			return "TTY TDD";
		case Phone.TYPE_WORK_MOBILE:
			return "Work Mobile";
		case Phone.TYPE_WORK_PAGER:
			return "Work Pager";
		case Phone.TYPE_ASSISTANT:
			return "Assistant";
		case Phone.TYPE_MMS:
			return "MMS";
		case Phone.TYPE_CUSTOM:
			return aCustom;
		default:
			return "";
		}
	}
	
	
	/*
	 * Initial Bitmap
	 */
	public static Bitmap getBitmapUnknown(Resources aResource){
		// Decoded on the first call and reused afterwards; the Resources passed on later calls are
		// ignored.
		if(bitmapUnknown == null)
			bitmapUnknown = BitmapFactory.decodeResource(aResource, R.drawable.contact_unknown);
		return bitmapUnknown;
	}
	
	public static Bitmap getBitmapGroupUnknown(Resources aResource){
		if(bitmapGroupUnknown == null)
			bitmapGroupUnknown = BitmapFactory.decodeResource(aResource, R.drawable.group_default);
		return bitmapGroupUnknown;
	}
	
	
	/*
	 * Single Bitmap,Name
	 */
	private static final String[] CONTACT_NAME_PROJECTION = new String[] { ContactsContract.Contacts._ID , ContactsContract.PhoneLookup.NUMBER, Phone.DISPLAY_NAME };
	
	/**
	 * Drops the contact-id bitmaps, phone bitmaps and number-to-name entries; id-to-name,
	 * number-to-id, room and profile caches are left as they are.
	 */
	public static void clearContactEntry(){
		synchronized (contactBitmapMap) {
			contactBitmapMap.clear();
		}
		synchronized (phoneBitmapMap) {
			phoneBitmapMap.clear();
		}
		synchronized (numberNameMap) {
			numberNameMap.clear();
		}
	}
	
	/**
	 * Like clearContactEntry but keeps cached names, for when only pictures have changed.
	 */
	public static void clearContactPhoneBitmap(){
		synchronized (contactBitmapMap) {
			contactBitmapMap.clear();
		}
		synchronized (phoneBitmapMap) {
			phoneBitmapMap.clear();
		}
	}
	
	/**
	 * Returns null only when the id has never been looked up; a cached miss returns aDefaultBitmap.
	 * Callers can tell the two states apart this way.
	 */
	public static Bitmap getBitmapViaContactIdDirect(long aContactID, Bitmap aDefaultBitmap){
		// Locks only the map, not contactBitmapMapLock, so it returns immediately even while
		// getBitmapViaContactId is querying.
		synchronized (contactBitmapMap) {
			if(contactBitmapMap.indexOfKey(aContactID)>= 0){
				Bitmap bitmap = contactBitmapMap.get(aContactID);
				if(bitmap != null)
					return bitmap;
				else
					return aDefaultBitmap;
			}else
				return null;
		}
	}
	
	/**
	 * Looks the id up in the cache, then in the app's profile image files, then through
	 * LinphoneUtils.openBitmap, caching whichever result it settles on.
	 */
	public static Bitmap getBitmapViaContactId(Context aContext, ContentResolver aContentResolver, long aContactID, Bitmap aDefaultBitmap){
		//find exists
		synchronized (contactBitmapMapLock) {
			synchronized (contactBitmapMap) {
				if(contactBitmapMap.indexOfKey(aContactID)>= 0){
					Bitmap bitmap = contactBitmapMap.get(aContactID);
					if(bitmap != null)
						return bitmap;
					else
						return aDefaultBitmap;
				}
			}
			
			/*
			 * DIRECT-TX specific
			 */
			Cursor c = aContentResolver.query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION, new String[]{String.valueOf(aContactID)}, BaseColumns._ID);
			// Each profile row is tried in provider _ID order, and the first whose image file
			// decodes wins. A missing or undecodable file throws inside resizeImage or the else
			// branch, and the empty catch moves on to the next row.
			if( c != null ){
				if( c.getCount() > 0 ){
					int col = c.getColumnIndex(Phone.DATA3);
					while( c.moveToNext() ){
						String jid = c.getString(col);
						try{
							// A profile hit is cached both by the row's DATA3 value in the profile
							// map and by contact id. The cursor is closed before the early return
							// because the close after the loop is skipped.
							Bitmap bitmap = resizeImage(IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_profile/%s.jpg", jid), 100);
							if( bitmap != null ){
								synchronized (profileBitmapMap) {
									profileBitmapMap.put(jid, bitmap);
								}
								synchronized (contactBitmapMap) {
									contactBitmapMap.put(aContactID, bitmap);
								}
								c.close();
								return bitmap;
							}else
								throw new Exception();
						}catch(Exception e){
						}
					}
				}
				c.close();
			}
			
			// Fallback when no profile image decoded. The default is passed through, so a result
			// identical to it means there was no contact picture.
			Bitmap bitmap = LinphoneUtils.openBitmap(aContentResolver, aContactID, aDefaultBitmap);
			synchronized (contactBitmapMap) {
				// Storing null instead of the default keeps the cache independent of which default
				// a later caller passes. For example, a caller using a different placeholder gets
				// its own default back on a cache hit.
				contactBitmapMap.put(aContactID, bitmap == aDefaultBitmap ? null : bitmap);
			}
			if(bitmap != null)
				return bitmap;
			else
				return aDefaultBitmap;
		}
	}
	
	/**
	 * Returns null when the number has not been looked up yet, and aDefaultBitmap for a cached miss.
	 */
	public static Bitmap getBitmapViaPhoneDirect(String aPhoneNumber, Bitmap aDefaultBitmap){
		synchronized (phoneBitmapMap) {
			if(phoneBitmapMap.containsKey(aPhoneNumber)){
				Bitmap bitmap = phoneBitmapMap.get(aPhoneNumber);
				if(bitmap != null)
					return bitmap;
				else
					return aDefaultBitmap;
			}else
				return null;
		}
	}
	
	public static Bitmap getBitmapViaPhone(Context aContext, ContentResolver aContentResolver, String aPhoneNumber, Bitmap aDefaultBitmap){
		//find exists
		synchronized (phoneBitmapMapLock) {
			synchronized (phoneBitmapMap) {
				if(phoneBitmapMap.containsKey(aPhoneNumber)){
					Bitmap bitmap = phoneBitmapMap.get(aPhoneNumber);
					if(bitmap != null)
						return bitmap;
					else
						return aDefaultBitmap;
				}
			}
			
			// An empty or null number skips the query and falls through to caching a miss.
			if(!TextUtils.isEmpty(aPhoneNumber)){
				// PhoneLookup matches the number against contact phone entries; only the first row
				// in _ID order is used.
				Cursor cursor = aContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)), CONTACT_NAME_PROJECTION, null, null, BaseColumns._ID);
				if(cursor != null){
					try{
						if(cursor.moveToNext()){
							long contactID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
							// Delegates to the contact-id path, which also fills contactBitmapMap
							// for this id.
							Bitmap bitmap = getBitmapViaContactId(aContext, aContentResolver, contactID, aDefaultBitmap);
							synchronized (phoneBitmapMap) {
								// Same null-for-default rule as in getBitmapViaContactId, so the
								// phone cache and the id cache agree on what a miss looks like.
								phoneBitmapMap.put(aPhoneNumber, bitmap == aDefaultBitmap ? null : bitmap);
							}
							
							return bitmap;
						}
					}finally{
						cursor.close();
					}
				}
			}
			
			// Reached for an empty number, a null cursor or no matching contact; null marks the
			// number as looked up with no picture.
			synchronized (phoneBitmapMap) {
				phoneBitmapMap.put(aPhoneNumber, null);
			}
			return aDefaultBitmap;
		}
	}
	
	
	/*
	 * Large Bitmap
	 */
	public static Bitmap getBitmapViaPhoneLarge(Context aContext, ContentResolver aContentResolver, String aPhoneNumber, Bitmap aDefaultBitmap){
		//find exists
		long contactID = -1;
		// Unlike the other bitmap lookups, an empty number returns null here rather than the
		// default, and no cache is read first.
		if(!TextUtils.isEmpty(aPhoneNumber)){
			//continue
		}else
			return null;
		
		Cursor cursor = aContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)), CONTACT_NAME_PROJECTION, null, null, BaseColumns._ID);
		if(cursor != null){
			try{
				// Takes the first matching contact only; the break leaves the loop after one row.
				while(cursor.moveToNext()){
					contactID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
					break;
				}
			}finally{
				cursor.close();
			}
		}
		// -1 here means no contact matched the number, distinct from CONTACT_ID_NOT_EXIST.
		if(contactID == -1)
			return aDefaultBitmap;
		
		/*
		 * DIRECT-TX specific
		 */
		Cursor c = aContentResolver.query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION, new String[]{String.valueOf(contactID)}, BaseColumns._ID);
		// Same profile-row scan as getBitmapViaContactId but decoded near 300 pixels wide. The hit
		// is cached under the phone number in the profile map and under the contact id, so later
		// calls to getBitmapViaContactIdDirect or getBitmapViaContactId for that id return this
		// larger bitmap.
		if( c != null ){
			if( c.getCount() > 0 ){
				int col = c.getColumnIndex(Phone.DATA3);
				while( c.moveToNext() ){
					String jid = c.getString(col);
					try{
						Bitmap bitmap = resizeImage(IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_profile/%s.jpg", jid), 300);
						if( bitmap != null ){
							synchronized (profileBitmapMap) {
								profileBitmapMap.put(aPhoneNumber, bitmap);
							}
							synchronized (contactBitmapMap) {
								contactBitmapMap.put(contactID, bitmap);
							}
							c.close();
							return bitmap;
						}else
							throw new Exception();
					}catch(Exception e){
					}
				}
			}
			c.close();
		}
		
		// The result of openBitmapLarge is not cached, so each call repeats both queries when no
		// profile image exists.
		Bitmap bitmap = LinphoneUtils.openBitmapLarge(aContentResolver, contactID, aDefaultBitmap, 300);
		return bitmap != null ? bitmap : aDefaultBitmap;
	}
	
	
	/*
	 * Name
	 */
	public static long getContactIdViaPhone(ContentResolver aContentResolver, String aPhoneNumber){
		//find exists
		synchronized (numberContactIDMapLock) {
			// A cached CONTACT_ID_NOT_EXIST is returned as is, so a number that matched nothing is
			// not queried again until the map entry goes away.
			synchronized (numberContactIDMap) {
				if( numberContactIDMap.containsKey(aPhoneNumber) )
					return numberContactIDMap.get(aPhoneNumber);
			}
			// Stays CONTACT_ID_NOT_EXIST for an empty number, a null cursor or zero rows; despite
			// its name, phoneNumber receives the display name.
			long contactID = CONTACT_ID_NOT_EXIST;
			String phoneNumber = null;
			if(!TextUtils.isEmpty(aPhoneNumber)){
				Cursor cursor = aContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)), CONTACT_ID_AND_NAME_PROJECTION, null, null, null);
				if(cursor != null){
					// Every row is read and the last one wins, so with several matching contacts
					// the highest-positioned row decides the id and name.
					while(cursor.moveToNext()){
						contactID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
						phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					}
					cursor.close();
				}
			}
			
			synchronized (numberContactIDMap) {
				numberContactIDMap.put(aPhoneNumber, contactID);
			}
			// Also primes the id-to-name cache, including an entry for CONTACT_ID_NOT_EXIST with a
			// null name.
			synchronized (contactIDNameMap) {
				contactIDNameMap.put(contactID, phoneNumber);
			}
			return contactID;
		}
	}
	
	private static final String[] CONTACT_ID_AND_NAME_PROJECTION = new String[] { BaseColumns._ID, Phone.DISPLAY_NAME };
	
	private static final String[] PHONE_PROJECTION = new String[] { Phone.CONTACT_ID, Phone.NUMBER };
	
	public static String getPhoneViaContactId(ContentResolver aContentResolver, long aContactID){
		//find exists
		synchronized (contactIDNumberMapLock) {
			synchronized (contactIDNumberMap) {
				if( contactIDNumberMap.containsKey(aContactID) )
					return contactIDNumberMap.get(aContactID);
			}

			String phoneNumber = null;
			// The id is concatenated into the selection rather than bound; as a long it can only
			// contain digits and an optional minus sign.
			Cursor cursor = aContentResolver.query(Phone.CONTENT_URI, PHONE_PROJECTION, Phone.CONTACT_ID+" ="+String.valueOf(aContactID), null, null);
			if(cursor != null){
				int numberIndex = cursor.getColumnIndex(Phone.NUMBER);
				// Rows with a null number are skipped, and the last non-null number is the one
				// cached and returned.
				while(cursor.moveToNext()){
					String number = cursor.getString(numberIndex);
					if( number == null )
						continue;
					// Drops every run of characters other than digits and '+', and every '+' that
					// is not the first character. For example, "+1 (555) 123-4567" becomes
					// "+15551234567" and "00+852 1234" becomes "008521234".
					phoneNumber = number.replaceAll("(?<!^)\\+|[^\\d+]+", "");
				}
				cursor.close();
			}
			synchronized (contactIDNumberMap) {
				contactIDNumberMap.put(aContactID, phoneNumber);
			}
			return phoneNumber;
		}
	}
	
	/**
	 * Reads only what getPhoneViaContactId cached. Both null and a cached null mean "no number",
	 * so callers cannot tell an unknown id from one without a number.
	 */
	public static String getPhoneViaContactIdDirect(long aContactID){
		synchronized (contactIDNumberMap) {
			synchronized (contactIDNumberMap) {
				if( contactIDNumberMap.containsKey(aContactID) )
					return contactIDNumberMap.get(aContactID);
			}
			return null;
		}
	}
	
	public static String getNameViaContactId(ContentResolver aContentResolver, long aContactID){
		// Negative ids, including CONTACT_ID_NOT_EXIST, return null without touching the cache or
		// provider.
		if(aContactID < 0)
			return null;

		synchronized (contactIDNameMapLock) {
			synchronized (contactIDNameMap) {
				if(contactIDNameMap.indexOfKey(aContactID)>= 0)
					return contactIDNameMap.get(aContactID);
			}

			String phoneNumber = null;
			// Reads the display name from the phone rows of that contact; the last row's name is
			// kept, and a contact with no phone rows caches null.
			Cursor cursor = aContentResolver.query(Phone.CONTENT_URI, CONTACT_NAME_PROJECTION, Phone.CONTACT_ID+"=?", new String[]{String.valueOf(aContactID)}, null);
			if(cursor != null){
				while(cursor.moveToNext()){
					phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				}
				cursor.close();
			}
			synchronized (contactIDNameMap) {
				contactIDNameMap.put(aContactID, phoneNumber);
			}
			return phoneNumber;
		}
	}
	
	/**
	 * Returns null both for a number never looked up and for one cached as having no name.
	 */
	public static String getNameViaPhoneDirect(String aPhoneNumber){
		synchronized (numberNameMap) {
			if(numberNameMap.containsKey(aPhoneNumber))
				return numberNameMap.get(aPhoneNumber);
			else
				return null;
		}
	}
	
	public static String getNameViaPhone(ContentResolver aContentResolver, String aPhoneNumber){
		//find exists
		synchronized (numberNameMapLock) {
			// A cached null short-circuits the query, so new contacts for a known-missing number
			// show up only after clearContactEntry.
			synchronized (numberNameMap) {
				if(numberNameMap.containsKey(aPhoneNumber))
					return numberNameMap.get(aPhoneNumber);
			}

			// Holds the display name; it stays null for an empty number or no match, and the last
			// matching row wins.
			String phoneNumber = null;
			if(!TextUtils.isEmpty(aPhoneNumber)){
				Cursor cursor = aContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)), CONTACT_NAME_PROJECTION, null, null, BaseColumns._ID);
				if(cursor != null){
					while(cursor.moveToNext()){
						phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
					}
					cursor.close();
				}
			}

			synchronized (numberNameMap) {
				numberNameMap.put(aPhoneNumber, phoneNumber);
			}
			return phoneNumber;
		}
	}
	
	public static String getNameViaRoom(ContentResolver aContentResolver, String aJid, String aRoom){
		//find exists
		synchronized (roomNameMapLock) {
			synchronized (roomNameMap) {
				if(roomNameMap.containsKey(aRoom))
					return roomNameMap.get(aRoom);
			}

			// "" rather than null, so a room with no group row is cached as a hit and never
			// queried again until removed.
			String roomName = "";
			// The cache key is aRoom but the query filters on aJid; callers must pass a consistent
			// pair for the cache to stay meaningful.
			Cursor cursor = aContentResolver.query(GroupProvider.CONTENT_URI, new String[]{"group_name"}, "jid=?", new String[]{aJid}, null);
			if(cursor != null){
				if(cursor.moveToFirst())
					roomName = cursor.getString(cursor.getColumnIndex("group_name"));
				cursor.close();
			}
			
			synchronized (roomNameMap) {
				roomNameMap.put(aRoom, roomName);
			}
			return roomName;
		}
	}
	
	/**
	 * Removes one room so the next getNameViaRoom queries the group provider again.
	 */
	public static void removeRoomNameMap(String aKey){
		synchronized (roomNameMap) {
			roomNameMap.remove(aKey);
		}
	}
	
	public static void clearRoomNameMap(){
		synchronized (roomNameMap) {
			roomNameMap.clear();
		}
	}
	
	
	/*
	 * Room Bitmap
	 */
	public static Bitmap getBitmapViaRoomDirect(String aRoom, Bitmap aDefaultBitmap){
		// Unlike getBitmapViaRoom, a cached null is turned into the default here; an uncached room
		// returns null.
		synchronized (roomBitmapMap) {
			if(roomBitmapMap.containsKey(aRoom)){
				Bitmap bitmap = roomBitmapMap.get(aRoom);
				if(bitmap != null)
					return bitmap;
				else
					return aDefaultBitmap;
			}else
				return null;
		}
	}
	
	/**
	 * Reads the group image file named after the room at about 100 pixels wide. The result, or
	 * aDefaultBitmap when decoding fails, is cached as is.
	 */
	public static Bitmap getBitmapViaRoom(Context aContext, String aRoom, Bitmap aDefaultBitmap){
		//find exists
		synchronized (roomBitmapMapLock) {
			synchronized (roomBitmapMap) {
				// Returned without the default substitution the other getters make, because misses
				// here store the default bitmap itself rather than null.
				if(roomBitmapMap.containsKey(aRoom))
					return roomBitmapMap.get(aRoom);
			}
			
			try{
				Bitmap roomBitmap = resizeImage(IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_group/%s.jpg", aRoom), 100);
				if( roomBitmap == null )
					roomBitmap = aDefaultBitmap;
				
				synchronized (roomBitmapMap) {
					roomBitmapMap.put(aRoom, roomBitmap);
				}
				return roomBitmap;
			}catch(Exception e){
				// A missing file throws from resizeImage and lands here, caching the default for
				// this room.
				synchronized (roomBitmapMap) {
					roomBitmapMap.put(aRoom, aDefaultBitmap);
				}
				return aDefaultBitmap;
			}
		}
	}
	
	public static void removeRoomBitmapMap(String aKey){
		synchronized (roomBitmapMap) {
			roomBitmapMap.remove(aKey);
		}
	}
	
	public static void clearRoomBitmapMap(){
		synchronized (roomBitmapMap) {
			roomBitmapMap.clear();
		}
	}
	
	
	/*
	 * Direct specific
	 */
	public static Bitmap getBitmapViaProfileDirect(String aPhoneNumber, Bitmap aDefaultBitmap){
		// Same null or default convention as getBitmapViaPhoneDirect, applied to the profile map.
		synchronized (profileBitmapMap) {
			if(profileBitmapMap.containsKey(aPhoneNumber)){
				Bitmap bitmap = profileBitmapMap.get(aPhoneNumber);
				if(bitmap != null)
					return bitmap;
				else
					return aDefaultBitmap;
			}else
				return null;
		}
	}
	
	/**
	 * Tries, in order, a profile image file named after the number itself, an existing
	 * phone-bitmap cache entry, and a phone lookup through getBitmapViaContactId. It records the
	 * outcome in the profile map, and also in the phone map when a query was made.
	 */
	public static Bitmap getBitmapViaProfile(Context aContext, ContentResolver aContentResolver, String aPhoneNumber, Bitmap aDefaultBitmap){
		//find exists
		synchronized (profileBitmapMapLock) {
			synchronized (profileBitmapMap) {
				if(profileBitmapMap.containsKey(aPhoneNumber)){
					Bitmap bitmap = profileBitmapMap.get(aPhoneNumber);
					if(bitmap != null)
						return bitmap;
					else
						return aDefaultBitmap;
				}
			}
			
			// A null decode is turned into an exception so that both failure kinds take the same
			// fallback path in the catch.
			try{
				Bitmap profileBitmap = resizeImage(IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_profile/%s.jpg", aPhoneNumber), 100);
				if( profileBitmap == null )
					throw new Exception();
				
				synchronized (profileBitmapMap) {
					profileBitmapMap.put(aPhoneNumber, profileBitmap);
				}
				return profileBitmap;
			}catch(Exception e){
				// Reuses a phone-cache entry, including a cached null miss, without any provider
				// query, copying it into the profile cache.
				synchronized (phoneBitmapMap) {
					if(phoneBitmapMap.containsKey(aPhoneNumber)){
						Bitmap bitmap = phoneBitmapMap.get(aPhoneNumber);
						synchronized (profileBitmapMap) {
							profileBitmapMap.put(aPhoneNumber, bitmap);
						}
						if(bitmap != null)
							return bitmap;
						else
							return aDefaultBitmap;
					}
				}
				
				// Mirrors getBitmapViaPhone, but also writes the profile cache with the same
				// null-for-default rule.
				if(!TextUtils.isEmpty(aPhoneNumber)){
					Cursor cursor = aContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)), CONTACT_NAME_PROJECTION, null, null, BaseColumns._ID);
					if(cursor != null){
						try{
							if(cursor.moveToNext()){
								long contactID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
								Bitmap bitmap = getBitmapViaContactId(aContext, aContentResolver, contactID, aDefaultBitmap);
								synchronized (phoneBitmapMap) {
									phoneBitmapMap.put(aPhoneNumber, bitmap == aDefaultBitmap ? null : bitmap);
								}
								synchronized (profileBitmapMap) {
									profileBitmapMap.put(aPhoneNumber, (bitmap != aDefaultBitmap ? bitmap : null));
								}
								
								return bitmap;
							}
						}finally{
							cursor.close();
						}
					}
				}
				
				// No contact matched, so both caches record a miss for this number.
				synchronized (phoneBitmapMap) {
					phoneBitmapMap.put(aPhoneNumber, null);
				}
				synchronized (profileBitmapMap) {
					profileBitmapMap.put(aPhoneNumber, null);
				}
				return aDefaultBitmap;
			}
		}
	}
	
	/**
	 * Removes one number so the next getBitmapViaProfile reads the profile file again.
	 */
	public static void removeProfileBitmapMap(String aKey){
		synchronized (profileBitmapMap) {
			profileBitmapMap.remove(aKey);
		}
	}
	
	public static void clearProfileBitmapMap(){
		synchronized (profileBitmapMap) {
			profileBitmapMap.clear();
		}
	}
	
	/**
	 * Looks up the roster alias for the jid derived from the number and caches it by number. A
	 * missing roster row or null cursor is cached as "".
	 */
	public static String getNameViaProfile(ContentResolver aContentResolver, String aPhoneNumber){
		//find exists
		synchronized (profileNameMapLock) {
			synchronized (profileNameMap) {
				if(profileNameMap.containsKey(aPhoneNumber))
					return profileNameMap.get(aPhoneNumber);
			}
			
			String name = "";
			// Only the first row's alias is used, read by column position 0, which is the only
			// projected column.
			Cursor cursor = aContentResolver.query(
					RosterProvider.CONTENT_URI,
					new String[]{"alias"},
					"jid=?",
					new String[] { IMUtility.getJidFromPhoneNumber(aPhoneNumber) },
					null
					);
			if(cursor != null){
				if(cursor.moveToFirst())
					name = cursor.getString(0);
				cursor.close();
			}
			
			synchronized (profileNameMap) {
				profileNameMap.put(aPhoneNumber, name);
			}
			return name;
		}
	}
	
	public static void removeProfileNameMap(String aKey){
		synchronized (profileNameMap) {
			profileNameMap.remove(aKey);
		}
	}
	
	public static void clearProfileNameMap(){
		synchronized (profileNameMap) {
			profileNameMap.clear();
		}
	}
	
	/**
	 * Decodes an image file scaled down by a power of two so its width lands between maxSize and
	 * twice maxSize. It throws when the file is missing or its bounds cannot be read, and callers
	 * treat both cases like a missing image.
	 */
	public static Bitmap resizeImage(String aFileName, int maxSize) throws Exception{
		File temp = new File(aFileName);
		if( !temp.exists() )
			throw new Exception();
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options, without allocating pixel memory.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(aFileName, options);

		int width = options.outWidth;
		int height = options.outHeight;
		int scale = 1;

		// A failed bounds decode leaves outWidth and outHeight at -1.
		if(width == -1 || height == -1)
			throw new Exception();

		// Clamping maxSize to the width makes the loop below a no-op for images already narrower
		// than the target, leaving scale at 1.
		if(maxSize > width)
			maxSize = width;

		// Only the width drives the scale. For example, width 1000 with maxSize 100 halves to 500,
		// 250 and 125 with scale 8, stops because 62 is not above 100, and decodes about 125
		// pixels wide.
		while( (width/2) > maxSize ){
			width = width/2;
			height = height/2;
			scale = scale*2;
		}

		// The second pass decodes real pixels with inSampleSize set to the computed power of two,
		// in ARGB_8888.
		options.inJustDecodeBounds = false;
		options.inDither=false;
		options.inSampleSize=scale;
		options.inScaled=false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inPurgeable = true;

		return BitmapFactory.decodeFile(aFileName, options);
	}
	
	/**
	 * get bitmap uri via profile
	 * @param aContext
	 * @param aContentResolver
	 * @param aPhoneNumber
	 * @param aContactID
	 * @return Bitmap uri
	 */
	public static String getBitmapURIViaProfile(Context aContext, ContentResolver aContentResolver, String aPhoneNumber, long aContactID){
		// Returns a file path or a provider photo URI string rather than a bitmap, and caches
		// nothing. Any exception escaping the branches below is swallowed and ends in the null
		// return.
		try{
			// Without a number, the lookup starts from aContactID: first the profile-row image
			// files, then the contact's photo URI.
			if( TextUtils.isEmpty(aPhoneNumber) ){
				Cursor c = aContentResolver.query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION, new String[]{String.valueOf(aContactID)}, BaseColumns._ID);
				if( c != null ){
					if( c.getCount() > 0 ){
						int col = c.getColumnIndex(Phone.DATA3);
						while( c.moveToNext() ){
							String jid = c.getString(col);
							try{
								String uri = IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_profile/%s.jpg", jid);
								Bitmap bitmap = resizeImage(uri, 100);
								if( bitmap != null ){
									c.close();
									return uri;
								}else
									throw new Exception();
							}catch(Exception e){
							}
						}
					}
					c.close();
				}
				// All columns are requested so the photo URI column is present; the loop returns
				// on its first row, so only that row is read.
				c = aContentResolver.query(ContactsContract.Data.CONTENT_URI, null, Phone.CONTACT_ID+"=?", new String[]{String.valueOf(aContactID)}, BaseColumns._ID);
				if(c != null){
					try{
						if( c.getCount() > 0 ){
							while(c.moveToNext()){
								return c.getString(c.getColumnIndex(Contacts.Photo.PHOTO_URI));
							}
						}
					}finally{
						c.close();
					}
				}
			}else{
				try{
					// With a number, the profile file named after the number is tried first; it
					// counts only if resizeImage can decode it.
					String uri = IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_profile/%s.jpg", aPhoneNumber);
					Bitmap bitmap = resizeImage(uri, 100);
					if( bitmap != null ){
						return uri;
					}else
						throw new Exception();
				}catch(Exception e){
					long contactID = -1;
					// Every contact matching the number is scanned for a decodable profile image
					// before falling back to a photo URI.
					Cursor cursor = aContentResolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(aPhoneNumber)), null, null, null, BaseColumns._ID);
					if(cursor != null){
						try{
							while(cursor.moveToNext()){
								contactID = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
								Cursor c = aContentResolver.query(ContactsContract.Data.CONTENT_URI, ONNET_PROJECTION, ONNET_SELECTION, new String[]{String.valueOf(contactID)}, BaseColumns._ID);
								if( c != null ){
									if( c.getCount() > 0 ){
										int col = c.getColumnIndex(Phone.DATA3);
										while( c.moveToNext() ){
											String jid = c.getString(col);
											try{
												String uri = IMUtility.getExternalStorage(aContext)+String.format("DIRECT-TX_profile/%s.jpg", jid);
												Bitmap bitmap = resizeImage(uri, 100);
												if( bitmap != null ){
													c.close();
													return uri;
												}else
													throw new Exception();
											}catch(Exception ex){
											}
										}
									}
									c.close();
								}
							}

							// No profile image decoded for any match, so the first matching row's
							// photo URI, which may be null, is returned.
							if(cursor.moveToFirst())
								return cursor.getString(cursor.getColumnIndex(Contacts.Photo.PHOTO_URI));
						}finally{
							cursor.close();
						}
					}
				}
			}
		}catch(Exception e){}

		// Reached when nothing matched or every step failed.
		return null;
	}

}
