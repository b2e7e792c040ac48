// Stand-in for the sign-in SDK's HtcAccountManagerCreator: a single instance that asks its
// CreationPolicy on each create and hands out a manager over the device's AccountManager.
package com.htc.lib1.cs.account;

import android.content.Context;

public class HtcAccountManagerCreator {

    public interface CreationPolicy {
        String getClientAccountManagerTypeToUse(Context context, boolean testMode);
    }

    private static final HtcAccountManagerCreator INSTANCE = new HtcAccountManagerCreator();
    private CreationPolicy policy;

    public static HtcAccountManagerCreator get() {
        return INSTANCE;
    }

    public void setCreationPolicy(CreationPolicy policy) {
        this.policy = policy;
    }

    /** The policy is asked as the SDK does; the "system" and "local" answers both get a manager over the device's accounts. */
    public HtcAccountManager create(Context context) {
        if (policy != null) {
            policy.getClientAccountManagerTypeToUse(context, false);
        }
        return new HtcAccountManager(context);
    }
}
