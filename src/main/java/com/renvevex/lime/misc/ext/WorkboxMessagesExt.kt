/*
 * Reports whether a chat message concerns a procedure: either a procedure state message or a user
 * message carrying procedure info.
 */
package com.renvevex.lime.misc.ext

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.UserWorkboxChatMessage

fun BaseWorkboxChatMessage.isProcedureMessage(): Boolean {
    return (this is ProcedureStateWorkboxChatMessage) ||
            ((this as? UserWorkboxChatMessage)?.procedureInfo != null)
}
