package com.lanterio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.lanterio.permission.PermissionUtils;

import hk.belremex.dialer.R;
import hk.belremex.dialer.activity.MainActivityNew;

import org.linphone.core.LinphoneCall;

/**
 * The foreground service that keeps the SIP core alive. It creates LinphoneManager before
 * isReady() turns true, follows network changes through NetworkManager, and shows the incoming
 * call screen when the main screen is not up.
 */
public class WaviPhoneService extends Service implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {

	/**
	 * The low-importance channel that PermissionUtils.createChannelLow creates.
	 */
	public static final String NOTIFICATION_CHANNEL_ID = "belremex_service_channel";
	private static final int NOTIFICATION_ID = 1;

	private static WaviPhoneService instance;
	private NetworkManager mNetworkManager;

	public static boolean isReady() {
		return instance != null && LinphoneManager.isInstanciated();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.setServiceContext(this);
		startForeground(NOTIFICATION_ID, createNotification());
		LinphoneManager.createAndStart(this);
		LinphoneManager.addListener(this);
		// Connectivity changes reach apps only through a receiver registered at runtime; the
		// current state is delivered at once.
		mNetworkManager = new NetworkManager();
		WaviUtils.registerReceiverNotExported(this, mNetworkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		instance = this;
	}

	/**
	 * Every start may come through startForegroundService, so each one goes to the foreground.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, createNotification());
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.removeListener(this);
		unregisterReceiver(mNetworkManager);
		LinphoneManager.destroy();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message) {
		// MainActivityNew opens the incoming call screen itself while it exists; its kept instance outlives it.
		if (state == LinphoneCall.State.IncomingReceived
				&& (!MainActivityNew.isInstanciated() || MainActivityNew.instance().isDestroyed())) {
			startActivity(new Intent(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	private Notification createNotification() {
		PermissionUtils.createChannelLow(this);
		PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivityNew.class), PendingIntent.FLAG_IMMUTABLE);
		return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.setSmallIcon(R.drawable.app_notification_status_green)
				.setContentTitle(getString(R.string.string_app_name))
				.setContentIntent(open)
				.setOngoing(true)
				.build();
	}
}
