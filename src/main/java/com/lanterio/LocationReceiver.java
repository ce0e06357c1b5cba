/*
 * Checks where the device last was and posts a notification when that country differs from the
 * user's registered country code. setLocationReceiverAlarm arms a repeating five-minute wakeup
 * broadcast to this receiver. onReceive picks the freshest last-known fix, runs the country check,
 * then re-arms through the same method. Country state lives in default shared preferences under
 * three keys: the last geocoded code, the last notified code and the registered code.
 */
package com.lanterio;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.lanterio.main.R;
import com.lanterio.permission.PermissionUtils;
import com.lanterio.service.Iso2Phone;
import com.lanterio.service.data.AppDataMgr;

import hk.belremex.dialer.activity.MainActivityNew;

import java.util.Locale;

public class LocationReceiver extends BroadcastReceiver {

    public static final int LOCATION_NOTIF_ID = 6;
    /**
     * In milliseconds, 5 * 60 * 1000 = 300000; it serves as both the first delay and the repeat
     * interval.
     */
    private static final int FIVE_MINUTES = 5 * 60 * 1000;
    private static Location gpsLocation = new Location(LocationManager.GPS_PROVIDER);

    /**
     * Cancels any pending alarm for this receiver, then re-arms it only when the boolean
     * preference is false, so repeated calls replace the alarm rather than stack it. Example:
     * called at 12:00 with the preference false, broadcasts fire at 12:05, 12:10 and so on.
     */
    public static void setLocationReceiverAlarm(Context context) {

        if( !AppDataMgr.getAppInfo(context).isActivated() ) { //enable this only if activted
            return;
        }

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, LocationReceiver.class);
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        //always cancel existing alarm
        manager.cancel(broadcastIntent);

        boolean auto_connect = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_service_mode_actual), context.getResources().getBoolean(R.bool.pref_connect_auto_default));

        if (!auto_connect) {
            manager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + FIVE_MINUTES,
                    FIVE_MINUTES,
                    broadcastIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Attempt to obtain location");

        if( !AppDataMgr.getAppInfo(context).isActivated() ) { //enable this only if activted
            return;
        }

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        final Location location = getLastKnownLocation(locationManager);
        // The location is null when neither provider has a fix, and the check then returns at
        // once.
        hasCountryChanged(context, location);

        // Re-arming after each run re-reads activation and the preference, so either change takes
        // effect at the next broadcast.
        setLocationReceiverAlarm(context);
    }

    private void hasCountryChanged(final Context context, final Location location){

        if(location == null){
            return;
        }

        Log.d("Location obtained - " + String.valueOf(location.getLatitude()) + ", " + String.valueOf(location.getLongitude()));
        try {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            Geocoder gcd = new Geocoder(context, Locale.US);
            // Asks for at most one address; an empty result makes get(0) throw, and the catch
            // below ends the run with nothing stored or shown.
            final Address address = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0);
            // The ISO code is converted with Iso2Phone, and every stored value below is compared
            // against this converted form.
            final String currentCountryCode = Iso2Phone.getPhone(address.getCountryCode());
            final String lastLocationCountryCode = pref.getString("LAST_STORED_LOCATION_COUNTRY_CODE", null);
            final String lastPopupCountryCode = pref.getString("LAST_POPUP_LOCATION_COUNTRY_CODE", null);
            final String lastUsedCountryCode = pref.getString("last_username_countrycode", null);

            Log.d("Location current CountryCode " + currentCountryCode);
            Log.d("Location previous CountryCode " + lastLocationCountryCode);
            Log.d("Location popup CountryCode " + lastPopupCountryCode);
            Log.d("Location registered CountryCode " + lastUsedCountryCode);

            // Stored before the decision, so this key always holds the latest geocoded country
            // even when no notification follows.
            pref.edit().putString("LAST_STORED_LOCATION_COUNTRY_CODE",  currentCountryCode).commit();
            // notify only when the country differs from the registered one and was not already both stored and shown
            if(TextUtils.equals(currentCountryCode, lastUsedCountryCode) ||
                    (TextUtils.equals(currentCountryCode,lastLocationCountryCode) && TextUtils.equals(currentCountryCode,lastPopupCountryCode))) {
                // Example with registered Y: first run in X stores X and notifies; the next run
                // finds stored and popup both X and stops; back in Y it stops on the registered
                // match; a later return to X notifies again.
                return;
            }
            // From API 26 a notification must name a channel, so the channel helper runs first on
            // those versions only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {// Oreo
                PermissionUtils.createChannelHigh(context);
            }
            // setDefaults(-1) requests all default effects, and auto-cancel removes the
            // notification once tapped.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "belremex_notification_channel")
                    .setSmallIcon(hk.belremex.dialer.R.drawable.app_notification_vmmcn)
                    .setContentTitle(context.getString(hk.belremex.dialer.R.string.string_app_name))
                    .setContentText(context.getString(hk.belremex.dialer.R.string.string_voice_location))
                    .setDefaults(-1)
                    .setAutoCancel(true);

            // open the main activity with the location data
            Intent intent = new Intent(context, MainActivityNew.class);
            intent.setData(Uri.parse(context.getPackageName() + "/location"));
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
            // activity.
            PendingIntent pendingRedeemIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(pendingRedeemIntent);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id makes a newer notification replace an older one.
            notificationManager.notify(LOCATION_NOTIF_ID, mBuilder.build());
            // Written only after notify succeeds, so a failure leaves it unchanged and a later run
            // can notify again.
            pref.edit().putString("LAST_POPUP_LOCATION_COUNTRY_CODE", currentCountryCode).commit();
        } catch (Exception e) {
            // Any failure, including geocoder I/O, is only printed; onReceive still re-arms the
            // alarm.
            e.printStackTrace();
        }
    }

    /**
     * Returns the only non-null fix, the newer one by timestamp, or null when both are missing; on
     * equal times the network fix wins. Example: GPS time 1000 and network time 2000 give the
     * network fix.
     */
    private Location getLastKnownLocation(LocationManager locationManager) {
        Location locationGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if(locationGps == null){
            return locationNet;
        }
        if(locationNet == null){
            return locationGps;
        }
        long GPSLocationTime = locationGps.getTime();
        long NetLocationTime = locationNet.getTime();

        if (GPSLocationTime > NetLocationTime) {
            return locationGps;
        } else {
            return locationNet;
        }
    }
}
