// Stand-in for the sign-in SDK's HtcAccountManager: passes each call on to android.accounts.AccountManager
// for the "com.htc.cs" account type.
package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

public class HtcAccountManager {

    static final String ACCOUNT_TYPE = "com.htc.cs";
    private final AccountManager accountManager;

    HtcAccountManager(Context context) {
        this.accountManager = AccountManager.get(context);
    }

    public Account[] getAccounts() {
        return accountManager.getAccountsByType(ACCOUNT_TYPE);
    }

    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.addAccount(accountType, authTokenType, requiredFeatures, addAccountOptions, activity, callback, handler);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
            Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        return accountManager.getAuthToken(account, authTokenType, options, activity, callback, handler);
    }

    public void invalidateAuthToken(String accountType, String authToken) {
        accountManager.invalidateAuthToken(accountType, authToken);
    }

    public void invalidateAuthToken(String authToken) {
        invalidateAuthToken(ACCOUNT_TYPE, authToken);
    }
}
