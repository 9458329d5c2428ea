/*
 * Holds the error names the Workbox API can return as string constants, so the data layer can
 * compare a fault's errorCode against them. Names for the workbox itself sit in ErrorCodes, and
 * call-related names sit in Chat.ErrorCodes. Each constant's value is the same text as its name.
 */
package com.renvevex.lime.workbox.data

/**
 * Error names the Workbox API puts in a fault's `errorCode`; [WorkboxNetworkDataSourceImpl] maps
 * them to the exceptions of this package.
 */
object WorkboxConstants {
    object ErrorCodes {
        const val WORKBOX_NOT_EMPTY = "WORKBOX_NOT_EMPTY"
        const val CALL_ACTIVE = "CALL_ACTIVE"
        const val NO_SUCH_WORKBOX = "NO_SUCH_WORKBOX"
        const val DEFAULT_TITLE_PROTECTED = "DEFAULT_TITLE_PROTECTED"
        const val PARTICIPANT_ACTIVE_IN_CALL = "PARTICIPANT_ACTIVE_IN_CALL"
        const val PARTICIPANT_ALREADY_IN_WORKBOX = "PARTICIPANT_ALREADY_IN_WORKBOX"
        const val INVALID_DATA = "INVALID_DATA"
        const val USER_NOT_PART_OF_WORKBOX = "USER_NOT_PART_OF_WORKBOX"
        const val NONEXISTENT_ACTION_CLIENT = "NONEXISTENT_ACTION_CLIENT"
    }

    object Chat {
        object ErrorCodes {
            const val CALL_ALREADY_STARTED = "CALL_ALREADY_STARTED"
            const val WORKBOX_CALL_ALREADY_STARTED = "WORKBOX_CALL_ALREADY_STARTED"
            const val CALL_FULL = "CALL_FULL"
        }
    }
}
