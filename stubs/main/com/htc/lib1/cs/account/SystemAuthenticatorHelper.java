// Stand-in for the sign-in SDK's SystemAuthenticatorHelper: answers from AccountManager's
// authenticator types.
package com.htc.lib1.cs.account;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.Context;

public class SystemAuthenticatorHelper {

    private final Context context;

    private SystemAuthenticatorHelper(Context context) {
        this.context = context;
    }

    public static SystemAuthenticatorHelper get(Context context) {
        return new SystemAuthenticatorHelper(context);
    }

    public boolean systemAuthenticatorExists(String accountType) {
        for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
            if (description.type.equals(accountType)) {
                return true;
            }
        }
        return false;
    }
}
