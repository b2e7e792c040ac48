/*
 * Cordova plugin exposing three actions, authenticate, hasAccount and invalidate, over
 * HtcAccountManager, gated on the GET_ACCOUNTS runtime permission. execute stores the action, args
 * and callback in fields, then either runs the action or requests the permission.
 * onRequestPermissionResult later re-dispatches the stored action by name. The permissionChecked
 * flag chooses between the inline branches in execute and the private helpers; the helpers also
 * install a creation policy that picks a "system" or "local" account manager from the current
 * permission state. Token replies go through GetAuthTokenCompleteCallback.
 */
package com.renvovia.plugins.htclogin;

import android.Manifest;
import android.accounts.Account;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.lib1.cs.account.SystemAuthenticatorHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HtcLogin extends CordovaPlugin
{
	
	private static final String TAG = "HTC";

	/**
	 * Error code sent to JavaScript when the hasAccount JSON reply cannot be built.
	 */
	public static int UNKNOWN_ERR = 1000;
	/**
	 * Request code given to requestPermission; onRequestPermissionResult ignores it and dispatches
	 * on the stored action instead.
	 */
	public static final int ACCOUNTS = 0 ;
	/**
	 * Set to true by every hasPermission call and never reset; once true, execute routes to the
	 * private helpers.
	 */
	private boolean permissionChecked = false;
        /**
         * The callback, action and args of the latest execute call; the helpers and the permission
         * result handler read these, so a newer call replaces an older pending one.
         */
        private CallbackContext callbackContext;
	private String action;
	private JSONArray args;
	
	/**
	 * hasPermission requires every entry here to be granted.
	 */
	private String permissions[] = {Manifest.permission.GET_ACCOUNTS};
	
	 @Override
	 public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	 {
		 super.initialize(cordova, webView);
		 // hasPermission runs only when the flag is false and sets it as a side effect; the prompt
		 // happens only on API 23 and above.
		 if ((!permissionChecked) && (!hasPermission()) &&  (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M))// 6.0/API 23 and above
			 getReadPermission(ACCOUNTS);
	 }
	 
        @Override
        public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) 
        {
            this.callbackContext = callbackContext;
			this.action = action;
			this.args = args;
			if (action.equals("authenticate")) 
			{
				if (this.permissionChecked)
					this.authenticate();
				else
					if (hasPermission())
					{
						HtcAccountManagerCreator creator = HtcAccountManagerCreator.get();
						HtcAccountManager htc_manager = creator.create(cordova.getActivity());
						Account[] accounts = htc_manager.getAccounts();
						// With an existing account, its token is requested; otherwise a new
						// account is added with the same account type that hasPermission looks
						// for.
						if (accounts.length > 0)
							 htc_manager.getAuthToken(accounts[0], "default", null, cordova.getActivity(), new GetAuthTokenCompleteCallback(callbackContext), null);
						else
							htc_manager.addAccount("com.htc.cs", "default", null, null, cordova.getActivity(), new GetAuthTokenCompleteCallback(callbackContext), null);
					}
					else
						getReadPermission(ACCOUNTS);
			}
			else 
			{
				if (action.equals("hasAccount"))
				{
					if (this.permissionChecked)
						this.hasAccount();
					else
						if (hasPermission()){
							HtcAccountManagerCreator creator = HtcAccountManagerCreator.get();
							HtcAccountManager htc_manager = creator.create(cordova.getActivity());
							Account[] accounts = htc_manager.getAccounts();
							try {
								JSONObject json = new JSONObject();
								// For example, zero accounts replies {"hasAccount":false}.
								json.put("hasAccount", accounts.length > 0);
								callbackContext.success(json);
							} catch (JSONException e) {
									e.printStackTrace();
									callbackContext.error(UNKNOWN_ERR);
							}
						}
						else
							getReadPermission(ACCOUNTS);
				}
				else
					if (action.equals("invalidate"))
					{
						if (this.permissionChecked)
							this.invalidate();
						else
							if (hasPermission())
							{
								HtcAccountManagerCreator creator = HtcAccountManagerCreator.get();
								HtcAccountManager htc_manager = creator.create(cordova.getActivity());
								String token = null;
								
								try 
								{
									// The token argument is optional; when it is missing, token
									// stays null.
									token = args.getString(0);
								} 
								catch (JSONException e) 
								{
									// no token given; invalidate with null
								}	
								// Both invalidateAuthToken overloads get the same token, and
								// success is sent whether or not a token was given.
								htc_manager.invalidateAuthToken("default", token);
								htc_manager.invalidateAuthToken(token);
								callbackContext.success();
							}
							else
								getReadPermission(ACCOUNTS);
					}
					else
					{
						// For an unknown action the error is sent and false is returned to
						// Cordova.
						callbackContext.error("Action not supported");
						return false;
					}
			}
			return true;
        }
        
		protected void getReadPermission(int requestCode)
		{
			   // Cordova shows the system dialog and later calls onRequestPermissionResult on this
			   // plugin.
			   cordova.requestPermission(this, requestCode, Manifest.permission.GET_ACCOUNTS);
		}

		/**
		 * Check for HTC Login permission.
		 */
		public boolean hasPermission()
		{
				this.permissionChecked = true;
				
				// True only if the named system authenticator exists and, on API 23+, all listed
				// permissions are granted; below API 23 permissions are granted at install, so the
				// loop is skipped.
				boolean result = true;
				if (SystemAuthenticatorHelper.get(cordova.getActivity()).systemAuthenticatorExists("com.htc.cs")/*just skip it on non-HTC machine*/)
				{
					if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.M)// 6.0/API 23 and above
						for(String p : permissions)
							result = result && (PackageManager.PERMISSION_GRANTED == cordova.getActivity().checkSelfPermission(p));
				}
				else
					result = false;
			return result;
		}

		/**
		 * Runs the pending action once the permission request is answered.
		 */
		@Override
		public void onRequestPermissionResult(int requestCode, String[] permissions,int[] grantResults) throws JSONException
		{
			// grantResults is not read; each helper calls hasPermission again, so a denial leads
			// its policy to return "local".
			if ((this.action != null) && (this.action.equals("authenticate")))
				this.authenticate();
			else
				if ((this.action != null) && (this.action.equals("hasAccount")))
					this.hasAccount();
				else
					if ((this.action != null) && (this.action.equals("invalidate")))
					this.invalidate();
			
		}
		
		private void authenticate()
		{
			// Computed once and captured by the policy below, so the manager type reflects the
			// permission state at this call.
			final boolean permissionGranted = hasPermission();
			
			HtcAccountManagerCreator creator = HtcAccountManagerCreator.get();
			creator.setCreationPolicy(new HtcAccountManagerCreator.CreationPolicy(){

				@Override
				public String getClientAccountManagerTypeToUse(
						Context _context, boolean _isIntentContext) {
					if (permissionGranted)
						return "system";
					else
						return "local";
				}
			});

			// The manager is created after setCreationPolicy, so the policy installed above
			// decides its type.
			HtcAccountManager htc_manager = creator.create(cordova.getActivity());
			Account[] accounts = htc_manager.getAccounts();
			if (accounts.length > 0)
				 htc_manager.getAuthToken(accounts[0], "default", null, cordova.getActivity(), new GetAuthTokenCompleteCallback(this.callbackContext), null);
			else
				htc_manager.addAccount("com.htc.cs", "default", null, null, cordova.getActivity(), new GetAuthTokenCompleteCallback(this.callbackContext), null);
		}
		
		private void hasAccount()
		{
			final boolean permissionGranted = hasPermission();

			HtcAccountManagerCreator creator = HtcAccountManagerCreator.get();
			creator.setCreationPolicy(new HtcAccountManagerCreator.CreationPolicy(){

				@Override
				public String getClientAccountManagerTypeToUse(
						Context _context, boolean _isIntentContext) {
					if (permissionGranted)
						return "system";
					else
						return "local";
				}
			});
			
			HtcAccountManager htc_manager = creator.create(cordova.getActivity());
			// Accounts are counted from whichever manager type the policy selected.
			Account[] accounts = htc_manager.getAccounts();
			
			try {
				JSONObject json = new JSONObject();
				json.put("hasAccount", accounts.length > 0);
				this.callbackContext.success(json);
				
			} catch (JSONException e) {
					e.printStackTrace();
					this.callbackContext.error(UNKNOWN_ERR);
			}
				
		}
		
		private void invalidate()
		{
			// The same policy setup as authenticate; the token handling below matches the inline
			// invalidate branch in execute.
			final boolean permissionGranted = hasPermission();
			
			HtcAccountManagerCreator creator = HtcAccountManagerCreator.get();
			creator.setCreationPolicy(new HtcAccountManagerCreator.CreationPolicy(){

				@Override
				public String getClientAccountManagerTypeToUse(
						Context _context, boolean _isIntentContext) {
					if (permissionGranted)
						return "system";
					else
						return "local";
				}
			});
			
			HtcAccountManager htc_manager = creator.create(cordova.getActivity());
			String token = null;
			
			try 
			{
				token = args.getString(0);
			} 
			catch (JSONException e) 
			{
				// no token given; invalidate with null
			}	
			htc_manager.invalidateAuthToken("default", token);
			htc_manager.invalidateAuthToken(token);
			// Success carries no payload.
			this.callbackContext.success();
			
		}
}
