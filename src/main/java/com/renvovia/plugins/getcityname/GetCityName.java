/*
 * Reverse-geocodes a latitude/longitude pair sent from JavaScript into a city and country name.
 * execute accepts only the "getCityAndCountry" action and hands the work to Cordova's thread pool,
 * so the blocking Geocoder lookup does not run on the calling thread. getCityName then reads both
 * coordinates, asks for one address, and answers the callback with a JSON object or with the
 * exception message.
 */
package com.renvovia.plugins.getcityname;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCityName extends CordovaPlugin
{
    @Override
        public boolean execute( final String action, final JSONArray data, final CallbackContext callbackContext ) throws JSONException
        {
            // Becomes the return value of execute; false tells Cordova the action name is unknown,
            // and in that case no callback is invoked.
            boolean validAction = true;
            if( action.equals( "getCityAndCountry" ) )
            {
               // Geocoder.getFromLocation can block on network I/O, so execute returns true at
               // once and the reply arrives later through callbackContext.
               cordova.getThreadPool().execute(new Runnable() 
               {
                    public void run() 
                    {
                        getCityName( callbackContext, data );
                    }
                });
            }
            else
            {
                validAction = false;
            }

            return validAction;
        }

    private boolean getCityName( CallbackContext callbackContext, JSONArray data )
    {
        boolean success = false;

        try
        {
                // Expects args as [latitude, longitude]; a missing or non-numeric entry throws
                // JSONException, which is caught below and sent as the error.
                double lat = data.getDouble(0);
                double longi = data.getDouble(1);
                System.out.println("CordovaLog " + lat);
                System.out.println("CordovaLog " + longi);
                // Locale.ENGLISH fixes the language of the returned locality and country names,
                // whatever the device locale is.
                Geocoder geocoder = new Geocoder(this.cordova.getActivity(), Locale.ENGLISH);
                List<Address> addresses = geocoder.getFromLocation(lat, longi, 1);

                // Empty defaults let a lookup that finds no address still succeed, replying
                // {"city":"","country":"",...}.
                String city = "";
                String country = "";
                System.out.println("CordovaLog " + addresses.size());
                if (addresses.size() > 0) {
                        city = addresses.get(0).getLocality();
                        country = addresses.get(0).getCountryName();
                }
                JSONObject returnObj = new JSONObject();
                returnObj.put("city", city);
                returnObj.put("country", country);
                // The input coordinates are echoed back so the caller can match a reply to its
                // request.
                returnObj.put("longitude", longi);
                returnObj.put("latitude", lat);
                callbackContext.success(returnObj);
                success = true;
        }
        catch( JSONException e )
        {
            // On either failure the callback gets the exception message and success stays false.
            Log.d("MCRM CordovaLog", "exception1: "+e.getMessage());
            callbackContext.error( e.getMessage() );
        }
        catch( IOException e )
        {
            Log.d("MCRM CordovaLog", "exception2: "+e.getMessage());
            callbackContext.error( e.getMessage() );
        }

        return success;
    }
}
