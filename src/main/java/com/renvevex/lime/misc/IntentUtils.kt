/*
 * Three functions that pass their arguments unchanged to OutgoingCallActivity and return the
 * intent it builds. Two are for one callee, one of them also carrying a workbox id, and the third
 * is for a group of users.
 */
package com.renvevex.lime.misc

import android.content.Context
import android.content.Intent
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.controllers.session.OutgoingCallActivity

/**
 * Intents that open the outgoing call screen.
 */
object IntentUtils {

    fun getOutgoingCallContactIntent(context: Context, id: String, name: String, avatarUrl: String): Intent =
        OutgoingCallActivity.getSingleContactIntent(context, id, name, avatarUrl)

    /**
     * The same single-callee call, with the workbox id passed through so the call is tied to that
     * workbox.
     */
    fun getOutgoingCallContactIntent(
        context: Context, workboxId: Int, calleeId: String, calleeName: String, calleeAvatarUrl: String
    ): Intent = OutgoingCallActivity.getSingleContactIntent(context, workboxId, calleeId, calleeName, calleeAvatarUrl)

    /**
     * The callee array is handed over as it is.
     */
    fun getOutgoingCallContactsIntent(context: Context, callees: Array<User>): Intent =
        OutgoingCallActivity.getMultipleUsersIntent(context, callees)
}
