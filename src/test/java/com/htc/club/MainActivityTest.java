/*
 * Checks how MainActivity loads its Cordova start page and reacts to later intents and locale
 * changes, reading back the last URL its WebView loaded. A launch intent with extra id should open
 * the start page at fragment target/<id>, drop the extra and start NotificationService. A later
 * intent with an id should navigate through JavaScript instead of reloading, and one without an id
 * should load nothing new. A new locale should reach the page in language_COUNTRY form.
 */
package com.htc.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.webkit.WebView;

import com.rallaza.autonotification.NotificationService;

import java.util.Locale;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class MainActivityTest {

    static final String START_PAGE = "file:///android_asset/www/index.html";

    /**
     * setup() brings the activity to resumed; idling the main looper then runs anything it posted,
     * so the first page load has happened before the test reads it.
     */
    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return controller;
    }

    static String lastUrl(MainActivity activity) {
        // The tests take view id 100 to be the activity's web view; the cast fails with
        // ClassCastException if that id holds another kind of view.
        WebView view = (WebView) activity.findViewById(100);
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void launchWithIdOpensTargetAndStartsNotificationService() {
        // Uses the package's own launcher intent so the start matches a launch from the home
        // screen, with the id extra added to it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.htc.club");
        intent.putExtra("id", "42");
        MainActivity activity = launch(intent).get();

        assertEquals(START_PAGE + "#target/42", lastUrl(activity));
        // The activity is expected to remove the id extra from its intent once it has used it.
        assertFalse(activity.getIntent().hasExtra("id"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void laterIntentWithIdNavigatesAndOneWithoutChangesNothing() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(START_PAGE, lastUrl(controller.get()));

        // An intent without an id should leave the last loaded URL as the start page.
        controller.newIntent(new Intent());
        assertEquals(START_PAGE, lastUrl(controller.get()));

        controller.newIntent(new Intent().putExtra("id", "7"));
        // The route target/7 appears in the JavaScript call with its slash escaped as \/, quoted
        // as a string argument to the router's navigate.
        assertEquals("javascript:mcrm.app.router.navigate(\"target\\/7\",true)", lastUrl(controller.get()));
    }

    @Test
    public void localeChangeUpdatesLanguage() {
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        Configuration config = new Configuration(controller.get().getResources().getConfiguration());
        // Locale.GERMANY is language de and country DE, so the page is expected to receive de_DE.
        config.setLocale(Locale.GERMANY);
        controller.configurationChange(config);

        assertEquals("javascript:mcrm.utils.updateLanguage('de_DE')", lastUrl(controller.get()));
    }
}
