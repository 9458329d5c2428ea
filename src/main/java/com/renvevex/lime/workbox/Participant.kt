/*
 * An immutable participant record implementing WorkboxMember, carrying owner, removed and
 * participation flags plus the last read message.
 */
package com.renvevex.lime.workbox

import com.renvevex.libballyhooj.client.models.Avatar

data class Participant(val id: Int, val name: String, val owner: Boolean, val removed: Boolean,
                       val hasParticipated: Boolean, val avatar: Avatar,
                       val lastReadMessage: Int) : WorkboxMember
