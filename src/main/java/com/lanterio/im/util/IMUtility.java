/*
 * Static helpers for the chat client's media and addressing: FTPES upload and download of shared
 * files, copying and downscaling picked images into app-private folders, cached thumbnail loading,
 * JID string handling, a proximity check and AES file encryption. Local files are placed under
 * getExternalStorage plus one of the folder constants, and remote files under the FTP folder
 * constants. Media kinds are told apart by bracketed markers that must both begin and end the type
 * or path string. downloadFileFtp and the thumbnail loaders share static state (downloadCache,
 * bitmapCache), guarded by synchronizing on those objects. Thumbnails are produced on background
 * threads that report back through ChatImageListener.
 */
package com.lanterio.im.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorEvent;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.webkit.MimeTypeMap;

import androidx.collection.LongSparseArray;

import com.lanterio.contact.ContactUtility;
import com.lanterio.service.data.AppDataMgr;
import com.lanterio.service.data.model.AppInfo;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only static members, so callers use it without an instance; the two static caches below make its
 * state process-wide.
 */
public class IMUtility {

    /**
     * Local folder names are relative and end with a slash; they are appended to
     * getExternalStorage(context), so files land in the app files directory.
     */
    public static final String WALLPAPER_BITMAP_FOLDER = "DIRECT-TX_wallpaper/";
    public static final String PROFILE_BITMAP_FOLDER = "DIRECT-TX_profile/";
    public static final String GROUP_BITMAP_FOLDER = "DIRECT-TX_group/";
    public static final String SHARE_IMAGE_FOLDER = "DIRECT-TX_image/";
    public static final String SHARE_VIDEO_FOLDER = "DIRECT-TX_video/";
    public static final String SHARE_AUDIO_FOLDER = "DIRECT-TX_audio/";

    /**
     * Remote folders on the FTP server; uploadFileFtp turns each slash-separated segment of a path
     * built from these into a directory it creates and enters.
     */
    public static final String FTP_IMAGE_FOLDER = "pic/";
    public static final String FTP_VIDEO_FOLDER = "video/";
    public static final String FTP_AUDIO_FOLDER = "audio/";
    public static final String FTP_PROFILE_FOLDER = "profile/";
    public static final String FTP_GROUP_FOLDER = "group/";

    /**
     * Format templates filled with String.format, e.g. id "42" gives "profile/42.jpg" on the
     * server.
     */
    public static final String FTP_PROFILE_BITMAP_PATH = IMUtility.FTP_PROFILE_FOLDER + "%s.jpg";
    public static final String FTP_GROUP_BITMAP_PATH = IMUtility.FTP_GROUP_FOLDER + "%s.jpg";

    public static final String PROFILE_BITMAP_TEMP1_NAME = "temp1";
    /**
     * The _PATH form has no extension because resizeAndCopyImage appends ".jpg" to imagePath, so
     * passing TEMP1_PATH there writes exactly the file named by TEMP1_FULL.
     */
    public static final String PROFILE_BITMAP_TEMP1_PATH = PROFILE_BITMAP_FOLDER + PROFILE_BITMAP_TEMP1_NAME;
    public static final String PROFILE_BITMAP_TEMP1_FULL = PROFILE_BITMAP_FOLDER + PROFILE_BITMAP_TEMP1_NAME + ".jpg";

    public static final String PROFILE_BITMAP_TEMP2_NAME = "temp2";
    public static final String PROFILE_BITMAP_TEMP2_PATH = PROFILE_BITMAP_FOLDER + PROFILE_BITMAP_TEMP2_NAME;
    public static final String PROFILE_BITMAP_TEMP2_FULL = PROFILE_BITMAP_FOLDER + PROFILE_BITMAP_TEMP2_NAME + ".jpg";

    /**
     * Local counterparts of the FTP templates; id "42" gives PROFILE_BITMAP_FOLDER + "42.jpg"
     * under the storage root.
     */
    public static final String WALLPAPER_BITMAP_PATH = WALLPAPER_BITMAP_FOLDER + "%s.jpg";
    public static final String PROFILE_BITMAP_PATH = PROFILE_BITMAP_FOLDER + "%s.jpg";
    public static final String GROUP_BITMAP_PATH = GROUP_BITMAP_FOLDER + "%s.jpg";
    public static final String GROUP_BITMAP_TEMP = GROUP_BITMAP_FOLDER + "temp";

    public static final String WALLPAPER_BITMAP_FOLDER_OLD = "belremex_wallpaper/";
    public static final String PROFILE_BITMAP_FOLDER_OLD = "belremex_profile/";
    public static final String GROUP_BITMAP_FOLDER_OLD = "belremex_group/";
    public static final String SHARE_IMAGE_FOLDER_OLD = "belremex_image/";
    public static final String SHARE_VIDEO_FOLDER_OLD = "belremex_video/";
    public static final String SHARE_AUDIO_FOLDER_OLD = "belremex_audio/";

    public static final String BACKUP_FOLDER = "DIRECT-TX_backup/";
    public static final String BACKUP_FOLDER_OLD = "belremex_backup/";

    // old
    public static String EXTERNAL_STORAGE_OLD = Environment.getExternalStorageDirectory() + "/Belremex/";

    public static final String IM_UPDATE_KEY = "IM_UPDATE_KEY_v1_05_00_v1";

    /**
     * Markers that tag a string by kind; the FTP methods treat a string as that kind only when it
     * both starts and ends with the marker, e.g. "[image]pic/a.jpg[image]", and the bare marker
     * "[image]" also qualifies.
     */
    public static final String PROFILE_PREFIX_SUFFIX = "[profile]";
    public static final String GROUP_CHANGE_INVITE_PREFIX_SUFFIX = "[group_invite]";
    public static final String GROUP_CHANGE_KICK_PREFIX_SUFFIX = "[group_kick]";
    public static final String GROUP_CHANGE_NAME_PREFIX_SUFFIX = "[group_name]";
    public static final String GROUP_CHANGE_IMAGE_PREFIX_SUFFIX = "[group_image]";
    public static final String GROUP_CHANGE_DESTROY_PREFIX_SUFFIX = "[group_destroy]";
    public static final String GROUP_CHANGE_LEFT_PREFIX_SUFFIX = "[group_left]";
    public static final String SHARE_IMAGE_PREFIX_SUFFIX = "[image]";
    public static final String SHARE_VIDEO_PREFIX_SUFFIX = "[video]";
    public static final String SHARE_AUDIO_PREFIX_SUFFIX = "[audio]";
    public static final String SHARE_LOCATION_PREFIX_SUFFIX = "[location]";

    public static final String IM_SHARE_TEXT_KEY = "share_text";
    public static final String IM_SHARE_IMAGE_KEY = "share_image";
    public static final String IM_SECOND_BLOCK_SYNC_KEY = "IM_SECOND_BLOCK_SYNC_KEY";

    public static final String DB_NAME = "BELREMEX_IM.db";

    /**
     * Distance limit for isProximitySensorNearby; it is lowered to the sensor's maximum range when
     * that range is smaller.
     */
    private static final float PROXIMITY_SENSOR_THRESHOLD = 8.001F;

    /**
     * Remote paths whose download is in progress; downloadFileFtp adds a path before connecting
     * and removes it in its finally block, so a concurrent request for the same path returns at
     * once. Access is synchronized on the set itself.
     */
    public static final Set<String> downloadCache = new HashSet<String>(5);

    /**
     * Keeps only the last segment of path, so the local name ignores the remote directory
     * structure.
     */
    public static String getLocalFilePath(Context context, String folder, String path) {
        String fileName;
        if (path.contains("/")) {
            // The substring keeps the leading slash: "pic/a/b.jpg" becomes "/b.jpg", giving root +
            // SHARE_IMAGE_FOLDER + "/b.jpg"; java.io.File collapses the doubled slash.
            fileName = path.substring(path.lastIndexOf("/"));
        } else {
            fileName = path;
        }
        return IMUtility.getExternalStorage(context) + folder + fileName;
    }

    /**
     * Returns 200 after a completed upload and -1 on any exception; the connection is closed in
     * finally on both paths.
     */
    public static int uploadFileFtp(final Context context, final File file, String path) {

        Log.e("[FTP UPLOAD]", "Upload file " + file.getAbsolutePath() + " start");

        FTPClient client = new FTPClient();
        // Explicit FTPS: the connection starts in plain FTP and is upgraded to TLS before login.
        client.setSecurity(FTPClient.SECURITY_FTPES);

        try //
        {
            AppInfo appInfo = AppDataMgr.getAppInfo(context);
            client.connect("files.example", 37770);
            // The account id and device id from AppInfo serve as username and password.
            client.login(appInfo.getAccountId(), appInfo.getDeviceId());
            // Binary mode keeps media bytes intact; ASCII mode could rewrite line endings.
            client.setType(FTPClient.TYPE_BINARY);

            // Strips the kind markers; replace removes every occurrence, so
            // "[audio]audio/x/y.m4a[audio]" becomes "audio/x/y.m4a". Only the first matching kind
            // is stripped, and unmarked paths pass unchanged.
            if (path.startsWith(IMUtility.SHARE_AUDIO_PREFIX_SUFFIX) && path.endsWith(IMUtility.SHARE_AUDIO_PREFIX_SUFFIX)) {
                path = path.replace(IMUtility.SHARE_AUDIO_PREFIX_SUFFIX, "");
            } else if (path.startsWith(IMUtility.SHARE_IMAGE_PREFIX_SUFFIX) && path.endsWith(IMUtility.SHARE_IMAGE_PREFIX_SUFFIX)) {
                path = path.replace(IMUtility.SHARE_IMAGE_PREFIX_SUFFIX, "");
            } else if (path.startsWith(IMUtility.SHARE_VIDEO_PREFIX_SUFFIX) && path.endsWith(IMUtility.SHARE_VIDEO_PREFIX_SUFFIX)) {
                path = path.replace(IMUtility.SHARE_VIDEO_PREFIX_SUFFIX, "");
            }

            // directory
            String[] directoryArray = path.split("/");
            for (int i = 0; i < (directoryArray.length - 1); i++) {
                Log.e("[FTP UPLOAD]", "Upload file change directory " + directoryArray[i]);
                try //
                {
                    // Creation failure is ignored so an existing directory does not abort the
                    // upload; if the directory is truly unreachable, changeDirectory throws and
                    // the outer catch returns -1.
                    client.createDirectory(directoryArray[i]);
                } catch (Exception e) {
                }
                client.changeDirectory(directoryArray[i]);
            }

            // Uploads into the deepest directory entered by the loop above.
            client.upload(file);
            Log.e("[FTP UPLOAD]", "Upload file " + file.getAbsolutePath() + " success");

        } catch (Exception error) //
        {
            Log.e("[FTP UPLOAD]", "Upload file " + file.getAbsolutePath() + " failed: " + error.getClass() + " - " + error.getMessage());
            return -1;
        } finally //
        {
            try //
            {
                // Errors while disconnecting are ignored so they cannot replace the result already
                // chosen.
                client.disconnect(true);
            } catch (Exception error) //
            {
            }
        }

        return 200;
    }

    /**
     * Returns 0 when the same path is already downloading, -1 on failure and 200 otherwise. path
     * is the server path and also names the local file, except for profiles, where profilePath
     * gives the local name.
     */
    public static int downloadFileFtp(final Context context, final String path, final String profilePath, final String type) {

        // Check and add happen in one synchronized block so two threads cannot both pass. The
        // early return comes before the try, so the finally below never removes another caller's
        // entry.
        synchronized (downloadCache) {
            if (downloadCache.contains(path)) {
                return 0;
            }
            downloadCache.add(path);
        }

        Log.e("[FTP DWLOAD]", "Download file " + path + " start ");

        FTPClient client = new FTPClient();
        client.setSecurity(FTPClient.SECURITY_FTPES);

        File file = null;

        try //
        {
            AppInfo appInfo = AppDataMgr.getAppInfo(context);
            client.connect("files.example", 37770);
            client.login(appInfo.getAccountId(), appInfo.getDeviceId());
            client.setType(FTPClient.TYPE_BINARY);

            // type picks the local folder; the local name is the last segment of path, e.g. path
            // "pic/u/a.jpg" with type "[image]" becomes SHARE_IMAGE_FOLDER + "/a.jpg".
            if (type.startsWith(IMUtility.SHARE_AUDIO_PREFIX_SUFFIX) && type.endsWith(IMUtility.SHARE_AUDIO_PREFIX_SUFFIX)) {

                file = new File(getLocalFilePath(context, IMUtility.SHARE_AUDIO_FOLDER, path));
                // The folder may not exist yet, and the download writes straight into the file.
                file.getParentFile().mkdirs();
                client.download(path, file);

            } else if (type.startsWith(IMUtility.SHARE_IMAGE_PREFIX_SUFFIX) && type.endsWith(IMUtility.SHARE_IMAGE_PREFIX_SUFFIX)) {

                file = new File(getLocalFilePath(context, IMUtility.SHARE_IMAGE_FOLDER, path));
                file.getParentFile().mkdirs();
                client.download(path, file);

            } else if (type.startsWith(IMUtility.SHARE_VIDEO_PREFIX_SUFFIX) && type.endsWith(IMUtility.SHARE_VIDEO_PREFIX_SUFFIX)) {

                file = new File(getLocalFilePath(context, IMUtility.SHARE_VIDEO_FOLDER, path));
                file.getParentFile().mkdirs();
                client.download(path, file);

            } else if (type.startsWith(IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX) && type.endsWith(IMUtility.GROUP_CHANGE_IMAGE_PREFIX_SUFFIX)) {

                file = new File(getLocalFilePath(context, IMUtility.GROUP_BITMAP_FOLDER, path));
                file.getParentFile().mkdirs();
                client.download(path, file);

            } else if (type.startsWith(IMUtility.PROFILE_PREFIX_SUFFIX) && type.endsWith(IMUtility.PROFILE_PREFIX_SUFFIX)) {

                // Profile pictures are fetched from path but stored under profilePath, so the
                // caller chooses the local file name.
                file = new File(getLocalFilePath(context, IMUtility.PROFILE_BITMAP_FOLDER, profilePath));
                file.getParentFile().mkdirs();
                client.download(path, file);
            }

            // When type matches none of the markers, no file is requested, yet this success log
            // and the 200 result still follow.
            Log.e("[FTP DWLOAD]", "Download file " + path + " success");

        } catch (FTPException error) //
        {

            // FTPException carries the server's numeric reply code, logged here.
            Log.e("[FTP DWLOAD]", "Download file " + path + " failed: " + error.getClass() + " - " + error.getCode() + " - " + error.getMessage());

            // A partly written file is deleted so it cannot be taken for a finished download.
            if (file != null) //
            {
                try {
                    if (file.exists()) //
                    {
                        file.delete();
                    }
                } catch (Exception cleanError) //
                {
                }
            }

            // 550 is the FTP reply for an unavailable file; for a profile picture it counts as
            // success (200), with no local file left.
            if (error.getCode() == 550 && type.startsWith(IMUtility.PROFILE_PREFIX_SUFFIX) && type.endsWith(IMUtility.PROFILE_PREFIX_SUFFIX)) //
            {
                return 200;
            } else {
                return -1;
            }

        } catch (Exception error) //
        {

            // Other failures, such as I/O or connection errors, have no reply code and always
            // return -1.
            Log.e("[FTP DWLOAD]", "Download file " + path + " failed: " + error.getClass() + " - " + error.getMessage());

            if (file != null) //
            {
                try {
                    if (file.exists()) //
                    {
                        file.delete();
                    }
                } catch (Exception cleanError) //
                {
                    return -1;
                }
            }

            return -1;

        } finally //
        {
            try //
            {
                client.disconnect(true);
            } catch (Exception error) //
            {
            }
            // Removing the path in finally lets a later call retry it after success or failure.
            synchronized (downloadCache) {
                downloadCache.remove(path);
            }
        }

        return 200;
    }

    /**
     * Copies the content behind the Uri into a new temporary file in folder and returns that file;
     * the extension is guessed from the Uri. The scheme must be non-null.
     */
    public static File copyFile(Context context, ContentResolver contentResolver, String folder, Uri selectedFileUri) throws Exception {
        String extension = null;

        final String scheme = selectedFileUri.getScheme();
        if (scheme.equals("file")) {
            com.lanterio.Log.d("copyFile attempt obtain extension from file");
            String fileName = new File(selectedFileUri.getPath()).getName();
            // With no dot, lastIndexOf gives -1 and the whole name becomes the extension: "photo"
            // gives "photo", "a.b.png" gives "png".
            extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        } else if (scheme.equals("content")) {
            com.lanterio.Log.d("copyFile attempt obtain extension from content");
            // Maps the resolver's MIME type, e.g. "image/png" to "png"; an unknown type yields
            // null.
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(selectedFileUri));
        }

        // Other schemes leave extension null, and File.createTempFile then uses ".tmp".
        File outputFile = getTemporaryFile(context, folder, extension);

        try (InputStream input = contentResolver.openInputStream(selectedFileUri);
             OutputStream output = new FileOutputStream(outputFile)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = input.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
        }

        return outputFile;
    }

    /**
     * Resolves to the app-private directory from Context.getFilesDir(), not shared external
     * storage; every local path in this class hangs off it.
     */
    public static String getExternalStorage(Context context) {
        return context.getFilesDir() + "/DIRECT_TX/";
    }

    /**
     * Creates folder if needed plus a new empty file with a random UUID prefix, and returns it.
     */
    public static File getTemporaryFile(Context context, String folder, String extension) throws IOException {
        File outputDir = new File(IMUtility.getExternalStorage(context) + folder);
        // make sure the folder exists
        outputDir.mkdirs();

        // "jpg" becomes ".jpg", ".jpg" stays as is, and null stays null.
        if (!TextUtils.isEmpty(extension) && !extension.startsWith(".")) {
            extension = "." + extension;
        }

        return File.createTempFile(UUID.randomUUID().toString(), extension, outputDir);
    }

    /**
     * Thumbnails keyed by message row id, shared by the image and video loaders, so both kinds use
     * one key space. Entries are only added, so a bitmap stays for the life of the process.
     */
    private static LongSparseArray<Bitmap> bitmapCache = new LongSparseArray<Bitmap>();

    /**
     * Returns the cached thumbnail or null; on null, a background thread builds it and calls
     * onChatImageLoad, after which a new call returns it from the cache.
     */
    public static Bitmap getImageThumbnail(final long _id, final String path, final ChatImageListener chatImageListener, final Bitmap defaultBitmap) {

        final Bitmap cacheBitmap;
        // Quick lookup under the lock before paying for a thread.
        synchronized (bitmapCache) {
            cacheBitmap = bitmapCache.get(_id);
        }
        if (cacheBitmap != null) {
            return cacheBitmap;
        }

        // One thread per miss; several misses for one id start several threads, but the re-check
        // below lets only the first build the bitmap.
        new Thread() {

            public void run() {

                // The whole load runs inside the lock, so image and video loads run one at a time,
                // and the listener is called while the lock is held.
                synchronized (bitmapCache) {

                    Bitmap bitmap = bitmapCache.get(_id);
                    if (bitmap != null) {
                        if (chatImageListener != null) {
                            chatImageListener.onChatImageLoad();
                        }
                        return;
                    }

                    try //
                    {
                        // Any decode error falls through to the default bitmap.
                        bitmap = ContactUtility.resizeImage(path, 200);
                    } catch (Exception e) //
                    {
                        bitmap = null;
                    }

                    if (bitmap == null) //
                    {
                        // The default is cached for this id, so a failed decode is not retried; a
                        // null default leaves the id missing and the next call starts another
                        // thread.
                        bitmap = defaultBitmap;
                    }

                    bitmapCache.put(_id, bitmap);

                    if (chatImageListener != null) {
                        chatImageListener.onChatImageLoad();
                    }
                }
            }

        }.start();

        // Always null on a miss; the caller learns of the result through the listener.
        return null;
    }

    /**
     * Same flow as getImageThumbnail, but the bitmap comes from ThumbnailUtils.
     */
    public static Bitmap getVideoThumbnail(final long _id, final String path, final ChatImageListener chatImageListener, final Bitmap defaultBitmap) {

        Bitmap cacheBitmap;
        synchronized (bitmapCache) {
            cacheBitmap = bitmapCache.get(_id);
        }
        if (cacheBitmap != null) {
            return cacheBitmap;
        }

        new Thread() {

            public void run() {

                synchronized (bitmapCache) {

                    Bitmap bitmap = bitmapCache.get(_id);
                    if (bitmap != null) {
                        if (chatImageListener != null) {
                            chatImageListener.onChatImageLoad();
                        }
                        return;
                    }

                    // Returns null when no frame can be decoded from the file.
                    bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
                    if (bitmap == null) //
                    {
                        bitmap = defaultBitmap;
                    }

                    bitmapCache.put(_id, bitmap);

                    if (chatImageListener != null) {
                        chatImageListener.onChatImageLoad();
                    }
                }
            }

        }.start();

        // cacheBitmap is null here, so a miss returns null just as in getImageThumbnail.
        return cacheBitmap;
    }

    /**
     * Upper bound used to pick the downsampling ratio in both resizeAndCopyImage overloads.
     */
    private static final int IMAGE_SIZE = 800;

    /**
     * Downsamples the image behind the Uri by a power of two and writes it as JPEG to a temp file
     * or to imagePath + ".jpg". Returns null when the MIME type has no known extension; EXIF
     * orientation is not applied here.
     */
    public static File resizeAndCopyImage(Context context, ContentResolver contentResolver, Uri selectedImageUri, String folder, String imagePath) throws Exception {

        BitmapFactory.Options options;

        Bitmap bitmap = null;
        InputStream is = null;
        OutputStream os = null;
        File localImageFile = null;

        try //
        {

            // Decode only the image size.
            options = new BitmapFactory.Options();
            // Reads only the dimensions, allocating no pixels; the stream is reopened later
            // because this pass consumes it.
            options.inJustDecodeBounds = true;
            is = contentResolver.openInputStream(selectedImageUri);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = null;

            int width = options.outWidth;
            int height = options.outHeight;

            // The decoder leaves -1 in the size fields when it cannot parse the data.
            if (width == -1 || height == -1) {
                throw new Exception("Invalid image file");
            }

            // maxSize is min(800, width), so an image narrower than 800 always gets ratio 1.
            int maxSize = IMAGE_SIZE;
            if (IMAGE_SIZE > width) {
                maxSize = width;
            }

            // Decode with inSampleSize.
            int ratio = 1;
            // Width 3000: 1500 is over 800, so ratio 2; then 750 stops the loop, so ratio 2 and a
            // decoded width near 1500. Width 1600: 800 stops at once, ratio 1. The decoded width
            // thus stays below twice maxSize; height is halved but never read.
            while (true) {
                width = width / 2;
                if (width <= maxSize) //
                {
                    break;
                }
                height = height / 2;
                ratio *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inDither = false;
            // The power-of-two ratio from the loop is applied here.
            options.inSampleSize = ratio;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;

            is = contentResolver.openInputStream(selectedImageUri);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            is = null;

            // The extension only decides whether to continue; the output is always JPEG named
            // .jpg.
            final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(selectedImageUri));
            if (extension == null) //
            {
                // Returns after decoding but before any file is created.
                return null;
            }

            if (imagePath == null) {
                localImageFile = getTemporaryFile(context, folder, ".jpg");
            } else {
                // imagePath is relative to the storage root and has no extension.
                localImageFile = new File(IMUtility.getExternalStorage(context) + imagePath + ".jpg");
            }
            localImageFile.getParentFile().mkdirs();

            // compress
            os = new FileOutputStream(localImageFile);
            // JPEG at quality 80 into the stream closed in finally.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);

        } catch (Exception exception) //
        {
            // Rethrown unchanged; the finally block only closes the streams.
            throw exception;
        } finally //
        {
            try //
            {
                if (is != null) //
                {
                    is.close();
                }
            } catch (Exception error) //
            {
            }

            try //
            {
                if (os != null) //
                {
                    os.close();
                }
            } catch (Exception error) //
            {
            }
        }

        return localImageFile;
    }

    /**
     * Path-based variant: same downsampling, plus EXIF rotation and optional deletion of the
     * source file.
     */
    public static File resizeAndCopyImage(Context context, String selectedImageUri, String folder, String imagePath, boolean deleteRaw) throws Exception {

        BitmapFactory.Options options;

        Bitmap bitmap = null;
        InputStream is = null;
        OutputStream os = null;
        File localImageFile = null;

        try //
        {

            // Decode only the image size.
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only decode straight from the file path.
            BitmapFactory.decodeFile(selectedImageUri, options);

            int width = options.outWidth;
            int height = options.outHeight;

            if (width == -1 || height == -1) {
                throw new Exception("Invalid image file");
            }

            int maxSize = IMAGE_SIZE;
            if (IMAGE_SIZE > width) {
                maxSize = width;
            }

            // Decode with inSampleSize.
            int ratio = 1;
            while (true) {
                width = width / 2;
                if (width <= maxSize) //
                {
                    break;
                }
                height = height / 2;
                ratio *= 2;
            }

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = ratio;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(selectedImageUri, options);

            // force rotate
            int orientation = new ExifInterface(selectedImageUri).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            Matrix matrix;
            // Only 90, 180 and 270 are handled; mirrored or normal orientations keep the bitmap as
            // decoded. For 90 and 270 the new bitmap has width and height swapped.
            switch (orientation) //
            {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix = new Matrix();
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix = new Matrix();
                    matrix.postRotate(180);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix = new Matrix();
                    matrix.postRotate(270);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    break;
                }
            }

            if (imagePath == null) {
                localImageFile = getTemporaryFile(context, folder, ".jpg");
            } else {
                localImageFile = new File(IMUtility.getExternalStorage(context) + imagePath + ".jpg");
            }
            localImageFile.getParentFile().mkdirs();

            // compress
            os = new FileOutputStream(localImageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);

            // The source is deleted only after compress returns; an exception earlier skips the
            // deletion.
            if (deleteRaw) {
                new File(selectedImageUri).delete();
            }

        } catch (Exception error) //
        {
            throw error;
        } finally //
        {
            try //
            {
                if (is != null) //
                {
                    is.close();
                }
            } catch (Exception error) //
            {
            }

            try //
            {
                if (os != null) //
                {
                    os.close();
                }
            } catch (Exception error) //
            {
            }
        }

        return localImageFile;
    }

    /**
     * Uses reflection to set ViewConfiguration's static sHasPermanentMenuKey to false, so
     * hasPermanentMenuKey reports false and the action bar shows its overflow menu even on devices
     * with a menu key. Any failure is ignored.
     */
    public static void forceMenu(Context context) {
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns true when the reading is below min(8.001, max range). Max range 5: threshold 5,
     * reading 0 gives true, 5 gives false. Max range 10: reading 3 gives true.
     */
    public static Boolean isProximitySensorNearby(SensorEvent event) {
        float threshHold = PROXIMITY_SENSOR_THRESHOLD;

        // For a proximity sensor, values[0] holds the distance in centimetres.
        float distanceInCm = event.values[0];
        float maxDistance = event.sensor.getMaximumRange();

        Log.d("[Proximity]", "Proximity sensor report [" + distanceInCm + "] , for max range [" + maxDistance + "]");

        if (maxDistance <= PROXIMITY_SENSOR_THRESHOLD) {
            threshHold = maxDistance;
        }
        return distanceInCm < threshHold;
    }

    public static boolean isGroupChat(String jid) {
        if (TextUtils.isEmpty(jid) || !jid.contains("@")) {
            return false;
        }

        return jid.contains("@conference.");
    }

    /**
     * Returns the text before the last "@", or null when jid is empty or has no "@".
     */
    public static String getPhoneOrRoomFromJid(String jid) {
        if (TextUtils.isEmpty(jid) || !jid.contains("@")) {
            return null;
        }

        // lastIndexOf keeps earlier "@" characters: "a@b@c" gives "a@b".
        return jid.substring(0, jid.lastIndexOf("@"));

    }

    /**
     * Appends the fixed IM domain without checks; null yields "null@" followed by the domain.
     */
    public static String getJidFromPhoneNumber(String phoneNumber) {
        return phoneNumber + "@im.example";
    }

    public static String getConferenceJidFromRoomNumber(String room) {
        return room + "@conference.im.example";
    }

    /**
     * Same split as getPhoneOrRoomFromJid, except that input without "@" (null included) is
     * returned unchanged instead of null.
     */
    public static String getPhoneNumberFromJID(String jid) {
        if (TextUtils.isEmpty(jid) || !jid.contains("@")) {
            return jid;
        }

        return jid.substring(0, jid.lastIndexOf("@"));
    }

    /**
     * Derives an AES key from seed and writes the encrypted bytes of inputFile to outputFile;
     * decryptFile with the same seed reproduces the key.
     */
    public static void encryptFile(File inputFile, File outputFile, String seed) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {
            byte[] key = (seed).getBytes("UTF-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            // SHA-1 gives 20 bytes; keeping 16 makes an AES-128 key.
            key = Arrays.copyOf(key, 16); // use only first 128 bit

            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            // Plain "AES" uses the provider's default mode and padding; decryptFile names the same
            // transformation so both ends match on one provider.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);

            CipherOutputStream cos = new CipherOutputStream(fos, cipher);

            int b;
            byte[] d = new byte[8];
            while ((b = fis.read(d)) != -1) {
                cos.write(d, 0, b);
            }
            cos.flush();
            // Closing the cipher stream writes the final padded block; skipping it would lose the
            // file's tail. It also closes fos, which try-with-resources closes again harmlessly.
            cos.close();
        }
    }

    /**
     * The key is derived before the files are opened, so a failure there leaves outputFile
     * untouched.
     */
    public static void decryptFile(File inputFile, File outputFile, String seed) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        byte[] key = (seed).getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        key = Arrays.copyOf(key, 16);

        try (FileInputStream fis = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile)) {
            SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            CipherInputStream cis = new CipherInputStream(fis, cipher);
            int b;
            byte[] d = new byte[8];
            // CipherInputStream decrypts while reading; each chunk goes straight to the output
            // file.
            while ((b = cis.read(d)) != -1) {
                fos.write(d, 0, b);
            }
            cis.close();
        }
    }

}
