package com.talsatra.baseclient.activities.base.fragments.chat.interfaces;

/**
 * Defines common interactions of search helper.
 */
public interface IChatSearchContainer {

    /**
     * Sets the {@link androidx.recyclerview.widget.RecyclerView}'s adapter index,
     * which indicates a selected (found) item.
     */
    void setLastSearchIndex(int index);

    /**
     * Sets the current searches query, in order to replace that last value.
     */
    void setLastSearchText(String query);
}
