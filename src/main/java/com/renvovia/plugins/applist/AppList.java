package com.renvovia.plugins.applist;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

public class AppList extends CordovaPlugin {
	
	@Override
	public boolean execute(String action, String args, final CallbackContext callbackContext) throws JSONException {
		//when action is method-name from js
		
		if (action.equals("getAppList")) {
			
			// The package query runs on Cordova's thread pool. execute returns true before the
			// callback fires.
			cordova.getThreadPool().execute(new Runnable() {
				public void run() {
				
					final PackageManager pm = cordova.getActivity().getApplicationContext().getPackageManager();
					//get a list of installed apps.
					List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	
					ArrayList<String> appList = new ArrayList<String>();
					for (ApplicationInfo packageInfo : packages) {
					    System.out.println("Installed package :" + packageInfo.packageName);
					    System.out.println("Launch Activity :"
					        + pm.getLaunchIntentForPackage(packageInfo.packageName));
					    appList.add(packageInfo.packageName);

					}
					// "last" always ends the list as a final marker after all package names.
					appList.add("last");
					
					// The toString format is "[a, b, last]", sent as one plain string rather than
					// a JSON array.
					// notify success with the package list to JS
					callbackContext.success(appList.toString());
				}
			});
			
			return true;
			
		} 
		return false;
	}
}
