package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.exceptions.BallyhooException
import org.json.JSONException
import org.json.JSONObject

class NoActiveCallException : Exception()
class WorkboxNotEmptyException : Exception()
class ActiveCallException : Exception()
class CallAlreadyStartedException : Exception()
class WorkboxCallFullException : Exception()
class NoSuchWorkboxException : Exception()
class ParticipantActiveInCallException : Exception()
class ParticipantAlreadyInWorkboxException : Exception()
class InvalidCustomFieldsDataException : Exception()
class UserNotPartOfWorkboxException : Exception()
class NonexistentActionClientSpecifiedException : Exception()
class DefaultTitleProtectedException(val title: String) : Exception(title)

/**
 * A Workbox API failure arrives as a server fault: its code is the status (400, 403, 404, 409)
 * and its message a JSON object naming the error ("errorCode") with optional "errorData".
 * Anything else has code -1 and no error name or data.
 */
internal val Throwable.code: Int
    get() = (this as? BallyhooException)?.errorCode ?: -1

internal val Throwable.errorCode: String?
    get() = faultBody()?.optString("errorCode")?.takeIf { it.isNotEmpty() }

internal val Throwable.errorData: Map<String, Any?>?
    get() = faultBody()?.optJSONObject("errorData")?.let { data ->
        data.keys().asSequence().associateWith { data.opt(it) }
    }

private fun Throwable.faultBody(): JSONObject? =
    if (this is BallyhooException) {
        try {
            JSONObject(message.orEmpty())
        } catch (e: JSONException) {
            null
        }
    } else {
        null
    }
