/*
 * Turns one workbox response map into a Workbox, and a summary map into a WorkboxesInfo, by
 * casting each keyed value to its expected type. deserialize reads the scalar fields, hands nested
 * data to the contact, custom-field and procedure serializers, and builds participant and guest
 * lists with the two private helpers below. Procedures are narrowed to the current user's
 * undeleted ones before being counted.
 */
package com.renvevex.lime.workbox.data

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.comm.Deserializer
import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.serialize.CustomFieldValuesSerializer
import com.renvevex.lime.customfields.data.serialize.CustomFieldsSerializer
import com.renvevex.lime.workbox.Guest
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.Status
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxesInfo

import java.util.Date

object WorkboxSerializer {
  @Throws(IllegalArgumentException::class)
  fun deserialize(data: Map<*, *>, currentUserId: Int): Workbox {
    // Required fields use plain casts, so a missing key or a value of another type throws at
    // runtime; token and title are nullable, so an absent key simply gives null.
    val id: Int = data["id"] as Int
    val token: String? = data["token"] as String?
    val title: String? = data["title"] as String?
    val lastActiveAt: Date = data["last_active_at"] as Date
    val reportedAt: Date = data["reported_at"] as Date
    val createdBy: BriefContact = Deserializer.deserializeBriefContact(
      data["created_by"] as MutableMap<String, Any?>
    )
    val unNumberOfUnreadMessages: Int = data["unread_messages_count"] as Int
    // Enum valueOf throws IllegalArgumentException when the string matches no constant name
    // exactly, including a difference only in case.
    val status: Status = Status.valueOf(data["status"] as String)
    val participants: List<Participant> =
      deserializeParticipants(data["participants"] as Array<*>)
    val closedAt: Date? = data["closed_at"] as Date?
    val customFields: List<BaseCustomField> = (data["ticketFieldsFull"] as? Array<Any?>)?.let {
      CustomFieldsSerializer.deserialize(it)
    } ?: emptyList()
    val customFieldValues = (data["fields"] as? Array<Any?>)?.let {
      CustomFieldValuesSerializer.deserialize(it)
    } ?: emptyList()
    // Only the current user's procedures that are not deleted are kept
    val procedures: List<TicketTask> = (data["procedures"] as? Array<Any>)?.let {
      // The workbox id is passed along to the procedure serializer, and filtering happens on its
      // result.
      ProceduresSerializer.deserialize(it, id)
    }?.filter { it.ownerId == currentUserId && !it.isDeleted } ?: emptyList()
    // The count is taken after filtering, so 3 procedures where one is deleted and one belongs to
    // another user give a count of 1.
    val proceduresCount: Int = procedures.size

    // Unlike the optional arrays above, guests and participants use a plain cast, so the key must
    // hold an array.
    val guests = deserializeGuests(data["guests"] as Array<*>)

    // Arguments are positional and must follow the Workbox constructor order, which puts title
    // after closedAt.
    return Workbox(
      id, token, lastActiveAt, reportedAt, createdBy, unNumberOfUnreadMessages, status,
      participants, closedAt, title, customFields, customFieldValues, proceduresCount,
      procedures, guests
    )
  }

  /**
   * Keeps the input order; every element must be a HashMap (a LinkedHashMap also passes), and any
   * other element, null included, aborts with IllegalArgumentException, so no partial list is
   * returned.
   */
  private fun deserializeParticipants(
    data: Array<*>
  ): List<Participant> {
    val list = mutableListOf<Participant>()
    data.forEach {
      if (it is HashMap<*, *>) {
        val item = it as Map<*, *>
        val id = item["id"] as Int
        val name = item["name"] as String
        val owner = item["owner"] as Boolean
        val removed = item["removed"] as Boolean
        val hasParticipated = item["has_participated"] as Boolean
        val lastReadMessage = item["last_read_message"] as Int
        // Without an avatar key the participant gets a non-default avatar with an empty URL
        // stamped with the current time; a present key holding null fails the cast.
        val avatar = if (item.containsKey("avatar")) {
          Deserializer.deserializeAvatar(item["avatar"] as Map<String?, Any?>)
        } else Avatar(false, "", Date())
        list.add(
          Participant(id, name, owner, removed, hasParticipated, avatar, lastReadMessage)
        )
      } else {
        throw IllegalArgumentException("Invalid entity in participants list in $data")
      }
    }
    return list
  }

  /**
   * Follows the same per-element rules and avatar fallback as deserializeParticipants, with
   * guest-specific keys.
   */
  private fun deserializeGuests(data: Array<*>): List<Guest> {
    val list = mutableListOf<Guest>()
    data.forEach {
      if (it is HashMap<*, *>) {
        val item = it as Map<*, *>
        val id = item["id"] as Int
        val uuid = item["uuid"] as String
        val name = item["name"] as String
        val hasJoined = item["has_joined"] as Boolean
        val unreadCount = item["unread_count"] as Int
        val lastReadMessageId = item["last_read_message_id"] as Int
        val avatar = if (item.containsKey("avatar")) {
          Deserializer.deserializeAvatar(item["avatar"] as Map<String?, Any?>)
        } else Avatar(false, "", Date())
        list.add(
          Guest(id, uuid, name, hasJoined, unreadCount, avatar, lastReadMessageId)
        )
      } else {
        throw IllegalArgumentException("Invalid entity in guests list in $data")
      }
    }
    return list
  }

  @Throws(IllegalArgumentException::class)
  fun deserializeInfo(data: Map<*, *>): WorkboxesInfo {
    // All seven counters and the date are required; any absent or mistyped key makes its cast
    // throw.
    val totalNumberOfWorkboxes: Int = data["total"] as Int
    val numberOfOpenWorkboxes: Int = data["open"] as Int
    val numberOfClosedWorkboxes = data["closed"] as Int
    val totalNumberOfUnreadMessages = data["unread_count_total"] as Int
    val numberOfUnreadMessagesOpen = data["unread_count_open"] as Int
    val numberOfUnreadMessagesClosed = data["unread_count_closed"] as Int
    val latestActiveAt = data["last_active_at"] as Date

    return WorkboxesInfo(
      totalNumberOfWorkboxes, numberOfOpenWorkboxes, numberOfClosedWorkboxes,
      totalNumberOfUnreadMessages, numberOfUnreadMessagesOpen, numberOfUnreadMessagesClosed,
      latestActiveAt
    )
  }
}
