/*
 * Carries a workbox token, task uuid, id, new state and action time.
 */
package com.renvevex.libballyhooj.client.models.requests

import java.util.Date

data class UpdateProcedureStateRequest(
    val workboxToken: String,
    val taskUuid: String,
    val id: Int,
    val state: String,
    val actionTime: Date) {
}
