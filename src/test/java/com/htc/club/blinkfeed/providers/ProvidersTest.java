/*
 * Checks the feed plugin's identity and timeline providers against the local test backend. The
 * provider classes are found through the BlinkFeedPlugin annotation on McrmBlinkFeedPlugin and
 * built with FeedHost.provide. Identity should give the first com.htc.cs account, or null when
 * there is none, and a sign-in intent URI for AuthActivity. The timeline is fetched per signed-in
 * account and SIM operator. The test backend is expected to answer with the stories of the tenant
 * chosen by the operator's MCC. An expired token should be invalidated and an unknown one kept,
 * and both should give an empty timeline.
 */
package com.htc.club.blinkfeed.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import backend.Backend;

import com.htc.blinkfeed.annotation.BlinkFeedPlugin;
import com.htc.blinkfeed.data.Story;
import com.htc.blinkfeed.provider.IdentityProvider;
import com.htc.blinkfeed.provider.TimelineProvider;
import com.htc.club.AppTestRunner;
import com.htc.club.AuthActivity;
import com.htc.club.MainActivity;
import com.htc.club.blinkfeed.McrmBlinkFeedPlugin;

import examples.FeedHost;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ProvidersTest {

    /**
     * Reads the annotation once per test instance; its identityProvider and timelineProvider
     * entries name the classes the tests build.
     */
    private final BlinkFeedPlugin plugin = McrmBlinkFeedPlugin.class.getAnnotation(BlinkFeedPlugin.class);
    private final AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        // Starts the test backend before each test, since timeline requests go to it.
        Backend.start();
    }

    private Account signIn(String token) {
        return FeedHost.signIn("alice@example.com", token);
    }

    @SuppressWarnings("unchecked")
    private List<Story> timeline(Account account, String simOperator) throws Exception {
        // The operator is set on the shadow TelephonyManager before the provider is asked; its
        // first three digits are the MCC the tests vary, for example 23415 gives 234.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(simOperator);
        TimelineProvider<String> provider = FeedHost.provide(plugin.timelineProvider());
        return provider.getTimeline(account, null, null).getStories();
    }

    private List<String> ids(List<Story> stories) {
        return stories.stream().map(Story::getId).collect(Collectors.toList());
    }

    @Test
    public void identityGivesFirstAccountOrNullAndTheSignInUri() throws Exception {
        IdentityProvider identity = FeedHost.provide(plugin.identityProvider());
        assertNull(identity.getAccount());
        // The identity provider returns an intent in URI form, so it is parsed back into an Intent
        // to check which component it opens.
        Intent signIn = Intent.parseUri(identity.getAuthenticationIntentURI(), 0);
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        signIn("token-1");
        assertEquals(new Account("alice@example.com", "com.htc.cs"), identity.getAccount());
    }

    @Test
    public void timelineHoldsTheTenantsCompleteStoriesOpeningMainActivity() throws Exception {
        List<Story> stories = timeline(signIn("token-1"), "23415");
        // For MCC 234 only s1 and s3 are expected: stories of other tenants and incomplete ones
        // are dropped, and the order is kept.
        assertEquals(List.of("s1", "s3"), ids(stories));
        Intent opens = stories.get(0).getAction();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("s1", opens.getStringExtra("id"));
        // Comparing the whole flag value with SINGLE_TOP means no other flag may be set; with it,
        // a MainActivity already on top receives the intent through onNewIntent instead of being
        // started again.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, opens.getFlags());
    }

    @Test
    public void unknownMccFallsBackTo901() throws Exception {
        // MCC 310 is expected to have no tenant of its own, so the lookup falls back to 901, whose
        // only complete story is w1.
        assertEquals(List.of("w1"), ids(timeline(signIn("token-1"), "31001")));
    }

    @Test
    public void expiredTokenIsInvalidatedAndRejectedTokenGivesNothing() throws Exception {
        // token-old is one the backend treats as expired: the provider should return no stories
        // and invalidate the token, leaving nothing cached under default.
        Account account = signIn("token-old");
        assertTrue(timeline(account, "23415").isEmpty());
        assertNull(accounts.peekAuthToken(account, "default"));

        // A token the backend does not know also gives an empty timeline, but unlike the expired
        // one it is expected to stay cached.
        accounts.setAuthToken(account, "default", "token-unknown");
        assertTrue(timeline(account, "23415").isEmpty());
        assertEquals("token-unknown", accounts.peekAuthToken(account, "default"));
    }
}
