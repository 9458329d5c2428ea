package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task

/**
 * The connection between a ticket task workbox and its host,
 * used for reporting the progress of the procedures.
 */
interface ProceduresHandler {
    /**
     * The user finished the procedure item.
     */
    fun onSingleProcedureFinished(): Boolean

    /**
     * Queried by the workbox side; this interface fixes no rule for its value.
     */
    val canCloseWorkbox: Boolean

    /**
     * Called when all the procedures were removed.
     */
    fun onAllProceduresRemoved()

    /**
     * Only a request: the host decides what closing means.
     */
    fun onWorkboxCloseRequest()
}
