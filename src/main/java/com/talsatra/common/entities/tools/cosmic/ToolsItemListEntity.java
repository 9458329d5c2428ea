/*
 * Abstract base for list items that expose id, name, update time, owner, description and
 * thumbnail. It requires subclasses to be Serializable, Comparable and Parcelable.
 */
package com.talsatra.common.entities.tools.cosmic;

import android.os.Parcelable;

import java.io.Serializable;

public abstract class ToolsItemListEntity<T> implements Serializable, Comparable<T>, Parcelable {

    public abstract Integer getId();

    public abstract String getName();

    public abstract Long getUpdated();

    public abstract String getOwner();

    public abstract String getDescription();

    public abstract String getThumbnail();

    /**
     * Two-argument helper, separate from Comparable.compareTo, that orders by updated with newest
     * first: o1 at 5 and o2 at 9 give 1, so o2 sorts ahead of o1.
     */
    public int compareTo(T o1, T o2) {
        final long l = ((ToolsItemListEntity) o2).getUpdated() - ((ToolsItemListEntity) o1).getUpdated();
        if (l < 0) {
            return -1;
        } else if (l > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
