/*
 * Payloads for toast messages: each holds a string resource id plus, depending on the type, a
 * username and extra text to format into it. Because they are data classes, payloads with equal
 * values compare equal.
 */
package com.renvevex.lime.controllers.session

import androidx.annotation.StringRes

interface SessionMessage {
    data class SessionMessageWithResource(@StringRes val resourceId: Int) : SessionMessage
    data class SessionMessageWithResourceAndString(
        @StringRes val resourceId: Int,
        val message: String
    ) : SessionMessage

    data class SessionMessageWithResourceAndUserName(
        @StringRes val resourceId: Int,
        val username: String?
    ) : SessionMessage

    /**
     * status carries text such as the server's error message that fills the resource alongside the
     * username.
     */
    data class SessionMessageWithResourceAndUsernameWithParams(
        @StringRes val resourceId: Int,
        val username: String?,
        val status: String
    ) : SessionMessage
}
