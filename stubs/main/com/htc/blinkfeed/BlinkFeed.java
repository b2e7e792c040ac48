// Stand-in for the feed host SDK's entry point.
package com.htc.blinkfeed;

import com.htc.blinkfeed.data.Timeline;

public class BlinkFeed {
    public static Timeline createTimeline() {
        return new Timeline();
    }
}
