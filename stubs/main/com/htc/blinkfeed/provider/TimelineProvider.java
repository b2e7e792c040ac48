// Stand-in for the feed host SDK's TimelineProvider; T is the type of the filter id.
package com.htc.blinkfeed.provider;

import android.accounts.Account;

import com.htc.blinkfeed.data.Timeline;

public interface TimelineProvider<T> {
    Timeline getTimeline(Account account, T filterTypeId, String oldTimelineHash);
}
