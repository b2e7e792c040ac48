/*
 * Declares, through its annotation, the feed plugin that ties the cs account type to the identity
 * and timeline providers; the empty class body exists only to carry that annotation.
 */
package com.htc.club.blinkfeed;

import com.htc.blinkfeed.annotation.BlinkFeedPlugin;
import com.htc.club.R;
import com.htc.club.blinkfeed.providers.McrmBlinkFeedIdentityProvider;
import com.htc.club.blinkfeed.providers.McrmBlinkFeedTimelineProvider;

@BlinkFeedPlugin(identityType = "com.htc.cs",
        name = "HTC Club",
        label = R.string.app_name,
        icon = R.drawable.icon,
        identityProvider = McrmBlinkFeedIdentityProvider.class,
        timelineProvider = McrmBlinkFeedTimelineProvider.class
        )
public class McrmBlinkFeedPlugin {

}
