// Stand-in for the feed host SDK's plugin annotation, read by the host at run time.
package com.htc.blinkfeed.annotation;

import com.htc.blinkfeed.provider.IdentityProvider;
import com.htc.blinkfeed.provider.TimelineProvider;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BlinkFeedPlugin {
    String identityType();
    String name();
    int label();
    int icon();
    Class<? extends IdentityProvider> identityProvider();
    Class<? extends TimelineProvider> timelineProvider();
}
