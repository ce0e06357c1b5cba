/*
 * Shows the call history list and a slide-up dialer in one fragment, binding rows from the call
 * history provider through a cursor adapter whose rows show call type icons, blocked badges and
 * voice mail state. A background roster query fills a map of blocked numbers; getView, checkBlock
 * and unblockItem all match against it by the last eight characters, and the map is swapped whole
 * and the list redrawn after each load. Taps on a voice mail row either download it through
 * VMListener or play it through a single MediaPlayer guarded by voiceMailPlayerLock, with the
 * proximity sensor blanking the screen during playback. Long presses offer SMS, save, block,
 * unblock and delete. The connect toggle flips the stored service mode, reschedules the keep-alive
 * alarm and restarts the phone service.
 */
package hk.belremex.dialer.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.custom.CustomListDialog;
import com.custom.CustomNormalDialog;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.readystatesoftware.viewbadger.BadgeView;
import com.scalified.fab.ActionButton;
import com.lanterio.AliveReceiver;
import com.lanterio.LinphoneManager;
import com.lanterio.LinphoneUtils;
import com.lanterio.LocationReceiver;
import com.lanterio.Log;
import com.lanterio.WaviPhoneService;
import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactObserver;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.CombineChatActivity;
import com.lanterio.im.data.RosterProvider;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.WaviService;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.download.FileDownloadListener;
import com.lanterio.service.exception.RestMessageException;
import com.lanterio.service.rmi.ContactInfo;
import com.lanterio.ui.AddressAware;
import com.lanterio.ui.AddressText;
import com.lanterio.ui.CallButton;
import com.lanterio.ui.EraseButton;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;
import hk.belremex.dialer.service.data.CallHistoryProvider;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.linphone.core.LinphoneCore;

/**
 * Acts as its own listener for clicks, item clicks, long clicks and contact changes, so onClick
 * dispatches on view id and also receives taps on the icon, duration and date views of voice mail
 * rows.
 */
public class HistoryCallFragment extends Fragment implements AdapterView.OnItemLongClickListener, ContactObserver, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Request code passed to startActivityForResult when sendSms opens the chat screen; the
	 * activity starts it, so the result goes to the host activity.
	 */
	public static final int SMS_ACTIVITY_REQ_CODE = 19;
	private LayoutInflater mInflater;
    private View historyDialerView;
    private View dialer_divider;
    private ImageView history_dialer_toggle_connect_view;
	private CallButton mCall;
    private AddressText mAddress;
    /**
     * Number to preload into the dialer; setNumberToDial may set it before the view exists, and
     * onCreateView then uses it instead of the country-code prefix.
     */
    private String numberToDial;

	/**
	 * Call type icons are decoded lazily on first use in getView and kept for the fragment's
	 * lifetime; MCN and CFMCN rows reuse the missed-call bitmap instead of decoding their own.
	 */
	private Bitmap missedCallImage;
	private Bitmap missedCallOnnetImage;
	private Bitmap offlineMissedCallImage;
	private Bitmap callforwardMissedCallImage;
	private Bitmap incomingCallImage;
	private Bitmap incomingCallOnnetImage;
	private Bitmap outgoingCallImage;
	private Bitmap outgoingCallOnnetImage;
	private Bitmap vmNewImage;
	private Bitmap vmListenedImage;
	private Bitmap vmStopImage;
	private Bitmap vmExpiredImage;

	/**
	 * Message id of the voice mail now playing, set in onVoiceMailStartPlaying and cleared in
	 * onVoiceMailStopPlaying; getView compares each row against it to show the stop icon.
	 */
	private String currentPlayingVoiceMailMessageId;

	private CallHistoryAdapter allCallHistoryAdapter;

	ListView historyCallList;
    private ActionButton action_button;

    private MediaPlayer voiceMailMediaPlayer;
	private SensorManager sensorManager;
	private AudioManager audioManager;

	/**
	 * Activity volume stream saved before playback switches to the voice call stream, and restored
	 * when playback stops.
	 */
	private int originalStreamType;

	private CustomNormalDialog loadingBlockDialog,loadingDialog;

	/**
	 * Set once in onCreateView from the sensor list; when false, proximity listening and screen
	 * blanking are skipped.
	 */
	private boolean hasProximitySensor = true;

	/**
	 * Static, so the transfer flag outlives a fragment instance; resetLayout is its only writer,
	 * and onCreateView and onResume pass the current value back to it.
	 */
	private static boolean isCallTransferOngoing;

    /**
     * Created with the fragment; worker threads post all UI work through it.
     */
    private Handler handler = new Handler();

    /**
     * Blocked numbers keyed by the phone number taken from each roster JID. getBlockUsers builds a
     * new map on a worker thread and replaces this reference instead of mutating it, so iteration
     * on the main thread sees either the old map or the new one whole.
     */
    private Map<String, BlockedUser> blockedUser  = new HashMap<String, BlockedUser>();


    /**
     * Roster rows flagged as blocked; only the jid column is read from them.
     */
    private static final String ROSTER_SELECTION = "block=1";

    /**
     * Selects the app's own profile data row for one contact; the single placeholder takes a
     * contact id.
     */
    private static final String ONNET_SELECTION = "mimetype='vnd.android.cursor.item/vnd.hk.belremex.dialer.profile' AND contact_id=?";
    
    /**
     * Four placeholders, filled in order by the four values of MISSED_SELECTIONS.
     */
    private static final String MISSED_SELECTION = "type=? OR type=? OR type=? OR type=? ";

    private static final String[] ROSTER_PROJECTION = { "jid" };

    private static final String[] ONNET_PROJECTION = { "display_name", "data3" };

	/**
	 * Columns for the full history query; the adapter looks its columns up by name, so their order
	 * here does not matter.
	 */
	private static final String[] HISTORY_PROJECTION = {
        "_id",
        "type",
        "start_time",
        "end_time",
        "phone_num",
        "message_id",
        "voice_mail_url",
        "voice_mail_retrieved",
        "voice_mail_listened",
        "voice_mail_duration"
	};

	private static final String[] MISSED_SELECTIONS = {"missed", "CFMCN", "MCN", "VM"};
    /**
     * Forms valid SQL only where the selection is enclosed in parentheses: the closing and
     * reopening parentheses turn it into a grouping on phone_num, which FAVOURITE_SORT then orders
     * by how often each number appears.
     */
    private static final String FAVOURITE_SELECTION = "0==0) GROUP BY (phone_num";
    private static final String FAVOURITE_SORT = "COUNT(phone_num) DESC";

    /**
     * Same columns as HISTORY_PROJECTION plus a per-number count aliased as _count, which the
     * adapter shows beside the number in favourite mode.
     */
    private static final String[] FAVOURITE_PROJECTION = {
        "_id",
        "type",
        "start_time",
        "end_time",
        "phone_num",
        "message_id",
        "voice_mail_url",
        "voice_mail_retrieved",
        "voice_mail_listened",
        "voice_mail_duration",
        "COUNT(phone_num) AS _count"
    };


	/**
	 * Only the message id is needed to find each voice mail file before its row is deleted.
	 */
	private static final String[] PROJECTION_MESSAGE_ID = {"message_id"};

	/**
	 * Builds the list, dialer and connect toggle, checks for a proximity sensor, binds the full
	 * history cursor and starts the blocked-user load; the adapter keeps the cursor until
	 * onDestroyView swaps in null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept for the adapter, which inflates every row with it.
		mInflater = inflater;

		View historyCallView = inflater.inflate(R.layout.fragment_history_call,
				container, false);
        
        historyCallList = (ListView)historyCallView.findViewById(R.id.history_call_view);
        historyCallList.setEmptyView(historyCallView.findViewById(R.id.history_call_no_history));
        historyCallList.setFastScrollEnabled(true);
        historyCallList.setScrollbarFadingEnabled(false);

		historyCallList.setOnItemLongClickListener(this);
        // Any touch on the list collapses the dialer and restores the tabs and floating button;
        // returning false lets the list still scroll and receive item clicks.
        historyCallList.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialer_divider.setVisibility(View.GONE);
                historyDialerView.setVisibility(View.GONE);
                MainActivityNew.instance().tabLayout.setVisibility(View.VISIBLE);
                action_button.setVisibility(View.VISIBLE);
                return false;
            }
        });
		historyCallList.setOnItemClickListener(this);

		View dialerView = historyCallView.findViewById(R.id.history_call_layout);
        historyDialerView = historyCallView.findViewById(R.id.history_dialer_layout);
        dialer_divider = historyCallView.findViewById(R.id.dialer_divider);
        dialerView.setOnClickListener(this);
        // Same collapse as the list's touch handler; returning false lets the click listener fire
        // as well, and onClick repeats the collapse for this view's id.
        dialerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                historyDialerView.setVisibility(View.GONE);
                dialer_divider.setVisibility(View.GONE);
                MainActivityNew.instance().tabLayout.setVisibility(View.VISIBLE);
                action_button.setVisibility(View.VISIBLE);
                return false;
            }
        });


        historyCallView.findViewById(R.id.main_dialer_keypad_down).setOnClickListener(this);

        action_button = (ActionButton)historyCallView.findViewById(R.id.action_button);
        action_button.setOnClickListener(this);

		audioManager = ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		sensorManager = ((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE));
		// An empty sensor list means no proximity sensor, which disables screen blanking during
		// voice mail playback; the toast is shown each time the view is created.
		List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
		hasProximitySensor = sensorList.size() > 0;
		if(!hasProximitySensor) {
			Log.d(this.getActivity(), getActivity(), "[Proximity] No proximity sensor");
			Toast.makeText(getActivity(), R.string.string_dp_no_proximity_sensor, Toast.LENGTH_SHORT).show();
		} else {
			Log.d(this.getActivity(), getActivity(), "[Proximity] Has proximity sensor");
		}

		// Query Cursor
		Cursor historyCursor = getActivity().getContentResolver().query(CallHistoryProvider.CONTENT_URI, HISTORY_PROJECTION, null, null, null);
		// Not in favourite mode, so rows show the plain number and delete by row id.
		allCallHistoryAdapter = new CallHistoryAdapter(historyCursor, false);

        historyCallList.setAdapter(allCallHistoryAdapter);

        // Runs in the background; badges appear only once the roster query finishes and posts a
        // list refresh.
        getBlockUsers();

        mAddress = (AddressText)historyCallView.findViewById(R.id.main_dialer_address);

        String numberTemp;

        // A null or empty number means start from the default country code, e.g. code 1 gives
        // "+1"; the selection is then moved to the end so typed digits append after it.
        if(TextUtils.isEmpty(numberToDial))
        {
            String dialPrefix = AppDataMgr.getAppInfo(getActivity()).getDefaultCountryCode();
            numberTemp = "+" + dialPrefix;
        }
        else
        {
            numberTemp = numberToDial;
        }

        mAddress.setText(numberTemp);
        mAddress.setSelection(mAddress.getText().length());
        // Each edit re-runs checkBlock so the call button reflects the blocked state as the user
        // types. The listener is added after the initial setText, so that text does not trigger
        // it, and mCall is assigned below before any user edit can.
        mAddress.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mCall.setBlock(checkBlock(mAddress.getEditableText().toString()));
            }
        });

        EraseButton erase = (EraseButton)historyCallView.findViewById(R.id.main_dialer_erase_button);
        erase.setAddressWidget(mAddress);

        mCall = (CallButton)historyCallView.findViewById(R.id.main_dialer_call_button);
        mCall.setAddressWidget(mAddress);

        // The numpad may be absent from the layout, so it is wired only when found.
        AddressAware numpad = (AddressAware)historyCallView.findViewById(R.id.main_dialer_numpad);
        if (numpad != null) numpad.setAddressWidget(mAddress);
        // resetLayout only stores the flag, so this reassigns the static field its current value.
        resetLayout(isCallTransferOngoing);

        history_dialer_toggle_connect_view = (ImageView)historyCallView.findViewById(R.id.history_dialer_toggle_connect_view);

        // The tag holds "ON" or "OFF" as last set by onRegistrationStateChanged or onResume. The
        // button is disabled on tap and re-enabled only in onRegistrationStateChanged, so further
        // taps are ignored until the next registration update is drawn.
        history_dialer_toggle_connect_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                history_dialer_toggle_connect_view.setEnabled(false);

                // A null tag, before any state has been drawn, skips the toast but still toggles.
                if (history_dialer_toggle_connect_view.getTag() != null) {
                    if (((String) history_dialer_toggle_connect_view.getTag())
                            .equals("ON")) {
                        Toast.makeText(getActivity(), "VOIP Disconnect", Toast.LENGTH_SHORT).show();
                    } else if (((String) history_dialer_toggle_connect_view.getTag())
                            .equals("OFF")) {
                        Toast.makeText(getActivity(), "VOIP Connect", Toast.LENGTH_SHORT).show();
                    }
                }
                toggleConnect();
            }
        });

		return historyCallView;
	}

    /**
     * Posted through the handler so callers on other threads can collapse the dialer; the views
     * are null-checked because this may run before onCreateView has assigned them.
     */
    public void hideKeypad()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(historyDialerView != null)
                {
                    dialer_divider.setVisibility(View.GONE);
                    historyDialerView.setVisibility(View.GONE);
                }
                if (MainActivityNew.instance() != null) {
                    MainActivityNew.instance().tabLayout.setVisibility(View.VISIBLE);
                }
                if (action_button != null) {
                    action_button.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * Reuses the floating button's path in onClick to open the dialer, so action_button must
     * already exist when the post runs.
     */
    public void showKeypad()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                action_button.performClick();
            }
        });
    }

    /**
     * Redraws the connect toggle: it shows ON only when there is a network connection, the state
     * is RegistrationOk and pref_last_manual_mode_on is true; every other combination shows OFF.
     * It then re-enables the toggle that its click handler disabled.
     */
    public void onRegistrationStateChanged(final LinphoneCore.RegistrationState state) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // The post may run after the fragment has detached, when getActivity returns null.
                if(getActivity() == null)
                {
                    return;
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

                String successResponseDisplay = sp.getBoolean(getActivity().getResources().getString(R.string.pref_service_mode_display), getActivity().getResources().getBoolean(R.bool.pref_connect_auto_default)) ? "ON" : "OFF";
                String successResponseActual = sp.getBoolean(getActivity().getResources().getString(R.string.pref_service_mode_actual), getActivity().getResources().getBoolean(R.bool.pref_connect_auto_default)) ? "ON" : "OFF";


                if (LinphoneUtils.haveNetworkConnection(getActivity())) {
                    if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                        if (sp.getBoolean(getActivity().getResources().getString(R.string.pref_last_manual_mode_on), false)) {
                            history_dialer_toggle_connect_view.setTag("ON");
                            history_dialer_toggle_connect_view.setImageResource(R.drawable.numpad_on);
                        } else {
                            history_dialer_toggle_connect_view.setTag("OFF");
                            history_dialer_toggle_connect_view.setImageResource(R.drawable.numpad_off);
                        }
                    } else {
                        history_dialer_toggle_connect_view.setTag("OFF");
                        history_dialer_toggle_connect_view.setImageResource(R.drawable.numpad_off);
                    }
                } else {
                    history_dialer_toggle_connect_view.setTag("OFF");
                    history_dialer_toggle_connect_view.setImageResource(R.drawable.numpad_off);
                }
                history_dialer_toggle_connect_view.setEnabled(true);
            }
        });
    }

    /**
     * Stores the number for onCreateView and, if the view already exists, shows it at once with
     * the cursor at the end.
     */
    public void setNumberToDial(String number)
    {
        numberToDial = number;
        if(mAddress != null)
        {
            mAddress.setText(numberToDial);
            mAddress.setSelection(mAddress.getText().length());
        }
    }

    /**
     * Records the transfer state in the static field that onCreateView and onResume pass back
     * here.
     */
    public void resetLayout(boolean isTransferInProgess) {
		isCallTransferOngoing = isTransferInProgess;
	}

	/**
	 * ContactObserver callback: reloads blocked users via the handler, which in turn starts the
	 * background roster query.
	 */
	@Override
	public void invalidateContact() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                getBlockUsers();
            }
        });
	}

	/**
	 * Stops any voice mail playback when leaving the screen; onVoiceMailStopPlaying also
	 * unregisters the proximity listener and restores the volume stream. Exceptions are swallowed
	 * so super.onPause still runs.
	 */
	@Override
	public void onPause() {
		try {
			synchronized (voiceMailPlayerLock) {
				if(voiceMailMediaPlayer != null) {
					voiceMailMediaPlayer.stop();
					voiceMailMediaPlayer.release();
					onVoiceMailStopPlaying();
				}
			}
		} catch (Exception e) {
			
		}
		super.onPause();
	}

	/**
	 * changeCursor with null closes the current history cursor and leaves the adapter empty.
	 */
	@Override
	public void onDestroyView() {
		if(allCallHistoryAdapter != null) {
			allCallHistoryAdapter.changeCursor(null);
		}
		super.onDestroyView();
	}

    @Override
    public void onClick(View v) {
		// The floating button opens the dialer: it hides the tabs and itself and shows the keypad
		// with its divider.
		if(v.getId() == R.id.action_button)
		{
            MainActivityNew.instance().tabLayout.setVisibility(View.GONE);
			action_button.setVisibility(View.GONE);
			historyDialerView.setVisibility(View.VISIBLE);
			dialer_divider.setVisibility(View.VISIBLE);
		}
		else if(v.getId() == R.id.main_dialer_keypad_down)
        {
            historyDialerView.setVisibility(View.GONE);
            dialer_divider.setVisibility(View.GONE);
            MainActivityNew.instance().tabLayout.setVisibility(View.VISIBLE);
			action_button.setVisibility(View.VISIBLE);
        }
		else if(v.getId() == R.id.history_call_layout)
		{
			historyDialerView.setVisibility(View.GONE);
			dialer_divider.setVisibility(View.GONE);
            MainActivityNew.instance().tabLayout.setVisibility(View.VISIBLE);
			action_button.setVisibility(View.VISIBLE);
		}
		else if (v.getId() == R.id.history_call_direction
				|| v.getId() == R.id.history_call_duration
				|| v.getId() == R.id.history_call_date_time) {
			// Voice mail rows tag these three views with their ViewHolder. getView sets url only
			// for an unexpired message not yet downloaded, file only for a downloaded message that
			// is not playing, and neither for the one playing. So the checks below download, play
			// or stop, in that order; other rows carry no message id and do nothing.
			try {
				ViewHolder tag = (ViewHolder) v.getTag();
				final String messageId = tag.messageId;
				if (messageId != null) {
					final String url = tag.url;
					final File file = tag.file;

					if (url != null) {
						((MainActivityNew) getActivity())
								.setLoadingViewVisble(View.VISIBLE);
						// The download runs off the main thread; voiceMailListener receives the
						// file, hides the loading view and starts playback.
						Thread t = new Thread() {
							@Override
							public void run() {
								try {
									WaviService
											.setFileListenerAndDownload(
													getActivity(),
													voiceMailListener,
													url
															+ "?api_key=YOUR_API_KEY"
															+ "&access_token="
															+ AppDataMgr
																	.getAppInfo(
																			getActivity())
																	.getAccessToken(),
													messageId,
													getString(R.string.log_file_directory));
								} catch (Exception ex) {
								}
							}
						};
						t.start();
					} else {
						if (file != null) {
							// playVoiceMailAndSetListenedFlag starts its own thread as well, so
							// this outer thread only hands the work off.
							Thread t = new Thread() {
								@Override
								public void run() {
									playVoiceMailAndSetListenedFlag(file,
											messageId);
								}
							};
							t.start();
						} else {
							// Reached for the row now playing, whose holder has no file, so the
							// tap stops playback.
							synchronized (voiceMailPlayerLock) {
								if (voiceMailMediaPlayer != null) {
									voiceMailMediaPlayer.stop();
									voiceMailMediaPlayer.release();
									onVoiceMailStopPlaying();
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

    /**
     * Loads blocked roster entries into a fresh map, resolving a display name for each by looking
     * up the contact id of its number. The map replaces blockedUser only when the query returns a
     * cursor; in that case a list refresh is posted so row badges are recomputed.
     */
    private void getBlockUsers() {

        new Thread() {
            @Override
            public void run() {

                try {
                    // If the fragment has detached, getActivity is null and the exception is
                    // printed, leaving the previous map in place.
                    Cursor cursor = getActivity().getContentResolver().query(RosterProvider.CONTENT_URI, ROSTER_PROJECTION, ROSTER_SELECTION, null, null);

                    if(cursor != null) {
                        Map<String, BlockedUser> tempBlockedUser  = new HashMap<String, BlockedUser>(cursor.getCount());

                        int INDEX_JID = cursor.getColumnIndex("jid");

                        try {
                        while (cursor.moveToNext()) {

                            BlockedUser temp = new BlockedUser();

                            temp.number = IMUtility.getPhoneNumberFromJID(cursor.getString(INDEX_JID));
                            temp.name = ContactUtility.getNameViaContactId(getActivity().getContentResolver(), ContactUtility.getContactIdViaPhone(getActivity().getContentResolver(), temp.number));
                            temp.mJabberId = cursor.getString(INDEX_JID);

                            // Falls back to the number when no contact name is found.
                            if(TextUtils.isEmpty(temp.name))
                            {
                                temp.name = temp.number;
                            }

                            // Keyed by number, so two JIDs yielding the same number keep only the
                            // later entry.
                            tempBlockedUser.put(temp.number, temp);
                        }
                        } finally {
                            cursor.close();
                        }

                        blockedUser = tempBlockedUser;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            invalidateListAdapter();
                        }
                    });
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Returns true if the typed number matches a blocked number. All "+" characters and the "ON"
     * marker are removed first. When both numbers have at least 8 characters only their last 8 are
     * compared, so "+15551234567" matches a blocked "51234567"; when either is shorter they must
     * be equal. An empty input is never blocked.
     */
    private boolean checkBlock(String inputNumber) {

        if(!TextUtils.isEmpty(inputNumber)) {
            inputNumber = inputNumber.replace("+", "");
            inputNumber = inputNumber.replace("ON", "");

            Iterator<Map.Entry<String, BlockedUser>> entries = blockedUser.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, BlockedUser> entry = entries.next();
                String blockedUserNumber = entry.getKey();
                // On a suffix mismatch the loop moves to the next entry without the exact test,
                // which could not succeed at these lengths anyway.
                if (blockedUserNumber.length() >= 8 && inputNumber.length() >= 8) {
                    int inputNumberLength = inputNumber.length();
                    int blockedUserNumberLength = blockedUserNumber.length();

                    if (TextUtils.equals(inputNumber.substring(inputNumberLength - 8, inputNumberLength), blockedUserNumber.substring(blockedUserNumberLength - 8, blockedUserNumberLength))) {
                        // user was blocked
                        return true;
                    }
                    else
                    {
                        continue;
                    }
                }

                if (TextUtils.equals(inputNumber, blockedUserNumber)) {
                    // user was blocked
                    return true;
                }
            }
        }

        // user not blocked
        return false;
    }
    
    /**
     * Flips the manual connect mode and writes the new value to all three mode preferences; a
     * failure there returns before anything else changes. Turning on schedules the keep-alive
     * broadcast every 30 seconds starting 30 seconds from now; turning off cancels it by
     * rebuilding the same PendingIntent, request code 1 and the same receiver. The activity is
     * then told, the phone service started in either mode and the location alarm set.
     */
    private void toggleConnect() {
        boolean lastServiceMode;
    	try
    	{
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	
	        // The first toggle reads pref_connect_auto_default as the current value, so with a
	        // default of true the first tap switches the mode off.
	        lastServiceMode = !sp.getBoolean(getString(R.string.pref_last_manual_mode_on), getResources().getBoolean(R.bool.pref_connect_auto_default));
	        SharedPreferences.Editor editor = sp.edit();
	        editor.putBoolean(getString(R.string.pref_last_manual_mode_on), lastServiceMode);
	        editor.putBoolean(getString(R.string.pref_service_mode_actual), lastServiceMode);
	        editor.putBoolean(getString(R.string.pref_service_mode_display), lastServiceMode);
	        // commit writes synchronously, so the new mode is stored before the alarm and service
	        // steps below run.
	        editor.commit();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return;
    	}
    	
    	try {
	        if(lastServiceMode)
	        {
	            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
	            PendingIntent pi = PendingIntent.getBroadcast(getActivity(), 1, new Intent(getActivity(), AliveReceiver.class), PendingIntent.FLAG_IMMUTABLE);
                // 1000 * 30 is 30 seconds in milliseconds; RTC_WAKEUP wakes the device for each
                // delivery.
                am.setRepeating(AlarmManager.RTC_WAKEUP, 1000 * 30 + System.currentTimeMillis(), 1000 * 30, pi);
	        }
	        else
	        {
	            ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE)).cancel(PendingIntent.getBroadcast(getActivity(), 1, new Intent(getActivity(), AliveReceiver.class), PendingIntent.FLAG_IMMUTABLE));
	        }
    	} catch (Exception ex) {
    		try {
	    		Log.d("manual set alive alarm exception " + ex.getClass() + " - " + ex.getMessage());
	    		ex.printStackTrace();
    		} catch (Exception ex2) {
    			ex2.printStackTrace();
    			return;
    		}
    	}
		try {
			Log.d("manual connect toggle: " + lastServiceMode);
			// All of these share one try, so if MainActivityNew.instance() fails the service start
			// and location alarm are skipped as well.
			MainActivityNew.instance().onServiceModeChanged(lastServiceMode);

			WaviUtils.startForegroundService(getActivity(), new Intent(Intent.ACTION_MAIN).setClass(getActivity(), WaviPhoneService.class));

	        LocationReceiver.setLocationReceiverAlarm(getActivity());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	/**
	 * Refreshes the toggle from the default proxy's registration state, treating a missing proxy
	 * as RegistrationNone. If that lookup throws, the toggle is drawn from the display preference
	 * instead and its enabled state is left as it was.
	 */
	@Override
	public void onResume() {
		resetLayout(isCallTransferOngoing);
		try {
			onRegistrationStateChanged(LinphoneManager.getLc()
					.getDefaultProxyConfig() == null ? LinphoneCore.RegistrationState.RegistrationNone
					: LinphoneManager.getLc().getDefaultProxyConfig()
							.getState());
		} catch (Exception e) {
	       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	       boolean displayManualModeOn = sp.getBoolean(getActivity().getResources().getString(R.string.pref_service_mode_display), getActivity().getResources().getBoolean(R.bool.pref_connect_auto_default));

	       if(displayManualModeOn) {
	    	   history_dialer_toggle_connect_view.setTag("ON");
	    	   history_dialer_toggle_connect_view.setImageResource(R.drawable.numpad_on);
	       } else {
		       history_dialer_toggle_connect_view.setTag("OFF");
		       history_dialer_toggle_connect_view.setImageResource(R.drawable.numpad_off);
	       } 
		}
		super.onResume();
	}

    /**
     * Tapping a row with a real number offers a call in a single-choice dialog titled with the
     * contact name. On-net rows first check online status with a leading "+" removed, e.g.
     * "+15551234567" becomes "15551234567"; other rows go straight to the dialer and call.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        final ViewHolder tag = (ViewHolder) v.getTag();
        final String number = tag.phoneNo;

        // Anonymous and empty numbers have nothing to call, so the tap does nothing.
        if (!(TextUtils.isEmpty(number)) && !number.equals("") && !(number.equalsIgnoreCase("anonymous"))) {

            final String name = tag.displayName;

            String[] items = {this.getString(R.string.string_history_call)};

            new AlertDialog.Builder(getActivity())
                    .setTitle(name)
                    .setSingleChoiceItems(items, 0,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    switch (which) {
                                        case 0:
                                            if (tag.isOnnet) {
                                                String checkNumber = number;
                                                if (checkNumber.startsWith("+")) {
                                                    checkNumber = (checkNumber.substring(1, checkNumber.length()));
                                                }
                                                new CheckContactOnlineTask(tag.displayName).execute(checkNumber);

                                            } else {
                                                ((MainActivityNew) getActivity()).setAddresGoToDialerAndCall(number, null, null);
                                            }
                                            break;
                                        // Opens the system insert-or-edit contact screen prefilled
                                        // with the number; a missing handler is ignored.
                                        case 1:
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                                                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                                                intent.putExtra("phone", number);
                                                startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                            }
                                            break;
                                    }
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }

	/**
	 * Builds a menu whose entries depend on whether the number is a saved contact and whether it
	 * is blocked: non-contacts get Save first, and blocked numbers get Unblock where others get
	 * Block. Returning true consumes the long press so no item click follows; anonymous or empty
	 * numbers return false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> av, View v, int position,
			long id) {
		final ViewHolder tag = (ViewHolder) v.getTag();

		String number = tag.rawPhone;

		if (!(TextUtils.isEmpty(number)) && !number.equals("") && !(number.equalsIgnoreCase("anonymous"))) {
			ArrayList<DialogMenuItem> lists = new ArrayList<DialogMenuItem>();

			if (tag.isContact && !tag.isBlock) {
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_sms), R.drawable.dialog_sms));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_block), R.drawable.dialog_block));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_delete), R.drawable.dialog_delete));
			} else if (!tag.isContact && !tag.isBlock) {
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_savecontact), R.drawable.dialog_phonebook));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_sms), R.drawable.dialog_sms));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_block), R.drawable.dialog_block));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_delete), R.drawable.dialog_delete));

			} else if(tag.isContact && tag.isBlock) {
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_sms), R.drawable.dialog_sms));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_unblock), R.drawable.dialog_unblock));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_delete), R.drawable.dialog_delete));
			} else if(!tag.isContact && tag.isBlock) {
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_savecontact), R.drawable.dialog_phonebook));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_sms), R.drawable.dialog_sms));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_unblock), R.drawable.dialog_unblock));
				lists.add(new DialogMenuItem(getString(R.string.string_dialog_delete), R.drawable.dialog_delete));
			} 

			final CustomListDialog listDialog = new CustomListDialog(getActivity(), lists);
			listDialog.layoutAnimation(null).isTitleShow(false).itemTextColor(Color.parseColor("#58595b")).itemTextSize(13f).cornerRadius(8f).widthScale(0.8f).show();
			// Positions map to the menu built above for the same isContact and isBlock pair; e.g.
			// for a blocked non-contact, position 2 is Unblock and anything after it is Delete.
			listDialog.setOnOperItemClickL(new OnOperItemClickL() {
	
				@Override
				public void onOperItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(tag.isContact && !tag.isBlock) {
						if(position == 0) {
							sendSms(tag);
						}
						else if(position == 1) {
							// Removes every run of characters that are neither digits nor '+', and
							// any '+' not at the start, then drops the leading '+', e.g. "1
							// 555-123 4567" gives "15551234567".
							String blockNumber = tag.translatedNumber.replaceAll("(?<!^)\\+|[^\\d+]+", "");
							blockNumber = blockNumber.replace("+", "");
							blockItem(blockNumber);
						}
						else {
							deleteRecord(tag);
						}
					} else if(!tag.isContact && !tag.isBlock) {
						if(position == 0) {
							saveContact(tag.rawPhone);
						}
						else if(position == 1){
							sendSms(tag);
						}
						else if(position == 2) {
							String blockNumber = tag.translatedNumber.replaceAll("(?<!^)\\+|[^\\d+]+", "");
							blockNumber = blockNumber.replace("+", "");
							blockItem(blockNumber);
						}
						else {
							deleteRecord(tag);
						}
					} else if(tag.isContact && tag.isBlock) {
						if(position == 0) {
							sendSms(tag);
						}
						else if(position == 1){
							unblockItem(tag);
						}
						else {
							deleteRecord(tag);
						}
					} else if(!tag.isContact && tag.isBlock) {
						if(position == 0) {
							saveContact(tag.rawPhone);
						}
						else if(position == 1) {
								sendSms(tag);
						}
						else if (position == 2) {
							unblockItem(tag);
						}
						else {
							deleteRecord(tag);
						}
					}
					listDialog.dismiss();
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Opens the system insert-or-edit contact screen with the number prefilled under the "phone"
	 * extra.
	 */
	private void saveContact(String number) {
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
		intent.putExtra("phone", number);
		startActivity(intent);
	}

	/**
	 * When follow-me SMS is off for the account, only an informational dialog is shown. Otherwise
	 * the chat fragment is asked to open a chat for the raw number, and only if it declines is the
	 * chat activity started for a result with SMS_ACTIVITY_REQ_CODE.
	 */
	private void sendSms(final ViewHolder tag) {
        if(!AppDataMgr.getAppInfo(getActivity()).isFollowMeSms())
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.string_sms_na)
                    .setCancelable(false)
                    .setPositiveButton(R.string.string_button_ok, null)
                    .show();
        }
        else
        {
            if(!((MainActivityNew)getActivity()).historyChatFragment.enterChat(tag.rawPhone)) {
                getActivity().startActivityForResult(CombineChatActivity.getActivityIntent(getActivity(), tag.translatedNumber, tag.rawPhone, null, 1),
                        SMS_ACTIVITY_REQ_CODE);
            }
        }
	}

	/**
	 * Blocks the number's JID through the activity's XMPP service on a worker thread while the
	 * loading dialog is shown. Both dialogs are posted through the handler in order, so any error
	 * dialog is queued before the loading dialog closes.
	 */
	private void blockItem(final String rawPhone)  {
        openLoadingDialog();
		new Thread() {
			@Override
			public void run() {

				try {
                    MainActivityNew.instance().getXmppService().blockUser(IMUtility.getJidFromPhoneNumber(rawPhone));
				} catch (Exception e) {
					e.printStackTrace();
                    openErrorBlockDialog(getString(R.string.string_history_chat_block_error));
				}
                closeLoadingDialog();
			}
		}.start();


	}

    /**
     * Finds the first blocked entry matching the row and unblocks its JID. translatedNumber is
     * used when present, otherwise rawPhone; matching compares the last 8 characters when both are
     * long enough and requires equality otherwise. If nothing matches, no request is sent and the
     * loading dialog just closes.
     */
    private void unblockItem(final ViewHolder tag)  {
        openLoadingDialog();
        new Thread() {
            @Override
            public void run() {

                try {

                    Iterator<Map.Entry<String, BlockedUser>> entries = blockedUser.entrySet().iterator();

                    while (entries.hasNext()) {
                        Map.Entry<String, BlockedUser> entry = entries.next();
                        String number = entry.getKey();

                        // This local shadows the blockedUser field for the rest of the loop body.
                        BlockedUser blockedUser = entry.getValue();

                        if(!TextUtils.isEmpty(tag.translatedNumber))
                        {
                            if (number.length() >= 8 && tag.translatedNumber.length() >= 8) {
                                int inputNumberLength = tag.translatedNumber.length();
                                int blockedUserNumberLength = number.length();

                                if (TextUtils.equals(tag.translatedNumber.substring(inputNumberLength - 8, inputNumberLength), number.substring(blockedUserNumberLength - 8, blockedUserNumberLength))) {
                                    // user was blocked
                                    MainActivityNew.instance().getXmppService().unblockUser(blockedUser.mJabberId);
                                    break;
                                }
                            } else {

                                if (TextUtils.equals(tag.translatedNumber, number)) {
                                    MainActivityNew.instance().getXmppService().unblockUser(blockedUser.mJabberId);
                                    break;
                                }
                            }
                        }
                        else if(!TextUtils.isEmpty(tag.rawPhone))
                        {
                            if (number.length() >= 8 && tag.rawPhone.length() >= 8) {
                                int inputNumberLength = tag.rawPhone.length();
                                int blockedUserNumberLength = number.length();

                                if (TextUtils.equals(tag.rawPhone.substring(inputNumberLength - 8, inputNumberLength), number.substring(blockedUserNumberLength - 8, blockedUserNumberLength))) {
                                    // user was blocked
                                    MainActivityNew.instance().getXmppService().unblockUser(blockedUser.mJabberId);
                                    break;
                                }
                            } else {

                                if (TextUtils.equals(tag.rawPhone, number)) {
                                    MainActivityNew.instance().getXmppService().unblockUser(blockedUser.mJabberId);
                                    break;
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    openErrorBlockDialog(getString(R.string.string_history_chat_unblock_error));
                }
                closeLoadingDialog();
            }
        }.start();
    }

    /**
     * Asks for confirmation, then deletes by the holder's delete_tag appended to the provider URI,
     * e.g. row id 42 gives CONTENT_URI/42. The work runs on a thread, and
     * deleteCallHistoryAndVoiceMail starts one more; errors are dropped.
     */
    private void deleteRecord(final ViewHolder tag) {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.string_history_confirm_delete)
		.setCancelable(false)
		.setPositiveButton(R.string.string_button_confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new Thread() {
					@Override
					public void run() {
						try {
							String callHistoryId = tag.delete_tag;

							Uri selectedHistoryRow = Uri.withAppendedPath(CallHistoryProvider.CONTENT_URI, callHistoryId);

							deleteCallHistoryAndVoiceMail(selectedHistoryRow, null, null);
						} catch (Exception e) {
							
						}
					}
				}.start();
			}
		})
		.setNegativeButton(R.string.string_button_cancel, null)
		.show();
	}

    /**
     * Replaces any dialog still showing so one loading dialog exists at a time; posting lets
     * worker threads call it before starting their work.
     */
    private void openLoadingDialog()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingBlockDialog != null) {
                    loadingBlockDialog.dismiss();
                    loadingBlockDialog = null;
                }
                loadingBlockDialog = new CustomNormalDialog(getActivity());
                loadingBlockDialog.setCanceledOnTouchOutside(false);
                loadingBlockDialog.setCancelable(false);
                loadingBlockDialog.style(CustomNormalDialog.STYLE_TWO);
                loadingBlockDialog.title(getString(R.string.string_button_loading));
                loadingBlockDialog.show();
            }
        });
    }

    private void closeLoadingDialog()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadingBlockDialog != null) {
                    loadingBlockDialog.dismiss();
                    loadingBlockDialog = null;
                }
            }
        });
    }

    /**
     * Shows a one-button, non-cancelable message built on the handler's thread; failures while
     * building it are ignored.
     */
    private void openErrorBlockDialog(final String error)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomNormalDialog errorBlockDialog = new CustomNormalDialog(getActivity());
                    errorBlockDialog.style(CustomNormalDialog.STYLE_ONE)
                            .content(error)
                            .btnText(getString(R.string.string_button_ok))
                            .isTitleShow(false)
                            .btnNum(1);
                    errorBlockDialog.setCanceledOnTouchOutside(false);
                    errorBlockDialog.setCancelable(false);
                    errorBlockDialog.show();

                    errorBlockDialog.setOnBtnClickL();
                }catch (Exception e)
                {

                }
            }
        });
    }

    /**
     * Redraws rows so badges and voice mail icons pick up changes to blockedUser and
     * currentPlayingVoiceMailMessageId; it does not requery the cursor.
     */
    private void invalidateListAdapter()
	{
        try
        {
            if(allCallHistoryAdapter != null)
            {
                allCallHistoryAdapter.notifyDataSetChanged();
            }
        }
        catch(Exception e)
        {

        }
	}

	/**
	 * On its own thread, stops any current playback and prepares a new player on the voice call
	 * stream from the file; playback begins from the prepared callback. The listened flag is then
	 * written to every history row with this message id. A phone call in progress returns before
	 * both steps; a preparation failure releases the player, but execution continues past the
	 * outer catch and the flag is still written.
	 */
	private void playVoiceMailAndSetListenedFlag(final File file,final String messageId)
	{
		Thread t = new Thread()
		{
			@Override
            public void run() {
				try
				{
					synchronized (voiceMailPlayerLock) {
						if(voiceMailMediaPlayer != null) {
							voiceMailMediaPlayer.stop();
							voiceMailMediaPlayer.release();
							onVoiceMailStopPlaying();
						}

						// no playback and no listened flag while in a call
						if(audioManager.getMode() == AudioManager.MODE_IN_CALL)
						{
							return;
						}

						// Created and assigned under voiceMailPlayerLock, the same lock onPause
						// and the stop tap hold before touching the player.
						voiceMailMediaPlayer = new MediaPlayer();
						voiceMailMediaPlayer.setLooping(false);
						// Plays on the voice call stream; onVoiceMailStartPlaying switches the
						// activity's volume keys to this stream while it plays.
						voiceMailMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						voiceMailMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mediaPlayer)
							{
								// Completion releases the player and clears state through the same
								// path as a manual stop.
								synchronized (voiceMailPlayerLock) {
									onVoiceMailStopPlaying();
								}
							}
						});

						voiceMailMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								synchronized (voiceMailPlayerLock) {
									onVoiceMailStartPlaying(mediaPlayer, messageId);
								}
							}
						});

						try {
						FileInputStream fileInputStream = new FileInputStream(file);
						// The player takes the descriptor during this call, so the stream is
						// closed right after it returns.
						voiceMailMediaPlayer.setDataSource(fileInputStream.getFD());
						fileInputStream.close();
						// Synchronous prepare; on success the prepared listener set above starts
						// playback.
						voiceMailMediaPlayer.prepare();
						} catch (Exception e) {
							voiceMailMediaPlayer.release();
							voiceMailMediaPlayer = null;
							throw e;
						}
					}
				} catch (Exception e) {}

				try
				{
					ContentValues values = new ContentValues();
					values.put("voice_mail_listened", 1);
					getActivity().getContentResolver().update(
							CallHistoryProvider.CONTENT_URI,
							values,
							"message_id=?",
							new String[] {messageId} );
				}
				catch (Exception e) {}

            }
		};
		t.start();
	}

	
	/**
	 * Runs under voiceMailEventLock. Near dims the window to brightness 0.1, hides the content
	 * view and goes fullscreen; not near restores the default brightness, shows the content and
	 * clears fullscreen. Without a proximity sensor it only logs.
	 */
	private void setProximityNearby(boolean isNearby, boolean ignoreFlag) {
		synchronized(voiceMailEventLock) {
			try {
				if(hasProximitySensor) {
					Window w = getActivity().getWindow();
		            WindowManager.LayoutParams params = w.getAttributes();
		            View contentView = ((ViewGroup) w.getDecorView().findViewById(android.R.id.content)).getChildAt(0);
		            
					if(isNearby) {
				        Log.d(getActivity(), "[Proximity] Nearby - turn screen off");
				        params.screenBrightness = 0.1f;
				        contentView.setVisibility(View.INVISIBLE);

                        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					else {
				        Log.d(getActivity(), "[Proximity] Not Nearby - turn screen on");
				        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				        contentView.setVisibility(View.VISIBLE);
                        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				} else {
					Log.d(getActivity(), "[Proximity] No Proximity Sensor");
				}
			} catch(Exception e) {
				Log.d(getActivity(), "[Proximity] " + ((isNearby)? "Not ": "") + "Nearby Exception " + e.getClass() + e.getMessage());
			}
		}
	}

	/**
	 * Called from the prepared callback while voiceMailPlayerLock is held, so the player lock is
	 * taken before the event lock. Registers the proximity listener, saves and switches the volume
	 * stream, starts the player, records the playing message id, then posts a redraw so that row
	 * shows the stop icon.
	 */
	private void onVoiceMailStartPlaying(MediaPlayer voiceMailMediaPlayer, String messageId) {
		synchronized(voiceMailEventLock) {
			Log.d(getActivity(), "VoiceMail start playing");
				Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if((s != null) && hasProximitySensor) {
					Log.d(getActivity(), "[Proximity] Start listen proximity sensor");
					sensorManager.registerListener(sProximitySensorListener, s, SensorManager.SENSOR_DELAY_UI);
				} else {
					Log.d(getActivity(), "[Proximity] Sensor not available");
				}
			originalStreamType = getActivity().getVolumeControlStream();
			getActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
	        voiceMailMediaPlayer.start();
	        
	        currentPlayingVoiceMailMessageId = messageId;
	
	        handler.post(
				new Runnable() {

					@Override
					public void run() {
						invalidateListAdapter();
					}
				});
		}
	}

	/**
	 * Every caller holds voiceMailPlayerLock. Unregisters the proximity listener and forces the
	 * screen back on, releases and nulls the player, clears the playing id, restores the saved
	 * volume stream and posts a redraw so the row returns to the listened icon.
	 */
	private void onVoiceMailStopPlaying() {
		synchronized(voiceMailEventLock) {
			Log.d(getActivity(), "VoiceMail stop playing");
			if(hasProximitySensor) {
				Log.d(getActivity(), "[Proximity] Stop listen proximity sensor");
				sensorManager.unregisterListener(sProximitySensorListener);
				setProximityNearby(false, false);
			}
			voiceMailMediaPlayer.release();
			voiceMailMediaPlayer = null;
			
			currentPlayingVoiceMailMessageId =  null;
			getActivity().setVolumeControlStream(originalStreamType);
	
			handler.post(new Runnable() {
				@Override
				public void run() {
					invalidateListAdapter();
				}
			});
		}
	}

	/**
	 * First queries rows under the URI with voice_mail_retrieved = 1, combined with any optional
	 * selection, and deletes each one's downloaded file; then deletes the rows. With no optional
	 * selection the whole URI is deleted, e.g. the single row of CONTENT_URI/42. An optional
	 * selection must hold exactly one placeholder for the single optional argument.
	 */
	private void deleteCallHistoryAndVoiceMail(final Uri contentUri, final String optionalSelection, final String optionalSelectionArgs) {
		new Thread() {
			@Override
			public void run() {
				try {
					String selection = optionalSelection != null ? "voice_mail_retrieved=? AND " + optionalSelection
							: "voice_mail_retrieved=?";
					String[] selectionArgs = optionalSelectionArgs == null ? new String[] {String.valueOf(1)}
							: new String[] {String.valueOf(1), optionalSelectionArgs};

					// remove the downloaded voice mail files before deleting the rows
					Cursor cursor = getActivity().getContentResolver().query(contentUri, PROJECTION_MESSAGE_ID, selection, selectionArgs, null);
					if(cursor != null) {
						int indexMessageId = cursor.getColumnIndex("message_id");
						while(cursor.moveToNext()) {
							String messageId = cursor.getString(indexMessageId);
							String path = WaviUtils.getVoiceMailDirectory(getActivity(), messageId, getString(R.string.log_file_directory));
							new File(path).delete();
						}
						cursor.close();
					}

					if(optionalSelection == null && optionalSelectionArgs == null) {
						getActivity().getContentResolver().delete(contentUri, null, null);
					} else {
						getActivity().getContentResolver().delete(contentUri, optionalSelection, new String[] {optionalSelectionArgs});
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * Per-row view references plus the data click handlers need. rawPhone drops the ON marker,
	 * translatedNumber also drops every '+', and delete_tag is the row id or, in favourite mode,
	 * the number. getView resets the voice mail fields and isBlock on each bind because rows are
	 * recycled.
	 */
	private class ViewHolder {
		TextView datetime;
		ImageView callDirection;
		TextView duration;
		TextView number;
		TextView name;
		String phoneNo;
		String rawPhone;
		String translatedNumber;
		String displayName;
		BadgeView badgeView;
		View badge;
		boolean isContact;
		boolean isBlock;
		boolean isOnnet;
		String messageId;
		File file;
		String url;
		String delete_tag;
	}

	/**
	 * Checks whether an on-net number is online before calling. The loading dialog opens in
	 * onPreExecute and closes at the end of onPostExecute; doInBackground stores results in
	 * contactInfos and returns an error message or null.
	 */
	private class CheckContactOnlineTask extends AsyncTask<String, Void, String> {
	
		private ContactInfo[] contactInfos;
		private String displayName;
	
		public CheckContactOnlineTask(String displayName) {
			this.displayName = displayName;
		}
	
		@Override
		protected void onPreExecute() {
		    loadingDialog = new CustomNormalDialog(getActivity());
	        loadingDialog.style(CustomNormalDialog.STYLE_TWO);
	        loadingDialog.isTitleShow(true);
	        loadingDialog.title(getString(R.string.string_contacts_check_online));
	        loadingDialog.setCancelable(false);
	        loadingDialog.show();
			super.onPreExecute();
		}
	
		@Override
		protected String doInBackground(String... params) {
			String error = null;
			try {
				// RestMessageException text is shown as is when present; any other failure yields
				// a generic connection error.
				contactInfos = WaviService.checkContactOnline(getActivity(), params);
			} catch (RestMessageException e) {
				if(!TextUtils.isEmpty(e.getMessage())) {
					error = e.getMessage();
				} else {
					error = getString(R.string.string_error_fail_to_connect);
				}
			} catch (Exception ex) {
				error = getString(R.string.string_error_fail_to_connect);
			}
			return error;
		}
	
		@Override
		protected void onPostExecute(String errorMessage) {
			if(TextUtils.isEmpty(errorMessage)) {
				// Only exactly one result is accepted; zero or several are treated as a connection
				// failure. An online contact is dialled with its translated number prefixed by
				// "ON", the same marker history rows use for on-net numbers.
				if((contactInfos != null) && (contactInfos.length == 1)) {
					if(contactInfos[0].isOnline()) {
						((MainActivityNew)getActivity()).setAddresGoToDialerAndCall("ON" + contactInfos[0].getTranslatedContactNum(), null, null);
					} else {
						if(TextUtils.isEmpty(displayName)) {
							showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), contactInfos[0].getTranslatedContactNum()));
						} else {
							showOnnetErrorPopup(String.format(getString(R.string.string_contacts_user_not_online), displayName));
						}
					}
				} else {
					showOnnetErrorPopup(getString(R.string.string_error_fail_to_connect));
				}
			} else {
				showOnnetErrorPopup(errorMessage);
			}
			loadingDialog.dismiss();
			super.onPostExecute(errorMessage);
		}
	
	}

	private void showOnnetErrorPopup(String errorMessage) {
		new AlertDialog.Builder(getActivity())
				.setMessage(errorMessage)
				.setPositiveButton(R.string.string_button_ok, null)
				.show();
	}

	/**
	 * Receives voice mail downloads started from onClick. A null file means failure: the loading
	 * view is hidden and a toast shown. Otherwise the loading view is hidden, playback starts on
	 * its own thread and the voice mail state is synced through WaviService.
	 */
	private class VMListener extends FileDownloadListener {
	
		@Override
		public void onDownloadComplete(File file, final String messageId) {
			if(file == null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						((MainActivityNew)getActivity()).setLoadingViewVisble(View.GONE);
						try {
							Toast.makeText(getActivity(), R.string.string_dp_fail_to_connect, Toast.LENGTH_SHORT).show();	
						} catch (Exception ex) {
							
						}
					}
					
				});   
			} else {
                handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivityNew) getActivity()).setLoadingViewVisble(View.GONE);
                        }
                    });

				playVoiceMailAndSetListenedFlag(file, messageId);
				try {
					WaviService.syncVoiceMailState(getActivity());
				} catch (RemoteException e) {}
			}
		}
	}

	/**
	 * Binds history rows by overriding getView and reading the cursor directly, so the from/to
	 * mapping passed to super binds nothing. Column indices are resolved once from the
	 * constructor's cursor, so a cursor swapped in later must carry the same columns.
	 */
	class CallHistoryAdapter extends SimpleCursorAdapter {
		/**
		 * -1 until resolved; callHistoryIndexCount stays -1 outside favourite mode, and getView
		 * checks that before reading the count.
		 */
		private int callHistoryIndexID = -1;
		private int callHistoryIndexStartTime = -1;
		private int callHistoryIndexType = -1;
		private int callHistoryIndexPhoneNumber = -1;
		private int callHistoryIndexVoiceMailDuration = -1;
		private int callHistoryIndexMesssageID = -1;
		private int callHistoryIndexVoiceMailURL = -1;
		private int callHistoryIndexCount = -1;
		private boolean isFavourite = false;

		/**
		 * Patterns come from string resources and are formatted in the default locale.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.string_history_date), Locale.getDefault());
		private SimpleDateFormat timeFormat = new SimpleDateFormat(getResources().getString(R.string.string_history_time), Locale.getDefault());
	
		public CallHistoryAdapter(Cursor c, boolean isFavourite) {
			// '_id' as a bogus from value (required non-null)
			super(getActivity(), android.R.layout.simple_list_item_1, c, new String[] { "_id" }, new int[] {});
			this.isFavourite = isFavourite;
			callHistoryIndexID = c.getColumnIndex("_id");
			callHistoryIndexStartTime = c.getColumnIndex("start_time");
			callHistoryIndexType = c.getColumnIndex("type");
			callHistoryIndexPhoneNumber = c.getColumnIndex("phone_num");
			callHistoryIndexVoiceMailDuration = c.getColumnIndex("voice_mail_duration");
			callHistoryIndexMesssageID = c.getColumnIndex("message_id");
			callHistoryIndexVoiceMailURL = c.getColumnIndex("voice_mail_url");

			if(isFavourite) {
				callHistoryIndexCount = c.getColumnIndex("_count");
			}
		}
	
		/**
		 * Binds one new or recycled row: decides on-net from the ON prefix, normalises the number,
		 * marks blocked numbers with a centred "!" badge, formats the start time, picks the icon
		 * by call type, wires voice mail taps and resolves the contact name.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			if (row == null) {
				row = mInflater.inflate(R.layout.fragment_history_call_item, parent, false);
				
				holder = new ViewHolder();
				holder.datetime = (TextView) row.findViewById(R.id.history_call_date_time);
				holder.callDirection = (ImageView) row.findViewById(R.id.history_call_direction);
				holder.number = (TextView) row.findViewById(R.id.history_call_number);
				holder.name = (TextView) row.findViewById(R.id.history_call_name);
				holder.duration = (TextView) row.findViewById(R.id.history_call_duration);

                holder.badge = row.findViewById(R.id.history_call_badgeview);
                holder.badgeView = new BadgeView(getActivity(), holder.badge);

				row.setTag(holder);

			}
			holder = (ViewHolder) row.getTag();

            // Clears state a recycled row may carry from a voice mail row, so taps on a
            // non-voice-mail row find no message id.
            holder.messageId = null;
            holder.file = null;
            holder.url = null;
            holder.callDirection.setTag(null);
            holder.isBlock = false;

			Cursor historyCursor = getCursor();
			historyCursor.moveToPosition(position);
        
			int id = historyCursor.getInt(callHistoryIndexID);
			long startTimestamp = historyCursor.getLong(callHistoryIndexStartTime);
			String callType = historyCursor.getString(callHistoryIndexType);
			String phoneNo = historyCursor.getString(callHistoryIndexPhoneNumber);

			boolean isOnnet;

            // "ON" marks on-net numbers. Example: "ON15551234567" gives rawPhone "15551234567",
            // phoneNo "+15551234567" and translatedNumber "15551234567"; a plain "+15551234567"
            // keeps its '+' in rawPhone and gives the same translatedNumber.
            if(phoneNo.startsWith("ON"))
            {
                isOnnet = true;
            }
            else
            {
                isOnnet = false;
            }

            holder.rawPhone = phoneNo.replaceFirst("ON", "");


            if(isOnnet)
            {
                phoneNo = phoneNo.replaceFirst("ON", "");

                if(!phoneNo.startsWith("+"))
                {
                    phoneNo = "+" + phoneNo;
                }
                holder.translatedNumber = phoneNo.replace("+", "");
            }
            else
            {
                holder.translatedNumber = phoneNo.replace("+", "");
            }


            // Compares the 8-character suffixes of translatedNumber and rawPhone against each
            // blocked number, and uses exact equality only for blocked numbers under 8 characters.
            // A match shows the badge and stops the loop; each non-matching entry hides the badge,
            // so it stays visible only when some entry matched.
            Iterator<Map.Entry<String, BlockedUser>> entries = blockedUser.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, BlockedUser> entry = entries.next();
                String number = entry.getKey();

                if (!TextUtils.isEmpty(holder.translatedNumber) && number.length() >= 8 && holder.translatedNumber.length() >= 8) {
                    int inputNumberLength = holder.translatedNumber.length();

                    if (TextUtils.equals(holder.translatedNumber.substring(inputNumberLength - 8, inputNumberLength), number.substring(number.length() - 8, number.length()))) {
                        holder.badgeView.setText(" ! ");
                        holder.badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
                        holder.badgeView.show();
                        // user was blocked
                        holder.isBlock = true;
                        break;
                    }
                }

                if (!TextUtils.isEmpty(holder.rawPhone) && number.length() >= 8 && holder.rawPhone.length() >= 8) {
                    int inputNumberLength = holder.rawPhone.length();

                    if (TextUtils.equals(holder.rawPhone.substring(inputNumberLength - 8, inputNumberLength), number.substring(number.length() - 8, number.length()))) {
                        holder.badgeView.setText(" ! ");
                        holder.badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
                        holder.badgeView.show();
                        // user was blocked
                        holder.isBlock = true;
                        break;
                    }
                }

                if (number.length() < 8) {
                    if (!TextUtils.isEmpty(holder.translatedNumber) && TextUtils.equals(holder.translatedNumber, number)) {
                        holder.badgeView.setText(" ! ");
                        holder.badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
                        holder.badgeView.show();
                        // user was blocked
                        holder.isBlock = true;
                        break;
                    }

                    if (!TextUtils.isEmpty(holder.rawPhone) && TextUtils.equals(holder.rawPhone, number)) {
                        holder.badgeView.setText(" ! ");
                        holder.badgeView.setBadgePosition(BadgeView.POSITION_CENTER);
                        holder.badgeView.show();
                        // user was blocked
                        holder.isBlock = true;
                        break;
                    }
                }

                holder.isBlock = false;
                holder.badgeView.hide();
            }

            // With no blocked users the loop never runs, so a badge left on a recycled row is
            // hidden here.
            if(blockedUser.isEmpty())
            {
                holder.badgeView.hide();
                holder.isBlock = false;
            }


			// Start time is epoch milliseconds; Calendar.getInstance uses the default time zone,
			// so today and yesterday follow local days.
			Calendar timestampInLocalTimeZone = Calendar.getInstance();

			timestampInLocalTimeZone.setTimeInMillis(startTimestamp);
            String startString = timestampToHumanDate(timestampInLocalTimeZone);
            holder.datetime.setText(startString);
        
			// The type string selects the icon, with separate on-net icons for incoming, outgoing
			// and missed. Listeners are cleared because a recycled row may come from a voice mail
			// row.
			if(callType.equals("incoming")) {
				holder.duration.setText("");

                if(isOnnet)
                {
                    if (incomingCallOnnetImage == null) {
                        incomingCallOnnetImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_onnet_incoming);
                    }
                    holder.callDirection.setImageBitmap(incomingCallOnnetImage);
                }
                else
                {
                    if (incomingCallImage == null) {
                        incomingCallImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_incoming);
                    }
                    holder.callDirection.setImageBitmap(incomingCallImage);
                }

				holder.callDirection.setOnClickListener(null);
				holder.duration.setOnClickListener(null);
				holder.datetime.setOnClickListener(null);
			} else if(callType.equals("outgoing")) {
				holder.duration.setText("");

                if(isOnnet)
                {
                    if (outgoingCallOnnetImage == null) {
                        outgoingCallOnnetImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_onnet_outgoing);
                    }
                    holder.callDirection.setImageBitmap(outgoingCallOnnetImage);
                }
                else
                {
                    if (outgoingCallImage == null) {
                        outgoingCallImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_outgoing);
                    }
                    holder.callDirection.setImageBitmap(outgoingCallImage);
                }

				holder.callDirection.setOnClickListener(null);
				holder.duration.setOnClickListener(null);
				holder.datetime.setOnClickListener(null);
			} else if(callType.equals("missed") || callType.equals("rejected")) {
				holder.duration.setText("");

                if(isOnnet)
                {
                    if (missedCallOnnetImage == null) {
                        missedCallOnnetImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_onnet_missed);
                    }
                    holder.callDirection.setImageBitmap(missedCallOnnetImage);
                }
                else
                {
                    if (missedCallImage == null) {
                        missedCallImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_missed);
                    }
                    holder.callDirection.setImageBitmap(missedCallImage);
                }
				holder.callDirection.setOnClickListener(null);
				holder.duration.setOnClickListener(null);
				holder.datetime.setOnClickListener(null);
			} else if (callType.equals("MCN")) {
				holder.duration.setText("");

				if(offlineMissedCallImage == null) {
					if(missedCallImage == null) {
						missedCallImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_missed);
					}
					offlineMissedCallImage = missedCallImage;
				}
				holder.callDirection.setImageBitmap(offlineMissedCallImage);
				holder.callDirection.setOnClickListener(null);
				holder.duration.setOnClickListener(null);
				holder.datetime.setOnClickListener(null);
			} else if (callType.equals("CFMCN")) {
				holder.duration.setText("");
				if(callforwardMissedCallImage == null) {
					if(missedCallImage == null) {
						missedCallImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_missed);
					}
					callforwardMissedCallImage = missedCallImage;
				}
				holder.callDirection.setImageBitmap(callforwardMissedCallImage);
				holder.callDirection.setOnClickListener(null);
				holder.duration.setOnClickListener(null);
				holder.datetime.setOnClickListener(null);
			} else if(callType.equals("VM")) {
				int duration = historyCursor.getInt(callHistoryIndexVoiceMailDuration);
				
				holder.duration.setText(duration + "s");
				
				String messageId = historyCursor.getString(callHistoryIndexMesssageID);
				String voiceMailUrl = historyCursor.getString(callHistoryIndexVoiceMailURL);
				
				String path = WaviUtils.getVoiceMailDirectory(getActivity(), messageId, getString(R.string.log_file_directory));
				
				File file = new File(path);
				// Not downloaded: within 3 days of its start time it shows the new icon and a tap
				// downloads it from url; older, it shows the expired icon with no duration and no
				// tap action.
				if(!file.exists()) {
					if(!hasVoiceMailExpired(timestampInLocalTimeZone)) {
						if (vmNewImage == null) {
							vmNewImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_vm_new);
						}
						holder.callDirection.setImageBitmap(vmNewImage);
					
						holder.duration.setTag(holder);
						holder.datetime.setTag(holder);
						holder.callDirection.setTag(holder);
								
						holder.duration.setOnClickListener(HistoryCallFragment.this);
						holder.datetime.setOnClickListener(HistoryCallFragment.this);
						holder.callDirection.setOnClickListener(HistoryCallFragment.this);
						
						holder.messageId = messageId;
						holder.url = voiceMailUrl;
					} else {
						if (vmExpiredImage == null) {
							vmExpiredImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_vm_expired);
						}
						holder.callDirection.setImageBitmap(vmExpiredImage);
						holder.duration.setText("");
						holder.callDirection.setOnClickListener(null);
						holder.duration.setOnClickListener(null);
						holder.datetime.setOnClickListener(null);
					}						
				} else {
					// Downloaded: the playing message shows the stop icon and leaves file null so
					// a tap stops it; any other shows the listened icon and stores the file so a
					// tap plays it.
					if(messageId.equals(currentPlayingVoiceMailMessageId)) {
						if (vmStopImage == null) {
							vmStopImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_vm_stop);
						}
						holder.callDirection.setImageBitmap(vmStopImage);
					} else {
						if (vmListenedImage == null) {
							vmListenedImage = BitmapFactory.decodeResource(getResources(), R.drawable.history_vm_listened);
						}
						holder.callDirection.setImageBitmap(vmListenedImage);					
						holder.file = file;
					}
				
					holder.duration.setTag(holder);
					holder.datetime.setTag(holder);
					holder.callDirection.setTag(holder);
					
					holder.duration.setOnClickListener(HistoryCallFragment.this);
					holder.datetime.setOnClickListener(HistoryCallFragment.this);
					holder.callDirection.setOnClickListener(HistoryCallFragment.this);
					
					holder.messageId = messageId;					
				}
			}

			// A name found for the number marks the row as a contact, which changes the long-press
			// menu; otherwise the number is shown as the name.
			String displayName = ContactUtility.getNameViaPhone(
				row.getContext().getContentResolver(), phoneNo);
			
			if(TextUtils.isEmpty(displayName)) {
				holder.name.setText(phoneNo);
				holder.isContact = false;
			} else {
				holder.name.setText(displayName);
				holder.isContact = true;
			}

            // Selection lets a marquee-ellipsized TextView scroll a long name.
            holder.name.setSelected(true);

		
			// Favourite rows show the count from _count, e.g. "+15551234567(5)", and delete by
			// number instead of row id.
			if(!isFavourite) {
				holder.number.setText(phoneNo);
                holder.delete_tag = "" + id;
			} else {
				if(callHistoryIndexCount > -1) {
					holder.number.setText(phoneNo + "(" + historyCursor.getInt(callHistoryIndexCount) + ")");
				} else {
					holder.number.setText(phoneNo);
				}

                holder.delete_tag = phoneNo;
			}

            holder.number.setSelected(true);
			holder.phoneNo = phoneNo; //cannot change phoneNo after this...
			holder.displayName = displayName;
			holder.isOnnet = isOnnet;
			// Re-tagging keeps the holder reachable from onItemClick and onItemLongClick through
			// the row view.
			row.setTag(holder);

			return row;
		}
	
		/**
		 * Today and yesterday get a word label plus the time; older calls get the full date
		 * pattern.
		 */
		private String timestampToHumanDate(Calendar calendarView) {
			if(isToday(calendarView)) {
				return  HistoryCallFragment.this.getString(R.string.string_history_today)
						+ " " + timeFormat.format(calendarView.getTime());
			} else if(isYesterday(calendarView)) {
				return HistoryCallFragment.this.getString(R.string.string_history_yesterday)
						+ " " + timeFormat.format(calendarView.getTime());
			}
		
			return dateFormat.format(calendarView.getTime());
		}
	
		private boolean isToday(Calendar calendarView) {
			Calendar todayCalendar = Calendar.getInstance();
			return isSameDay(calendarView, todayCalendar);
		}
	
		/**
		 * Moving back one day of month rolls across month and year boundaries, so on the first of
		 * a month this compares against the last day of the previous month.
		 */
		private boolean isYesterday(Calendar calendarView) {
			Calendar yesterdayCalendar = Calendar.getInstance();
			yesterdayCalendar.add(Calendar.DAY_OF_MONTH, -1);
			return isSameDay(calendarView, yesterdayCalendar);
		}
	
		/**
		 * Expired when the start time is earlier than now minus 3 days: a message 73 hours old is
		 * expired, one 71 hours old is not.
		 */
		private boolean hasVoiceMailExpired(Calendar timestampInLocalTimeZone) {
			Calendar expiryCalendar = Calendar.getInstance();
			expiryCalendar.add(Calendar.DAY_OF_YEAR, -3);
			return timestampInLocalTimeZone.before(expiryCalendar);
		}
	
		/**
		 * Era, year and day of year together identify one calendar day; a null calendar never
		 * matches.
		 */
		private boolean isSameDay(Calendar cal1, Calendar cal2) {
	        if (cal1 == null || cal2 == null) {
	            return false;
	        }
	        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
	                && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
	                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	    }
	  
	}

    /**
     * One blocked roster entry: number is the map key, name falls back to the number, and
     * mJabberId is what unblockItem sends to the XMPP service.
     */
    private class BlockedUser
    {
        String number;
        String name;
        String mJabberId;
    }

    /**
     * Single listener instance passed with every download request from onClick.
     */
    private VMListener voiceMailListener = new VMListener();
    
    /**
     * voiceMailPlayerLock guards voiceMailMediaPlayer; voiceMailEventLock guards playback start,
     * stop and screen changes. Code holding both takes the player lock first.
     */
    private Object voiceMailPlayerLock = new Object();
    private Object voiceMailEventLock = new Object();
    
    /**
     * Registered only while a voice mail plays; each valid reading blanks or restores the screen
     * through setProximityNearby.
     */
    private SensorEventListener sProximitySensorListener = new SensorEventListener() {
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			Log.d(getActivity(), "[Proximity] Proximity sensor changed");
	        if (event.timestamp == 0) {
	            // not a valid event
	            return;
	        }
	        // LinphoneManager decides nearness from the event's values.
	        setProximityNearby(LinphoneManager.isProximitySensorNearby(event), false);
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

}
