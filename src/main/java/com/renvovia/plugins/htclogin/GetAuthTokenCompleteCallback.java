/*
 * Turns the outcome of an asynchronous AccountManager token or add-account request into a Cordova
 * reply. The constructor stores the CallbackContext. run reads the result Bundle and calls success
 * with {authToken, name} when a token is present, or error otherwise. Each exception type maps to
 * its own fixed error message, and every path answers the callback exactly once.
 */
package com.renvovia.plugins.htclogin;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAuthTokenCompleteCallback implements AccountManagerCallback<Bundle> 
{
	/**
	 * The JavaScript callback that run answers; it is set only through the constructor.
	 */
	CallbackContext cordovaContext = null;

	public GetAuthTokenCompleteCallback(CallbackContext cordovaContext)
	{
		super();
		this.cordovaContext = cordovaContext;
	}

	@Override
	public void run(AccountManagerFuture<Bundle> future) 
	{
		try 
		{
			// getResult throws the checked exceptions handled below when the request was canceled,
			// the authenticator failed, or I/O failed.
			Bundle result = future.getResult();
			// A result without KEY_AUTHTOKEN is reported as a plain failure, without its contents.
			if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) 
			{
				String token = result.getString(AccountManager.KEY_AUTHTOKEN);
				String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
				JSONObject account_object = new JSONObject();
				account_object.put("authToken", token);
				account_object.put("name", name);
				cordovaContext.success(account_object);
			} 
			else
			{
				cordovaContext.error("Request failed.");
			}
		}
		catch (OperationCanceledException ce)
		{
			cordovaContext.error("Operation canceled.");
		}
		catch(AuthenticatorException ae)
		{
			cordovaContext.error("Identity client error.");
		}
		catch(IOException ioe)
		{
			cordovaContext.error("Account manager error.");
		} 
		catch (JSONException e) 
		{
			// Only the put calls can throw this, after a token was found.
			cordovaContext.error("JSON error.");
		}
	}
}
