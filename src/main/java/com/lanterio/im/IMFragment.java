/*
 * Shows one conversation's stored chat history as a scrolling list and lets the user play, open,
 * select, copy, share, forward and delete messages. onCreateView queries the chat provider for the
 * jid argument on a worker thread, then installs ChatHistoryAdapter on the main thread. getView
 * picks a row type from bracket markers around each message and hands image, voice and video rows
 * to the bind methods, which choose labels, thumbnails and retry listeners from the row's
 * file_status. Voice playback uses one MediaPlayer guarded by mediaPlayerLock, with a one-second
 * redraw timer and a proximity sensor that moves audio to the call stream. Selection stores
 * CopyViewHolder snapshots in `selected` and drives an action mode; onDestroyView releases the
 * player, the sensor listener and the cursor.
 */
package com.lanterio.im;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.collection.LongSparseArray;
import androidx.core.content.FileProvider;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.lanterio.WaviUtils;
import com.lanterio.contact.ContactUtility;
import com.lanterio.im.data.ChatProvider;
import com.lanterio.im.util.ChatImageListener;
import com.lanterio.im.util.IMUtility;
import com.lanterio.service.data.AppDataMgr;

import hk.belremex.dialer.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment must be created with an arguments bundle, because onCreateView reads "mJabberID"
 * and "mPhoneNumber" from getArguments() without a null check.
 */
public class IMFragment extends Fragment {

    private ListView listView;
    /**
     * Stays null until the background query finishes and the posted runnable installs it. The
     * voice click, the redraw timer, the player callbacks, the geocode task and the action mode
     * all call notifyDataSetChanged on it.
     */
    public ChatHistoryAdapter chatHistoryAdapter;
    private LayoutInflater mInflater;
    /**
     * Conversation id from the arguments. It is the selection argument of the history query, the
     * recipient handed to upload retries, and the input to IMUtility.isGroupChat, which switches
     * sender labels, avatars and tick rules.
     */
    private String mJabberID = null;
    private String mPhoneNumber = null;
    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that builds
     * the fragment. The worker-thread query, thumbnail callbacks and the audio redraw timer all
     * post through it.
     */
    private Handler mainHandler = new Handler();
    /**
     * Shared by every outgoing media row whose upload is new or failed. The view's tag must be the
     * FileViewHolder set in a bind method, and its file, row URI, recipient and message are handed
     * to the XMPP service to retry.
     */
    private View.OnClickListener onFileUploadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FileViewHolder fileViewHolder = (FileViewHolder) v.getTag();
            CombineChatActivity.instance().getXmppService().retryUploadFile(fileViewHolder.file_to_upload, fileViewHolder.database_uri,
                    fileViewHolder.toJID, fileViewHolder.message);
        }
    };
    /**
     * Counterpart for incoming media rows. It reads the remote path stored in the FileViewHolder
     * tag and asks the XMPP service to download it again, giving the row URI so the service can
     * update that row.
     */
    private View.OnClickListener onFileDownloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FileViewHolder fileViewHolder = (FileViewHolder) v.getTag();
            CombineChatActivity.instance().getXmppService().retryDownloadFile(fileViewHolder.path_to_download, fileViewHolder.database_uri,
                    fileViewHolder.message);
        }
    };

    /**
     * Cache of reverse-geocoding results keyed by the "lat,lon" text of a location message.
     * ReverseGeocodeTask writes it in the background and getView reads it. When no address is
     * found the key itself is stored, so the non-empty value stops getView from starting another
     * lookup.
     */
    private Map<String, String> coordinateLocationMap = new HashMap<>();
    /**
     * Lazily decoded placeholder bitmaps, created on first use by the getters below and kept for
     * the fragment's lifetime.
     */
    private Bitmap bitmapDownloadImage;
    private Bitmap bitmapDownloadVideo;
    private Bitmap bitmapFileDefault;
    /**
     * Date header text for rows that are neither today nor yesterday.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * The leading space in the pattern becomes part of each row's time label.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat(" HH:mm", Locale.getDefault());
    /**
     * Timestamp prefix for each line of a multi-message copy. The pattern puts day before month.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("[yyyy/dd/MM HH:mm]", Locale.getDefault());
    /**
     * Zero-length array used only as a monitor. It guards mediaPlayer and lastPlayFile across
     * voice clicks, sensor events, player callbacks and onDestroyView.
     */
    private Object[] mediaPlayerLock = new Object[0];
    /**
     * Bare file name (no directory) of the clip the player was last set up for. Rows compare their
     * own audio name against it to decide which one shows live state; it is cleared whenever the
     * player is released.
     */
    private String lastPlayFile;
    /**
     * At most one player exists at a time. Each method that replaces it releases the previous
     * instance first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * The tag is the audio file name set by bindAudioView. A tap on the clip already loaded
     * toggles pause and resume, or rebuilds the player if it was released. A tap on any other clip
     * stops and releases the current player before loading the new one.
     */
    private View.OnClickListener onVoiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (mediaPlayerLock) {
                String fileName = (String) v.getTag();
                if (fileName.equals(lastPlayFile)) {
                    if (mediaPlayer == null) {
                        // Same clip but the player was released (for example after completion), so
                        // it is created again from position 0 with autostart.
                        createMediaPlayerAndPlay(fileName, AudioManager.STREAM_MUSIC, 0, true);
                    } else {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            // Redraw so setVoiceStateImage switches this row's icon from pause to
                            // play.
                            chatHistoryAdapter.notifyDataSetChanged();
                        } else {
                            mediaPlayer.start();
                            chatHistoryAdapter.notifyDataSetChanged();
                            // The timer is removed before posting so that only one redraw chain
                            // runs, even after repeated pause and resume taps.
                            mainHandler.removeCallbacks(audioTrackRunnable);
                            mainHandler.postDelayed(audioTrackRunnable, 1000);
                        }
                    }
                } else {
                    // A different clip was tapped. Stopping and releasing here keeps only one
                    // player alive, and clearing lastPlayFile resets the old row's icon on the
                    // next redraw.
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        lastPlayFile = null;
                    }
                    createMediaPlayerAndPlay(fileName, AudioManager.STREAM_MUSIC, 0, true);
                }
            }
        }
    };

    private boolean hasProximitySensor;
    private SensorManager sensorManager;
    /**
     * Registered only in onPrepared when a clip starts from position 0, and unregistered on
     * completion and in onDestroyView.
     */
    private SensorEventListener sProximitySensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Events with a zero timestamp are dropped before any reading is used.
            if (event.timestamp == 0) {
                return;
            }

            boolean isNear = IMUtility.isProximitySensorNearby(event);
            // The lock is needed because onIsNearby releases and replaces the shared player.
            synchronized (mediaPlayerLock) {
                onIsNearby(isNear);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    /**
     * Last proximity state acted on. onIsNearby reacts only when a reading differs from it, and
     * onPrepared resets it to false at the start of each fresh playback.
     */
    private boolean lastIsNearby;
    /**
     * Redraws the list once a second so the playing row's progress bar advances. It reposts itself
     * only while the player is playing, so a pause, completion or release ends the chain by
     * itself.
     */
    private Runnable audioTrackRunnable = new Runnable() {
        @Override
        public void run() {
            chatHistoryAdapter.notifyDataSetChanged();
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mainHandler.removeCallbacks(this);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Non-null while selection mode is showing. onChatItemSelected starts it on the first pick and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * Avatar fallbacks. getView compares returned bitmaps against these exact instances to decide
     * whether to show the avatar frame, so the same cached object must be reused.
     */
    private Bitmap bitmapUnknown;
    private Bitmap bitmapGroupUnknown;

    /**
     * Inflates the list, reads the conversation arguments, wires tap and long-press handling,
     * starts the history query and checks for a proximity sensor. The adapter appears later, once
     * the query thread posts back.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View mView = inflater.inflate(R.layout.combine_chat_fragment, container, false);
        mJabberID = getArguments().getString("mJabberID");
        mPhoneNumber = getArguments().getString("mPhoneNumber");
        listView = mView.findViewById(R.id.combine_chat_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the ViewHolder attached in getView.
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                // While anything is selected, a tap toggles the row's selection instead of opening
                // its content.
                if (selected.size() > 0) {
                    onChatItemSelected(viewHolder);
                    return;
                }

                // Only plain text rows set chatCopyText, so a tap on text does nothing. Links
                // inside it are handled by the text view's autolinking.
                if (viewHolder.chatCopyText != null) {
                    return;
                }

                // Location rows carry "lat,lon" (or the raw text when it had fewer than two
                // parts). geocode is set only when the cache held a non-empty address for that
                // key.
                if (viewHolder.location != null) {
                    if (!TextUtils.isEmpty(viewHolder.geocode)) {
                        try {
                            // With a location of "1.5,2.5" and a cached label L, the query becomes
                            // "geo:0,0?q=1.5,2.5(L)", which asks a map app to drop a pin labelled
                            // L at those coordinates.
                            String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s(%s)", viewHolder.location, viewHolder.geocode);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } catch (Exception e) {
                            try {
                                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/?q=%s", viewHolder.location);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception ee) {
                            }
                        }
                    } else {
                        try {
                            String uri = String.format(Locale.ENGLISH, "geo:0,0?q=%s", viewHolder.location);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            startActivity(intent);
                        } catch (Exception e) {
                            try {
                                String uri = String.format(Locale.ENGLISH, "http://maps.google.com/?q=%s", viewHolder.location);
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);
                            } catch (Exception ee) {
                            }
                        }
                    }
                } else if (viewHolder.audioFile != null) {
                    // Audio is played through the voice button of the item
                } else if (viewHolder.videoFile != null) {
                    try {
                        // The viewer is given a copy in the app's external "Medias" folder. The
                        // holder field now points at that copy until the row is next bound.
                        viewHolder.videoFile = copyMediaToExternal(viewHolder.videoFile);

                        Uri fileUri = Uri.fromFile(viewHolder.videoFile);
                        // Tells the media scanner about the copy so that gallery apps index it.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(fileUri);
                        requireActivity().sendBroadcast(intent);

                        Intent shareIntent = new Intent();
                        // Open the file in an external viewer
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "hk.belremex.dialer.im.provider.IMMedia", viewHolder.videoFile);

                        shareIntent.setAction(Intent.ACTION_VIEW);
                        // The read grant lets the receiving app open the content URI without
                        // storage permission, and NO_HISTORY keeps the viewer off the back stack
                        // once the user leaves it.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        // The MIME type is guessed from the file extension in the URI. An unknown
                        // extension gives null, leaving the receiving app to work out the type.
                        String theMimeType = URLConnection.guessContentTypeFromName(contentUri.toString());
                        shareIntent.setDataAndType(contentUri, theMimeType);
                        startActivity(shareIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (viewHolder.imageFile != null) {
                    try {
                        // Same flow as for video: copy out, announce the copy to the media
                        // scanner, then open it through the FileProvider URI with a read grant.
                        viewHolder.imageFile = copyMediaToExternal(viewHolder.imageFile);

                        Uri fileUri = Uri.fromFile(viewHolder.imageFile);
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        intent.setData(fileUri);
                        requireActivity().sendBroadcast(intent);

                        Intent shareIntent = new Intent();
                        // Open the file in an external viewer
                        Uri contentUri = FileProvider.getUriForFile(getContext(), "hk.belremex.dialer.im.provider.IMMedia", viewHolder.imageFile);

                        shareIntent.setAction(Intent.ACTION_VIEW);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        String theMimeType = URLConnection.guessContentTypeFromName(contentUri.toString());
                        shareIntent.setDataAndType(contentUri, theMimeType);
                        startActivity(shareIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // A long press always toggles selection, even for a plain text row. Returning true
        // consumes the gesture so no item click follows it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                onChatItemSelected(viewHolder);
                return true;
            }
        });
        listView.setFastScrollEnabled(true);
        listView.setScrollbarFadingEnabled(false);

        // An empty or missing jid skips the query, so the list stays without an adapter.
        if (!TextUtils.isEmpty(mJabberID)) {
            new Thread() {
                @Override
                public void run() {
                    // The query runs off the main thread. The sort order is null, so rows come in
                    // the provider's default order; getView's date headers and time grouping
                    // compare each row only with the one before it.
                    final Cursor chatHistoryCursor = CombineChatActivity.instance().getContentResolver().query(ChatProvider.CONTENT_URI,
                            null, "jid=?", new String[]{
                                    mJabberID
                            }, null);
                    // The adapter is installed on the handler's thread, because list views must be
                    // changed on the UI thread.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The field and the list adapter are set in a single step, so
                            // callbacks that find the field non-null are also talking to the
                            // adapter the list shows.
                            listView.setAdapter(chatHistoryAdapter = new ChatHistoryAdapter(chatHistoryCursor));
                        }
                    });
                }
            }.start();
        }

        try {
            // Only checks that a proximity sensor exists; listening starts when a clip plays. Any
            // exception leaves hasProximitySensor false, which turns off the earpiece switch in
            // onIsNearby.
            sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
            hasProximitySensor = sensors.size() > 0;
            if (!hasProximitySensor) {
                Toast.makeText(getActivity(), R.string.string_dp_no_proximity_sensor, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

        return mView;
    }

    /**
     * Tears down under the same lock the player callbacks use: stops the redraw timer, stops
     * sensor events and releases the player. It then swaps the cursor out, and
     * CursorAdapter.changeCursor closes the old cursor.
     */
    @Override
    public void onDestroyView() {
        synchronized (mediaPlayerLock) {
            mainHandler.removeCallbacks(audioTrackRunnable);
            if (sensorManager != null) {
                sensorManager.unregisterListener(sProximitySensorListener);
            }
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                lastPlayFile = null;
            }
        }
        if (chatHistoryAdapter != null) {
            chatHistoryAdapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * Copies a chat media file into the app's external "Medias" folder, under the same file name,
     * and returns the copy. A file already there with that name is returned without comparing
     * contents. On any copy error the partial target is deleted and the exception is rethrown to
     * the caller.
     */
    private File copyMediaToExternal(File src) throws Exception {
        File medias = getContext().getExternalFilesDir("Medias");
        File file = new File(medias, src.getName());
        if (file.exists()) {
            return file;
        }
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(file)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return file;
        } catch (Exception e) {
            // Removing the partial file matters because the exists() check above would otherwise
            // hand it back on the next call.
            file.delete();
            throw e;
        }
    }

    private Bitmap getBitmapUnknown() {
        if (bitmapUnknown == null) {
            bitmapUnknown = ContactUtility.getBitmapUnknown(getResources());
        }

        return bitmapUnknown;
    }

    private Bitmap getBitmapGroupUnknown() {
        if (bitmapGroupUnknown == null) {
            bitmapGroupUnknown = ContactUtility.getBitmapGroupUnknown(getResources());
        }

        return bitmapGroupUnknown;
    }

    private Bitmap getBitmapDownloadImage() {
        if (bitmapDownloadImage == null) {
            bitmapDownloadImage = BitmapFactory.decodeResource(getResources(), R.drawable.im_download_picture);
        }

        return bitmapDownloadImage;
    }

    private Bitmap getBitmapDownloadVideo() {
        if (bitmapDownloadVideo == null) {
            bitmapDownloadVideo = BitmapFactory.decodeResource(getResources(), R.drawable.im_download_video);
        }

        return bitmapDownloadVideo;
    }

    /**
     * A 1x1 black alpha bitmap, passed to the thumbnail loaders as the image to use until (or
     * unless) a real thumbnail is available.
     */
    private Bitmap getBitmapFileDefault() {
        if (bitmapFileDefault == null) {
            bitmapFileDefault = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
            Canvas canvas = new Canvas(bitmapFileDefault);
            canvas.drawColor(Color.BLACK);
        }

        return bitmapFileDefault;
    }

    /**
     * Binds an image bubble from the row's file_status. Incoming files show the download
     * placeholder until COMPLETED, while outgoing files always show a thumbnail of the local copy
     * under "DIRECT-TX_image/". NEW and FAILED attach a retry click to the description; PROCESSING
     * shows the spinner. holder.imageFile is set only where a local file exists, so tapping an
     * incoming image that is not yet downloaded opens nothing.
     */
    private void bindImageView(ViewHolder holder, View chat_item_outgoing_image_progress, ImageView chat_item_outgoing_image,
                               View chat_item_outgoing_image_layout, TextView chat_item_outgoing_image_desc, Cursor cursor, boolean incoming, long chatID,
                               String message, ChatImageListener adapter) {
        int status = cursor.getInt(cursor.getColumnIndex("file_status"));
        if (status == ChatProvider.ChatConstants.FILE_STATUS_NEW) {
            chat_item_outgoing_image_progress.setVisibility(View.GONE);
            if (incoming) {
                // For incoming rows the file_name column holds the remote path the service
                // downloads from, not a local name.
                String path_to_download = cursor.getString(cursor.getColumnIndex("file_name"));
                // Row URI of this message, CONTENT_URI/<chatID>, so the service can write the new
                // file_status back to the same row.
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.path_to_download = path_to_download;
                fileViewHolder.database_uri = database_uri;
                fileViewHolder.message = message;
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(R.string.string_history_chat_pending_download);
                // The tag and the listener go together: the shared listener reads its arguments
                // only from the tag.
                chat_item_outgoing_image_desc.setTag(fileViewHolder);
                chat_item_outgoing_image_desc.setOnClickListener(onFileDownloadClickListener);
                chat_item_outgoing_image.setImageBitmap(getBitmapDownloadImage());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_image/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                String toJID = mJabberID;
                File file_to_upload = file;
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));

                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.toJID = toJID;
                fileViewHolder.message = message;
                fileViewHolder.file_to_upload = file_to_upload;
                fileViewHolder.database_uri = database_uri;
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(R.string.string_history_chat_pending_upload);
                chat_item_outgoing_image_desc.setTag(fileViewHolder);
                chat_item_outgoing_image_desc.setOnClickListener(onFileUploadClickListener);
                // This adapter is passed as the ChatImageListener; its onChatImageLoad redraws the
                // list so a thumbnail that loads later replaces the black placeholder.
                chat_item_outgoing_image.setImageBitmap(IMUtility.getImageThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.imageFile = file;
            }
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_PROCESSING) {
            chat_item_outgoing_image_progress.setVisibility(View.VISIBLE);
            if (incoming) {
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(R.string.string_history_chat_downloading);
                // The listener is cleared because row views are reused, and a retry handler from
                // an earlier row must not stay clickable while a transfer is running.
                chat_item_outgoing_image_desc.setOnClickListener(null);
                chat_item_outgoing_image.setImageBitmap(getBitmapDownloadImage());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_image/", cursor.getString(cursor.getColumnIndex("file_name"))));

                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(R.string.string_history_chat_uploading);
                chat_item_outgoing_image_desc.setOnClickListener(null);
                chat_item_outgoing_image.setImageBitmap(IMUtility.getImageThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.imageFile = file;
            }
        }
        else if (status == ChatProvider.ChatConstants.FILE_STATUS_COMPLETED) {
            chat_item_outgoing_image_progress.setVisibility(View.GONE);
            File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_image/", cursor.getString(cursor.getColumnIndex("file_name"))));
            chat_item_outgoing_image_desc.setVisibility(View.GONE);
            // Text is blanked as well as hidden so a recycled view carries no stale status.
            chat_item_outgoing_image_desc.setText("");
            chat_item_outgoing_image_desc.setOnClickListener(null);
            chat_item_outgoing_image.setImageBitmap(IMUtility.getImageThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
            holder.imageFile = file;
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_FAILED) {
            chat_item_outgoing_image_progress.setVisibility(View.GONE);
            if (incoming) {
                String path_to_download = cursor.getString(cursor.getColumnIndex("file_name"));
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.path_to_download = path_to_download;
                fileViewHolder.database_uri = database_uri;
                fileViewHolder.message = message;
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(R.string.string_history_chat_download_failed);
                chat_item_outgoing_image_desc.setTag(fileViewHolder);
                chat_item_outgoing_image_desc.setOnClickListener(onFileDownloadClickListener);
                chat_item_outgoing_image.setImageBitmap(getBitmapDownloadImage());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_image/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                String toJID = mJabberID;
                File file_to_upload = file;
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));

                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.toJID = toJID;
                fileViewHolder.message = message;
                fileViewHolder.file_to_upload = file_to_upload;
                fileViewHolder.database_uri = database_uri;
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(R.string.string_history_chat_upload_failed);
                chat_item_outgoing_image_desc.setTag(fileViewHolder);
                chat_item_outgoing_image_desc.setOnClickListener(onFileUploadClickListener);
                chat_item_outgoing_image.setImageBitmap(IMUtility.getImageThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.imageFile = file;
            }
        } else {
            chat_item_outgoing_image_progress.setVisibility(View.GONE);
            if (incoming) {
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(String.format(getString(R.string.string_history_chat_download_status), status));
                chat_item_outgoing_image_desc.setOnClickListener(null);
                chat_item_outgoing_image.setImageBitmap(getBitmapDownloadImage());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_image/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                chat_item_outgoing_image_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_image_desc.setText(String.format(getString(R.string.string_history_chat_upload_status), status));
                chat_item_outgoing_image_desc.setOnClickListener(null);
                chat_item_outgoing_image.setImageBitmap(IMUtility.getImageThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.imageFile = file;
            }
        }
    }

    /**
     * Same status rules as bindImageView, for voice clips under "DIRECT-TX_audio/". The play
     * button works only where a local clip exists: outgoing rows in every status, and incoming
     * rows once COMPLETED. holder.audioFile and the button's tag store the bare file name, because
     * createMediaPlayerAndPlay rebuilds the path from external storage.
     */
    private void bindAudioView(ViewHolder holder, View chat_item_outgoing_voice_progress, ImageView chat_item_outgoing_voice,
                               ProgressBar chat_item_outgoing_voice_track, View chat_item_outgoing_voice_layout, TextView chat_item_outgoing_voice_desc,
                               Cursor cursor, boolean incoming, long chatID, String message, ChatImageListener adapter) {
        int status = cursor.getInt(cursor.getColumnIndex("file_status"));
        if (status == ChatProvider.ChatConstants.FILE_STATUS_NEW) {
            chat_item_outgoing_voice_progress.setVisibility(View.GONE);
            if (incoming) {
                String path_to_download = cursor.getString(cursor.getColumnIndex("file_name"));
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.path_to_download = path_to_download;
                fileViewHolder.database_uri = database_uri;
                fileViewHolder.message = message;
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(R.string.string_history_chat_pending_download);
                chat_item_outgoing_voice_desc.setTag(fileViewHolder);
                chat_item_outgoing_voice_desc.setOnClickListener(onFileDownloadClickListener);

                // A null name makes setVoiceStateImage draw the idle play icon with zero progress,
                // and removing the listener turns the button off until the clip is downloaded.
                setVoiceStateImage(null, chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setOnClickListener(null);
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_audio/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                String toJID = mJabberID;
                File file_to_upload = file;
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));

                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.toJID = toJID;
                fileViewHolder.message = message;
                fileViewHolder.file_to_upload = file_to_upload;
                fileViewHolder.database_uri = database_uri;
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(R.string.string_history_chat_pending_upload);
                chat_item_outgoing_voice_desc.setTag(fileViewHolder);
                chat_item_outgoing_voice_desc.setOnClickListener(onFileUploadClickListener);

                // A bare name is stored so it compares equal to lastPlayFile, which the player
                // also keeps without a directory.
                holder.audioFile = file.getName();
                setVoiceStateImage(file.getName(), chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                // onVoiceClickListener reads the clip name from this tag.
                chat_item_outgoing_voice.setTag(file.getName());
                chat_item_outgoing_voice.setOnClickListener(onVoiceClickListener);
            }
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_PROCESSING) {
            chat_item_outgoing_voice_progress.setVisibility(View.VISIBLE);
            if (incoming) {
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(R.string.string_history_chat_downloading);
                chat_item_outgoing_voice_desc.setOnClickListener(null);

                setVoiceStateImage(null, chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setOnClickListener(null);
            } else {
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(R.string.string_history_chat_uploading);
                chat_item_outgoing_voice_desc.setOnClickListener(null);

                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_audio/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                holder.audioFile = file.getName();
                setVoiceStateImage(file.getName(), chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setTag(file.getName());
                chat_item_outgoing_voice.setOnClickListener(onVoiceClickListener);
            }
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_COMPLETED) {
            chat_item_outgoing_voice_progress.setVisibility(View.GONE);
            chat_item_outgoing_voice_desc.setVisibility(View.GONE);
            chat_item_outgoing_voice_desc.setText("");
            chat_item_outgoing_voice_desc.setOnClickListener(null);

            File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_audio/",
                    cursor.getString(cursor.getColumnIndex("file_name"))));
            holder.audioFile = file.getName();
            setVoiceStateImage(file.getName(), chat_item_outgoing_voice, chat_item_outgoing_voice_track);
            chat_item_outgoing_voice.setTag(file.getName());
            chat_item_outgoing_voice.setOnClickListener(onVoiceClickListener);
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_FAILED) {
            chat_item_outgoing_voice_progress.setVisibility(View.GONE);
            if (incoming) {
                String path_to_download = cursor.getString(cursor.getColumnIndex("file_name"));
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.path_to_download = path_to_download;
                fileViewHolder.database_uri = database_uri;
                fileViewHolder.message = message;
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(R.string.string_history_chat_download_failed);
                chat_item_outgoing_voice_desc.setTag(fileViewHolder);
                chat_item_outgoing_voice_desc.setOnClickListener(onFileDownloadClickListener);

                setVoiceStateImage(null, chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setOnClickListener(null);
            } else {
                // Here the button's tag and the state lookup use the column value directly rather
                // than File.getName(). They match only when the column holds a name with no
                // directory part.
                String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_audio/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                String toJID = mJabberID;
                File file_to_upload = file;
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));

                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.toJID = toJID;
                fileViewHolder.message = message;
                fileViewHolder.file_to_upload = file_to_upload;
                fileViewHolder.database_uri = database_uri;
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(R.string.string_history_chat_upload_failed);
                chat_item_outgoing_voice_desc.setTag(fileViewHolder);
                chat_item_outgoing_voice_desc.setOnClickListener(onFileUploadClickListener);

                holder.audioFile = file.getName();
                setVoiceStateImage(file_name, chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setTag(file_name);
                chat_item_outgoing_voice.setOnClickListener(onVoiceClickListener);
            }
        } else {
            chat_item_outgoing_voice_progress.setVisibility(View.GONE);
            if (incoming) {
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(String.format(getString(R.string.string_history_chat_download_status), status));
                chat_item_outgoing_voice_desc.setOnClickListener(null);
                setVoiceStateImage(null, chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setOnClickListener(null);
            } else {
                chat_item_outgoing_voice_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_voice_desc.setText(String.format(getString(R.string.string_history_chat_upload_status), status));
                chat_item_outgoing_voice_desc.setOnClickListener(null);
                // The raw column value serves as holder.audioFile and the button's tag, with no
                // File wrapper.
                String file_name = cursor.getString(cursor.getColumnIndex("file_name"));
                holder.audioFile = file_name;
                setVoiceStateImage(file_name, chat_item_outgoing_voice, chat_item_outgoing_voice_track);
                chat_item_outgoing_voice.setTag(file_name);
                chat_item_outgoing_voice.setOnClickListener(onVoiceClickListener);
            }
        }
    }

    /**
     * Same status rules for video under "DIRECT-TX_video/", using video thumbnails and the video
     * download placeholder. The play overlay is shown only when the file is COMPLETED.
     */
    private void bindVideoView(ViewHolder holder, View chat_item_outgoing_video_progress, ImageView chat_item_outgoing_video,
                               View chat_item_outgoing_video_layout, TextView chat_item_outgoing_video_desc, View chat_item_outgoing_video_play,
                               Cursor cursor, boolean incoming, long chatID, String message, ChatImageListener adapter) {
        int status = cursor.getInt(cursor.getColumnIndex("file_status"));
        // Hidden first on every bind because views are recycled. Only the COMPLETED branch turns
        // it back on.
        chat_item_outgoing_video_play.setVisibility(View.GONE);
        if (status == ChatProvider.ChatConstants.FILE_STATUS_NEW) {
            chat_item_outgoing_video_progress.setVisibility(View.GONE);
            if (incoming) {
                String path_to_download = cursor.getString(cursor.getColumnIndex("file_name"));
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.path_to_download = path_to_download;
                fileViewHolder.database_uri = database_uri;
                fileViewHolder.message = message;
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(R.string.string_history_chat_pending_download);
                chat_item_outgoing_video_desc.setTag(fileViewHolder);
                chat_item_outgoing_video_desc.setOnClickListener(onFileDownloadClickListener);
                chat_item_outgoing_video.setImageBitmap(getBitmapDownloadVideo());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_video/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                String toJID = mJabberID;
                File file_to_upload = file;
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.toJID = toJID;
                fileViewHolder.message = message;
                fileViewHolder.file_to_upload = file_to_upload;
                fileViewHolder.database_uri = database_uri;
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(R.string.string_history_chat_pending_upload);
                chat_item_outgoing_video_desc.setTag(fileViewHolder);
                chat_item_outgoing_video_desc.setOnClickListener(onFileUploadClickListener);
                chat_item_outgoing_video.setImageBitmap(IMUtility.getVideoThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.videoFile = file;
            }
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_PROCESSING) {
            chat_item_outgoing_video_progress.setVisibility(View.VISIBLE);
            if (incoming) {
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(R.string.string_history_chat_downloading);
                chat_item_outgoing_video_desc.setOnClickListener(null);
                chat_item_outgoing_video.setImageBitmap(getBitmapDownloadVideo());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_video/", cursor.getString(cursor.getColumnIndex("file_name"))));

                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(R.string.string_history_chat_uploading);
                chat_item_outgoing_video_desc.setOnClickListener(null);
                chat_item_outgoing_video.setImageBitmap(IMUtility.getVideoThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.videoFile = file;
            }
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_COMPLETED) {
            chat_item_outgoing_video_progress.setVisibility(View.GONE);
            chat_item_outgoing_video_play.setVisibility(View.VISIBLE);

            File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_video/",
                    cursor.getString(cursor.getColumnIndex("file_name"))));
            chat_item_outgoing_video_desc.setVisibility(View.GONE);
            chat_item_outgoing_video_desc.setText("");
            chat_item_outgoing_video_desc.setOnClickListener(null);
            chat_item_outgoing_video.setImageBitmap(IMUtility.getVideoThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
            holder.videoFile = file;
        } else if (status == ChatProvider.ChatConstants.FILE_STATUS_FAILED) {
            chat_item_outgoing_video_progress.setVisibility(View.GONE);
            if (incoming) {
                String path_to_download = cursor.getString(cursor.getColumnIndex("file_name"));
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.path_to_download = path_to_download;
                fileViewHolder.database_uri = database_uri;
                fileViewHolder.message = message;
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(R.string.string_history_chat_download_failed);
                chat_item_outgoing_video_desc.setTag(fileViewHolder);
                chat_item_outgoing_video_desc.setOnClickListener(onFileDownloadClickListener);
                chat_item_outgoing_video.setImageBitmap(getBitmapDownloadVideo());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_video/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                String toJID = mJabberID;
                File file_to_upload = file;
                Uri database_uri = Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID));
                FileViewHolder fileViewHolder = new FileViewHolder();
                fileViewHolder.toJID = toJID;
                fileViewHolder.message = message;
                fileViewHolder.file_to_upload = file_to_upload;
                fileViewHolder.database_uri = database_uri;
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(R.string.string_history_chat_upload_failed);
                chat_item_outgoing_video_desc.setTag(fileViewHolder);
                chat_item_outgoing_video_desc.setOnClickListener(onFileUploadClickListener);
                chat_item_outgoing_video.setImageBitmap(IMUtility.getVideoThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.videoFile = file;
            }
        } else {
            chat_item_outgoing_video_progress.setVisibility(View.GONE);
            if (incoming) {
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(String.format(getString(R.string.string_history_chat_download_status), status));
                chat_item_outgoing_video_desc.setOnClickListener(null);
                chat_item_outgoing_video.setImageBitmap(getBitmapDownloadVideo());
            } else {
                File file = new File(IMUtility.getLocalFilePath(getContext(), "DIRECT-TX_video/",
                        cursor.getString(cursor.getColumnIndex("file_name"))));
                chat_item_outgoing_video_desc.setVisibility(View.VISIBLE);
                chat_item_outgoing_video_desc.setText(String.format(getString(R.string.string_history_chat_upload_status), status));
                chat_item_outgoing_video_desc.setOnClickListener(null);
                chat_item_outgoing_video.setImageBitmap(IMUtility.getVideoThumbnail(chatID, file.getAbsolutePath(), adapter, getBitmapFileDefault()));
                holder.videoFile = file;
            }
        }
    }

    /**
     * Acts only when the proximity reading changes and a sensor was found. Coming near during
     * playback dims and hides the content, and restarts the clip on the voice-call stream at the
     * same position. Moving away restores the window and rebuilds the player on the music stream
     * at that position, without autostart, so the clip is left paused. Any exception, such as a
     * detached activity, is ignored.
     */
    private void onIsNearby(boolean isNear) {
        if (this.lastIsNearby == isNear) {
            return;
        }
        this.lastIsNearby = isNear;

        if (hasProximitySensor) {
            try {
                Window w = getActivity().getWindow();
                WindowManager.LayoutParams window_lp = w.getAttributes();
                // The first child of the content frame is the activity's root layout. Hiding it
                // blanks the screen while the phone is held to the ear.
                ViewGroup internalView = (ViewGroup) w.getDecorView().findViewById(android.R.id.content);
                View targetView = internalView.getChildAt(0);
                if (isNear) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        window_lp.screenBrightness = 0.1f;
                        targetView.setVisibility(View.INVISIBLE);
                        w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        // The position is read before release, because a released player can no
                        // longer report it.
                        int lastPosition = mediaPlayer.getCurrentPosition();
                        mediaPlayer.release();
                        // A non-zero position stops onPrepared from registering the sensor again
                        // and from resetting lastIsNearby. At position 0 both happen once more.
                        createMediaPlayerAndPlay(lastPlayFile, AudioManager.STREAM_VOICE_CALL, lastPosition, true);
                    }
                } else {
                    if (mediaPlayer != null) {
                        window_lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                        targetView.setVisibility(View.VISIBLE);
                        w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                        int lastPosition = mediaPlayer.getCurrentPosition();
                        mediaPlayer.release();
                        // autoStart is false, so the new player is only prepared and seeked. The
                        // next voice tap finds it not playing and calls start().
                        createMediaPlayerAndPlay(lastPlayFile, AudioManager.STREAM_MUSIC, lastPosition, false);
                    }
                }
            } catch (Exception ee) {
            }
        }
    }

    /**
     * Snapshot of a row's data taken at selection time. ViewHolders are reused as the list
     * scrolls, so the action mode must not read them.
     */
    public class CopyViewHolder {
        File imageFile;
        File videoFile;
        String audioFile;
        String location;
        long time;
        long chatID;
        String chatCopyText;
        String sender;
    }

    /**
     * Selected messages keyed by row _id, so selection survives scrolling and view reuse. getView
     * highlights any row whose id is present. LongSparseArray keeps keys in ascending order, and
     * that order is what valueAt walks.
     */
    public LongSparseArray<CopyViewHolder> selected = new LongSparseArray<>(10);

    /**
     * Builds a new player, stores it in mediaPlayer right away, and loads the clip from the
     * external storage path plus "DIRECT-TX_audio/" plus the name. lastPosition is where playback
     * resumes, and autoStart decides whether it starts playing. An IOException releases the player
     * and clears both fields, leaving the rows idle; other exceptions reach the caller.
     */
    public void createMediaPlayerAndPlay(final String audioFile, int stream, final int lastPosition, final boolean autoStart) {
        try {
            final MediaPlayer player = mediaPlayer = new MediaPlayer();
            player.setAudioStreamType(stream);
            // On completion the sensor is unregistered, the window is restored if the last reading
            // was near, and the player is released. Clearing lastPlayFile and redrawing returns
            // the row to its play icon with zero progress.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (mediaPlayerLock) {
                        if (hasProximitySensor) {
                            Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                            if (defaultSensor != null) {
                                sensorManager.unregisterListener(sProximitySensorListener);
                                onIsNearby(false);
                            }
                        }

                        mediaPlayer.release();
                        mediaPlayer = null;
                        lastPlayFile = null;
                        chatHistoryAdapter.notifyDataSetChanged();
                    }
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    synchronized (mediaPlayerLock) {
                        if (hasProximitySensor) {
                            Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                            // The sensor is registered only for a fresh start. Restarts from
                            // onIsNearby pass a non-zero position, so they do not register the
                            // listener a second time.
                            if (defaultSensor != null && lastPosition == 0) {
                                // Reset so the first near reading of this playback counts as a
                                // change.
                                lastIsNearby = false;
                                sensorManager.registerListener(sProximitySensorListener, defaultSensor, SensorManager.SENSOR_DELAY_UI);
                            }
                        }

                        // Seeking to 0 on a fresh start is harmless. Sensor restarts resume where
                        // the previous player stopped.
                        mp.seekTo(lastPosition);
                        if (autoStart) {
                            mp.start();
                            // Starts the once-a-second redraw chain that moves the progress bar.
                            mainHandler.postDelayed(audioTrackRunnable, 1000);
                        }
                        chatHistoryAdapter.notifyDataSetChanged();
                    }
                }
            });

            String path = IMUtility.getExternalStorage(getContext());
            // Set before preparing so that, while loading, the row for this clip is already
            // treated as the current one.
            lastPlayFile = audioFile;
            // The name is appended straight to the storage path with no separator added, so
            // getExternalStorage's result must already end in one.
            path += "DIRECT-TX_audio/" + audioFile;
            try (FileInputStream fis = new FileInputStream(path)) {
                // The file stream can be closed once setDataSource returns, since the player no
                // longer needs this stream's descriptor.
                player.setDataSource(fis.getFD());
            }
            player.prepare();
        } catch (IOException e) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            lastPlayFile = null;
        }
    }

    /**
     * Only the row whose clip name equals lastPlayFile shows live state: a pause icon while
     * playing, and progress equal to position / duration × max. For example, 3000 ms into a 12000
     * ms clip with a max of 100 gives 25. The float cast keeps the division from truncating to 0.
     * Every other row gets the play icon and empty progress.
     */
    private void setVoiceStateImage(String audioFile, ImageView chat_item_outgoing_voice, ProgressBar voiceTrack) {
        if (audioFile != null && audioFile.equals(lastPlayFile)) {
            if (mediaPlayer == null) {
                chat_item_outgoing_voice.setImageResource(R.drawable.im_audio_play);
                voiceTrack.setProgress(0);
            } else {
                if (mediaPlayer.isPlaying()) {
                    chat_item_outgoing_voice.setImageResource(R.drawable.im_audio_pause);
                } else {
                    chat_item_outgoing_voice.setImageResource(R.drawable.im_audio_play);
                }
                voiceTrack.setProgress((int) ((float) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * voiceTrack.getMax()));
            }
        } else {
            chat_item_outgoing_voice.setImageResource(R.drawable.im_audio_play);
            voiceTrack.setProgress(0);
        }
    }

    /**
     * Writes DS_SENT_OR_READ into the read column of the single message row at
     * CONTENT_URI/<chatID>. getView calls it while binding an unread incoming row.
     */
    private void markAsRead(long chatID) {
        ContentValues markAsRead = new ContentValues();
        markAsRead.put("read", ChatProvider.ChatConstants.DS_SENT_OR_READ);

        CombineChatActivity.instance().getContentResolver().update(Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(chatID)),
                markAsRead,
                null, null);
    }

    /**
     * Looks up a street address for one coordinate pair in the background. key is the "lat,lon"
     * text that getView uses to look up coordinateLocationMap.
     */
    private class ReverseGeocodeTask extends AsyncTask<String, Void, Boolean> {
        private String key;
        private double latitude;
        private double longitude;

        public ReverseGeocodeTask(String key, double latitude, double longitude) {
            this.key = key;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                Geocoder geocoder = new Geocoder(getActivity());
                // Asks for at most one result. An empty result list makes get(0) throw, and the
                // catch below then caches nothing, so a later bind tries again.
                Address address = geocoder.getFromLocation(this.latitude, this.longitude, 1).get(0);
                String addressLine = null;
                // When the address has several lines, lines are scanned from index 0 up to (but
                // not including) the max index, and the first non-empty one is kept.
                if (address.getMaxAddressLineIndex() > 0) {
                    for (int i = 0; i < address.getMaxAddressLineIndex(); ++i) {
                        addressLine = address.getAddressLine(i);
                        if (TextUtils.isEmpty(addressLine)) {
                            continue;
                        }

                        break;
                    }
                } else {
                    try {
                        addressLine = address.getAddressLine(0);
                    } catch (Exception e) {
                    }
                }
                if (!TextUtils.isEmpty(addressLine)) {
                    coordinateLocationMap.put(this.key, addressLine);
                    return true;
                } else {
                    // The key is cached as its own value so getView treats the lookup as done and
                    // shows the coordinates, but false is returned so no redraw is requested.
                    coordinateLocationMap.put(this.key, this.key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean b) {
            // A redraw is needed only when a real address was stored. The next bind of that row
            // then shows the address and sets geocode.
            if (b) {
                chatHistoryAdapter.notifyDataSetChanged();
            }
            super.onPostExecute(b);
        }
    }

    /**
     * Toggles a row in `selected` and updates its highlight. Null holders and rows with
     * allowSelect false (group notices) are ignored. The first pick starts the action mode; later
     * picks invalidate it so onPrepareActionMode recomputes the menu, and removing the last pick
     * ends it there.
     */
    private void onChatItemSelected(ViewHolder viewHolder) {
        if (viewHolder == null || !viewHolder.allowSelect) {
            return;
        }

        if (selected.get(viewHolder.chatID) != null) {
            selected.remove(viewHolder.chatID);
            viewHolder.chat_item_background.setBackgroundColor(Color.TRANSPARENT);
        } else {
            // The row's data is copied out because the ViewHolder will be rebound to other
            // messages as the list scrolls.
            CopyViewHolder copyViewHolder = new CopyViewHolder();
            copyViewHolder.sender = viewHolder.sender;
            copyViewHolder.time = viewHolder.time;
            copyViewHolder.chatID = viewHolder.chatID;
            copyViewHolder.chatCopyText = viewHolder.chatCopyText;
            copyViewHolder.location = viewHolder.location;
            copyViewHolder.audioFile = viewHolder.audioFile;
            copyViewHolder.imageFile = viewHolder.imageFile;
            copyViewHolder.videoFile = viewHolder.videoFile;
            selected.put(viewHolder.chatID, copyViewHolder);
            viewHolder.chat_item_background.setBackgroundColor(Color.GREEN);
        }

        if (actionMode == null) {
            actionMode = CombineChatActivity.instance().startSupportActionMode(mActionModeCallback);
        } else {
            actionMode.invalidate();
        }
    }

    /**
     * Selection menu. The visible actions depend on what is selected, and each action ends the
     * mode when it finishes.
     */
    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.im_chat_action, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Deselecting the last item ends the mode here. The rest of the method still runs and
            // sets up the menu.
            if (selected.size() == 0) {
                mode.finish();
            }
            // Share and forward are hidden by default and reappear only when exactly one image is
            // selected.
            menu.findItem(R.id.im_action_share).setVisible(false);
            menu.findItem(R.id.im_action_forward).setVisible(false);
            // The loop returns at the first selected image, video, location or audio item, and in
            // each of those cases copy is hidden. Copy therefore stays visible only when every
            // selected item is text. For example, two text items give copy; one image gives share,
            // forward and no copy.
            for (int i = 0; i < selected.size(); ++i) {
                CopyViewHolder viewHolder = selected.valueAt(i);
                if (viewHolder.imageFile != null) {
                    if (selected.size() == 1) {
                        menu.findItem(R.id.im_action_share).setVisible(true);
                        menu.findItem(R.id.im_action_forward).setVisible(true);
                    }
                    menu.findItem(R.id.im_action_copy).setVisible(false);
                    return true;
                } else if (viewHolder.videoFile != null || viewHolder.location != null || viewHolder.audioFile != null) {
                    menu.findItem(R.id.im_action_copy).setVisible(false);
                    return true;
                }
            }
            menu.findItem(R.id.im_action_copy).setVisible(true);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.im_action_share:
                    // Share appears only for a single image, so the first entry is that image. It
                    // is copied out to "Medias", exposed through the FileProvider with a read
                    // grant, and offered in a chooser as image/jpeg.
                    CopyViewHolder viewHolder = selected.valueAt(0);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    try {
                        Uri uri = FileProvider.getUriForFile(getContext(), "hk.belremex.dialer.im.provider.IMMedia", copyMediaToExternal(viewHolder.imageFile));
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        shareIntent.setType("image/jpeg");
                        startActivity(Intent.createChooser(shareIntent, "Send To"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The mode ends whether or not sharing succeeded, and onDestroyActionMode then
                    // clears the selection.
                    mode.finish();
                    return true;

                case R.id.im_action_copy:
                    // One selection copies its text as it is. Several selections become lines of
                    // the form "[stamp] name: text", joined by newlines, in ascending row-id order
                    // rather than the order they were picked.
                    boolean bBatch = selected.size() > 1;
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < selected.size(); ++i) {
                        CopyViewHolder copyViewHolder = selected.valueAt(i);
                        if (!bBatch) {
                            sb.append(copyViewHolder.chatCopyText);
                        } else {
                            if (i > 0) {
                                sb.append("\n");
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(copyViewHolder.time);
                            sb.append(dateTimeFormat.format(cal.getTime()));
                            sb.append(" ");
                            String name = copyViewHolder.sender;
                            // Outgoing rows have a null sender, so the user's own profile name is
                            // looked up from the stored MSISDN, and the raw number is used if that
                            // finds nothing.
                            if (TextUtils.isEmpty(name)) {
                                String mMDN = AppDataMgr.getAppInfo(getActivity()).getMsisdn();
                                name = ContactUtility.getNameViaProfile(CombineChatActivity.instance().getContentResolver(), mMDN);
                                if (TextUtils.isEmpty(name)) {
                                    name = mMDN;
                                }
                            }
                            sb.append(name);
                            sb.append(": ");
                            sb.append(copyViewHolder.chatCopyText);
                        }
                    }
                    // The clipboard receives the built string, then the mode closes.
                    WaviUtils.copyToClipboard(getActivity(), sb.toString());
                    mode.finish();
                    return true;

                case R.id.im_action_delete:
                    // Each selected message is deleted through its own row URI, keyed by the
                    // stored _id.
                    for (int i = 0; i < selected.size(); ++i) {
                        CombineChatActivity.instance().getContentResolver().delete(Uri.withAppendedPath(ChatProvider.CONTENT_URI, String.valueOf(selected.keyAt(i))), null, null);
                    }
                    mode.finish();
                    return true;

                case R.id.im_action_forward:
                    // Forward is shown only for a single selected image, so imageFile is non-null
                    // here.
                    viewHolder = selected.valueAt(0);
                    // commit() writes synchronously, so the path under "share_image" is saved
                    // before the activity finishes.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putString("share_image", viewHolder.imageFile.getAbsolutePath()).commit();
                    getActivity().finish();

                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing and redrawing removes the green highlights. A null actionMode lets the next
            // selection start a fresh mode.
            if (selected.size() > 0) {
                selected.clear();
                chatHistoryAdapter.notifyDataSetChanged();
            }
            actionMode = null;
        }
    };

    /**
     * Shows the chat history of the conversation.
     */
    class ChatHistoryAdapter extends SimpleCursorAdapter implements ChatImageListener {

        /**
         * Column "_id" is mapped to an empty view-id array, and getView is overridden completely,
         * so the base class's layout and column binding are never used to draw rows.
         */
        public ChatHistoryAdapter(Cursor cursor) {
            super(getActivity(), android.R.layout.simple_list_item_1, cursor, new String[]{"_id"}, new int[0]);
        }

        /**
         * Binds one message row: it reuses or inflates the row and its holder, sets the selection
         * highlight and date header, picks the incoming or outgoing side, renders the message by
         * its marker type, and decides whether to show the time. The cursor is moved to the
         * previous row and back more than once, so every column of this row must be read while it
         * is positioned here.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            ViewHolder viewHolder;
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.im_chat_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.chat_item_date_layout = rowView.findViewById(R.id.chat_item_date_layout);
                // Setting a click listener, even a null one, makes the view clickable. Taps on the
                // date header are therefore consumed and never reach the list's item click.
                viewHolder.chat_item_date_layout.setOnClickListener(null);
                viewHolder.chat_item_date = rowView.findViewById(R.id.chat_item_date);
                viewHolder.chat_item_group = rowView.findViewById(R.id.chat_item_group);
                viewHolder.chat_item_background = rowView.findViewById(R.id.chat_item_layout);
                viewHolder.chat_item_incoming_layout = rowView.findViewById(R.id.chat_item_incoming_layout);
                viewHolder.chat_item_incoming_sender = rowView.findViewById(R.id.chat_item_incoming_sender);
                viewHolder.chat_item_incoming_text = rowView.findViewById(R.id.chat_item_incoming_text);
                viewHolder.chat_item_incoming_time = rowView.findViewById(R.id.chat_item_incoming_time);
                viewHolder.chat_item_incoming_image_layout = rowView.findViewById(R.id.chat_item_incoming_image_layout);
                viewHolder.chat_item_incoming_image = rowView.findViewById(R.id.chat_item_incoming_image);
                viewHolder.chat_item_incoming_image_progress = rowView.findViewById(R.id.chat_item_incoming_image_progress);
                viewHolder.chat_item_incoming_image_desc = rowView.findViewById(R.id.chat_item_incoming_image_desc);
                viewHolder.chat_item_incoming_voice_layout = rowView.findViewById(R.id.chat_item_incoming_voice_layout);
                viewHolder.chat_item_incoming_voice = rowView.findViewById(R.id.chat_item_incoming_voice);
                viewHolder.chat_item_incoming_voice_track = rowView.findViewById(R.id.chat_item_incoming_voice_track);
                viewHolder.chat_item_incoming_voice_progress = rowView.findViewById(R.id.chat_item_incoming_voice_progress);
                viewHolder.chat_item_incoming_voice_desc = rowView.findViewById(R.id.chat_item_incoming_voice_desc);
                viewHolder.chat_item_incoming_video_layout = rowView.findViewById(R.id.chat_item_incoming_video_layout);
                viewHolder.chat_item_incoming_video = rowView.findViewById(R.id.chat_item_incoming_video);
                viewHolder.chat_item_incoming_video_progress = rowView.findViewById(R.id.chat_item_incoming_video_progress);
                viewHolder.chat_item_incoming_video_desc = rowView.findViewById(R.id.chat_item_incoming_video_desc);
                viewHolder.chat_item_incoming_video_play = rowView.findViewById(R.id.chat_item_incoming_video_play);
                viewHolder.chat_item_outgoing_layout = rowView.findViewById(R.id.chat_item_outgoing_layout);
                viewHolder.chat_item_outgoing_time = rowView.findViewById(R.id.chat_item_outgoing_time);
                viewHolder.chat_item_outgoing_sent = rowView.findViewById(R.id.chat_item_outgoing_sent);
                viewHolder.chat_item_outgoing_read = rowView.findViewById(R.id.chat_item_outgoing_read);
                viewHolder.chat_item_outgoing_text = rowView.findViewById(R.id.chat_item_outgoing_text);
                viewHolder.chat_item_outgoing_image_layout = rowView.findViewById(R.id.chat_item_outgoing_image_layout);
                viewHolder.chat_item_outgoing_image = rowView.findViewById(R.id.chat_item_outgoing_image);
                viewHolder.chat_item_outgoing_image_progress = rowView.findViewById(R.id.chat_item_outgoing_image_progress);
                viewHolder.chat_item_outgoing_image_desc = rowView.findViewById(R.id.chat_item_outgoing_image_desc);
                viewHolder.chat_item_outgoing_voice_layout = rowView.findViewById(R.id.chat_item_outgoing_voice_layout);
                viewHolder.chat_item_outgoing_voice = rowView.findViewById(R.id.chat_item_outgoing_voice);
                viewHolder.chat_item_outgoing_voice_track = rowView.findViewById(R.id.chat_item_outgoing_voice_track);
                viewHolder.chat_item_outgoing_voice_progress = rowView.findViewById(R.id.chat_item_outgoing_voice_progress);
                viewHolder.chat_item_outgoing_voice_desc = rowView.findViewById(R.id.chat_item_outgoing_voice_desc);
                viewHolder.chat_item_outgoing_video_layout = rowView.findViewById(R.id.chat_item_outgoing_video_layout);
                viewHolder.chat_item_outgoing_video = rowView.findViewById(R.id.chat_item_outgoing_video);
                viewHolder.chat_item_outgoing_video_progress = rowView.findViewById(R.id.chat_item_outgoing_video_progress);
                viewHolder.chat_item_outgoing_video_desc = rowView.findViewById(R.id.chat_item_outgoing_video_desc);
                viewHolder.chat_item_outgoing_video_play = rowView.findViewById(R.id.chat_item_outgoing_video_play);
                viewHolder.chat_item_outgoing_avatar_layout = rowView.findViewById(R.id.chat_item_outgoing_avatar_layout);
                viewHolder.chat_item_outgoing_avatar = rowView.findViewById(R.id.chat_item_outgoing_avatar);
                viewHolder.chat_item_outgoing_text_sender = rowView.findViewById(R.id.chat_item_outgoing_text_sender);
                viewHolder.chat_item_incoming_avatar_layout = rowView.findViewById(R.id.chat_item_incoming_avatar_layout);
                viewHolder.chat_item_incoming_avatar = rowView.findViewById(R.id.chat_item_incoming_avatar);
                viewHolder.chat_item_outgoing_avatar_frame = rowView.findViewById(R.id.chat_item_outgoing_avatar_frame);
                viewHolder.chat_item_incoming_avatar_frame = rowView.findViewById(R.id.chat_item_incoming_avatar_frame);
                // The holder is stored as the row's tag. Item clicks, long presses and the next
                // getView for this view all read it back.
                rowView.setTag(viewHolder);
            } else {
                rowView = convertView;
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Cursor cursor = this.getCursor();
            cursor.moveToPosition(position);
            long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            viewHolder.chatID = _id;
            // The highlight comes from the selection map rather than the view, because a reused
            // view may still be showing another row's colour.
            if (selected.get(_id) != null) {
                viewHolder.chat_item_background.setBackgroundColor(Color.GREEN);
            } else {
                viewHolder.chat_item_background.setBackgroundColor(Color.TRANSPARENT);
            }

            viewHolder.time = cursor.getLong(cursor.getColumnIndex("date"));
            Calendar rowTime = Calendar.getInstance();
            rowTime.setTimeInMillis(viewHolder.time);
            // A date header is shown on the first row, and on any row whose calendar day differs
            // from the row before it.
            if (position == 0) {
                viewHolder.chat_item_date.setText(timestampToHumanDate(rowTime));
                viewHolder.chat_item_date_layout.setVisibility(View.VISIBLE);
            } else {
                cursor.moveToPosition(position - 1);
                long lastTime = cursor.getLong(cursor.getColumnIndex("date"));
                Calendar previousTime = Calendar.getInstance();
                previousTime.setTimeInMillis(lastTime);
                if (isSameDay(rowTime, previousTime)) {
                    viewHolder.chat_item_date_layout.setVisibility(View.GONE);
                } else {
                    viewHolder.chat_item_date.setText(timestampToHumanDate(rowTime));
                    viewHolder.chat_item_date_layout.setVisibility(View.VISIBLE);
                }
                // The cursor goes back to this row before any more columns are read.
                cursor.moveToPosition(position);
            }

            String message;
            boolean incoming = cursor.getInt(cursor.getColumnIndex("from_me")) == ChatProvider.ChatConstants.INCOMING;
            // Views of the side (incoming or outgoing) the message is shown on
            TextView chat_item_text;
            TextView chat_item_time;
            View chat_item_image_layout;
            ImageView chat_item_image;
            View chat_item_image_progress;
            TextView chat_item_image_desc;
            View chat_item_voice_layout;
            ImageView chat_item_voice;
            ProgressBar chat_item_voice_track;
            View chat_item_voice_progress;
            TextView chat_item_voice_desc;
            View chat_item_video_layout;
            ImageView chat_item_video;
            View chat_item_video_progress;
            TextView chat_item_video_desc;
            View chat_item_video_play;
            if (incoming) {
                viewHolder.chat_item_incoming_layout.setVisibility(View.VISIBLE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
                // An unread incoming message is marked read only while the host activity's first
                // tab is selected.
                if (CombineChatActivity.instance().tabLayout.getSelectedTabPosition() == 0 &&
                        cursor.getInt(cursor.getColumnIndex("read")) == ChatProvider.ChatConstants.DS_NEW) {
                    markAsRead(_id);
                }

                // In a one-to-one chat the sender is the host activity's contact name, and no
                // sender label or avatar is shown.
                if (!IMUtility.isGroupChat(mJabberID)) {
                    viewHolder.sender = CombineChatActivity.instance().mName;
                    viewHolder.chat_item_incoming_sender.setVisibility(View.GONE);
                    viewHolder.chat_item_incoming_avatar_layout.setVisibility(View.GONE);
                } else {
                    viewHolder.chat_item_incoming_avatar_layout.setVisibility(View.VISIBLE);

                    String sender = cursor.getString(cursor.getColumnIndex("sender"));
                    if (!TextUtils.isEmpty(sender)) {
                        String phoneNumber = sender;
                        // A sender stored as a full JID is reduced to its phone or room part
                        // before contact lookups.
                        if (phoneNumber.contains("@")) {
                            phoneNumber = IMUtility.getPhoneOrRoomFromJid(phoneNumber);
                        }

                        Bitmap bitmap = ContactUtility.getBitmapViaProfileDirect(phoneNumber, getBitmapUnknown());
                        if (bitmap == null) {
                            viewHolder.chat_item_incoming_avatar.setImageBitmap(getBitmapUnknown());
                            viewHolder.chat_item_incoming_avatar_frame.setVisibility(View.INVISIBLE);
                        } else {
                            // An identity check on the fallback instance: an unknown contact hides
                            // the avatar frame, while a real photo shows it.
                            if (bitmap == getBitmapUnknown()) {
                                viewHolder.chat_item_incoming_avatar_frame.setVisibility(View.INVISIBLE);
                            } else {
                                viewHolder.chat_item_incoming_avatar_frame.setVisibility(View.VISIBLE);
                            }
                            viewHolder.chat_item_incoming_avatar.setImageBitmap(bitmap);
                        }

                        // A contact name is shown plainly. Otherwise the number is followed by the
                        // profile name at 0.7 size; for example, "12345" with profile name "Al"
                        // gives "12345 Al", with the small span from index 6 to 8.
                        String name = ContactUtility.getNameViaPhone(CombineChatActivity.instance().getContentResolver(), phoneNumber);
                        if (!TextUtils.isEmpty(name)) {
                            viewHolder.sender = name;
                            SpannableString ss = new SpannableString(name);
                            ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss.length(), 0);
                            viewHolder.chat_item_incoming_sender.setText(ss);
                        } else {
                            viewHolder.sender = phoneNumber;
                            name = ContactUtility.getNameViaProfile(CombineChatActivity.instance().getContentResolver(), phoneNumber);
                            if (!TextUtils.isEmpty(name)) {
                                SpannableString ss = new SpannableString(phoneNumber + " " + name);
                                int beginIndex = phoneNumber.length() + 1;
                                int endIndex = ss.length();
                                ss.setSpan(new RelativeSizeSpan(0.7f), beginIndex, endIndex, 0);
                                ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, phoneNumber.length(), 0);
                                viewHolder.chat_item_incoming_sender.setText(ss);
                            } else {
                                SpannableString ss = new SpannableString(phoneNumber);
                                ss.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss.length(), 0);
                                viewHolder.chat_item_incoming_sender.setText(ss);
                            }
                        }
                        viewHolder.chat_item_incoming_sender.setVisibility(View.VISIBLE);
                    }
                }

                chat_item_text = viewHolder.chat_item_incoming_text;
                chat_item_time = viewHolder.chat_item_incoming_time;

                chat_item_image_layout = viewHolder.chat_item_incoming_image_layout;
                chat_item_image = viewHolder.chat_item_incoming_image;
                chat_item_image_progress = viewHolder.chat_item_incoming_image_progress;
                chat_item_image_desc = viewHolder.chat_item_incoming_image_desc;

                chat_item_voice_layout = viewHolder.chat_item_incoming_voice_layout;
                chat_item_voice = viewHolder.chat_item_incoming_voice;
                chat_item_voice_track = viewHolder.chat_item_incoming_voice_track;
                chat_item_voice_progress = viewHolder.chat_item_incoming_voice_progress;
                chat_item_voice_desc = viewHolder.chat_item_incoming_voice_desc;

                chat_item_video_play = viewHolder.chat_item_incoming_video_play;

                chat_item_video_layout = viewHolder.chat_item_incoming_video_layout;
                chat_item_video = viewHolder.chat_item_incoming_video;
                chat_item_video_progress = viewHolder.chat_item_incoming_video_progress;
                chat_item_video_desc = viewHolder.chat_item_incoming_video_desc;
            } else {
                // Outgoing rows have no sender, which the multi-copy path takes to mean the user's
                // own name.
                viewHolder.sender = null;
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.VISIBLE);

                if (!IMUtility.isGroupChat(mJabberID)) {
                    viewHolder.chat_item_outgoing_avatar_layout.setVisibility(View.GONE);
                    viewHolder.chat_item_outgoing_text_sender.setVisibility(View.GONE);
                } else {
                    viewHolder.chat_item_outgoing_avatar_layout.setVisibility(View.VISIBLE);
                    viewHolder.chat_item_outgoing_text_sender.setVisibility(View.VISIBLE);

                    // Outgoing avatars and the sender label in group chats use the phone number
                    // taken from the service's own JID.
                    Bitmap bitmap = ContactUtility.getBitmapViaProfileDirect(IMUtility.getPhoneNumberFromJID(CombineChatActivity.instance().getXmppService().getJID()), getBitmapUnknown());
                    if (bitmap == null) {
                        viewHolder.chat_item_outgoing_avatar.setImageBitmap(getBitmapUnknown());
                        viewHolder.chat_item_outgoing_avatar_frame.setVisibility(View.INVISIBLE);
                    } else {
                        if (bitmap == getBitmapUnknown()) {
                            viewHolder.chat_item_outgoing_avatar_frame.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.chat_item_outgoing_avatar_frame.setVisibility(View.VISIBLE);
                        }
                        viewHolder.chat_item_outgoing_avatar.setImageBitmap(bitmap);
                    }

                    viewHolder.chat_item_outgoing_text_sender.setText(ContactUtility.getNameViaPhone(getActivity()
                            .getContentResolver(), IMUtility.getPhoneNumberFromJID(CombineChatActivity.instance().getXmppService().getJID())));
                }

                // Tick rules: failed, pending and new show no ticks; sent-or-read shows only the
                // sent tick; acked shows both in a one-to-one chat. In a group, acked shows both
                // only when count_sent is at most count_receipt. For example, 3 sent and 2
                // receipts shows only the sent tick.
                switch (cursor.getInt(cursor.getColumnIndex("read"))) {
                    case ChatProvider.ChatConstants.DS_FAILED:
                    case ChatProvider.ChatConstants.DS_PENDING:
                        viewHolder.chat_item_outgoing_sent.setVisibility(View.GONE);
                        viewHolder.chat_item_outgoing_read.setVisibility(View.GONE);
                        break;

                    case ChatProvider.ChatConstants.DS_ACKED:
                        if (!IMUtility.isGroupChat(mJabberID)) {
                            viewHolder.chat_item_outgoing_sent.setVisibility(View.VISIBLE);
                            viewHolder.chat_item_outgoing_read.setVisibility(View.VISIBLE);
                        } else {
                            int sent = cursor.getInt(cursor.getColumnIndex("count_sent"));
                            int receipt = cursor.getInt(cursor.getColumnIndex("count_receipt"));
                            if (sent <= receipt) {
                                viewHolder.chat_item_outgoing_sent.setVisibility(View.VISIBLE);
                                viewHolder.chat_item_outgoing_read.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.chat_item_outgoing_sent.setVisibility(View.VISIBLE);
                                viewHolder.chat_item_outgoing_read.setVisibility(View.GONE);
                            }
                        }
                        break;

                    case ChatProvider.ChatConstants.DS_SENT_OR_READ:
                        viewHolder.chat_item_outgoing_sent.setVisibility(View.VISIBLE);
                        viewHolder.chat_item_outgoing_read.setVisibility(View.GONE);
                        break;

                    case ChatProvider.ChatConstants.DS_NEW:
                        viewHolder.chat_item_outgoing_sent.setVisibility(View.GONE);
                        viewHolder.chat_item_outgoing_read.setVisibility(View.GONE);
                        break;
                }

                chat_item_text = viewHolder.chat_item_outgoing_text;
                chat_item_time = viewHolder.chat_item_outgoing_time;

                chat_item_image_layout = viewHolder.chat_item_outgoing_image_layout;
                chat_item_image = viewHolder.chat_item_outgoing_image;
                chat_item_image_progress = viewHolder.chat_item_outgoing_image_progress;
                chat_item_image_desc = viewHolder.chat_item_outgoing_image_desc;

                chat_item_voice_layout = viewHolder.chat_item_outgoing_voice_layout;
                chat_item_voice = viewHolder.chat_item_outgoing_voice;
                chat_item_voice_track = viewHolder.chat_item_outgoing_voice_track;
                chat_item_voice_progress = viewHolder.chat_item_outgoing_voice_progress;
                chat_item_voice_desc = viewHolder.chat_item_outgoing_voice_desc;

                chat_item_video_play = viewHolder.chat_item_outgoing_video_play;

                chat_item_video_layout = viewHolder.chat_item_outgoing_video_layout;
                chat_item_video = viewHolder.chat_item_outgoing_video;
                chat_item_video_progress = viewHolder.chat_item_outgoing_video_progress;
                chat_item_video_desc = viewHolder.chat_item_outgoing_video_desc;
            }

            // The message column must not be null, because every marker test below calls methods
            // on it.
            message = cursor.getString(cursor.getColumnIndex("message"));
            chat_item_text.setAutoLinkMask(Linkify.ALL);
            // Per-row data is reset before every bind because the holder is reused. Only the
            // branch that matches sets its own field again.
            viewHolder.chatCopyText = null;
            viewHolder.audioFile = null;
            viewHolder.imageFile = null;
            viewHolder.videoFile = null;
            viewHolder.location = null;
            viewHolder.geocode = null;
            viewHolder.allowSelect = true;
            // A type is chosen only when the same marker both starts and ends the message. Text
            // that merely begins with a marker falls through to plain text.
            if (message.startsWith("[image]") && message.endsWith("[image]")) {
                chat_item_image_layout.setVisibility(View.VISIBLE);
                chat_item_voice_layout.setVisibility(View.GONE);
                chat_item_video_layout.setVisibility(View.GONE);
                chat_item_text.setVisibility(View.GONE);
                viewHolder.chat_item_group.setVisibility(View.GONE);

                bindImageView(viewHolder, chat_item_image_progress, chat_item_image,
                        chat_item_image_layout, chat_item_image_desc, cursor, incoming, _id, message, this);
            } else if (message.startsWith("[audio]") && message.endsWith("[audio]")) {
                chat_item_image_layout.setVisibility(View.GONE);
                chat_item_voice_layout.setVisibility(View.VISIBLE);
                chat_item_video_layout.setVisibility(View.GONE);
                chat_item_text.setVisibility(View.GONE);
                viewHolder.chat_item_group.setVisibility(View.GONE);

                bindAudioView(viewHolder, chat_item_voice_progress, chat_item_voice,
                        chat_item_voice_track,
                        chat_item_voice_layout,
                        chat_item_voice_desc, cursor, incoming, _id, message, this);
            } else if (message.startsWith("[video]") && message.endsWith("[video]")) {
                chat_item_image_layout.setVisibility(View.GONE);
                chat_item_voice_layout.setVisibility(View.GONE);
                chat_item_video_layout.setVisibility(View.VISIBLE);
                chat_item_text.setVisibility(View.GONE);
                viewHolder.chat_item_group.setVisibility(View.GONE);

                bindVideoView(viewHolder, chat_item_video_progress, chat_item_video,
                        chat_item_video_layout, chat_item_video_desc, chat_item_video_play,
                        cursor, incoming, _id, message, this);
            } else if (message.startsWith("[location]") && message.endsWith("[location]")) {
                chat_item_image_layout.setVisibility(View.GONE);
                chat_item_voice_layout.setVisibility(View.GONE);
                chat_item_video_layout.setVisibility(View.GONE);
                chat_item_text.setVisibility(View.VISIBLE);
                viewHolder.chat_item_group.setVisibility(View.GONE);

                // Every marker is stripped and the rest is split on commas. For example,
                // "[location]1.5,2.5[location]" gives "1.5,2.5", parts "1.5" and "2.5", and a
                // location key of "1.5,2.5".
                message = message.replace("[location]", "");
                String locationBeanStringArray[] = message.split(",");
                String locationBubble;
                if (locationBeanStringArray.length >= 2) {
                    viewHolder.location = String.format("%s,%s", locationBeanStringArray[0], locationBeanStringArray[1]);
                    String address = coordinateLocationMap.get(viewHolder.location);
                    if (!TextUtils.isEmpty(address)) {
                        viewHolder.geocode = address;
                        // The address is HTML-encoded so that markup characters in it display
                        // literally. The empty anchor only gives the text a link style, since taps
                        // go to the item click handler.
                        locationBubble = String.format(getString(R.string.string_history_chat_share_location) + "<br/><a href=''>%s</a>", TextUtils.htmlEncode(address));
                    } else {
                        locationBubble = String.format(getString(R.string.string_history_chat_share_location) + "<br/><a href=''>%s</a>", TextUtils.htmlEncode(viewHolder.location));
                        // A lookup starts on every bind of this row until the task caches a value.
                        // Coordinates that do not parse skip the lookup, and the raw text stays on
                        // screen.
                        try {
                            new ReverseGeocodeTask(viewHolder.location, Double.parseDouble(locationBeanStringArray[0]),  //latitude
                                    Double.parseDouble(locationBeanStringArray[1])).  //longitude
                                    execute();
                        } catch (NumberFormatException e) {
                        }
                    }
                } else {
                    // With fewer than two comma-separated parts, the whole stripped text is used
                    // both as the location and as the label.
                    viewHolder.location = message;
                    locationBubble = String.format(getString(R.string.string_history_chat_share_location) + "<br/><a href=''>%s</a>", TextUtils.htmlEncode(message));
                }
                // Autolinking is turned off so Linkify does not replace the spans built by
                // Html.fromHtml.
                chat_item_text.setAutoLinkMask(0);
                chat_item_text.setText(Html.fromHtml(locationBubble));
                chat_item_text.setTag(viewHolder);
            } else if (message.startsWith("[profile]") && message.endsWith("[profile]")) {
                // Profile and group notices use the shared notice line with both bubbles hidden,
                // and cannot be selected.
                viewHolder.allowSelect = false;
                viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_change_profile),
                        message.replace("[profile]", "")));
                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else if (message.startsWith("[group_image]") && message.endsWith("[group_image]")) {
                viewHolder.allowSelect = false;
                viewHolder.chat_item_group.setText(getString(R.string.string_history_chat_group_change_image));
                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else if (message.startsWith("[group_name]") && message.endsWith("[group_name]")) {
                viewHolder.allowSelect = false;
                viewHolder.chat_item_group.setText(getString(R.string.string_history_chat_group_change_title));
                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else if (message.startsWith("[group_invite]") && message.endsWith("[group_invite]")) {
                viewHolder.allowSelect = false;
                String invitedPhone = message.replace("[group_invite]", "");
                String name = ContactUtility.getNameViaPhone(CombineChatActivity.instance().getContentResolver(), invitedPhone);
                if (!TextUtils.isEmpty(name)) {
                    viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_group_member_invite), name));
                } else {
                    name = ContactUtility.getNameViaProfile(CombineChatActivity.instance().getContentResolver(), invitedPhone);
                    if (!TextUtils.isEmpty(name)) {
                        // When only a profile name is known, the template gets "number name", and
                        // the span from the last occurrence of the name to the end of the whole
                        // string is shrunk to 0.7 size.
                        message = String.format(getString(R.string.string_history_chat_group_member_invite), invitedPhone + " " + name);
                        SpannableString ss = new SpannableString(message);
                        int startIndex = message.lastIndexOf(name);
                        int endIndex = ss.length();
                        ss.setSpan(new RelativeSizeSpan(0.7f), startIndex, endIndex, 0);
                        viewHolder.chat_item_group.setText(ss);
                    } else {
                        viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_group_member_invite), invitedPhone));
                    }
                }
                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else if (message.startsWith("[group_kick]") && message.endsWith("[group_kick]")) {
                viewHolder.allowSelect = false;
                String kickedPhone = message.replace("[group_kick]", "");
                String name = ContactUtility.getNameViaPhone(CombineChatActivity.instance().getContentResolver(), kickedPhone);
                if (!TextUtils.isEmpty(name)) {
                    viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_group_member_remove), name));
                } else {
                    name = ContactUtility.getNameViaProfile(CombineChatActivity.instance().getContentResolver(), kickedPhone);
                    if (!TextUtils.isEmpty(name)) {
                        // Same layout as the invite notice: the 0.7 span starts at the last
                        // occurrence of the name and runs to the end of the formatted text.
                        message = String.format(getString(R.string.string_history_chat_group_member_remove), kickedPhone + " " + name);
                        SpannableString ss = new SpannableString(message);
                        int startIndex = message.lastIndexOf(name);
                        int endIndex = ss.length();
                        ss.setSpan(new RelativeSizeSpan(0.7f), startIndex, endIndex, 0);
                        viewHolder.chat_item_group.setText(ss);
                    } else {
                        viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_group_member_remove), kickedPhone));
                    }
                }
                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else if (message.startsWith("[group_left]") && message.endsWith("[group_left]")) {
                viewHolder.allowSelect = false;
                String leftPhone = message.replace("[group_left]", "");
                String name = ContactUtility.getNameViaPhone(CombineChatActivity.instance().getContentResolver(), leftPhone);
                if (!TextUtils.isEmpty(name)) {
                    viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_group_member_left), name));
                } else {
                    name = ContactUtility.getNameViaProfile(CombineChatActivity.instance().getContentResolver(), leftPhone);
                    if (!TextUtils.isEmpty(name)) {
                        message = String.format(getString(R.string.string_history_chat_group_member_left), leftPhone + " " + name);
                        SpannableString ss = new SpannableString(message);
                        int startIndex = message.lastIndexOf(name);
                        // Here the smaller span covers only the name itself, from its last
                        // occurrence for exactly its length.
                        int endIndex = startIndex + name.length();
                        ss.setSpan(new RelativeSizeSpan(0.7f), startIndex, endIndex, 0);
                        viewHolder.chat_item_group.setText(ss);
                    } else {
                        viewHolder.chat_item_group.setText(String.format(getString(R.string.string_history_chat_group_member_left), leftPhone));
                    }
                }

                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else if (message.startsWith("[group_destroy]") && message.endsWith("[group_destroy]")) {
                viewHolder.allowSelect = false;
                viewHolder.chat_item_group.setText(getString(R.string.string_history_chat_group_change_destroy));
                viewHolder.chat_item_group.setVisibility(View.VISIBLE);
                viewHolder.chat_item_incoming_layout.setVisibility(View.GONE);
                viewHolder.chat_item_outgoing_layout.setVisibility(View.GONE);
            } else {
                chat_item_image_layout.setVisibility(View.GONE);
                chat_item_voice_layout.setVisibility(View.GONE);
                chat_item_video_layout.setVisibility(View.GONE);
                chat_item_text.setVisibility(View.VISIBLE);
                viewHolder.chat_item_group.setVisibility(View.GONE);

                // Only plain text rows set chatCopyText, which the copy action and the tap handler
                // both check.
                viewHolder.chatCopyText = message;
                chat_item_text.setText(message);
            }

            // The first row always shows its time. Later rows compare side and timestamp with the
            // row before.
            if (position == 0) {
                chat_item_time.setVisibility(View.VISIBLE);
                chat_item_time.setText(timeFormat.format(rowTime.getTime()));
            } else {
                cursor.moveToPosition(position - 1);
                Calendar lastTime = Calendar.getInstance();
                long lastDate = cursor.getLong(cursor.getColumnIndex("date"));
                boolean lastIncoming = cursor.getInt(cursor.getColumnIndex("from_me")) == ChatProvider.ChatConstants.INCOMING;
                lastTime.setTimeInMillis(lastDate);

                // lastIncoming is true when the previous row was incoming, so this compares
                // directions. The time is hidden only within a run on the same side less than a
                // minute apart. For example, this row at 10:00:45 after one at 10:00:00 gives
                // 45000 ms, which is at most 60000, so no time is shown. A change of side always
                // shows the time.
                if (incoming == lastIncoming) {
                    if (isOneMinute(rowTime, lastTime)) {
                        chat_item_time.setVisibility(View.GONE);
                    } else {
                        chat_item_time.setText(timeFormat.format(rowTime.getTime()));
                        chat_item_time.setVisibility(View.VISIBLE);
                    }
                } else {
                    chat_item_time.setText(timeFormat.format(rowTime.getTime()));
                    chat_item_time.setVisibility(View.VISIBLE);
                }
                // The cursor returns to this row, leaving it where getView found it.
                cursor.moveToPosition(position);
            }

            return rowView;
        }

        /**
         * Gives the localized "today" or "yesterday" string when the date matches, and otherwise
         * the dd-MM-yyyy form.
         */
        private String timestampToHumanDate(Calendar value) {
            if (isToday(value)) {
                return getString(R.string.string_history_today);
            } else if (isYesterday(value)) {
                return getString(R.string.string_history_yesterday);
            }

            return dateFormat.format(value.getTime());
        }

        private boolean isToday(Calendar value) {
            return isSameDay(value, Calendar.getInstance());
        }

        /**
         * Calendar.add rolls back across month and year boundaries, so the first day of a month
         * compares against the last day of the month before.
         */
        private boolean isYesterday(Calendar value) {
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            return isSameDay(value, yesterday);
        }

        /**
         * Compares era, year and day of year in the default time zone, so two times on the same
         * date count as the same day whatever their hours.
         */
        private boolean isSameDay(Calendar value, Calendar other) {
            return value != null &&
                    other != null &&
                    value.get(Calendar.ERA) == other.get(Calendar.ERA) &&
                    value.get(Calendar.YEAR) == other.get(Calendar.YEAR) &&
                    value.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
        }

        /**
         * True when value is at most 60000 ms after other. A value earlier than other gives a
         * negative difference and also counts.
         */
        private boolean isOneMinute(Calendar value, Calendar other) {
            return value != null &&
                    other != null &&
                    value.getTimeInMillis() - other.getTimeInMillis() <= 1000 * 60;
        }

        /**
         * Thumbnail loaders may call this from another thread, so the redraw is posted to the main
         * handler. Any exception, for example after the view is gone, is ignored.
         */
        @Override
        public void onChatImageLoad() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChatHistoryAdapter.this.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Per-row view references looked up once at inflation, plus the data of the message bound
     * right now, which click handling and selection read.
     */
    class ViewHolder {
        TextView chat_item_date;
        TextView chat_item_group;
        View chat_item_date_layout;
        View chat_item_background;
        View chat_item_incoming_layout;
        TextView chat_item_incoming_sender;
        ImageView chat_item_incoming_avatar;
        TextView chat_item_incoming_text;
        TextView chat_item_incoming_time;

        ImageView chat_item_incoming_voice;
        ProgressBar chat_item_incoming_voice_track;
        View chat_item_incoming_voice_progress;
        TextView chat_item_incoming_voice_desc;


        ImageView chat_item_incoming_image;
        View chat_item_incoming_image_progress;
        TextView chat_item_incoming_image_desc;

        View chat_item_outgoing_avatar_layout;
        ImageView chat_item_outgoing_avatar;

        View chat_item_incoming_avatar_layout;

        View chat_item_incoming_image_layout;
        View chat_item_incoming_voice_layout;
        View chat_item_incoming_video_layout;
        View chat_item_outgoing_layout;
        TextView chat_item_outgoing_time;
        View chat_item_outgoing_sent;
        View chat_item_outgoing_read;
        TextView chat_item_outgoing_text;
        ImageView chat_item_outgoing_image;
        View chat_item_outgoing_image_progress;
        TextView chat_item_outgoing_image_desc;
        View chat_item_outgoing_image_layout;
        ImageView chat_item_outgoing_voice;
        ProgressBar chat_item_outgoing_voice_track;
        View chat_item_outgoing_voice_progress;
        TextView chat_item_outgoing_voice_desc;
        View chat_item_outgoing_voice_layout;

        ImageView chat_item_incoming_video;
        View chat_item_incoming_video_progress;
        TextView chat_item_incoming_video_desc;
        View chat_item_incoming_video_play;

        ImageView chat_item_outgoing_video;
        View chat_item_outgoing_video_progress;
        TextView chat_item_outgoing_video_desc;
        View chat_item_outgoing_video_play;

        View chat_item_outgoing_video_layout;
        TextView chat_item_outgoing_text_sender;
        View chat_item_incoming_avatar_frame;
        View chat_item_outgoing_avatar_frame;

        /**
         * Local media files of the bound message. They are set only where a local copy exists, and
         * the item click opens them.
         */
        File imageFile;
        File videoFile;
        /**
         * Bare clip name for voice rows, the same form as lastPlayFile.
         */
        String audioFile;
        /**
         * "lat,lon" key, or the raw text when it had fewer than two parts. geocode holds the
         * cached address when one was found.
         */
        String location;
        String geocode;
        /**
         * Message timestamp in milliseconds from the date column. It is used for the headers and
         * for multi-copy stamps.
         */
        long time;
        /**
         * Row _id, used as the selection key and to build row URIs.
         */
        long chatID;
        /**
         * False for notice rows, so both tap and long-press selection ignore them.
         */
        boolean allowSelect;
        String chatCopyText;
        /**
         * Display name for incoming rows, or null for outgoing rows, which the copy action then
         * replaces with the user's own name.
         */
        String sender;
    }

    /**
     * Arguments for one retry, carried as a view tag. Outgoing rows fill file_to_upload and toJID;
     * incoming rows fill path_to_download. Both fill the row URI and the original message.
     */
    private class FileViewHolder {
        File file_to_upload;
        Uri database_uri;
        String path_to_download;
        String toJID;
        String message;
    }
}
