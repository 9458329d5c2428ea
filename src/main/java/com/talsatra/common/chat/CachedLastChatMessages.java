/*
 * Keeps the last message string per ticket id in memory. The map is created lazily on the first
 * setMessage, so reads and clears before that do nothing and return null.
 */
package com.talsatra.common.chat;

import android.util.ArrayMap;

import java.util.Map;

public class CachedLastChatMessages {
    Map<Integer, String> mCachedMessages;

    /**
     * Returns null both when nothing was ever stored and when this ticket has no entry.
     */
    public String getMessage(int ticketId) {
        String result = null;
        if (mCachedMessages != null) {
            result = mCachedMessages.get(ticketId);
        }

        return result;
    }

    public void setMessage(int ticketId, String message) {
        if (mCachedMessages == null) {
            mCachedMessages = new ArrayMap<>();
        }
        mCachedMessages.put(ticketId, message);
    }

    public void clearMessage(int ticketId) {
        if (mCachedMessages != null) {
            mCachedMessages.remove(ticketId);
        }
    }
}
