package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

/**
 * A "call info" contains the [workbox] of a call,
 * a boolean [autoCreated] flag which is true
 * if the workbox was auto-created (false otherwise),
 * and the [ownerId].
 */
data class WorkboxCallInfo(val workbox: Workbox, val autoCreated: Boolean, val ownerId: Int)
