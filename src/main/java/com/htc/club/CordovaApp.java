/*
 * Loads the Cordova start page and forwards an "id" extra from the launching or a later intent to
 * the web app as a "target/<id>" route: appended as a URL fragment while appView is null,
 * otherwise passed to the app router's navigate. Locale changes are sent to the web app as
 * language_country.
 */
package com.htc.club;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class CordovaApp extends CordovaActivity
{

	String LOG_TAG = "MCRM Cordova";

	@Override
	public void onCreate(Bundle savedInstanceState) {
 
		super.onCreate(savedInstanceState);
	    
		Intent i = new Intent("com.rallaza.intent.START_MCRM");
		sendBroadcast(i);
		
		// Runs the launch intent through the same path as later intents, so an "id" given at
		// startup is used.
		this.onNewIntent(this.getIntent());

	}


	@Override
	public void onNewIntent(Intent intent) {		

		Bundle extras = intent.getExtras();
		boolean hasTarget = ( extras!=null && extras.containsKey("id") );


		if (this.appView == null) {

	        String url = Config.getStartUrl();
	        if ( hasTarget ) {
	        	// For id "42" the start URL gets "#target/42" appended.
	        	url += "#target/"+extras.getString("id");
	        }
        	Log.d(LOG_TAG,url);
        	
	        super.loadUrl(url);

		} else if ( hasTarget ) {
			// the id comes from the intent, so it is passed as a quoted JS string literal
			super.loadUrl("javascript:mcrm.app.router.navigate("+JSONObject.quote("target/"+extras.getString("id"))+",true)");
        }
		
		// Clears the id from the activity's stored intent after it has been used.
		getIntent().removeExtra("id");

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// An English (US) locale sends 'en_US'.
		super.loadUrl("javascript:mcrm.utils.updateLanguage('"+newConfig.locale.getLanguage()+"_"+newConfig.locale.getCountry()+"')");
	}

}
