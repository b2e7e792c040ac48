/*
 * Checks the app's Cordova plugins by calling them through Bridge.call on a fully set-up
 * MainActivity, choosing whether requested permissions are granted, and reading the PluginResults
 * each call sends. The tests cover app listing, phone and SIM information with its 901 fallback,
 * city lookup through the PlacesGeocoder shadow, and HtcLogin against com.htc.cs accounts.
 * HtcLogin's checks include how AccountManager failures map to messages, the has-account check,
 * token invalidation, and the errors returned for unknown actions.
 */
package com.renvovia.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.htc.club.AppTestRunner;
import com.htc.club.MainActivity;
import com.renvovia.plugins.htclogin.GetAuthTokenCompleteCallback;

import examples.Bridge;
import examples.FeedHost;
import examples.PlacesGeocoder;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * PlacesGeocoder is installed as an extra Robolectric shadow for every test here; the city lookup
 * tests depend on its answers.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class PluginsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AccountManager accounts = AccountManager.get(app);
    private MainActivity activity;

    @Before
    public void setUp() {
        // Each test gets a freshly created and resumed MainActivity, whose plugins Bridge.call
        // reaches.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TelephonyManager phone() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private List<PluginResult> call(String service, String action, String args, boolean grant) throws Exception {
        // grant chooses whether a permission the plugin asks for is granted; the list holds every
        // result sent during the call, in order.
        return Bridge.call(activity, service, action, args, grant);
    }

    /** The one result that ends the call. */
    private PluginResult answer(String service, String action, String args, boolean grant) throws Exception {
        for (PluginResult result : call(service, action, args, grant)) {
            // Skips NO_RESULT entries, sent to keep the callback open, and returns the first
            // result with any other status; the status is compared by ordinal because getStatus
            // gives an int.
            if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) return result;
        }
        throw new AssertionError("no answer");
    }

    private JSONObject json(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Fails unless the result is OK, then parses its message as a JSON object.
        return new JSONObject(result.getMessage());
    }

    private Account signIn(String token) {
        return FeedHost.signIn("alice@example.com", token);
    }

    @Test
    public void appListEndsWithLast() throws Exception {
        String list = answer("AppList", "getAppList", "[]", true).getStrMessage();
        // The list text is expected to look like a Java list's toString, with com.htc.club
        // somewhere before the closing entry, last.
        assertTrue(list, list.startsWith("[") && list.contains("com.htc.club, ") && list.endsWith(", last]"));
    }

    @Test
    public void generalInfoAsksForPhoneStateThenAnswers() throws Exception {
        shadowOf(phone()).setSimOperator("26201");
        shadowOf(phone()).setLine1Number("+4930123");
        shadowOf(phone()).setDeviceId("356938035643809");
        // The first result keeps the callback open while READ_PHONE_STATE is requested; the
        // second, sent after the grant, carries the info.
        List<PluginResult> results = call("GeneralInfo", "getGeneralInfo", "[]", true);
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(results.get(0).getKeepCallback());
        JSONObject info = json(results.get(1));
        assertEquals("+4930123", info.getString("phoneNumber"));
        assertEquals("356938035643809", info.getString("deviceId"));
        assertEquals("26201", info.getString("SIM_MCC_MNC"));

        // recent Android versions refuse the number and device id to ordinary apps despite the permission
        shadowOf(phone()).setReadPhoneStatePermission(false);
        info = json(answer("GeneralInfo", "getGeneralInfo", "[]", true));
        // Without the phone-state permission on the TelephonyManager side, deviceId falls back to
        // the placeholder while the SIM operator is still read.
        assertEquals("User did not give permission to read IMEI", info.getString("deviceId"));
        assertEquals("26201", info.getString("SIM_MCC_MNC"));
    }

    @Test
    public void generalInfoDeniedGivesPlaceholdersAndNocard() throws Exception {
        JSONObject info = json(answer("GeneralInfo", "getGeneralInfo", "[]", false));
        assertEquals("User did not give permission to read Phonenumber", info.getString("phoneNumber"));
        assertEquals("User did not give permission to read IMEI", info.getString("deviceId"));
        // When the permission is denied, each operator and carrier field is given as nocard.
        for (String key : new String[] {"networkOperator", "networkCarrier", "simCarrier", "SIM_MCC_MNC"}) {
            assertEquals("nocard", info.getString(key));
        }
    }

    @Test
    public void mccIsFirstThreeDigitsOfSimOperator() throws Exception {
        shadowOf(phone()).setSimOperator("26201");
        // 26201 gives 262, its first three digits.
        assertEquals("262", answer("GeneralInfo", "getMcc", "[]", true).getStrMessage());
    }

    @Test
    public void mccIs901ForShortOrEmptyOperator() throws Exception {
        // The MCC is expected only from operators longer than three characters: 262 has exactly
        // three and, like the empty string, gives 901.
        for (String operator : new String[] {"262", ""}) {
            shadowOf(phone()).setSimOperator(operator);
            assertEquals("901", answer("GeneralInfo", "getMcc", "[]", true).getStrMessage());
        }
    }

    @Test
    public void cityAndCountryFromGeocoder() throws Exception {
        // Arguments are latitude then longitude; the result echoes both beside the city and
        // country found.
        JSONObject place = json(answer("GetCityName", "getCityAndCountry", "[52.5,13.4]", true));
        assertEquals("Berlin", place.getString("city"));
        assertEquals("Germany", place.getString("country"));
        assertEquals(52.5, place.getDouble("latitude"), 0);
        assertEquals(13.4, place.getDouble("longitude"), 0);
    }

    @Test
    public void cityNameEmptyWhenNothingFoundAndErrorForBadArguments() throws Exception {
        JSONObject nowhere = json(answer("GetCityName", "getCityAndCountry", "[0,0]", true));
        assertEquals("", nowhere.getString("city"));
        assertEquals("", nowhere.getString("country"));
        // A non-numeric coordinate is expected to end the call with ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), answer("GetCityName", "getCityAndCountry", "[\"north\"]", true).getStatus());
    }

    @Test
    public void authenticateGivesTokenAndName() throws Exception {
        signIn("token-1");
        // Expects the token cached for the signed-in account under the plugin's token type, and
        // the account's name.
        JSONObject login = json(answer("HtcLogin", "authenticate", "[]", true));
        assertEquals("token-1", login.getString("authToken"));
        assertEquals("alice@example.com", login.getString("name"));
    }

    @Test
    public void authenticateWithoutAccountStartsAddAccountAndCallbackMapsFailures() throws Exception {
        List<PluginResult> results = call("HtcLogin", "authenticate", "[]", true);
        // No result yet: the plugin waits for the add-account flow to complete.
        assertTrue(results.isEmpty());
        // the user finishes the add-account flow; with no sign-in service on this device it fails in the authenticator
        shadowOf(accounts).addAccount(new Account("alice@example.com", "com.htc.cs"));
        // Idling the main looper delivers the AccountManager callback, which the plugin turns into
        // its result.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Identity client error.", results.get(0).getStrMessage());

        // with the sign-in service, the added account comes back by name, without a token
        shadowOf(accounts).removeAllAccounts();
        shadowOf(accounts).addAuthenticator("com.htc.cs");
        // Each call returns its own result list, so results is replaced before the second flow.
        results = call("HtcLogin", "authenticate", "[]", true);
        shadowOf(accounts).addAccount(new Account("alice@example.com", "com.htc.cs"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Request failed.", results.get(0).getStrMessage());

        Bundle needsUser = new Bundle();
        needsUser.putParcelable(AccountManager.KEY_INTENT, new Intent());
        // Each outcome goes straight to GetAuthTokenCompleteCallback through a proxy future; a
        // Bundle with KEY_INTENT, which asks for user interaction, is expected to count as a
        // failed request.
        Object[][] cases = {{new OperationCanceledException(), "Operation canceled."}, {new IOException(), "Account manager error."},
            {new AuthenticatorException(), "Identity client error."}, {needsUser, "Request failed."}};
        for (Object[] c : cases) {
            List<PluginResult> sent = new ArrayList<PluginResult>();
            // A CallbackContext with no web view whose sendPluginResult only collects what the
            // callback sends.
            new GetAuthTokenCompleteCallback(new CallbackContext("id", null) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    sent.add(result);
                }
            }).run(future(c[0]));
            assertEquals(c[1], sent.get(0).getStrMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private static AccountManagerFuture<Bundle> future(Object outcome) {
        // Every method of the proxy throws outcome when it is an exception and otherwise returns
        // it; the three exceptions used are all declared by AccountManagerFuture.getResult, so
        // they reach the callback as thrown rather than wrapped in UndeclaredThrowableException.
        return (AccountManagerFuture<Bundle>) Proxy.newProxyInstance(AccountManagerFuture.class.getClassLoader(),
                new Class<?>[] {AccountManagerFuture.class}, (proxy, method, args) -> {
                    if (outcome instanceof Exception) throw (Exception) outcome;
                    return outcome;
                });
    }

    @Test
    public void hasAccountTellsWhetherOneExists() throws Exception {
        assertFalse(json(answer("HtcLogin", "hasAccount", "[]", true)).getBoolean("hasAccount"));
        signIn("token-1");
        assertTrue(json(answer("HtcLogin", "hasAccount", "[]", true)).getBoolean("hasAccount"));
    }

    @Test
    public void invalidateDropsTheTokenAndSucceedsWithOrWithoutOne() throws Exception {
        Account account = signIn("token-1");
        // Invalidating with the token removes it from the cache; invalidating with no argument is
        // expected to succeed as well.
        assertEquals(PluginResult.Status.OK.ordinal(), answer("HtcLogin", "invalidate", "[\"token-1\"]", true).getStatus());
        assertNull(accounts.peekAuthToken(account, "default"));
        assertEquals(PluginResult.Status.OK.ordinal(), answer("HtcLogin", "invalidate", "[]", true).getStatus());
    }

    @Test
    public void unknownActionsAnswerAnError() throws Exception {
        for (String service : new String[] {"GeneralInfo", "HtcLogin"}) {
            PluginResult result = answer(service, "nope", "[]", true);
            // GeneralInfo and HtcLogin answer ERROR with this message, while AppList and
            // GetCityName answer INVALID_ACTION with no message checked.
            assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
            assertEquals("Action not supported", result.getStrMessage());
        }
        for (String service : new String[] {"AppList", "GetCityName"}) {
            assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answer(service, "nope", "[]", true).getStatus());
        }
    }
}
