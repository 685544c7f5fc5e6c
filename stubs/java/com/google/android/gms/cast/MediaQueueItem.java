// Stand-in for Google Cast's MediaQueueItem (play-services-cast), which can't be had here: one
// item of the receiver's queue. The item id is given when the item is loaded.
package com.google.android.gms.cast;

public class MediaQueueItem {
    public static final int INVALID_ITEM_ID = 0;

    private final MediaInfo media;
    private int itemId = INVALID_ITEM_ID;

    private MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public MediaInfo getMedia() {
        return media;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * A copy of this item with the queue's id, as the receiver hands it back.
     */
    public MediaQueueItem withItemId(int itemId) {
        MediaQueueItem item = new MediaQueueItem(media);
        item.itemId = itemId;
        return item;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
