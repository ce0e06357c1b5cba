/*
 * Binds the authenticator service with the intent the account manager uses and calls hasFeatures
 * through its binder for an account of the app's type. It checks that the answer is a bundle
 * explicitly holding false. It then binds the sync adapter for that account type and the contacts
 * authority through SyncManager and checks that the binder's interface descriptor names the sync
 * adapter interface.
 */
package com.lanterio.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import hk.belremex.dialer.start.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The services the manifest declares for the account manager and the sync manager, bound as they
 * bind them (the sync itself: MainContactFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServicesTest {

	@Test
	public void authenticatorAndSyncServices_bindTheirBinders() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER"); // the account manager's own
		Intent intent = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClass(app, AuthenticatorService.class);
		// onBind is called directly with the same intent, so the binder is the one the service
		// hands to whoever binds it for authentication.
		IBinder binder = Robolectric.buildService(AuthenticatorService.class, intent).create().get().onBind(intent);

		// the account manager asks the authenticator about features of the sync account
		Bundle[] answer = {null};
		// The response writes into a one-element array because an anonymous class cannot assign a
		// local. The check after the call expects the result to have arrived before hasFeatures
		// returned.
		IAccountAuthenticator.Stub.asInterface(binder).hasFeatures(new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				answer[0] = result;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
			}
		}, new Account("85261234567", Authenticator.ACCOUNT_TYPE), new String[] {"any"});
		assertNotNull(answer[0]);
		// The default is true, so a bundle missing the key would also fail; passing proves the
		// result is present and false.
		assertFalse(answer[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT, true));

		IBinder adapter = SyncManager.bind(app, Authenticator.ACCOUNT_TYPE, ContactsContract.AUTHORITY).binder();
		// Comparing the descriptor confirms the returned binder is a sync adapter, not just any
		// non-null binder.
		assertEquals("android.content.ISyncAdapter", adapter.getInterfaceDescriptor());
	}
}
