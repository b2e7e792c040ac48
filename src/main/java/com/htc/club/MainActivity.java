/*
 * Hosts the Cordova web app and passes an optional "id" extra to its client-side router, both on
 * first launch and when the activity is reused; it also pushes locale changes into the page.
 */
package com.htc.club;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    String LOG_TAG = "MCRM Cordova";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Intent i = new Intent("com.rallaza.intent.START_MCRM");
        sendBroadcast(i);

        // Reusing onNewIntent gives cold and warm starts the same handling of the id.
        onNewIntent(getIntent());

    }

    @Override
    public void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        boolean hasArgs = extras != null && extras.containsKey("id");                // From the router "target/{{id}}"

        // Before appView exists, the id is appended as a hash fragment, so id 42 loads the start
        // URL plus "#target/42". Afterwards, the loaded page is told to navigate instead of being
        // reloaded.
        if (appView == null) {                                                       // Not setup yet
            String url = Config.getStartUrl();
            if (hasArgs)
                url += "#target/" + extras.getString("id");
            super.loadUrl(url);
        } else {                                                                     // Warm Start
            if (hasArgs)
                // the id is quoted as a JS string literal so it cannot break out of the call
                super.loadUrl("javascript:mcrm.app.router.navigate(" + JSONObject.quote("target/" + extras.getString("id")) + ",true)");
        }

        getIntent().removeExtra("id");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Sends the new locale as language_country, for example en_GB.
        super.loadUrl("javascript:mcrm.utils.updateLanguage('"+ newConfig.locale.getLanguage() + "_" + newConfig.locale.getCountry() +"')");
    }
}
