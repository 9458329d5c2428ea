/*
 * Single-method callback that signals a chat task has finished.
 */
package com.talsatra.common.chat;

public interface ChatTaskCompletionCallback {
    void onTaskComplete();
}
