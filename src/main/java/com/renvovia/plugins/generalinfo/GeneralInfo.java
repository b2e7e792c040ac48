/*
 * Collects device, SIM and network details into one JSON object and returns it to the JavaScript
 * side through Cordova, or answers with the SIM's country code alone. execute stores the callback
 * context and dispatches on the action name. The general info is gathered at once when the
 * phone-state permission is held; otherwise the permission prompt is shown and
 * onRequestPermissionResult gathers it later, whether or not the permission was granted. Each
 * answer goes through the callback context stored by the most recent execute call.
 */
package com.renvovia.plugins.generalinfo;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralInfo extends CordovaPlugin {
	
	/**
	 * Request code passed to requestPermission; onRequestPermissionResult does not compare it.
	 */
	public static final int PHONE_STATE = 0; //Request code for the permission to read phone info
	private JSONArray args;
	private String action;


	public static int NOT_FOUND_ERR = 1;

	public static int SECURITY_ERR = 2;

	public static int ABORT_ERR = 3;
	
	/** Not readable */
	public static int NOT_READABLE_ERR = 4;
	
	/** Encoding error */
	public static int ENCODING_ERR = 5;
	
	/** No modification allowed */
	public static int NO_MODIFICATION_ALLOWED_ERR = 6;
	
	/** Invalid state */
	public static int INVALID_STATE_ERR = 7;
	
	/** Syntax error */
	public static int SYNTAX_ERR = 8;
	
	/** Invalid modification */
	public static int INVALID_MODIFICATION_ERR = 9;
	
	/** Quota exceeded */
	public static int QUOTA_EXCEEDED_ERR = 10;
	
	/** Type mismatch */
	public static int TYPE_MISMATCH_ERR = 11;
	
	/** Path already exists */
	public static int PATH_EXISTS_ERR = 12;
	
	public static int UNKNOWN_ERR = 1000;
	
	/**
	 * callGetGeneralInfo checks only the first entry, while hasPermission loops over every entry.
	 */
	private String[] permissions = new String[]{Manifest.permission.READ_PHONE_STATE};
	private CallbackContext callbackContext;
	
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		
		this.callbackContext = callbackContext;
		this.action = action;
		this.args = args;
		
		// Any other action is reported as an error and returns false, so no NO_RESULT is sent for
		// it.
		if(action.equals("getGeneralInfo")) {
			this.callGetGeneralInfo();
		} else if(action.equals("getMcc")) {
			this.getMcc();
		} else {
			callbackContext.error("Action not supported");
			return false;
		}
		
		// When the permission prompt is shown, the real answer arrives only after the user
		// responds, so keepCallback holds the JavaScript callback open until that later success or
		// error.
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
		r.setKeepCallback(true);
		callbackContext.sendPluginResult(r);
		return true;
	}
	
	private void callGetGeneralInfo() {
		if(cordova.hasPermission(permissions[0])) {
			this.getGeneralInfo();
		} else {
			this.requestPermission(PHONE_STATE);
		}
	}
	
	private boolean getGeneralInfo() {
		boolean result = false;
		TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE); 
		
		String cid = "";
		//System Properties
		try {
			// getprop prints every system property as a "[name]: [value]" line. The pattern must
			// match the whole line and captures the text inside the last bracket pair, so
			// "[ro.cid]: [XY_01]" yields "XY_01". When several lines contain ro.cid, the last
			// match wins; with none, cid stays empty.
			Process proc = Runtime.getRuntime().exec("getprop");
			BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(proc.getInputStream())));
			
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains("ro.cid")) {
					Pattern pattern = Pattern.compile("\\[.*\\[(.*)\\]");
					Matcher m = pattern.matcher(line);
					if (m.matches()) {
						cid = m.group(1);
					}
				}
			}
			// On an IOException this line is skipped, and the error message is only logged.
			proc.destroy();
		} catch (IOException e) {
			Log.e("MCRM Cordova sysProp Error: ",e.getMessage());
		}
		
		//advertising id API 
		String gAdId = "";
		try {

			// Any failure leaves gAdId as an empty string rather than failing the whole answer.
			gAdId = AdvertisingIdClient.getAdvertisingIdInfo(cordova.getActivity().getApplicationContext()).getId();
		} catch (Exception e) {
			// nothing to do here.
		}
		
		//android id
		ContentResolver cr = cordova.getActivity().getApplicationContext().getContentResolver();
		final String identifier =  Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID); 
		
		//Manufacturer
		final String manufacturer =  Build.MANUFACTURER;
		
		//phone model
		final String phoneModel =  Build.MODEL;
		
		// android version used (OS version)
		final String androidVersion =  Build.VERSION.RELEASE;
		
		// first install time in milliseconds since Jan 1, 1970
		long firstInstallTime = 0L;
		try {
			
			// Looks up the system package "android", not this app, so the value is the install
			// time of the platform itself; it stays 0 if the lookup throws.
			firstInstallTime = cordova.getActivity().getPackageManager().getPackageInfo("android", 0).firstInstallTime;
			
		} catch( Exception e) {
			// don't do anything here
		}
		
		//Network Operator
		String networkOperator = telephonyManager.getNetworkOperator();
		// A null or empty value becomes "nocard"; the same rule applies to the SIM operator and
		// both carrier names below.
		if(networkOperator == null || networkOperator.equals("")) {
			networkOperator = "nocard";
		}
		
		//Sim Operator
		String simOperator = telephonyManager.getSimOperator();
		if(simOperator == null || simOperator.equals("")) {
			simOperator = "nocard";
		}
		
		//phone numer & deviceid
		String phoneNumber = "User did not give permission to read Phonenumber";
		String imei = "User did not give permission to read IMEI";
		// hasPermission is re-checked here because this method also runs after a refused prompt.
		// Without the permission, the two placeholder texts are sent.
		if(this.hasPermission()) {
			try {
				phoneNumber = telephonyManager.getLine1Number();
				imei = telephonyManager.getDeviceId();
			} catch (SecurityException e) {
				// Recent Android versions refuse these to ordinary apps despite the permission; the
				// placeholder texts are sent then.
			}
		}
		// Only a null or empty phone number is normalised to an empty string; the placeholder text
		// is kept as it is.
		if(phoneNumber == null || phoneNumber.equals("")) {
			phoneNumber = "";
		}
		
		//Network Operator name/carrier
		String networkCarrier = telephonyManager.getNetworkOperatorName();
		if(networkCarrier == null || networkCarrier.equals("")) {
			networkCarrier = "nocard";
		}
		
		//Sim Operator name/carrier
		String simCarrier = telephonyManager.getSimOperatorName();
		if(simCarrier == null || simCarrier.equals("")) {
			simCarrier = "nocard";
		}
		
		// The JSON names differ from the local ones in places: the IMEI is sent as deviceId, and
		// the SIM operator code as SIM_MCC_MNC.
		try {
			final JSONObject phone_info = new JSONObject();
			phone_info.put("cid", cid);
			phone_info.put("gAdId", gAdId);
			phone_info.put("identifier", identifier);
			phone_info.put("manufacturer", manufacturer);
			phone_info.put("phoneModel", phoneModel);
			phone_info.put("deviceId", imei);
			phone_info.put("version", androidVersion);
			phone_info.put("firstInstallTime", firstInstallTime);
			phone_info.put("networkOperator", networkOperator);
			phone_info.put("networkCarrier", networkCarrier);
			phone_info.put("simCarrier", simCarrier);
			phone_info.put("phoneNumber", phoneNumber);
			phone_info.put("SIM_MCC_MNC", simOperator);			
			
			callbackContext.success(phone_info);
			result = true;
			
		} catch (JSONException e) {
			callbackContext.error("JSON Exception");
			result = false;
		}
		
		return result;
	}
	
	private boolean getMcc() {
		TelephonyManager telephonyManager = (TelephonyManager) cordova.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = telephonyManager.getSimOperator();
		
		// The length must be above 3, so "26201" gives "262", while a three-character operator
		// string falls back to "901", as a missing SIM does.
		if(simOperator != null && simOperator.length() > 3) {
			callbackContext.success(simOperator.substring(0, 3));
		} else {
			callbackContext.success("901");
		}
		return true;
	}

	@Override
	public void onRequestPermissionResult(
			int requestCode, String[] permissions, int[] grantResults)
					throws JSONException {
		
		// This runs whatever the grant result is. hasPermission decides whether the number and
		// IMEI are read. It runs on Cordova's thread pool, since the advertising id lookup refuses
		// the main thread, where this result arrives.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				getGeneralInfo();
			}
		});
	}
	
	/**
	 * Check whether all required permissions are granted.
	 * 
	 * @return
	 * 			True if all permissions are granted, false if not.
	 */
	public boolean hasPermission() {
		
		
		// Before API 23, permissions are granted at install time, so the method returns true
		// without checking. From API 23 on, every listed permission must not be denied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

						boolean allowed = true;
						for (String permission : this.permissions) {
							allowed = allowed && (PackageManager.PERMISSION_DENIED != cordova.getActivity().checkSelfPermission(permission));
						}
						return allowed;
			
		}
		return true;
	}
	
	
	public void requestPermission(int requestCode) {
		
		 // Requests READ_PHONE_STATE directly rather than reading the permissions array; the grant
		 // result arrives in onRequestPermissionResult.
		 cordova.requestPermission(this, requestCode, Manifest.permission.READ_PHONE_STATE);
	}
	
}
