package com.lanterio.contact;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the account manager the authenticator of the app's own account type, which the contact
 * sync account belongs to.
 */
public class AuthenticatorService extends Service {

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
