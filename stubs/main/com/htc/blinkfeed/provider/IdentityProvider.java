// Stand-in for the feed host SDK's IdentityProvider.
package com.htc.blinkfeed.provider;

import android.accounts.Account;

public interface IdentityProvider {
    Account getAccount();

    String getAuthenticationIntentURI();
}
