// Stand-in for the feed host SDK's Timeline: the stories handed to the host.
package com.htc.blinkfeed.data;

import java.util.ArrayList;
import java.util.List;

public class Timeline {
    private final List<Story> stories = new ArrayList<Story>();

    public void addStory(Story story) {
        stories.add(story);
    }

    public List<Story> getStories() {
        return stories;
    }
}
