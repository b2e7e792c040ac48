/*
 * Makes sure a cs account exists before finishing. onCreate builds an account manager whose store
 * is picked by hasPermission and, if it holds no account, starts addAccount with
 * AddAccountCallback. The callback either launches the authenticator's screen for result or calls
 * onActivityResult directly. onActivityResult notifies account observers on RESULT_OK and then
 * finishes; when an account already exists nothing is added and onCreate finishes at once.
 */
package com.htc.club;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.lib1.cs.account.SystemAuthenticatorHelper;

import java.io.IOException;

/**
 * Hidden activity that starts adding a cs account when none exists yet.
 * <p>Finishes right away if an account is already present; otherwise it finishes
 * once the account creation flow returns, notifying account observers on success.
 */
public class AuthActivity extends Activity {
	private String[] permissions = {android.Manifest.permission.GET_ACCOUNTS};
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The activity must stay open while an add flow runs, because the callback starts the
        // sign-in screen from it.
        boolean didLaunch = launchHtcAccount();
        if (!didLaunch) {
            finish();
        }
    }

    // returns true if the account manager was called successfully to add an account,
    // false if it doesn't need to add an account
    private boolean launchHtcAccount() {
        boolean result = false;
        HtcAccountManagerCreator amc = HtcAccountManagerCreator.get();
        // The policy is set before create so that it decides the store: system when the cs
        // authenticator exists and permissions allow, local otherwise.
        amc.setCreationPolicy(new HtcAccountManagerCreator.CreationPolicy() {
            @Override
            public String getClientAccountManagerTypeToUse(Context context, boolean testMode) {
                String accountManagerType;
                if (hasPermission()) {
                    accountManagerType = "system";
                }
                else {
                    accountManagerType = "local";
                }
                return accountManagerType;
            }
        });

        HtcAccountManager am = amc.create(this);

        Account[] accts = am.getAccounts();
        // A null array and an empty array both mean no account, and this is the only path that
        // returns true.
        if (accts == null || accts.length == 0) {
        	am.addAccount("com.htc.cs", "default", null, null, null, new AddAccountCallback(), null);
        	result = true;
        }

        return result;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("mcrm Cordova com.htc.club", "AuthActivity onActivityResult");
		// Any other result, such as a cancelled sign-in, finishes without notifying.
		if (resultCode == RESULT_OK) {
			Log.d("mcrm Cordova com.htc.club", "AuthActivity RESULT_OK");
			getApplicationContext().getContentResolver().notifyChange(
					Uri.parse("content://com.htc.socialnetwork.accounts/com.htc.cs"),
					null);
		}

		finish();
	}

    private class AddAccountCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bnd = future.getResult();
                // A KEY_INTENT entry means the authenticator needs user input; the request code is
                // not checked when the result comes back.
                if (bnd.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = (Intent) bnd.get(AccountManager.KEY_INTENT);
                    startActivityForResult(intent, 1);
                } else {
                    // The account was added without a screen to show.
                    onActivityResult(1, RESULT_OK, null);
                }
            } catch (OperationCanceledException
                    | AuthenticatorException | IOException ignored) {
                // Cancellation, authenticator errors and I/O errors all end the activity without
                // any notification.
                finish();
            }
        }
    }
    
    /**
     * True only when the cs system authenticator exists and, from API 23 on, every entry in
     * permissions is granted. The first denied permission returns false at once, and below API 23
     * the authenticator check alone decides.
     */
    public boolean hasPermission() {
    	boolean retValue = false;
        if(SystemAuthenticatorHelper.get(this).systemAuthenticatorExists("com.htc.cs")) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        	for(String permission:permissions) {
	        		if(PackageManager.PERMISSION_GRANTED == checkSelfPermission(permission)) {
	        			continue;
	        		} else {
	        			return retValue;
	        		}
	        	}
	        	retValue = true;
	        } else {
	        	retValue = true;        
	        }
        }
        
        return retValue;
    }
}
