/*
 * Account authenticator for the account type the contact sync runs under; it has no sign-in flow,
 * so most callbacks only log and return null. getAuthToken rejects any token type other than the
 * account type itself with an error bundle, reads the stored password through AccountManager, and
 * builds a token bundle only when the token string is non-empty. hasFeatures answers false to
 * every query, and editProperties throws.
 */
package com.lanterio.contact;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

class Authenticator extends AbstractAccountAuthenticator {
    /**
     * The token type is the same string as the account type, so callers ask for a token with the
     * string they use for the account.
     */
    public static final String ACCOUNT_TYPE = "hk.belremex.dialer";
    public static final String AUTHTOKEN_TYPE = ACCOUNT_TYPE;

    private static final String TAG = "Authenticator";

    /**
     * Kept so getAuthToken can look up the AccountManager.
     */
    private final Context mContext;

    public Authenticator(Context ctx) {
        super(ctx);
        mContext = ctx;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        Log.v(TAG, "testing addAccount()");
        // Returns null and starts no add-account flow for this type.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        Log.v(TAG, "testing confirmCredentials()");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        Log.v(TAG, "testing editProperties()");
        // Editing account properties is not supported, and the exception reaches the caller.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        Log.v(TAG, "testing getAuthToken()");

		// equals is called on the argument, so a null authTokenType throws here; any other
		// mismatched string gets an error bundle instead of a token.
		if (!authTokenType.equals(AUTHTOKEN_TYPE)) {
			final Bundle result = new Bundle();
			result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
			return result;
		}

		final AccountManager am = AccountManager.get(mContext);

		final String password = am.getPassword(account);
		// An account with no stored password falls through to the null return.
		if (password != null) {
			final String authToken = "";
			if (!TextUtils.isEmpty(authToken)) {
				final Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
				result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
				return result;
			}
		}

        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        Log.v(TAG, "testing getAuthTokenLabel()");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Log.v(TAG, "testing hasFeatures()");
        final Bundle result = new Bundle();
        // The answer is false whatever features were asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        Log.v(TAG, "testing updateCredentials()");
        return null;
    }
}
