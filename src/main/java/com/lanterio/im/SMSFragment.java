/*
 * Shows one SMS conversation as a chat list, read from the SMS history content provider and
 * filtered by the chat id passed in the fragment arguments. Rows come back ordered by time and are
 * drawn by a cursor adapter as incoming or outgoing bubbles. A bubble's time label is hidden when
 * it follows a message of the same direction within one minute. A date header appears when the day
 * changes. When the activity's tab at position 1 is selected, unread incoming rows are marked read
 * by a background task. A long press on a bubble offers copying the text or deleting the row.
 */
package com.lanterio.im;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.lanterio.WaviUtils;

import hk.belremex.dialer.R;
import hk.belremex.dialer.service.data.SmsHistoryProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SMSFragment extends Fragment
{
	/**
	 * Overwritten with the phone number of each row as it is bound, so it holds the number of the
	 * last row the list drew.
	 */
	public String phoneNumber = null;

	private ListView smsList;
	private String chatId;
	private LayoutInflater mInflater;
	public ChatHistoryAdapter chatHistoryAdapter;

	private Handler handler = new Handler();

	/**
	 * Used with CHAT_PROJECTION and the chat id as the only selection argument, so the query
	 * returns just this conversation's rows.
	 */
	private static final String CHAT_SELECTION = "chatId=?";
	private static final String[]   CHAT_PROJECTION = new String[] {
			"phone_num",
			"_id",
			"msgId",
			"type",
			"time",
			"message",
			"read",
			"sent",
	};

	/**
	 * Starts true and is never read or changed here.
	 */
	private boolean contactChanged = true;
	private Bitmap bitmapUnknown;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// If the arguments are missing the exception is swallowed, chatId stays null and no
		// adapter is set, leaving the list empty.
		try {
			chatId = getArguments().getString("SMS_ID");
		} catch (Exception e) {}
		mInflater = inflater;

		View view = inflater.inflate(R.layout.combine_chat_fragment, container, false);
		smsList = ((ListView) view.findViewById(R.id.combine_chat_list));
		smsList.setFastScrollEnabled(true);
		smsList.setScrollbarFadingEnabled(false);

		// An adapter is only built when there is a chat id to query with.
		if(!TextUtils.isEmpty(chatId))
		{
			setListAdapter();
		}

		return view;
	}

	@Override
	public void onDestroyView()
	{
		// changeCursor(null) closes the adapter's current cursor, so the query cursor is released
		// together with the view.
		if (chatHistoryAdapter != null) {
			chatHistoryAdapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	private void setListAdapter()
	{
		// Sorts by the "time" column so that each row's previous row is the message sent just
		// before it, which the time and date grouping in getView relies on.
		Cursor c = CombineChatActivity.instance().getContentResolver().query(
				SmsHistoryProvider.CONTENT_URI,
				CHAT_PROJECTION,
				CHAT_SELECTION,
				new String[]{chatId},
				"time"
		);
		// The empty target array means no column is bound automatically; getView fills every row
		// view itself.
		smsList.setAdapter(chatHistoryAdapter = new ChatHistoryAdapter(c, CHAT_PROJECTION, new int[0]));
	}

	/**
	 * Caches a row's child views plus the values of the cursor row it last showed; the bubble
	 * layouts carry it as their tag so the long-press handler knows which message was pressed.
	 */
	private class ViewHolder
	{
		public View incomingLayout;
		public View outgoingLayout;
		public View dateLayout;
		public TextView date;
		public TextView incomingMessage;
		public TextView outgoingMessage;
		public TextView incomingTime;
		public TextView outgoingTime;

		public long _id; // id in SQLDB
		public String msgId; // id in server
		public String type;
		public long time;
		public int read;
		public String message;
	}

	class ChatHistoryAdapter extends SimpleCursorAdapter
	{
		private int smsHistoryIndexID;
		private int smsHistoryIndexMessageId;
		private int smsHistoryIndexMessage;
		private int smsHistoryIndexTime;
		private int smsHistoryIndexType;
		private int smsHistoryIndexRead;
		private int smsHistoryIndexPhoneNumber;
		private SimpleDateFormat dateFormat = new SimpleDateFormat(SMSFragment.this.getResources().getString(R.string.string_sms_chat_date), Locale.getDefault());
		private SimpleDateFormat timeFormat = new SimpleDateFormat(SMSFragment.this.getResources().getString(R.string.string_sms_chat_time), Locale.getDefault());

		/**
		 * Column indexes are looked up once here, so the cursor passed in must include every name
		 * in CHAT_PROJECTION.
		 */
		public ChatHistoryAdapter(Cursor cursor, String[] from, int[] to) {
			super(SMSFragment.this.getActivity(), android.R.layout.simple_list_item_1, cursor, from, to);

			smsHistoryIndexID = cursor.getColumnIndex("_id");
			smsHistoryIndexMessageId = cursor.getColumnIndex("msgId");
			smsHistoryIndexMessage = cursor.getColumnIndex("message");
			smsHistoryIndexTime = cursor.getColumnIndex("time");
			smsHistoryIndexType = cursor.getColumnIndex("type");
			smsHistoryIndexRead = cursor.getColumnIndex("read");
			smsHistoryIndexPhoneNumber = cursor.getColumnIndex("phone_num");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			// A recycled row keeps its holder and long-click listeners; only a newly inflated row
			// needs its views looked up.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.main_sms_chat_item, parent, false);
				vh = new ViewHolder();
				convertView.setTag(vh);
				vh.date = (TextView) convertView.findViewById(R.id.sms_chat_item_date);
				vh.dateLayout = convertView.findViewById(R.id.sms_chat_item_date_layout);
				vh.incomingLayout = convertView.findViewById(R.id.sms_chat_item_incoming_layout);
				vh.incomingMessage = (TextView) convertView.findViewById(R.id.sms_chat_item_incoming_text);
				vh.incomingTime = (TextView) convertView.findViewById(R.id.sms_chat_item_incoming_time);
				vh.outgoingLayout = convertView.findViewById(R.id.sms_chat_item_outgoing_layout);
				vh.outgoingMessage = (TextView) convertView.findViewById(R.id.sms_chat_item_outgoing_text);
				vh.outgoingTime = (TextView) convertView.findViewById(R.id.sms_chat_item_outgoing_time);

				vh.incomingLayout.setOnLongClickListener(copyLongClickListener);
				vh.outgoingLayout.setOnLongClickListener(copyLongClickListener);
			}
			else{
				vh = (ViewHolder)convertView.getTag();
			}

			// The adapter's shared cursor is moved to neighbouring rows during binding, so each
			// lookup first moves it explicitly to the row it needs.
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);

			vh._id = cursor.getLong(smsHistoryIndexID);
			phoneNumber = cursor.getString(smsHistoryIndexPhoneNumber);
			vh.msgId = cursor.getString(smsHistoryIndexMessageId);
			vh.message = cursor.getString(smsHistoryIndexMessage);
			vh.time = cursor.getLong(smsHistoryIndexTime);
			vh.type = cursor.getString(smsHistoryIndexType);
			vh.read = cursor.getInt(smsHistoryIndexRead);

			Calendar messageCalendar = Calendar.getInstance();
			messageCalendar.setTimeInMillis(vh.time);
			// Any type other than "incoming" is drawn as an outgoing bubble.
			if (vh.type.equals("incoming")) {
				vh.incomingLayout.setVisibility(View.VISIBLE);
				vh.outgoingLayout.setVisibility(View.GONE);

				vh.incomingMessage.setText(vh.message);

				vh.incomingLayout.setTag(vh);

				// Rows are only marked read while tab position 1 is selected; the task's selection
				// skips rows that are already read.
				if (CombineChatActivity.instance().tabLayout.getSelectedTabPosition() == 1) {
					if(vh.read != 1) {
						vh.incomingMessage.setTypeface(null, Typeface.NORMAL);
						new SetSMSReadTask().execute(vh._id);
					}
					else {
						vh.incomingMessage.setTypeface(null, Typeface.NORMAL);
					}
				}

				if(position == 0) {
					vh.incomingTime.setVisibility(View.VISIBLE);
					vh.incomingTime.setText(timeFormat.format(messageCalendar.getTime()));
				}
				else {
					// Moves to the previous row to compare direction and time, then moves back,
					// because the current row is still needed afterwards.
					cursor.moveToPosition(position - 1);
					long time = cursor.getLong(smsHistoryIndexTime);
					String type = cursor.getString(smsHistoryIndexType);
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(time);

					// The time is hidden only when the previous row has the same direction and
					// falls within a minute. For example, outgoing messages at 10:00:00 and
					// 10:00:45 differ by 45000 ms, so the second time is hidden; at 10:01:30 the
					// difference is 90000 ms, so it is shown.
					if(TextUtils.equals(vh.type, type)) {
						if(isOneMinute(messageCalendar, c)) {
							vh.incomingTime.setVisibility(View.GONE);
						}
						else {
							vh.incomingTime.setText(timeFormat.format(messageCalendar.getTime()));
							vh.incomingTime.setVisibility(View.VISIBLE);
						}
					}
					else {
						vh.incomingTime.setText(timeFormat.format(messageCalendar.getTime()));
						vh.incomingTime.setVisibility(View.VISIBLE);
					}
					cursor.moveToPosition(position);
				}
			} else {
				vh.incomingLayout.setVisibility(View.GONE);
				vh.outgoingLayout.setVisibility(View.VISIBLE);
				vh.outgoingMessage.setText(vh.message);
				vh.outgoingLayout.setTag(vh);

				if(position == 0) {
					vh.outgoingTime.setVisibility(View.VISIBLE);
					vh.outgoingTime.setText(timeFormat.format(messageCalendar.getTime()));
				}
				else {
					cursor.moveToPosition(position - 1);
					long time = cursor.getLong(smsHistoryIndexTime);
					String type = cursor.getString(smsHistoryIndexType);
					Calendar c = Calendar.getInstance();
					c.setTimeInMillis(time);

					if(TextUtils.equals(vh.type, type)) {
						if(isOneMinute(messageCalendar, c)) {
							vh.outgoingTime.setVisibility(View.GONE);
						}
						else {
							vh.outgoingTime.setText(timeFormat.format(messageCalendar.getTime()));
							vh.outgoingTime.setVisibility(View.VISIBLE);
						}
					}
					else {
						vh.outgoingTime.setText(timeFormat.format(messageCalendar.getTime()));
						vh.outgoingTime.setVisibility(View.VISIBLE);
					}
					cursor.moveToPosition(position);
				}
			}

			// A row with no server message id gets an asterisk in front of the text of its
			// outgoing time label.
			if(vh.msgId == null) {
				vh.outgoingTime.setText("*" + vh.outgoingTime.getText());
			}

			// The first row always gets a date header; later rows get one only when their calendar
			// day differs from the previous row's.
			if(position == 0) {
				vh.date.setText(timestampToHumanDate(messageCalendar));
				vh.dateLayout.setVisibility(View.VISIBLE);
			}
			else {
				cursor.moveToPosition(position - 1);
				long time = cursor.getLong(smsHistoryIndexTime);
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(time);
				if (isSameDay(messageCalendar, c)) {
					vh.dateLayout.setVisibility(View.GONE);
				}
				else {
					vh.date.setText(timestampToHumanDate(messageCalendar));
					vh.dateLayout.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		/**
		 * Returns the "today" or "yesterday" string when they apply; any other day is formatted
		 * with the date pattern from resources.
		 */
		private String timestampToHumanDate(Calendar calendar) {
			if (isToday(calendar))
			{
				return getString(R.string.string_history_today);
			}

			if (isYesterday(calendar))
			{
				return getString(R.string.string_history_yesterday);
			}

			return dateFormat.format(calendar.getTime());
		}

		private boolean isToday(Calendar calendar) {
			Calendar c = Calendar.getInstance();
			return isSameDay(calendar, c);
		}

		private boolean isYesterday(Calendar calendar) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -1);
			return isSameDay(calendar, c);
		}

		private boolean isSameDay(Calendar day1, Calendar day2) {
			// Compares era, year and day of year in the default calendar and time zone, so two
			// messages on either side of local midnight count as different days.
			return day1 != null && day2 != null && day1.get(Calendar.ERA) == day2.get(Calendar.ERA) &&
					day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
					day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);

		}

		private boolean isOneMinute(Calendar day1, Calendar day2) {
			// Compares against the previous row only, and since rows are ordered by time the
			// difference is not negative. A run of messages each 50 seconds apart therefore hides
			// every time label after the first.
			return day1 != null && day2 != null && day1.getTimeInMillis() - day2.getTimeInMillis() <= 60000;
		}
	}

	private class SetSMSReadTask extends AsyncTask<Long, Void, Void>
	{

		@Override
		protected Void doInBackground(Long... params)
		{

			// The "read=0" selection used below means a row that is already read is not matched,
			// so the update changes zero rows for it.
			int readValue = 1;

			ContentValues values = new ContentValues();
			values.put("read", readValue);

			// Builds the single-row URI by appending the row's _id to the provider's base URI.
			String url = SmsHistoryProvider.CONTENT_URI + "/" + params[0];
			CombineChatActivity.instance().getContentResolver().update(Uri.parse(url), values, "read=0", null);

			return null;
		}
	}

	private View.OnLongClickListener copyLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			// The tag is the ViewHolder set on the bubble in getView, so it describes the message
			// this bubble last displayed.
			final ViewHolder vh = (ViewHolder) v.getTag();

			String[] options = new String[]{getString(R.string.string_sms_copy), getString(R.string.string_sms_delete)};
			AlertDialog.Builder builder = new AlertDialog.Builder(SMSFragment.this.getActivity());
			builder.setSingleChoiceItems(options, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface d, int id) {
					// The option index matches the options array: 0 copies the message text, 1
					// deletes the row by its _id.
					switch (id) {
						case 0:
							// The toast is only shown when the copy helper reports success.
							if (WaviUtils.copyToClipboard(SMSFragment.this.getActivity(), vh.message)) {
								Toast.makeText(SMSFragment.this.getActivity(), R.string.string_sms_copy_to_clipboard, Toast.LENGTH_SHORT).show();
							}
							break;
						case 1:
							CombineChatActivity.instance().getContentResolver().delete(Uri.withAppendedPath(SmsHistoryProvider.CONTENT_URI, String.valueOf(vh._id)), null, null);
							break;
					}
					d.dismiss();
				}
			});
			builder.show();

			// Returning false reports the long click as not consumed.
			return false;
		}
	};
}
