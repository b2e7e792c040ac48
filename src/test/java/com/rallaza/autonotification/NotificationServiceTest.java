/*
 * Checks NotificationService, which asks the test backend for a notification chosen by the SIM's
 * MCC and the device's ANDROID_ID, and shows it as notification 1, opening MainActivity. Each test
 * starts the backend, sets operator and id, creates the service, and moves the service's handler
 * looper only through idleMinutes, then reads what NotificationManager holds. Expected timing: an
 * answer's delay (60 minutes for MCC 262) schedules the next poll, and a delay of zero stops the
 * service. A failure is retried every 30 minutes up to three times. Offline, the service waits for
 * a connectivity broadcast. A server that never answers must not hold up create().
 */
package com.rallaza.autonotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import backend.Backend;

import com.htc.club.AppTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
public class NotificationServiceTest {

    private Application app;
    /**
     * Kept after run() so idleMinutes can reach the handler of the service under test.
     */
    private NotificationService service;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    private NotificationService run(String simOperator, String androidId) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        // The tests use ANDROID_ID to pick the backend's answer: android-1 gets a notification,
        // android-quiet an empty title and text, and unknown-device no result at all.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        service = Robolectric.buildService(NotificationService.class).create().get();
        // idleFor with zero minutes runs only the tasks already due on the service's looper, that
        // is the first request, without moving its clock on.
        idleMinutes(0);
        return service;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String shown() {
        // Notification id 1 is where the service is expected to post; null means nothing is being
        // shown.
        Notification notification = shadowOf(notifications()).getNotification(1);
        return notification == null ? null
                : shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText();
    }

    /** Runs the service's own thread on for the given time. */
    private void idleMinutes(long minutes) {
        // Reads the private field handler by reflection, so the tests break if that field is
        // renamed or removed; idleFor advances the clock and runs everything that falls due on
        // that handler's looper.
        shadowOf(((Handler) ReflectionHelpers.getField(service, "handler")).getLooper()).idleFor(minutes, TimeUnit.MINUTES);
    }

    @Test
    public void simEntryAnswerIsShownAndPolledAgainAfterDelay() {
        NotificationService service = run("26201", "android-1");
        assertEquals("Neue Angebote / Jetzt im Club ansehen", shown());
        Notification notification = shadowOf(notifications()).getNotification(1);
        // The small icon is checked by resource id, and the content intent's saved intent must
        // target MainActivity.
        assertEquals(com.htc.club.R.drawable.notification, notification.getSmallIcon().getResId());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.htc.club.MainActivity", opens.getComponent().getClassName());

        notifications().cancelAll();
        // After cancelling, 59 minutes show nothing and the 60th brings the next poll, which puts
        // the delay for this answer at exactly 60 minutes.
        idleMinutes(59);
        assertNull(shown());
        idleMinutes(1);
        assertEquals("Neue Angebote / Jetzt im Club ansehen", shown());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void unknownMccFallsBackTo901AndDelayZeroStops() {
        NotificationService service = run("31001", "android-1");
        assertEquals("New offers / Have a look in the club", shown());
        // MCC 310 falls back to the 901 answer, whose delay of zero makes the service stop itself
        // after showing it.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void emptyTitleAndTextShowNothing() {
        NotificationService service = run("", "android-quiet");
        // An answer with empty title and text posts nothing, and the service still stops itself.
        assertNull(shown());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void failingServerRetriesThreeTimesHalfAnHourApartThenStops() {
        // an answer without a result (no notification held for this id), then an unreachable server
        for (String[] failing : new String[][] {{"26201", "unknown-device"}, {"23415", "android-1"}}) {
            NotificationService service = run(failing[0], failing[1]);
            // The first attempt is at minute 0 and the three retries are at 30, 60 and 90: at 89
            // minutes the last retry is still pending, and at 90 it has failed and the service has
            // stopped.
            idleMinutes(89);
            assertFalse(shadowOf(service).isStoppedBySelf());
            idleMinutes(1);
            assertTrue(shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void offlineWaitsForConnectivityThenCalls() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the service is expected to make no request, even two hours later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the system keeps its last connectivity broadcast, and hands it to each new receiver
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        run("26201", "android-1");
        idleMinutes(120);
        assertNull(shown());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Restores a connected Wi-Fi network and broadcasts the change; idling the service's
        // looper lets the request go out and the answer be shown.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleMinutes(0);
        assertEquals("Neue Angebote / Jetzt im Club ansehen", shown());
    }

    @Test
    public void serverThatDoesNotAnswerDoesNotHoldTheStart() throws Exception {
        // Reads the backend's data table, relative to the working directory, and writes a copy
        // where the 2.6 entry maps MCC 262 to a local ServerSocket that never calls accept, so a
        // connection can open but no reply comes.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), StandardCharsets.UTF_8));
        Path table = Files.createTempFile("backend", ".json");
        try (ServerSocket silent = new ServerSocket(0)) {
            data.getJSONObject("mccTables").put("2.6", new JSONArray().put(new JSONObject("{\"mccs\": [262], \"config\": "
                    + "{\"server\": \"https://localhost:" + silent.getLocalPort() + "\", \"tenantId\": \"de\"}}")));
            Files.write(table, data.toString().getBytes(StandardCharsets.UTF_8));
            // The backend.data system property points the backend at the modified copy.
            System.setProperty("backend.data", table.toString());
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("26201");
            // the server gives up after 3 s; the start does not wait for it
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        silent.close();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }, 3000);
            Robolectric.buildService(NotificationService.class).create();
            // Had create() waited for the server, it could only have returned once the timer
            // closed the socket; an open socket here shows create() returned first.
            assertFalse(silent.isClosed());
        } finally {
            // Cleared in finally, together with the temporary file, so the override does not reach
            // later tests even when an assertion fails.
            System.clearProperty("backend.data");
            Files.delete(table);
        }
    }
}
