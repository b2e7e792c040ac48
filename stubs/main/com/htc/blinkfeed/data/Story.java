// Stand-in for the feed host SDK's Story with its cover, publisher and type.
package com.htc.blinkfeed.data;

import android.content.Intent;

public class Story {
    public enum Type { PHOTO }

    public static class Cover {
        private String highQualityImage, normalQualityImage, lowQualityImage;
        public void setHighQualityImage(String url) { highQualityImage = url; }
        public void setNormalQualityImage(String url) { normalQualityImage = url; }
        public void setLowQualityImage(String url) { lowQualityImage = url; }
        @Override public String toString() { return highQualityImage + " " + normalQualityImage + " " + lowQualityImage; }
    }

    public static class Publisher {
        private String name;
        public void setName(String name) { this.name = name; }
        public String getName() { return name; }
    }

    private final Cover cover = new Cover();
    private final Publisher publisher = new Publisher();
    private String id, title;
    private long created;
    private boolean highlight;
    private Type type;
    private Intent action;

    public void setId(String id) { this.id = id; }
    public String getId() { return id; }
    public void setHighlight(boolean highlight) { this.highlight = highlight; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
    public void setCreated(long created) { this.created = created; }
    public long getCreated() { return created; }
    public Cover getCover() { return cover; }
    public Publisher getPublisher() { return publisher; }
    public void setType(Type type) { this.type = type; }
    public void setAction(Intent action) { this.action = action; }
    public Intent getAction() { return action; }
}
