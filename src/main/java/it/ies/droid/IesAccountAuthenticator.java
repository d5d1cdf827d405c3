/*
 * Answers AccountManager requests for accounts whose login is handled by IesAuthActivity.
 * addAccount, and getAuthToken when no credential is available, return a bundle holding an intent
 * for IesAuthActivity plus the caller's response object, so the login screen can report its result
 * back. Otherwise getAuthToken returns the cached token or the placeholder OK. The remaining
 * operations return null.
 */
package it.ies.droid;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class IesAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;


    public IesAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        Bundle reply;

        // The activity is not started here; AccountManager launches the intent found under
        // KEY_INTENT, and ARG_IS_ADDING_NEW_ACCOUNT makes IesAuthActivity.startApp call
        // addAccountExplicitly rather than setPassword.
        final Intent intent = new Intent(mContext, IesAuthActivity.class);
        intent.putExtra(IesAuthActivity.ARG_ACCOUNT_TYPE, accountType);
        intent.putExtra(IesAuthActivity.ARG_AUTH_TYPE, authTokenType);
        intent.putExtra(IesAuthActivity.ARG_IS_ADDING_NEW_ACCOUNT, true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);

        return reply;
    }

    /**
     * Same login intent as addAccount but without the adding flag, so a successful login there
     * only updates the stored password.
     */
    private Bundle getNewUser(AccountAuthenticatorResponse response) {

        Bundle reply;

        final Intent intent = new Intent(mContext, IesAuthActivity.class);
        intent.putExtra("COME_FROM_ACCOUNT_MANAGER", true);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        reply = new Bundle();
        reply.putParcelable(AccountManager.KEY_INTENT, intent);

        return reply;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(
            AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle loginOptions) {

        final AccountManager am = AccountManager.get(mContext);

        // peekAuthToken reads only the cached token; for the Accesso Completo type IesAuthActivity
        // stores the license JSON there.
        String authToken = am.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            // Any stored password, even without a cached token, yields the fixed token OK; the
            // password is not checked against a server here.
            if (password != null) {
                authToken = "OK";
            }
        }

        if (!TextUtils.isEmpty(authToken)) {
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            return result;
        } else {
            // With neither a token nor a password, the login intent is handed back instead of a
            // result.
            return getNewUser(response);
        }
    }

}
