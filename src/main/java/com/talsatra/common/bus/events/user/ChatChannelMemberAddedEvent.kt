/*
 * Holds one member identifier and one channel identifier; the class has no behavior.
 */
package com.talsatra.common.bus.events.user

class ChatChannelMemberAddedEvent(val memberSid: String, val channelSid: String)
