/*
 * Checks AuthActivity under Robolectric. With no account of type com.htc.cs, the activity is
 * expected to start an add-account activity for result with request code 1 and stay open. When
 * that result comes back it should finish, notifying the accounts content URI only for RESULT_OK.
 * With an account already present it should finish at once without starting anything. Each test
 * registers the authenticator first, then builds the activity and drains the main looper before
 * asserting.
 */
package com.htc.club;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(AppTestRunner.class)
public class AuthActivityTest {

    private static final Uri ACCOUNTS = Uri.parse("content://com.htc.socialnetwork.accounts/com.htc.cs");

    @Before
    public void setUp() {
        // Registers an authenticator for com.htc.cs in the shadow AccountManager before each test,
        // so account calls for that type have a handler.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.htc.cs");
    }

    private AuthActivity open() {
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // setup() drives the activity through create, start and resume; idling the main looper
        // then runs whatever was posted during those steps before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private int notified() {
        // Counts the URIs notified through the application's content resolver so far; the cancel
        // test expects 0.
        return shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getNotifiedUris().size();
    }

    @Test
    public void withoutAccountStartsAddAccountFlowAndNotifiesOnResultOk() {
        AuthActivity activity = open();
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, flow.requestCode);
        assertFalse(activity.isFinishing());

        // Hands the activity the result for the intent it started, so the shadow matches it to
        // request code 1.
        shadowOf(activity).receiveResult(flow.intent, Activity.RESULT_OK, null);
        assertEquals(ACCOUNTS, shadowOf(activity.getContentResolver()).getNotifiedUris().get(0).uri);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherResultClosesWithoutNotifying() {
        AuthActivity activity = open();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, notified());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAccountClosesAtOnce() {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("alice@example.com", "com.htc.cs"));
        AuthActivity activity = open();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(activity.isFinishing());
    }
}
