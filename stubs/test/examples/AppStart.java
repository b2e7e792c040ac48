// The app's start, run under Robolectric: `mvn test -Dtest=AppStart [-Did=<target>] [-Dsim=<mcc+mnc>] [-DandroidId=<id>]`.
// It does Android's part only: launches MainActivity with the launcher's intent, creates the
// services the app asked for (against the back-end replacement) and prints what the page and the
// notification bar were given.
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import backend.Backend;

import com.htc.club.AppTestRunner;
import com.htc.club.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("sim") != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(System.getProperty("sim"));
        }
        if (System.getProperty("androidId") != null) {
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("androidId"));
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (System.getProperty("id") != null) {
            launch.putExtra("id", System.getProperty("id"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        WebView page = (WebView) activity.findViewById(100);
        String loaded = shadowOf(page).getLastLoadedUrl();
        System.out.println("page loaded: " + loaded);

        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            System.out.println("service started: " + type.getName());
            Service service = Robolectric.buildService(type, started).create().get();
            // the service calls the back end on its own thread
            Looper looper = ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
            shadowOf(looper).idle();
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            System.out.println(shown == null ? "notification: none"
                    : "notification: " + shadowOf(shown).getContentTitle() + " / " + shadowOf(shown).getContentText());
            System.out.println(shadowOf(service).isStoppedBySelf() ? "service: stopped"
                    : "service: calls again in " + (shadowOf(looper).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) / 1000 + " s");
        }
        if (!shadowOf(page).getLastLoadedUrl().equals(loaded)) {
            System.out.println("sent to the page: " + shadowOf(page).getLastLoadedUrl());
        }
    }
}
