/*
 * Bus event carrying the integer id of a downloaded knowledge media item.
 */
package com.talsatra.common.bus.events.knowledge;

public class KnowledgeMediaItemDownloadedEvent {

    private int mItemId;

    public KnowledgeMediaItemDownloadedEvent(int itemId) {
        mItemId = itemId;
    }

    public int getItemId() {
        return mItemId;
    }
}
