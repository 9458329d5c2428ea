/*
 * Immutable event value holding a ticket id, a procedure id and a job status string.
 */
package com.talsatra.common.bus.events.knowledge

data class ForwardProcedureEvent
    (
    val ticketId :Int,
    val procedureId : Int,
    val jobStatus : String
)
