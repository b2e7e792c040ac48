// The feed host's part, run under Robolectric: `mvn test -Dtest=FeedHost [-Daccount=<name> -Dtoken=<auth token>] [-Dsim=<mcc+mnc>]`.
// On a phone with the sign-in service (the "com.htc.cs" authenticator), it reads @BlinkFeedPlugin,
// creates the providers with their @Inject fields set by name, and prints the account and its
// timeline from the back-end replacement; with no account it opens the sign-in screen as the host does.
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import backend.Backend;

import com.htc.blinkfeed.annotation.BlinkFeedPlugin;
import com.htc.blinkfeed.annotation.Inject;
import com.htc.blinkfeed.data.Story;
import com.htc.blinkfeed.provider.IdentityProvider;
import com.htc.blinkfeed.provider.TimelineProvider;
import com.htc.club.AppTestRunner;
import com.htc.club.blinkfeed.McrmBlinkFeedPlugin;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class FeedHost {

    /** Creates a provider the way the host does: its @Inject fields set by name. */
    public static <T> T provide(Class<? extends T> type) throws Exception {
        BlinkFeedPlugin plugin = McrmBlinkFeedPlugin.class.getAnnotation(BlinkFeedPlugin.class);
        T provider = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getFields()) {
            Inject inject = field.getAnnotation(Inject.class);
            if (inject != null) {
                field.set(provider, inject.name().equals("context") ? RuntimeEnvironment.getApplication() : plugin.identityType());
            }
        }
        return provider;
    }

    /** Puts a "com.htc.cs" account with its auth token on the device, as the sign-in service leaves it. */
    public static Account signIn(String name, String token) {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account(name, "com.htc.cs");
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, "default", token);
        return account;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void host() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        BlinkFeedPlugin plugin = McrmBlinkFeedPlugin.class.getAnnotation(BlinkFeedPlugin.class);
        shadowOf(AccountManager.get(app)).addAuthenticator(plugin.identityType());
        if (System.getProperty("account") != null) {
            signIn(System.getProperty("account"), System.getProperty("token"));
        }
        if (System.getProperty("sim") != null) {
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(System.getProperty("sim"));
        }
        System.out.println("plugin: " + plugin.name() + " for " + plugin.identityType() + ", label " + app.getString(plugin.label()));
        IdentityProvider identity = provide(plugin.identityProvider());
        Account account = identity.getAccount();
        System.out.println("account: " + account);
        if (account == null) {
            Intent signIn = Intent.parseUri(identity.getAuthenticationIntentURI(), 0);
            Activity screen = Robolectric.buildActivity(Class.forName(signIn.getComponent().getClassName()).asSubclass(Activity.class), signIn).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
            System.out.println("sign-in screen " + signIn.getComponent().getShortClassName() + " started: "
                    + (started == null ? "nothing" : started.intent) + ", finishing: " + screen.isFinishing());
            return;
        }
        TimelineProvider<String> timeline = provide(plugin.timelineProvider());
        for (Story story : timeline.getTimeline(account, null, null).getStories()) {
            System.out.println("story " + story.getId() + ": " + story.getTitle() + ", created " + story.getCreated()
                    + ", images " + story.getCover() + ", publisher " + story.getPublisher().getName() + ", opens " + story.getAction().toUri(0));
        }
    }
}
