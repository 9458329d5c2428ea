/*
 * Common type for the recent-chats screen states that the fragment matches on.
 */
package com.renvevex.lime.fragments

sealed interface RecentSessionChatsState {
}
