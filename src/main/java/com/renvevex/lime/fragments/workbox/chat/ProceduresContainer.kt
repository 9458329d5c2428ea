/*
 * Lets a host navigate to a procedure identified by its uuid.
 */
package com.renvevex.lime.fragments.workbox.chat

interface ProceduresContainer {
    fun onNavigateToProcedureRequested(procedureUuid: String)
}
