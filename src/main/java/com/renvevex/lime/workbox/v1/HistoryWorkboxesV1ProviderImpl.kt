/*
 * Keeps a StateFlow of finished tickets in step with the ticket database. At construction it loads
 * all tickets once, then registers an observer whose change callbacks go through the same filter.
 * Each update replaces the whole list, the flow holds an empty list until the first callback, and
 * dispose stops further updates.
 */
package com.renvevex.lime.workbox.v1

import com.talsatra.common.BaseTalsaTraApplication
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.talsatra.common.db.observers.TicketsContentObserver
import com.talsatra.common.persistence.DataBaseManager
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber
import javax.inject.Inject

class HistoryWorkboxesV1ProviderImpl @Inject constructor(
): HistoryWorkboxesV1Provider {

  override val tickets = MutableStateFlow<List<Ticket>>(listOf())

  private val ticketsContentObserver: TicketsContentObserver

  init {
    ticketsContentObserver =
      object : TicketsContentObserver(BaseTalsaTraApplication.getMainAppHandler()) {
        override fun onTicketsUpdatedOnDB(updatedTicketList: List<com.talsatra.common.communication.ticketServerInterface.responses.Ticket>) {
          Timber.d("ticketsContentObserver::onTicketsUpdatedOnDB")
          onTicketsObtained(updatedTicketList)
        }
      }
    DataBaseManager.getInstance().getAllTickets { list -> onTicketsObtained(list!!) }
    DataBaseManager.getInstance().registerToTicketsDbChange(ticketsContentObserver)
  }

  private fun onTicketsObtained(ticketList: List<Ticket>) {
    // Keeps inactive tickets and active ones still closing; e.g. an active CLOSING ticket is kept,
    // an active ticket in any other status is dropped.
    tickets.value = ticketList.filter { ticket -> !ticket.isActive || ticket.loadingStatus == Ticket.LoadingStatus.CLOSING }
  }

  override fun dispose() {
    DataBaseManager.getInstance().unregisterToTicketsDbChange(ticketsContentObserver)
  }

}
