/*
 * Supplies the feed host with the signed-in account and with an intent that starts sign-in.
 * getAccount builds an account manager using the same permission-based store choice as the other
 * classes and asks for an auth token for the first account. It then rebuilds an Account from the
 * returned name under the injected identityType. getAuthenticationIntentURI points the host at
 * AuthActivity.
 */
package com.htc.club.blinkfeed.providers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.provider.IdentityProvider;
import com.htc.club.AuthActivity;
import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.lib1.cs.account.SystemAuthenticatorHelper;

public class McrmBlinkFeedIdentityProvider implements IdentityProvider {
	
    @Inject(name = "context")
    public Context mContext;
    
    public Activity activity;
    
	/**
	 * Type given to the returned Account; the type of the account found by the manager is not
	 * copied.
	 */
	@Inject(name="identityType")
	public String accountType;
	
	private String[] permissions = {android.Manifest.permission.GET_ACCOUNTS};
    
    public McrmBlinkFeedIdentityProvider() {
    	activity = (Activity)mContext;
    }
    
	@Override
	public Account getAccount() {
        HtcAccountManagerCreator amc = HtcAccountManagerCreator.get();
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
        
		HtcAccountManager am = amc.create(mContext);
		Account[] accounts = am.getAccounts();

        Account acc = null;
		// With no accounts the method returns null, and only the first account is ever used.
		if(accounts.length > 0){
			Account account=accounts[0];
				AccountManagerFuture<Bundle> result =am.getAuthToken(account, "default", null, activity, null, null);
	            try {
	            	Bundle data = result.getResult();
	            	// A non-null "intent" entry means user action is needed; it is started, and
	            	// the name is still read from the same bundle.
	            	Intent launch = (Intent)data.get("intent");
	    			if(launch!=null){
	    				mContext.startActivity(launch);
	    			}
	    			// If the bundle has no name, Account's constructor rejects it, and the catch
	    			// below turns that into a null result.
	    			String email = data.getString(AccountManager.KEY_ACCOUNT_NAME);
	    			acc = new Account(email, accountType);
	            } catch (Exception e) {
	            	Log.w("mcrm Cordova com.htc.club", "getAccount: " + e);
	            }
		}
		return acc;
	}

	@Override
	public String getAuthenticationIntentURI() {
        Intent intent = new Intent(mContext, AuthActivity.class);
        // Serialized with toURI so that the intent can be handed over as a plain string.
        String uri = intent.toURI();
		Log.d( "mcrm Cordova com.htc.club", "getAuthenticationIntentURI: "+uri);
        return uri;
	}
	
    /**
     * Same rule as AuthActivity.hasPermission, checked against the injected context.
     */
    public boolean hasPermission() {
    	boolean retValue = false;
        if(SystemAuthenticatorHelper.get(mContext).systemAuthenticatorExists("com.htc.cs")) {
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	        	for(String permission:permissions) {
	        		if(PackageManager.PERMISSION_GRANTED == mContext.checkSelfPermission(permission)) {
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
