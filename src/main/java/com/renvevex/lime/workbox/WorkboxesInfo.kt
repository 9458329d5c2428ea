package com.renvevex.lime.workbox

import java.util.Date

/**
 * Data class holding summary counters of the current user's [Workbox]es.
 */
data class WorkboxesInfo(
    /** Total number of workboxes */
    val total: Int,

    /** Number of open workboxes */
    val open: Int,

    /** Number of closed workboxes */
    val closed: Int,

    /** Total number of unread messages */
    val unreadCountTotal: Int,

    /** Number of unread messages in open workboxes */
    val unreadCountOpen: Int,

    /** Number of unread messages in closed workboxes */
    val unreadCountClosed: Int,

    /** The last time when something from the underlying [Workbox]es was active */
    val lastActiveAt: Date
)
