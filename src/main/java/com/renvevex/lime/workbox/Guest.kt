/*
 * An immutable record of a guest in a workbox, implementing WorkboxMember.
 */
package com.renvevex.lime.workbox

import com.renvevex.libballyhooj.client.models.Avatar

data class Guest(val id: Int, val uuid: String, val name: String, val joined: Boolean,
                 val unreadCount: Int, val avatar: Avatar, val lastReadMessage: Int) : WorkboxMember
