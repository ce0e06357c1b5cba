package hk.belremex.dialer.start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import com.lanterio.im.ChatHost;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's other apps that the app hands work to, as plain stand-ins installed in the package
 * manager so that the app finds them: a gallery / file picker (pick, get content, also through the
 * chooser), a camera (photo and video into the output it is given), the ringtone picker and the
 * contacts app. They show as placeholders (back cancels); the user answers the one in front with
 * pick, and saves contacts with contact.
 */
final class Apps {
    static final ComponentName GALLERY = new ComponentName("device.gallery", "device.gallery.Pick");
    static final ComponentName CAMERA = new ComponentName("device.camera", "device.camera.Capture");
    static final ComponentName RINGTONES = new ComponentName("device.ringtones", "device.ringtones.Picker");
    static final ComponentName CONTACTS = new ComponentName("device.contacts", "device.contacts.Editor");

    private final Application app;
    private final Task task;
    private int picked;

    Apps(Application app, Task task) throws Exception {
        this.app = app;
        this.task = task;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        IntentFilter pick = filter(Intent.ACTION_PICK);
        pick.addDataScheme("content");
        IntentFilter getContent = filter(Intent.ACTION_GET_CONTENT);
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        getContent.addDataType("*/*");
        IntentFilter contacts = filter(Intent.ACTION_INSERT_OR_EDIT);
        contacts.addAction(Intent.ACTION_INSERT);
        contacts.addAction(Intent.ACTION_VIEW);
        contacts.addDataType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        contacts.addDataType(ContactsContract.Contacts.CONTENT_TYPE);
        Object[][] apps = {{GALLERY, pick}, {GALLERY, getContent}, {CONTACTS, contacts},
                {CAMERA, filter(MediaStore.ACTION_IMAGE_CAPTURE)}, {CAMERA, filter(MediaStore.ACTION_VIDEO_CAPTURE)},
                {RINGTONES, filter(RingtoneManager.ACTION_RINGTONE_PICKER)}};
        for (Object[] a : apps) {
            pm.addActivityIfNotPresent((ComponentName) a[0]);
            pm.addIntentFilterForActivity((ComponentName) a[0], (IntentFilter) a[1]);
        }
    }

    private static IntentFilter filter(String action) {
        IntentFilter f = new IntentFilter(action);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        return f;
    }

    /** The intent that opened the other app in front (a chooser's: the one offered), or null. */
    private Intent front() {
        Task.Entry e = task.topEntry();
        if (e == null || e.c != null) return null;
        Intent i = e.intent;
        return Intent.ACTION_CHOOSER.equals(i.getAction()) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
    }

    /** The app that the intent opens, or null. */
    private ComponentName appOf(Intent i) {
        ResolveInfo ri = i == null ? null : app.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);
        return ri == null ? null : new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
    }

    /**
     * The other app in front answers as it would: the gallery or file picker hands over the file
     * (a generated picture without one), the camera writes it (a generated photo without one) to the
     * output it was given, the ringtone picker hands over the ringtone URI (the default ringtone
     * without one).
     */
    void pick(String arg) throws Exception {
        Intent i = front();
        ComponentName other = appOf(i);
        File file = arg.isEmpty() || arg.contains("://") ? null : new File(arg);
        byte[] content = file != null ? Files.readAllBytes(file.toPath()) : ChatHost.picture();
        if (CAMERA.equals(other)) {
            if (file == null && MediaStore.ACTION_VIDEO_CAPTURE.equals(i.getAction())) {
                throw new IllegalArgumentException("the camera records a video: give its file");
            }
            Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream o = app.getContentResolver().openOutputStream(out)) {
                o.write(content);
            }
            System.out.println("[host] camera: " + content.length + " bytes to " + out);
            task.answer(Activity.RESULT_OK, null);
        } else if (RINGTONES.equals(other)) {
            task.answer(Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                    arg.isEmpty() ? Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(arg)));
        } else if (GALLERY.equals(other)) {
            task.answer(Activity.RESULT_OK, new Intent().setData(
                    ChatHost.gallery(file != null ? file.getName() : "picture-" + ++picked + ".jpg", content)));
        } else {
            throw new IllegalStateException("no gallery, file picker, camera or ringtone picker in front");
        }
    }

    /**
     * Saves a contact as the contacts app does, then closes it: the one in front (opened by the app,
     * maybe with the number), else one that the user opens from the home screen.
     */
    void contact(String name, String number) throws ClassNotFoundException {
        Intent i = front();
        boolean opened = CONTACTS.equals(appOf(i));
        if (number == null && opened) number = i.getStringExtra(ContactsContract.Intents.Insert.PHONE);
        if (number == null) throw new IllegalArgumentException("no number given, and none from the app");
        if (!opened) task.launch(new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE), null, -1);
        long raw = ChatHost.savedContact(name, number);
        Uri contact = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw);
        System.out.println("[host] contacts app: saved \"" + name + "\" " + number + " (" + contact + ")");
        task.answer(Activity.RESULT_OK, new Intent().setData(contact));
    }
}
