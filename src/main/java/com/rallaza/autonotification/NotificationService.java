package com.rallaza.autonotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.club.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A service for requesting the API
 * - If no Internet connection retry if Internet is back
 * - If no answer from the Server, try again 3 times in a 30 min. interval
 * - If server tells delay > 0, try again repeated by delay
 * - If server tells delay == 0, do nothing (and close service)
 */
public class NotificationService extends Service {
	
	// For logging
	private static String LOG_TAG = "MCRM Cordova notification";
	
	// The number of server calls
	private int tryCount = 0;
	
	// ConnectionReceiver
	private BroadcastReceiver receiver;
	
	// Define Intent
	private Intent intent;

	// Runs the server calls on the service's own thread
	private Handler handler;

	public NotificationService() {
	}
	public void enableStrictMode(){
		// permitAll lifts the thread policy of the calling thread only; the HTTP requests below run
		// on the service's own thread, as do the Handler callbacks and the connectivity receiver.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		enableStrictMode();
		// The request cycle starts only here, on the service's own thread, so a slow server does not
		// block the main thread. onStart is empty, so later start requests to a running service do
		// not trigger another call.
		HandlerThread thread = new HandlerThread(LOG_TAG);
		thread.start();
		handler = new Handler(thread.getLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				tryServerCall();
			}
		});
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops waiting for a connection and drops the pending calls, on the service's thread
		handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				if (receiver != null) {
					unregisterReceiver(receiver);
				}
				handler.getLooper().quit();
			}
		});
	}
	
	/**
	 * First check for connection, then causes the request
	 * to the server (default or MCC routing)
	 */
	private void tryServerCall(){
		// Check for Internet
		if ( ! hasConnection() ){
			// Without a network, nothing counts toward the retries. The cycle waits for a
			// connectivity broadcast and tryCount is left unchanged.
			registerConnectionListener();
		} else {

			// isMccRouter is fixed to true, so server and tenantId come from the MCC table
			// whenever it contains those keys.
			boolean isMccRouter = true;
			String baseUrl = "https://notify-server.example";
			String tenantId = "";
			String api = "2.6";
			/**
			 * MCC Routing
			 */
			if (isMccRouter) {
				// Check SIM
				JSONObject mccTable = loadMccTable();
				if (mccTable == null) {
					// A failed config request, or no entry for the MCC, counts as one retry
					// attempt.
					issueRetry();
					return;
				}
				// json format
				try {
					if (mccTable.has("server")) {
						baseUrl = mccTable.getString("server");
					}
					if (mccTable.has("tenantId")) {
						tenantId = mccTable.getString("tenantId");
					}
				} catch (Exception e) {
					// log
					Log.w(LOG_TAG, e.getMessage());
					// A non-string server or tenantId ends the cycle here, with neither a retry
					// nor stopSelf.
					return;
				}
			}
			loadFromServer(baseUrl+"/rpc", tenantId, api);
		}
	}
	
	/**
	 * Returns if the device is connected to the Internet or not
	 * @return If the device is connected to the Internet
	 */
	private boolean hasConnection(){
		ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo connectionInfo = connectivityManager.getActiveNetworkInfo();
    	return ( connectionInfo != null && connectionInfo.isConnected());
	}
	
	/**
	 * Returns the Android ID
	 * @return the Android ID
	 */
	private String getAndroidID(){
		return Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Execute HTTP POST Request to find out if there is a local
	 * notification on the server for this device
	 * @param url
	 * @param tenantId 
	 * @param api
	 */
    private void loadFromServer(String url, String tenantId, String api) {
    	// Get Language
    	Configuration config = getResources().getConfiguration();
    	// For example "de_DE". An empty country gives "de_".
    	String lang = config.locale.getLanguage() + "_" + config.locale.getCountry();
    	// Define Android ID
    	String androidId = this.getAndroidID();
    	// JSON String
    	String json = "{\"method\":\"Ey.getLocalNotificationInfo\",\"params\":{\"identifier\":\"";
		// The body becomes
		// {"method":"Ey.getLocalNotificationInfo","params":{"identifier":"<androidId>"}}.
		json += androidId;
		json += "\"}}";
		// Header String
		String app = "api=" + api + ";tenant=" + tenantId + ";lang=" + lang;
		// Start Request
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(url);
    	// For example "api=2.6;tenant=t1;lang=en_US".
    	httppost.setHeader("app", app);
        try {
        	// Add JSON to request
			httppost.setEntity(new StringEntity(json));
		
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
        
        try {
            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            // Process answer
            if ( resEntity != null) {
            	InputStream in = resEntity.getContent();
                String jsonStr = streamToString(in); // answer in json string
                // try to find out everything that is needed
                try {
                	JSONObject json_o = new JSONObject(jsonStr);
                	if ( json_o.has("result") ) {
                		JSONObject result  = json_o.getJSONObject("result");
                		// A missing delay, title or text throws. It is caught below, and counts as a
                		// failed attempt.
                		this.processAnswer(result.getInt("delay"), result.getString("title"), result.getString("text"));
                	} else {
                		this.issueRetry();
                	}
               } catch (Exception e) {
	        	this.issueRetry();
	        	e.printStackTrace();
	        }
            } else {
              // A response without a body counts as a failed attempt.
              this.issueRetry();
            }
        } catch (ClientProtocolException e) {
          // Protocol errors count toward the three retries too.
          this.issueRetry();
          e.printStackTrace();
        } catch (IOException e) {
        	// I/O failures, timeouts included, count toward the three retries.
        	this.issueRetry();
          e.printStackTrace();
        }
    }
    
    /**
     * process the answer the returned
     * @param delay			When to call the service again
     * @param title			The title of an Notification
     * @param text			The text of an Notification
     */
    private void processAnswer(int delay, String title, String text) {
    	// reset try counter
    	this.tryCount = 0;
 		//create notification
    	if ( title.length() > 0 || text.length() > 0 ) {
    		this.makeNotification(title, text);
    	}
    	// set handler
    	if (delay > 0) {
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				tryServerCall();
    			}
    		}, delay * 1000);
    	} else {
    		// A delay of zero or below ends the service.
    		this.stopSelf();
    	}
    }
    
    /**
     * Retry to call the server (3 times every half and hour)
     */
    private void issueRetry() {
    	// This allows up to three retries per run of failures, 1,800,000 ms (30 min) apart, so at
    	// most four calls in a row.
    	if ( this.tryCount < 3 ) {
    		this.tryCount++;
    		handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
    				tryServerCall();
    			}
    		}, 1800000); // 30min
    	} else {
    		// After the third retry the service stops. Only a new start request begins again.
    		this.stopSelf();
    	}
    }
    
    /**
     * Register handler to watch out for connection changes
     */
    private void registerConnectionListener() {
		IntentFilter intentFilter = new IntentFilter();
		// This action fires on any network change, losing a network included, and its last broadcast
		// is delivered again on each registration. The receiver waits on while still offline.
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
    	receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ( ! hasConnection() ) return;
				// Unregistering first means one connectivity change triggers exactly one call.
				unregisterReceiver(NotificationService.this.receiver);// not needed anymore
				NotificationService.this.receiver = null;
						tryServerCall();
			}
		};
		registerReceiver(receiver, intentFilter, null, handler);
    }
    
    /**
     * Convert InputStream to string (here for the json answer)
     * @param is
     * @return The json string
     */
    private String streamToString(InputStream is) {
    	String line;
    	StringBuilder stringBuilder = new StringBuilder();
    	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
    	try {
    	 // Line breaks are dropped. A read error ends the loop silently and returns what was read
    	 // so far.
    	 while ((line = bufferedReader.readLine()) != null)
    	        stringBuilder.append(line);
    	} catch(Exception e) {
    	 
    	}
    	return stringBuilder.toString();
    }
    
    /**
     * a simgle notification using NotificationManager
     * @param title
     * @param text
     */
    private void makeNotification(String title, String text) {
    	// Intent that opens the app when the notification is tapped
    	Intent notificationIntent  = this.getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification.
    	PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    	NotificationManager mNotifyMgr = 
    	        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	NotificationCompat.Builder mBuilder =
    	        new NotificationCompat.Builder(this)
    	        .setSmallIcon(R.drawable.notification)
    	        .setContentTitle(title)
    	        .setContentText(text)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
    	// The fixed ID 1 makes each new notification replace the previous one.
    	mNotifyMgr.notify(1, mBuilder.build());
    }
    
   
    /**
     * Load MCC table from the config server and returns the server depending on MCC
     * @return The mccTable to the given mcc
     */
    private JSONObject loadMccTable() {
    	// 901 is the fallback when the SIM gives no MCC, and when no entry lists the SIM's MCC.
    	int mcc = 901;
    	// Check for SIM
    	TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    	String numeric = tm.getSimOperator();
    	// getSimOperator returns MCC followed by MNC, e.g. "26201" gives 262.
    	if ( numeric != null && numeric.length() >= 3) {
    		// found mcc
    		mcc = Integer.parseInt(numeric.substring(0, 3));
    	}
    	// Request settings from the config server
		String url = "https://mcc-config.example/".replaceFirst("/*$", "/"); // remove the ending slash(s) and add one
		url += "2.6";
		HttpClient httpclient = new DefaultHttpClient();
    	HttpGet httpGet = new HttpGet(url);
    	JSONObject json_o = null;
    	try {
    		HttpResponse  response = httpclient.execute(httpGet);
    		HttpEntity resEntity = response.getEntity();
    		if ( resEntity != null ) {
    			InputStream in = resEntity.getContent();
        		String jsonStr =this.streamToString(in); // answer in json string
        		JSONArray jsonSettingsArray = new JSONArray(jsonStr);
        		// The expected shape is [{"mccs":[...],"config":{...}}, ...]. The first entry
        		// listing the MCC wins.
        		for ( int i = 0; i < jsonSettingsArray.length() && json_o == null; i++) {
        			// get set of mccs
        			JSONArray confMccs = jsonSettingsArray.getJSONObject(i).getJSONArray("mccs");
        			for (int j = 0; j < confMccs.length(); j++) {
        				if (confMccs.getInt(j) == mcc) {
        					// right mcc found
        					json_o = jsonSettingsArray.getJSONObject(i).getJSONObject("config");
        					break;
        				}
        			}
        		}
        		// The second pass runs only when the SIM MCC was not already the default.
        		if ( json_o == null && mcc != 901) {
        			// try default mcc = 901 
        			mcc = 901;
        			for ( int i = 0; i < jsonSettingsArray.length() && json_o == null; i++) {
            			// get set of mccs
            			JSONArray confMccs = jsonSettingsArray.getJSONObject(i).getJSONArray("mccs");
            			for (int j = 0; j < confMccs.length(); j++) {
            				if (confMccs.getInt(j) == mcc) {
            					// right mcc found
            					json_o = jsonSettingsArray.getJSONObject(i).getJSONObject("config");
            					break;
            				}
            			}
            		}
        		}
    		}
    	} catch (Exception e) {
    		// Any network or parse error yields null, which tryServerCall treats as a retry
    		// attempt.
    		json_o = null;
    	}
		return json_o;
    }
    
}
