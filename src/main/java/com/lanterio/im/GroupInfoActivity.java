/*
 * Shows one group chat room's name, picture, creator, creation time and member list, and lets the
 * user delete the room if they created it or leave it otherwise. onCreate reads the room from the
 * intent data, then starts and binds the XMPP service. Once the service connects, this activity
 * registers for its change callbacks and runs refreshInfo. refreshInfo fetches the room on a
 * worker thread and posts the results to the main thread through the shared handler. Delete and
 * leave also run on worker threads, between the loading dialog opening and closing, and then
 * remove the room's local chat and group rows. The destroyedGroup flag, set by refreshInfo,
 * decides how a failed leave is handled.
 */
package com.lanterio.im;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.custom.CustomNormalDialog;
import com.google.gson.Gson;
import com.lanterio.ContactIMActivity;
import com.lanterio.UIUtility;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.data.GroupProvider;
import com.lanterio.im.data.XmppRoomObject;
import com.lanterio.im.service.XMPPService;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.WaviConstant;
import com.lanterio.service.rest.WaviRmiRestSvc;
import com.lanterio.service.rmi.RoomJsonObject;
import com.lanterio.util.ServiceUtil;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import hk.belremex.dialer.R;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;
import org.json.JSONException;

/**
 * Taps on member rows open that contact, view clicks drive delete, leave and picture viewing, and
 * the service's change callbacks refresh the screen.
 */
public class GroupInfoActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, XMPPService.ContactChatListener
{
	/**
	 * Only checked in onActivityResult, where RESULT_OK closes this screen and RESULT_FIRST_USER
	 * is passed on to the caller.
	 */
	private final static int GROUP_PICK_REQ_CODE = 1;
	/**
	 * Used when a member row is tapped; a contact URI coming back under this code is forwarded as
	 * this activity's own result.
	 */
	private final static int CONTACT_REQ_CODE = 2;

	/**
	 * bitmapUnknown is the placeholder for member rows. bitmapGroupUnknown is the room fallback,
	 * and it is compared by reference to decide whether a real room picture exists.
	 */
	private Bitmap bitmapUnknown, bitmapGroupUnknown;
	/**
	 * Created while the activity is constructed on the main thread, so every Runnable posted to it
	 * updates views on the UI thread.
	 */
	private Handler handler = new Handler();
	private EmojiconTextView nameText;
	private TextView ownerText;
	private TextView createdTime;
	private TextView sizeText;
	private TextView exitGroup;
	private View ownerView;
	private View removeGroup;
	private View editGroup;
	private ListView contactListView;
	private DialerAdapter dialerAdapter;
	private ImageView image;
	private XMPPService.XmppService xmppServiceApi;
	private String mJabberID = null;
	/**
	 * Expected to have the form "<ownerNumber>_<millis>", which refreshInfo splits to get the
	 * creator and creation time.
	 */
	private String mRoomName = null;
	private View progress;

	private CustomNormalDialog loadingDialog;
	/**
	 * Starts true, and is set again by onContactChange; onResume only acts on it once the adapter
	 * exists.
	 */
	private boolean contactChanged = true;
	/**
	 * mBound is true only while the service is connected, which guards the listener removal in
	 * onDestroy. mBindCalled makes sure unbindService runs once and only after bindService.
	 */
	private boolean mBound = false;
	private boolean mBindCalled = false;
	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cast holds only because the service returns its own in-process binder.
			XMPPService.XmppBinder binder = (XMPPService.XmppBinder) service;
			xmppServiceApi = binder.getService();
			mBound = true;
			xmppServiceApi.getJID();
			// The listener is registered before the first refresh, so member changes that arrive
			// later trigger refreshInfo again.
			xmppServiceApi.addContactChatListeners(GroupInfoActivity.this);
			refreshInfo();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			mBound = false;
		}
	};

	private Object[] mucLock = new Object[0];
	/**
	 * Set by refreshInfo when the room is found gone or the user is refused. The leave flow reads
	 * it to still clean up locally after a JSONException.
	 */
	private boolean destroyedGroup = false;

	/**
	 * Each call starts a new thread, so the network and provider work stays off the UI thread. The
	 * catches below only record what went wrong. The screen is still filled from the room name and
	 * whatever owners were collected.
	 */
	private void refreshInfo()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// An unauthenticated session shows an error whose OK button closes the screen, and
				// it returns before the progress view appears.
				if (!xmppServiceApi.isAuthenticated())
				{
					openErrorDialog(null, onExitDialogClickListener);
					return;
				}

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progress.setVisibility(View.VISIBLE);
					}
				});

				final String phone = IMUtility.getPhoneOrRoomFromJid(mJabberID);

				final List<String> memberList = new ArrayList<String>(50);
				try
				{
					WaviRmiRestSvc waviSvc = new WaviRmiRestSvc("", WaviConstant.REST_TIMEOUT_MILI);
					// Only the owner list and subject of the returned room are read. The member
					// list is built from the owners alone.
					XmppRoomObject roomObject = waviSvc.invokeGetRoom(GroupInfoActivity.this, mJabberID);
					// collect each owner only once
					for (String ownerJid : roomObject.getOwnerList())
					{
						// For example, if two owner JIDs both map to the number "123", the inner
						// scan finds "123" already present and keeps one entry.
						String owner = IMUtility.getPhoneOrRoomFromJid(ownerJid);
						boolean hasEntry = false;
						for (String user : memberList)
						{
							if (user.equals(owner))
							{
								hasEntry = true;
								break;
							}
						}
						if (!hasEntry)
						{
							memberList.add(owner);
						}
					}

					// members are only listed when the current user is one of them
					if (!memberList.contains(IMUtility.getPhoneOrRoomFromJid(xmppServiceApi.getJID())))
					{
						// After clearing, the size line reads 0 and the list shows its empty view.
						memberList.clear();
					}

					String subject = roomObject.getSubject();
					// A subject that is not valid JSON, or that parses to null, throws here and is
					// caught locally, so the collected members are kept.
					try
					{
						Gson gson = new Gson();
						RoomJsonObject jsonObject = gson.fromJson(subject, RoomJsonObject.class);
						jsonObject.getCreatedDate();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				catch (JSONException e)
				{
					// The room counts as destroyed here, but unlike the XMPP cases below, the
					// stored group status is not changed.
					destroyedGroup = true;
				}
				catch (XMPPException.XMPPErrorException e)
				{
					e.printStackTrace();
					// The error condition is inspected only when an XMPP error is attached.
					// Otherwise the exception is just logged and nothing is marked.
					if (e.getXMPPError() != null)
					{
						XMPPError.Condition conditionError = e.getXMPPError().getCondition();
						if (conditionError == XMPPError.Condition.item_not_found)
						{
							// item_not_found marks the stored group as destroyed.
							destroyedGroup = true;
							ContentValues values = new ContentValues();
							values.put("group_status", GroupProvider.GroupConstants.GROUP_STATUS_DESTROYED);
							getContentResolver().update(GroupProvider.CONTENT_URI, values, "jid=?", new String[] { mJabberID });
						}
						else if (conditionError == XMPPError.Condition.forbidden)
						{
							// forbidden marks the stored group as kicked and, like a destroyed
							// room, sets the flag the leave flow reads.
							destroyedGroup = true;
							ContentValues values = new ContentValues();
							values.put("group_status", GroupProvider.GroupConstants.GROUP_STATUS_KICKED);
							getContentResolver().update(GroupProvider.CONTENT_URI, values, "jid=?", new String[] { mJabberID });
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// The error dialog is only posted, so the code below still runs and fills the
					// screen until the user presses OK and the screen closes.
					openErrorDialog(null, onExitDialogClickListener);
				}

				// Every catch above falls through to here, so the screen is filled even after a
				// failure. memberList may then be empty or hold only the owners read so far.
				final String userFinal = IMUtility.getPhoneOrRoomFromJid(xmppServiceApi.getJID());
				// The display name comes from the local contact data for this room and is
				// URI-decoded before display.
				final String roomFinal = Uri.decode(ContactUtility.getNameViaRoom(getContentResolver(), mJabberID, phone));
				// indexOf finds the first underscore, so mRoomName must contain one. For "123_456"
				// the owner is "123" and createdMillis is "456", and the remainder must parse as a
				// long.
				final String ownerNumber = mRoomName.substring(0, mRoomName.indexOf("_"));
				final String createdMillis = mRoomName.substring(mRoomName.indexOf("_") + 1);
				Date date = new Date(Long.parseLong(createdMillis));
				// The format uses the device's default locale and time zone.
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				final String createdText = format.format(date);

				String ownerName = ContactUtility.getNameViaPhone(getContentResolver(), ownerNumber);
				// The raw number is shown when no contact name is stored for the creator.
				String ownerDisplayName = TextUtils.isEmpty(ownerName) ? ownerNumber : ownerName;
				final String ownerFinal = ownerDisplayName;

				final Bitmap bitmap = ContactUtility.getBitmapViaRoom(getApplicationContext(), mRoomName, bitmapGroupUnknown);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// INVISIBLE rather than GONE keeps the frame's layout space when there is
						// no room picture.
						if (bitmap == bitmapGroupUnknown)
						{
							findViewById(R.id.im_group_info_image_frame).setVisibility(View.INVISIBLE);
						}
						else
						{
							findViewById(R.id.im_group_info_image_frame).setVisibility(View.VISIBLE);
						}
						image.setImageBitmap(bitmap);

						createdTime.setText(createdText);

						nameText.setText(roomFinal);
						nameText.setSelected(true);

						// The count is memberList's size, which holds only the distinct owners, or
						// zero after the clear above.
						sizeText.setText(String.format(getString(R.string.string_group_size_title), "" + memberList.size()));

						ownerText.setText(ownerFinal);
						// The creator sees delete and no leave option; everyone else sees leave.
						// Listeners are swapped along with visibility on every refresh, so only
						// the visible button reacts.
						if (ownerNumber != null && ownerNumber.equals(userFinal))
						{
							ownerView.setVisibility(View.VISIBLE);
							// handle remove group observer
							removeGroup.setOnClickListener(GroupInfoActivity.this);
							removeGroup.setVisibility(View.VISIBLE);

							// handle edit group name
							editGroup.setVisibility(View.VISIBLE);
							exitGroup.setVisibility(View.GONE);
							editGroup.setOnClickListener(GroupInfoActivity.this);
							exitGroup.setOnClickListener(null);
						}
						else
						{
							ownerView.setVisibility(View.VISIBLE);
							// handle remove group observer
							removeGroup.setVisibility(View.GONE);
							removeGroup.setOnClickListener(null);

							// handle edit group name observer
							editGroup.setVisibility(View.VISIBLE);
							exitGroup.setVisibility(View.VISIBLE);
							exitGroup.setText(R.string.string_history_group_info_exit);

							editGroup.setOnClickListener(null);
							exitGroup.setOnClickListener(GroupInfoActivity.this);
						}

						// The first refresh creates the adapter; later refreshes swap in the new
						// list and notify it.
						if (dialerAdapter == null)
						{
							dialerAdapter = new DialerAdapter(GroupInfoActivity.this, 0, 0, memberList);
							contactListView.setAdapter(dialerAdapter);
						}
						else
						{
							dialerAdapter.changeItem(memberList);
						}

						progress.setVisibility(View.GONE);
					}
				});
			}
		}.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			// Data containing "@" is taken as a full room JID; anything else is taken as a room
			// name. Any exception, such as missing data, leaves the fields null and falls through
			// to the finish check.
			String dataString = getIntent().getDataString();
			if (dataString.contains("@"))
			{
				mJabberID = dataString;
				mRoomName = IMUtility.getPhoneOrRoomFromJid(dataString);
			}
			else
			{
				mRoomName = dataString;
				mJabberID = IMUtility.getConferenceJidFromRoomNumber(dataString);
			}
		}
		catch (Exception e)
		{
		}

		if (TextUtils.isEmpty(mJabberID) || TextUtils.isEmpty(mRoomName))
		{
			finish();
			return;
		}

		bitmapUnknown = ContactUtility.getBitmapUnknown(this.getResources());
		bitmapGroupUnknown = ContactUtility.getBitmapGroupUnknown(this.getResources());
		setContentView(R.layout.im_activity_group_info);

		progress = findViewById(R.id.im_group_info_progress);
		nameText = (EmojiconTextView) findViewById(R.id.im_group_info_name);

		image = (ImageView) findViewById(R.id.im_group_info_image);
		image.setOnClickListener(this);

		ownerView = findViewById(R.id.im_group_info_owner_layout);
		removeGroup = findViewById(R.id.im_group_info_delete);
		editGroup = findViewById(R.id.im_group_info_modify);
		ownerText = (TextView) findViewById(R.id.im_group_info_creator);
		exitGroup = (TextView) findViewById(R.id.im_group_info_exit);
		sizeText = (TextView) findViewById(R.id.im_group_info_size);
		createdTime = (TextView) findViewById(R.id.im_group_info_created_time);
		findViewById(R.id.group_info_back_btt).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View backButton) {
				finish();
			}
		});
		contactListView = (ListView) findViewById(R.id.im_group_info_list_view);
		contactListView.setOnItemClickListener(this);
		contactListView.setEmptyView(findViewById(R.id.im_group_info_no_contact));

		Intent xmppServiceIntent = new Intent(this, XMPPService.class);
		// On API 26 and higher the service is started through the foreground-start helper. It is
		// started before binding so it keeps running after this activity unbinds.
		if (Build.VERSION.SDK_INT >= 26)
		{
			ServiceUtil.startForegroundService(this, xmppServiceIntent);
		}
		else
		{
			startService(new Intent(xmppServiceIntent));
		}
		bindService(xmppServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		mBindCalled = true;

		UIUtility.handleInsets(findViewById(R.id.group_info_root),
				new UIUtility.InsetConfiguration(UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.MARGIN, UIUtility.InsetUsage.IGNORE));

		// setNavigationBarContrastEnforced exists only from API 29 (Q).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			Window window = this.getWindow();
			window.setNavigationBarContrastEnforced(true);
		}
	}

	@Override
	protected void onResume()
	{
		// Contact changes reported while the screen was away are applied once here by redrawing
		// the rows.
		if (contactChanged && dialerAdapter != null)
		{
			dialerAdapter.notifyDataSetChanged();
			contactChanged = false;
		}

		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == GROUP_PICK_REQ_CODE)
		{
			// Other result codes leave this screen open.
			if (resultCode == RESULT_OK)
			{
				finish();
			}
			else if (resultCode == RESULT_FIRST_USER)
			{
				setResult(RESULT_FIRST_USER);
				finish();
			}
		}
		else if (requestCode == CONTACT_REQ_CODE)
		{
			// The caller receives the picked contact's URI through this activity's result.
			if (resultCode == RESULT_OK && data != null && data.getData() != null)
			{
				setResult(RESULT_OK, data);
				finish();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		// The listener is removed only while connected, because xmppServiceApi is set only after
		// connection.
		if (mBound)
		{
			xmppServiceApi.removeContactChatListeners(this);
			mBound = false;
		}
		// Unbinding without a matching bind throws, so the flag limits unbindService to one call
		// after bindService.
		if (mBindCalled)
		{
			this.unbindService(mConnection);
			mBindCalled = false;
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The row tag is the member number that getView set on the row.
		Intent intent = ContactIMActivity.getContactActivityIntent(this, (String) view.getTag(), true);
		startActivityForResult(intent, CONTACT_REQ_CODE);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.im_group_info_modify)
		{
			// the edit button has no action
		}
		else if (view.getId() == R.id.im_group_info_delete)
		{
			// The dialog cannot be dismissed by tapping outside; only confirm starts the worker
			// thread.
			new AlertDialog.Builder(this).setMessage(R.string.string_history_group_info_delete_confirm).setCancelable(false)
					.setPositiveButton(R.string.string_button_confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							openLoadingDialog();
							new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										// The room is destroyed on the server before the local
										// chat and group rows are deleted, so a failure here
										// leaves the local data in place.
										xmppServiceApi.destroyGroupChat(mJabberID);
										getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
										getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
										setResult(RESULT_OK);
										finish();
									}
									catch (XMPPException.XMPPErrorException e)
									{
										if (e.getXMPPError() != null)
										{
											XMPPError.Condition conditionError = e.getXMPPError().getCondition();
											// item_not_found and forbidden are treated as the room
											// already being unavailable: the local rows are still
											// removed and the screen closes with RESULT_OK.
											if (conditionError == XMPPError.Condition.item_not_found)
											{
												getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												setResult(RESULT_OK);
												finish();
											}
											else if (conditionError == XMPPError.Condition.forbidden)
											{
												getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												setResult(RESULT_OK);
												finish();
											}
											else
											{
												e.printStackTrace();
												openErrorDialog(null, null);
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
										openErrorDialog(null, null);
									}
									// The close is posted after the open that was posted from the
									// confirm click, and the handler runs them in order, so the
									// dialog is dismissed even when the thread has already called
									// finish.
									closeLoadingDialog();
								}
							}.start();
						}
					}).setNegativeButton(R.string.string_button_cancel, null).show();
		}
		else if (view.getId() == R.id.im_group_info_exit)
		{
			// Same shape as delete, but leaveGroupChat is called, and a JSONException is resolved
			// with the flag set by refreshInfo.
			new AlertDialog.Builder(this).setMessage(R.string.string_history_group_info_exit_confirm).setCancelable(false)
					.setPositiveButton(R.string.string_button_confirm, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							openLoadingDialog();
							new Thread()
							{
								@Override
								public void run()
								{
									try
									{
										xmppServiceApi.leaveGroupChat(mJabberID);
										getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
										getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
										setResult(RESULT_OK);
										finish();
									}
									catch (JSONException e)
									{
										// A room that refreshInfo found destroyed or forbidden is
										// cleaned up locally even though leaving failed.
										if (destroyedGroup)
										{
											getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
											getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
											setResult(RESULT_OK);
											finish();
										}
										else
										{
											openErrorDialog(null, null);
										}
									}
									catch (XMPPException.XMPPErrorException e)
									{
										if (e.getXMPPError() != null)
										{
											XMPPError.Condition conditionError = e.getXMPPError().getCondition();
											if (conditionError == XMPPError.Condition.item_not_found)
											{
												getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												setResult(RESULT_OK);
												finish();
											}
											else if (conditionError == XMPPError.Condition.forbidden)
											{
												getContentResolver().delete(ChatProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												getContentResolver().delete(GroupProvider.CONTENT_URI, "jid=?", new String[] { mJabberID });
												setResult(RESULT_OK);
												finish();
											}
											else
											{
												openErrorDialog(null, null);
											}
										}
									}
									catch (Exception e)
									{
										openErrorDialog(null, null);
									}
									closeLoadingDialog();
								}
							}.start();
						}
					}).setNegativeButton(R.string.string_button_cancel, null).show();
		}
		else if (view.getId() == R.id.im_group_info_image)
		{
			// The picture is looked up in a folder under external storage named after the room,
			// and a missing file makes the tap do nothing.
			String imagePath = IMUtility.getExternalStorage(getApplicationContext()) + String.format("DIRECT-TX_group/%s.jpg", mRoomName);
			File checkFile = new File(imagePath);
			if (!checkFile.exists())
			{
				return;
			}

			try
			{
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// inJustDecodeBounds reads only the image header. An outWidth or outHeight of -1
				// means the file could not be decoded, so no viewer is opened.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(imagePath, opt);
				int imageHeight = opt.outHeight;
				int imageWidth = opt.outWidth;
				if (imageWidth == -1 || imageHeight == -1)
				{
					return;
				}

				Uri uri = Uri.fromFile(new File(imagePath));
				Intent viewIntent = new Intent();
				viewIntent.setAction(Intent.ACTION_VIEW);
				// The MIME type is guessed from the file extension, so ".jpg" gives "image/jpeg"
				// for the viewer intent.
				String type = URLConnection.guessContentTypeFromName(uri.toString());
				viewIntent.setDataAndType(uri, type);
				startActivity(viewIntent);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Posting lets worker threads call this. Dismissing any earlier dialog keeps at most one
	 * loading dialog on screen.
	 */
	private void openLoadingDialog()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
				loadingDialog = new CustomNormalDialog(GroupInfoActivity.this);
				loadingDialog.style(CustomNormalDialog.STYLE_TWO);
				loadingDialog.isTitleShow(true);
				loadingDialog.title(getString(R.string.string_button_loading));
				loadingDialog.setCancelable(false);
				loadingDialog.show();
			}
		});
	}

	private void closeLoadingDialog()
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (loadingDialog != null)
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		});
	}

	/**
	 * A null message falls back to the connection-failure text, and a null listener makes OK just
	 * dismiss. Exceptions from show, such as when the activity is already finishing, are
	 * swallowed.
	 */
	private void openErrorDialog(String message, DialogInterface.OnClickListener onClickListener)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					new AlertDialog.Builder(GroupInfoActivity.this).setCancelable(false).setMessage((message == null) ? getString(R.string.string_error_fail_to_connect) : message)
							.setPositiveButton(R.string.string_button_ok, onClickListener).show();
				}
				catch (Exception e)
				{
				}
			}
		});
	}

	/**
	 * getCount and getView read only filteredData, so the list passed to the superclass is not
	 * consulted after construction, and the resource id 0 is never inflated.
	 */
	private class DialerAdapter extends ArrayAdapter<String>
	{
		private List<String> filteredData;

		public DialerAdapter(Context context, int resource, int textViewResourceId, List<String> objects)
		{
			super(context, resource, textViewResourceId, objects);
			this.filteredData = objects;
		}

		/**
		 * Replaces the list reference rather than copying it, then redraws.
		 */
		public void changeItem(List<String> filteredData)
		{
			this.filteredData = filteredData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return filteredData == null ? 0 : filteredData.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			if (row == null)
			{
				// The on-net marker is set visible only when a row is inflated; recycled rows keep
				// it.
				row = getLayoutInflater().inflate(R.layout.main_dialer_cell, parent, false);
				row.findViewById(R.id.main_dialer_onnet).setVisibility(View.VISIBLE);
			}
			String user = filteredData.get(position);
			TextView nameText = (TextView) row.findViewById(R.id.main_dialer_name);
			String name = ContactUtility.getNameViaPhone(getContentResolver(), user);
			// A contact name is shown alone. Otherwise a profile name follows the number. For user
			// "123" and name "Ann", the text is "123 Ann", and characters 4 to 7 are shrunk to
			// 70%.
			if (!TextUtils.isEmpty(name))
			{
				nameText.setText(name);
			}
			else
			{
				name = ContactUtility.getNameViaProfile(getContentResolver(), user);
				if (!TextUtils.isEmpty(name))
				{
					SpannableString spannableString = new SpannableString(user + " " + name);
					spannableString.setSpan(new RelativeSizeSpan(0.7F), user.length() + 1, spannableString.length(), 0);
					spannableString.setSpan(new StyleSpan(Typeface.NORMAL), 0, user.length(), 0);
					nameText.setText(spannableString);
				}
				else
				{
					nameText.setText(user);
				}
			}
			nameText.setSelected(true);

			TextView numberText = (TextView) row.findViewById(R.id.main_dialer_number);
			numberText.setText(user);
			numberText.setSelected(true);

			ImageView imageView = (ImageView) row.findViewById(R.id.main_dialer_image);
			Bitmap bitmap = ContactUtility.getBitmapViaProfileDirect(user, bitmapUnknown);
			// With no picture available directly, the placeholder is shown at once and a
			// background load is started for this number.
			if (bitmap == null)
			{
				imageView.setImageBitmap(bitmapUnknown);
				new LoadContactBitmapTask().execute(user);
			}
			else
			{
				imageView.setImageBitmap(bitmap);
			}

			row.setTag(user);
			return row;
		}
	}

	private class LoadContactBitmapTask extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... params)
		{
			return ContactUtility.getBitmapViaProfile(getApplicationContext(), getContentResolver(), params[0], bitmapUnknown);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			if (bitmap != null)
			{
				// A successful load redraws every row, so getView runs again and repeats the
				// direct picture lookup.
				dialerAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onContactChange()
	{
		// Only flags the change; the rows are redrawn at the next onResume.
		contactChanged = true;
	}

	@Override
	public void onGroupChange()
	{
		// Reloads only the room picture, with the same fallback and frame-visibility rule as
		// refreshInfo.
		new Thread()
		{
			@Override
			public void run()
			{
				final Bitmap bitmap = ContactUtility.getBitmapViaRoom(getApplicationContext(), mRoomName, bitmapGroupUnknown);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (bitmap == bitmapGroupUnknown)
						{
							findViewById(R.id.im_group_info_image_frame).setVisibility(View.INVISIBLE);
						}
						else
						{
							findViewById(R.id.im_group_info_image_frame).setVisibility(View.VISIBLE);
						}
						image.setImageBitmap(bitmap);
					}
				});
			}
		}.start();
	}

	/**
	 * Chat updates do not change anything this screen shows.
	 */
	@Override
	public void onChatChange()
	{
	}

	@Override
	public void onRosterChange()
	{
	}

	@Override
	public void onGroupMemberChange()
	{
		// Member changes rerun the whole fetch on a new thread.
		refreshInfo();
	}

	/**
	 * Given to refreshInfo's error dialogs, so pressing OK after a failed load closes this screen.
	 */
	private DialogInterface.OnClickListener onExitDialogClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int i)
		{
			finish();
		}
	};
}
