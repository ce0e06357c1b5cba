package hk.belremex.dialer.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.readystatesoftware.viewbadger.BadgeView;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.CombineChatActivity;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.util.IMUtility;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab 1 of the main screen: the conversation list. One row per person (their IM chat and SMS
 * thread together, keyed by the last 8 digits of the number) and one per group, newest first, with
 * the last message and the unread count. A tap opens the conversation in CombineChatActivity.
 */
public class HistoryChatFragment extends Fragment implements AdapterView.OnItemClickListener {

	/** One-to-one chats, one row per JID (any one of its messages) with its unread count in _count (rooms left out). */
	private static final Uri IM_CHATS_GROUP_URI = Uri.parse("content://" + ChatProvider.AUTHORITY + "/" + ChatProvider.TABLE_NAME + "_GROUP");
	private static final String[] NEWEST_PROJECTION = {"message", "date"};
	private static final String[] SMS_PROJECTION = {"phone_num", "time", "message", "read", "type", "chatId"};
	private static final String[] GROUP_PROJECTION = {"jid", "group_name", "last_message_sender", "last_message_time", "last_message_text"};
	private static final String GROUP_UNREAD_SELECTION = "jid=? AND from_me=? AND read=?";

	private LayoutInflater mInflater;
	private ListView historyChatList;
	private ChatListAdapter adapter;
	private final Handler mainHandler = new Handler();

	/** The list is rebuilt whenever an SMS arrives, is sent or is read. */
	private final ContentObserver smsObserver = new ContentObserver(mainHandler) {
		@Override
		public void onChange(boolean selfChange) {
			prepareList();
		}
	};

	/** One conversation row. */
	private static class ChatItem {
		String jid;          // IM JID (a person's or a room's); null for an SMS-only thread
		String number;       // the person's number, or the room's name part
		String smsNumber;    // the SMS thread's phone_num; null when there is none
		String chatId;       // the SMS thread key; null when there is none
		String message;
		String sender;       // in a group, who wrote the last message
		long time;
		int unread;
		boolean smsNewest;   // the SMS thread holds the newest message
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View historyChatView = inflater.inflate(R.layout.fragment_history_chat, container, false);
		historyChatList = (ListView) historyChatView.findViewById(R.id.history_chat_view);
		historyChatList.setEmptyView(historyChatView.findViewById(R.id.history_chat_no_history));
		historyChatList.setOnItemClickListener(this);
		adapter = new ChatListAdapter();
		historyChatList.setAdapter(adapter);
		getActivity().getContentResolver().registerContentObserver(SmsHistoryProvider.CONTENT_URI, true, smsObserver);
		return historyChatView;
	}

	/** Loads the list, and again back from a conversation: what was read there no longer counts as unread. */
	@Override
	public void onResume() {
		super.onResume();
		prepareList();
	}

	@Override
	public void onDestroyView() {
		getActivity().getContentResolver().unregisterContentObserver(smsObserver);
		super.onDestroyView();
	}

	/**
	 * Reloads the list. Callers may be on any thread: the providers are read on a worker thread
	 * and the result is shown on the main thread.
	 */
	public void prepareList() {
		final Context context = getActivity() != null ? getActivity().getApplicationContext() : null;
		if (context == null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					final List<ChatItem> items = loadItems(context);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (adapter != null) {
								adapter.setItems(items);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Opens the conversation with this number on its SMS tab when the list has one, and returns
	 * true; false when there is none, so the caller starts a new one.
	 */
	public boolean enterChat(String rawPhone) {
		if (TextUtils.isEmpty(rawPhone) || adapter == null) {
			return false;
		}
		String key = personKey(rawPhone);
		for (ChatItem item : adapter.items) {
			if (item.jid != null && IMUtility.isGroupChat(item.jid)) {
				continue;
			}
			if (key.equals(personKey(item.number))) {
				openChat(item, 1);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChatItem item = (ChatItem) adapter.getItem(position);
		openChat(item, item.smsNewest ? 1 : 0);
	}

	/**
	 * Results (a call or another chat chosen inside the conversation) go to MainActivityNew, so
	 * the activity starts it.
	 */
	private void openChat(ChatItem item, int entryPosition) {
		if (item.jid != null && IMUtility.isGroupChat(item.jid)) {
			getActivity().startActivityForResult(CombineChatActivity.getActivityIntent(getActivity(), item.jid, null, null, 0),
					MainActivityNew.CHAT_ACTIVITY_REQ_CODE);
			return;
		}
		String smsNumber = item.smsNumber != null ? item.smsNumber : "+" + item.number;
		getActivity().startActivityForResult(CombineChatActivity.getActivityIntent(getActivity(), item.number, smsNumber, item.chatId, entryPosition),
				entryPosition == 1 ? MainActivityNew.SMS_ACTIVITY_REQ_CODE : MainActivityNew.CHAT_ACTIVITY_REQ_CODE);
	}

	/** The SMS thread key of a number: word characters only, at most the last 8. */
	private static String personKey(String number) {
		String digits = number == null ? "" : number.replaceAll("[\\W]|_", "");
		return digits.length() <= 8 ? digits : digits.substring(digits.length() - 8);
	}

	private static List<ChatItem> loadItems(Context context) {
		Map<String, ChatItem> people = new LinkedHashMap<>();
		List<ChatItem> items = new ArrayList<>();

		Cursor cursor = context.getContentResolver().query(IM_CHATS_GROUP_URI, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChatItem item = new ChatItem();
				item.jid = cursor.getString(cursor.getColumnIndex("jid"));
				item.number = IMUtility.getPhoneNumberFromJID(item.jid);
				item.unread = cursor.getInt(cursor.getColumnIndex("_count"));
				// the row shows the chat's newest message, and its time places the chat in the list
				Cursor newest = context.getContentResolver().query(ChatProvider.CONTENT_URI, NEWEST_PROJECTION, "jid=?",
						new String[]{item.jid}, "date DESC, _id DESC");
				if (newest != null) {
					if (newest.moveToFirst()) {
						item.message = newest.getString(0);
						item.time = newest.getLong(1);
					}
					newest.close();
				}
				people.put(personKey(item.number), item);
			}
			cursor.close();
		}

		cursor = context.getContentResolver().query(SmsHistoryProvider.CONTENT_URI, SMS_PROJECTION, null, null, "time DESC");
		if (cursor != null) {
			Map<String, ChatItem> threads = new LinkedHashMap<>();
			while (cursor.moveToNext()) {
				String chatId = cursor.getString(5);
				ChatItem thread = threads.get(chatId);
				if (thread == null) {
					// rows come newest first: the first one of a thread is its last message
					thread = new ChatItem();
					thread.chatId = chatId;
					thread.smsNumber = cursor.getString(0);
					thread.time = cursor.getLong(1);
					thread.message = cursor.getString(2);
					threads.put(chatId, thread);
				}
				if (cursor.getInt(3) == 0 && "incoming".equals(cursor.getString(4))) {
					thread.unread++;
				}
			}
			cursor.close();
			for (ChatItem thread : threads.values()) {
				String key = personKey(thread.smsNumber);
				ChatItem item = people.get(key);
				if (item == null) {
					thread.number = thread.smsNumber.replace("+", "");
					thread.smsNewest = true;
					people.put(key, thread);
				} else {
					item.smsNumber = thread.smsNumber;
					item.chatId = thread.chatId;
					item.unread += thread.unread;
					if (thread.time > item.time) {
						item.time = thread.time;
						item.message = thread.message;
						item.smsNewest = true;
					}
				}
			}
		}
		items.addAll(people.values());

		cursor = context.getContentResolver().query(GroupProvider.CONTENT_URI, GROUP_PROJECTION, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ChatItem item = new ChatItem();
				item.jid = cursor.getString(0);
				item.number = IMUtility.getPhoneOrRoomFromJid(item.jid);
				item.sender = cursor.getString(2);
				item.time = cursor.getLong(3);
				item.message = cursor.getString(4);
				Cursor unread = context.getContentResolver().query(ChatProvider.CONTENT_URI, new String[]{"_id"}, GROUP_UNREAD_SELECTION,
						new String[]{item.jid, String.valueOf(ChatProvider.ChatConstants.INCOMING), String.valueOf(ChatProvider.ChatConstants.DS_NEW)}, null);
				if (unread != null) {
					item.unread = unread.getCount();
					unread.close();
				}
				items.add(item);
			}
			cursor.close();
		}

		Collections.sort(items, new Comparator<ChatItem>() {
			@Override
			public int compare(ChatItem a, ChatItem b) {
				return Long.compare(b.time, a.time);
			}
		});
		return items;
	}

	private static class ViewHolder {
		TextView name;
		TextView message;
		TextView time;
		BadgeView badgeView;
	}

	private class ChatListAdapter extends BaseAdapter {
		private List<ChatItem> items = new ArrayList<>();

		void setItems(List<ChatItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;
			if (row == null) {
				row = mInflater.inflate(R.layout.fragment_history_chat_item, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) row.findViewById(R.id.history_chat_name);
				holder.message = (TextView) row.findViewById(R.id.history_chat_message);
				holder.time = (TextView) row.findViewById(R.id.history_chat_time);
				holder.badgeView = new BadgeView(getActivity(), row.findViewById(R.id.history_chat_badgeview));
				holder.badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
				row.setTag(holder);
			}
			holder = (ViewHolder) row.getTag();
			ChatItem item = items.get(position);

			String name;
			if (item.jid != null && IMUtility.isGroupChat(item.jid)) {
				name = ContactUtility.getNameViaRoom(getActivity().getContentResolver(), item.jid, item.number);
			} else {
				name = ContactUtility.getNameViaPhone(getActivity().getContentResolver(), item.smsNumber != null ? item.smsNumber : item.number);
				if (TextUtils.isEmpty(name)) {
					name = ContactUtility.getNameViaProfile(getActivity().getContentResolver(), item.number);
				}
			}
			holder.name.setText(TextUtils.isEmpty(name) ? item.number : name);

			String message = item.message == null ? "" : item.message;
			// a media or event message shows only its marker, e.g. "[image]"; a group's new name or picture as the chat says it
			if (message.startsWith("[") && message.indexOf(']') > 0 && message.endsWith(message.substring(0, message.indexOf(']') + 1))) {
				message = message.substring(0, message.indexOf(']') + 1);
			}
			if (message.equals(IMUtility.GROUP_CHANGE_NAME_PREFIX_SUFFIX)) {
				message = getString(R.string.string_history_chat_group_change_title);
			} else if (message.equals(IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX)) {
				message = getString(R.string.string_history_chat_group_change_image);
			}
			holder.message.setText(TextUtils.isEmpty(item.sender) ? message : item.sender + ": " + message);
			holder.time.setText(item.time > 0 ? DateUtils.formatSameDayTime(item.time, System.currentTimeMillis(),
					java.text.DateFormat.SHORT, java.text.DateFormat.SHORT) : "");

			if (item.unread > 0) {
				holder.badgeView.setText(String.valueOf(item.unread));
				holder.badgeView.show();
			} else {
				holder.badgeView.hide();
			}
			return row;
		}
	}
}
