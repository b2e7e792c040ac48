// The page's side of Cordova's bridge, run under Robolectric:
// `mvn test -Dtest=Bridge -Dservice=<feature> -Daction=<action> [-Dargs=<JSON array>] [-Dgrant=true|false] [-Dsim=<mcc+mnc>] [-Daccount=<name> -Dtoken=<auth token>]`.
// It launches MainActivity, takes the plugin from the web view's PluginManager by its feature name and
// calls it as the bridge does, answering its permission requests as the user would, and prints each
// result the plugin sends (results from Cordova's thread pool are waited for).
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.htc.club.AppTestRunner;
import com.htc.club.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
@Config(shadows = PlacesGeocoder.class)
public class Bridge {

    /**
     * Calls the plugin registered as service, answering each permission request with grant, and gives the list of results it
     * sends, which goes on filling after the call when the plugin answers later (5 s are waited for a final result).
     */
    public static List<PluginResult> call(MainActivity activity, String service, String action, String rawArgs, boolean grant) throws Exception {
        CordovaWebView webView = ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
        List<PluginResult> results = Collections.synchronizedList(new ArrayList<PluginResult>());
        CallbackContext callback = new CallbackContext(service + action, webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
                super.sendPluginResult(result);
            }
        };
        ShadowActivity.PermissionsRequest[] answered = {null};
        CordovaPlugin plugin = webView.getPluginManager().getPlugin(service);
        answer(activity, answered, grant);
        if (!plugin.execute(action, rawArgs, callback)) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        for (long end = System.currentTimeMillis() + 5000; !callback.isFinished() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            answer(activity, answered, grant);
        }
        return results;
    }

    private static void answer(MainActivity activity, ShadowActivity.PermissionsRequest[] answered, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered[0]) return;
        answered[0] = request;
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void page() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        if (System.getProperty("sim") != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(System.getProperty("sim"));
        }
        if (System.getProperty("account") != null) {
            FeedHost.signIn(System.getProperty("account"), System.getProperty("token"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (PluginResult result : call(activity, System.getProperty("service"), System.getProperty("action"),
                System.getProperty("args", "[]"), Boolean.parseBoolean(System.getProperty("grant", "true")))) {
            System.out.println("status " + PluginResult.StatusMessages[result.getStatus()] + ", message " + result.getMessage()
                    + ", keepCallback " + result.getKeepCallback());
        }
    }
}
