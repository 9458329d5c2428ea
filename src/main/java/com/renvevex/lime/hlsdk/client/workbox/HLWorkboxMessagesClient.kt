package com.renvevex.lime.hlsdk.client.workbox

import com.renvevex.libballyhooj.client.models.BriefContact
import org.jdeferred2.Promise
import java.util.Date

/**
 * <p>Interface provider which exposes APIs for workbox <strong>messaging</strong> operations on Limebook </p>
 */
interface HLWorkboxMessagesClient : HLWorkboxClientBase {
  /**
   * Inherits getWorkboxById from HLWorkboxClientBase, but message calls address a workbox by its
   * String token. History, recent and since-timestamp fetches resolve to Array<Any>, while
   * single-message send, edit, fetch and delete resolve to a map. setWorkboxLastReadMessage
   * resolves to Boolean. sendWorkboxMessage accepts a null uuid.
   */
  val currentUserAsContact: BriefContact
  /**
   * <p>Fetches a page of workbox messages for a given workbox token.</p>
   *
   * @param workboxToken \: token that identifies the workbox.
   * @param limit        \: number of messages to fetch.
   * @param after        \: cursor of the previous page.
   */
  fun getWorkboxMessagesPaginated(workboxToken: String, limit: Int, after: Any?): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * <p>Fetches workbox messages in the given direction from the given message.</p>
   *
   * @param workboxToken \: token that identifies the workbox.
   * @param messageId    \: id of the message to start from.
   * @param direction    \: direction in which to fetch messages.
   * @param limit        \: number of messages to fetch.
   */
  fun getWorkboxMessageHistoryByDirection(workboxToken: String, messageId: Int, direction: String, limit: Int): Promise<out Array<out Any?>, Throwable, out Void?>

  /**
   * <p>Fetches the recent workbox message history.</p>
   *
   * @param workboxToken \: token that identifies the workbox.
   * @param limit        \: number of messages to fetch.
   */
  fun getWorkboxMessageRecentHistory(workboxToken: String, limit: Int): Promise<out Array<out Any?>, Throwable, out Void?>

  /**
   * Fetches the workbox message updates since the given timestamp.
   *
   * @param workboxToken token that identifies the workbox.
   * @param timestamp time since which updates are fetched.
   * @param limit number of messages to fetch.
   */
  fun getWorkboxMessageUpdateSince(workboxToken: String, timestamp: Date, limit: Int): Promise<out Array<out Any?>, Throwable, out Void?>

  /**
   * Use the messageId to get workbox message with the given messageId.
   *
   * @param workboxToken \: token that identifies the workbox.
   * @param messageId    \: id of the message.
   */
  fun getWorkboxMessageById(workboxToken: String, messageId: Int): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * <p>Sends a workbox message to a given workbox.</p>
   *
   * @param workboxToken \: token that identifies the workbox.
   * @param senderName   \: name of the sender.
   * @param metadata     \: content of the message.
   * @param type         \: type of the message.
   * @param sentTime     \: time at which the message was sent.
   * @param version      \: version of the message.
   * @param uuid         \: UUID of the message.
   * @param internal     \: whether the message is internal.
   */
  fun sendWorkboxMessage(workboxToken: String, senderName: String, metadata: String, type: String, sentTime: Date, version: Int, uuid: String?, internal: Boolean): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Edit a previously sent workbox message for a given id and a given workbox.
   *
   * @param workboxToken  \: token that identifies the workbox.
   * @param messageId     \: Unique identifier of the message that needs to be edited.
   * @param metadata      \: new edited message.
   */
  fun editWorkboxMessage(workboxToken: String, messageId: Int, metadata: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Deletes a previously sent workbox message for a given id and a given workbox.
   *
   * @param workboxToken  \: token that identifies the workbox.
   * @param messageId     \: Unique identifier of the message that needs to be deleted.
   */
  fun deleteWorkboxMessage(workboxToken: String, messageId: Int): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Sets the 'Last Read Workbox Message' of a given workbox.
   *
   * @param workboxToken     \: Token that uniquely identifies the workbox in the backend.
   * @param messageId        \: Message id of the message which the user has last read in a given workbox.
   */
  fun setWorkboxLastReadMessage(workboxToken: String, messageId: Int): Promise<out Boolean, Throwable, out Void?>
}
