/*
 * Builds the feed timeline from a remote RPC service. getTimeline first gets a checked token from
 * getHtcAuthToken, then loadMccTable picks the server and tenantId by the SIM's mobile country
 * code. getFromServer then posts a getTimeline call with the token and an app header. makeStory
 * turns each returned object into a photo story whose action reopens MainActivity on that story's
 * id. A missing token, missing config or failed server call ends in an empty timeline, and bad
 * stories are dropped.
 */
package com.htc.club.blinkfeed.providers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.htc.blinkfeed.BlinkFeed;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.data.Story;
import com.htc.blinkfeed.data.Timeline;
import com.htc.blinkfeed.provider.TimelineProvider;
import com.htc.club.MainActivity;
import com.htc.lib1.cs.account.HtcAccountManager;
import com.htc.lib1.cs.account.HtcAccountManagerCreator;
import com.htc.lib1.cs.account.SystemAuthenticatorHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class McrmBlinkFeedTimelineProvider implements TimelineProvider<String> {

    private static final String LOG_TAG = "MCRM Cordova";

    @Inject(name = "context")
    public Context mContext;
    private Activity activity;
    /**
     * Read only by hasPermission, where every entry must be granted for the system store to be
     * used.
     */
    private String[] permissions = {android.Manifest.permission.GET_ACCOUNTS};

    public McrmBlinkFeedTimelineProvider() {
        activity = (Activity)mContext;
    }

    /*
     * Obtain a timeline from whatever source you have available
     */
    @Override
    public Timeline getTimeline(Account account, String filterTypeId, String oldTimelineHash) {
        // Created first so that each early return hands back an empty but valid timeline.
        Timeline timeline = BlinkFeed.createTimeline();

        String htcAuthToken = getHtcAuthToken();
        if(htcAuthToken == null) return timeline;

        // Default values. Because mcc_routing is fixed to true, server and tenantId come from the
        // config table, and the empty tenantId default makes the check below stop the call if the
        // table leaves it out.
        String server = "https://region-uk.example";
        String tenantId = "";
        String apiNo = "2.6";
        String loginType = "htc";
        boolean mcc_routing = true;

        if(mcc_routing) {
            JSONObject loginServer = loadMccTable();

            // A missing table stops here instead of falling back to the default server.
            if(loginServer==null) return timeline;

            try {
                if(loginServer.has("server")) {
                    server = loginServer.getString("server");
                }
                if(loginServer.has("tenantId")) {
                    tenantId = loginServer.getString("tenantId");
                }
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
                return timeline;
            }
        }

        // Values made only of whitespace count as missing too.
        if(server.trim().isEmpty() || tenantId.trim().isEmpty()) return timeline;

        Configuration config = mContext.getResources().getConfiguration();
        // Formatted as language_country, for example en_GB, the same form MainActivity sends to
        // the page.
        String lang = config.locale.getLanguage() + "_" + config.locale.getCountry();

        // For example, tenant t1 and locale en_GB give "api=2.6;tenant=t1;lt=htc;lang=en_GB".
        String app = "api=" + apiNo + ";tenant=" + tenantId + ";lt=" + loginType + ";lang=" + lang;

        JSONArray storyArray = getFromServer(server + "/rpc", htcAuthToken, app);

        Story story;
        // A story that fails to parse is skipped, and the rest are still added.
        for (int x = 0; x < storyArray.length(); x++) {
            try {
                story = makeStory(storyArray.getJSONObject(x));
                timeline.addStory(story);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return timeline;
    }


    /**
     * Returns the config object of the first entry whose mccs list contains the device's code,
     * trying 901 when nothing matches. Returns null on a missing body, a failed request or
     * malformed JSON.
     */
    private JSONObject loadMccTable(){
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tm.getSimOperator();
        int mcc = 901;  // start with Satellite
        JSONArray jArray;
        JSONObject mccTable;

        // The SIM operator string starts with the three-digit country code, so an operator of
        // 12345 yields 123; with no usable operator the default stays.
        if (simOperator != null && simOperator.length()>=3)
            mcc = Integer.parseInt(simOperator.substring(0, 3));

        // The regex turns any run of trailing slashes into exactly one before the version path is
        // appended.
        String baseURL = "https://config-bucket.example/".replaceFirst("/*$", "/");
        String configUrl = baseURL + "2.5";
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(configUrl);
        HttpResponse response = null;

        mccTable = null;
        try {
            response = httpclient.execute(httpGet);
            HttpEntity respEntity = response.getEntity();
            if (respEntity == null) return null;

            jArray = new JSONArray(streamToString(respEntity.getContent()));

            // Runs at most twice: once with the SIM code and, if no entry matched, once more with
            // 901.
            while(true) {
                for (int i = 0; i < jArray.length(); i++) {
                    // Stops scanning entries once a match is found, since the inner break only
                    // leaves the mccs loop.
                    if(mccTable!=null) break; // break out when we found valid mcc entry
                    JSONArray mccList = jArray.getJSONObject(i).getJSONArray("mccs");
                    for (int j = 0; j < mccList.length(); j++) {
                        if (mccList.getInt(j) == mcc) {
                            mccTable = jArray.getJSONObject(i).getJSONObject("config");
                            break;
                        }
                    }
                }
                if (mccTable != null || mcc == 901)
                    break;

                // Fall back to worldwide, 901 if our mcc is not supported
                mcc = 901;
            }
        } catch (Exception e) {
            mccTable = null;
        }
        return mccTable;
    }

    /**
     * Returns the first account's token after checking it against the profile service. Returns
     * null when there is no account, the token request fails, the check answers with anything but
     * 200 or 400, or a 400 carries any code other than 23.
     */
    private String getHtcAuthToken() {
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
        HttpResponse response;
        String htcAuthToken;
        Intent launch;
        Account[] accounts = am.getAccounts();

        if(accounts.length == 0) return null;
        AccountManagerFuture<Bundle> result = am.getAuthToken(accounts[0], "default", null, activity, null, null);
        try {
            Bundle data = result.getResult();
            // The token is read from the same bundle whether or not an intent was started.
            launch = (Intent) data.get("intent");
            if (launch != null) {
                mContext.startActivity(launch);
            }
            htcAuthToken = data.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return null;
        }

        /*
         * validate authToken with RetrieveAccountProfile
         */
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("https://accounts.example/$SS$/Services/AccountsExtn.svc/Accounts/RetrieveAccountProfile/");
        httpget.setHeader("AuthKey", htcAuthToken);

        try {
            response = httpclient.execute(httpget);
            int status = response.getStatusLine().getStatusCode();
            HttpEntity respEntity = response.getEntity();
            // Only 200 and 400 are acted on, and 400 is the one status whose body is parsed.
            if (status != HttpStatus.SC_OK && status != HttpStatus.SC_BAD_REQUEST) {
                return null;
            }
            if (respEntity == null) {
                return null;
            }
            switch (status) {
            case HttpStatus.SC_OK:
                break;
            case HttpStatus.SC_BAD_REQUEST:
                JSONObject json = new JSONObject(streamToString(respEntity.getContent()));
                JSONObject jo = json.getJSONObject("responseJSON");

                int code = jo.getInt("Code");
                if (code == 23 ){//refresh OAuth token
                    // The token is invalidated and this method is called again, so the result is
                    // whatever the new attempt returns.
                    am.invalidateAuthToken("com.htc.cs", htcAuthToken);
                    htcAuthToken = getHtcAuthToken();
                } else {
                    htcAuthToken = null;
                }
                break;
            default:
                htcAuthToken = null;
            }
        } catch (Exception e) {
            return null;
        }
        return htcAuthToken;
    }

    /**
     * Joins lines without their line terminators, so multi-line JSON is concatenated. A read error
     * returns whatever was read so far, and bytes are decoded with the platform default charset.
     */
    private String streamToString(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder s = new StringBuilder();
        String line;
        try {
            while (null != (line = reader.readLine())) {
                s.append(line);
            }
        } catch (Exception ignore) {}
        return s.toString();
    }

    /**
     * Each key read here is required; a missing one throws JSONException, which getTimeline
     * catches to skip that story.
     */
    private Story makeStory(JSONObject storyJSON) throws JSONException {
        Log.d(LOG_TAG, "makeStory");
        Story story = new Story();

        story.setId(storyJSON.getString("id"));
        story.setHighlight(storyJSON.getBoolean("isHighlight"));

        story.setTitle(storyJSON.getString("title"));
        story.setCreated(storyJSON.getLong("created"));

        story.getCover().setHighQualityImage(storyJSON.getString("highQualityImage"));
        story.getCover().setNormalQualityImage(storyJSON.getString("normalQualityImage"));
        story.getCover().setLowQualityImage(storyJSON.getString("lowQualityImage"));

        story.getPublisher().setName(storyJSON.getString("publisher"));

        story.setType(Story.Type.PHOTO);

        Intent intent = new Intent(mContext.getApplicationContext(), MainActivity.class);
        intent.putExtra("id", storyJSON.getString("id"));
        // SINGLE_TOP lets MainActivity, when it is already on top, receive the id in onNewIntent
        // instead of starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        story.setAction(intent);

        if (storyJSON.getBoolean("isHighlight")) {
            // Code for how article is highlighted here
        }

        return story;
    }

    /**
     * Posts a fixed JSON body with the token and app string as headers, and returns the result
     * array. Any failure yields an empty array, so callers never get null.
     */
    private JSONArray getFromServer(String server, String htcAuthToken, String app) {
        Log.d(LOG_TAG, "getFromServer");
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(server);
        HttpResponse response;

        httppost.setHeader("htcAuthToken", htcAuthToken);
        httppost.setHeader("app", app);

        try {
            httppost.setEntity(new StringEntity("{\"method\":\"Ey.getTimeline\",\"params\":{\"data\":0}}"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {

            response = httpclient.execute(httppost);
            HttpEntity respEntity = response.getEntity();
            if (respEntity != null) {
                InputStream is = respEntity.getContent();
                String resp = streamToString(is);
                Log.d(LOG_TAG,resp);
                try{
                    JSONObject jsonResponse = new JSONObject(resp);

                    if(jsonResponse.get("error") != null) {
                        return jsonResponse.getJSONArray("result");
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new JSONArray();
    }

    /**
     * Same rule as the other classes' hasPermission, checked against the injected context.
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
