/*
 * Carries the values for adding a procedure, by id and version, to a workbox, with state, timing
 * and offline flag.
 */
package com.renvevex.libballyhooj.client.models.requests

import java.util.Date

data class AddProcedureToWorkboxRequest(
    val workboxToken: String,
    val taskUuid: String,
    val procedureId: Int,
    val procedureVersion: Int,
    val state: String,
    val valuesUrl: String,
    val actionTime: Date,
    val offline: Boolean,
    val ownerId: Int) {
}
