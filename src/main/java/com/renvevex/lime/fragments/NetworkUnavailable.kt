/*
 * Marks that the network cannot be reached, as a recent-chats state.
 */
package com.renvevex.lime.fragments

object NetworkUnavailable : RecentSessionChatsState
