/*
 * Models a session between users whose messages live in a mutable state flow that callers observe
 * read-only through messageList. Incoming messages are merged with the current list, deduplicated
 * by id and sorted before being published. Setting latestMessage also appends that message, but
 * only while the list is empty or still ends with the previous latest message. Sessions order
 * newest first, by latest message timestamp or else by updatedAt. The companion builds preview
 * text for a message and a display string of user names.
 */
package com.renvevex.libballyhooj.client.models

import com.google.gson.annotations.SerializedName
import com.renvevex.libballyhooj.model.AbstractIdentifiable
import com.renvevex.libballyhooj.model.HasToken
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import java.io.Serializable
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GaldrSession(id: String?, mToken: String, users: Array<User>, @SerializedName("pin") var pin: String?,
                   @SerializedName("updatedAt") var updatedAt: Date,
                   @SerializedName("is_video_active") @Transient var isVideoActive: Boolean, @Transient
                   private val messages: MutableStateFlow<List<SessionMessage>> = MutableStateFlow(listOf())
) : AbstractIdentifiable<String>(id), HasToken, Comparable<GaldrSession> {
  /**
   * Copies the other session's serialized fields but attaches the given flow, so this copy's
   * messageList reads that flow; the transient ids, counters and latestMessage start at their
   * defaults.
   */
  constructor(galdrSession: GaldrSession, messageFlow: MutableStateFlow<List<SessionMessage>>) : this(
    id = galdrSession.id,
    mToken = galdrSession.token,
    users = galdrSession.users,
    pin = galdrSession.pin,
    updatedAt = galdrSession.updatedAt,
    isVideoActive = galdrSession.isVideoActive,
    messages = messageFlow
  )

  /**
   * Leaves pin null and gives the session a fresh empty message flow through the primary
   * constructor's default.
   */
  constructor(id: String?, token: String, users: Array<User>, updatedAt: Date, isVideoActive: Boolean) : this(
    id, token, users, null, updatedAt, isVideoActive
  )

  /**
   * Leaves pin null but shares the caller's message flow.
   */
  constructor(id: String?, token: String, users: Array<User>, updatedAt: Date, isVideoActive: Boolean,
              messageFlow: MutableStateFlow<List<SessionMessage>>) : this(
    id, token, users, null, updatedAt, isVideoActive, messageFlow
  )

  /**
   * Sets every field and creates a new empty message flow.
   */
  constructor(id: String, token: String, users: Array<User>, pin: String, updatedAt: Date, videoActive: Boolean) : this(
    id, token, users, pin, updatedAt, videoActive, MutableStateFlow(emptyList())
  )

  /**
   * Serialized under the name token and exposed only through getToken, so it cannot be reassigned
   * from outside.
   */
  @SerializedName("token")
  private var mToken = mToken
  override fun getToken() = mToken

  @SerializedName("users")
  var users: Array<User> = users

  @Transient
  var newestMessageId: String = ""

  @Transient
  var oldestMessageId: String = ""

  @Transient
  var latestMessage: SessionMessage? = null
    set(latest) {
      // Append the new latest message when the list is empty or still ends with the current latest message
      if (messages.value.isEmpty() || messages.value.last().id == (field?.id ?: "")) {
        latest?.let { addSessionMessage(it) }
      }
      // Assigned only after the append check, because that check reads field as the previous
      // latest message; a null value clears the field and leaves the list unchanged.
      field = latest
    }

  @Transient  // Kept out of serialization
  val messageList: StateFlow<List<SessionMessage>> = messages.asStateFlow()

  /**
   * Returns the first user in array order whose id differs from userId, or null when users is
   * empty or every id matches.
   */
  fun getNextOtherUser(userId: Serializable?): User? {
    for (user in users) {
      if (user.id != userId) {
        return user
      }
    }
    return null
  }

  /**
   * Keeps array order and drops every user whose id equals userId, including duplicates of it.
   */
  fun getOtherUsers(userId: Serializable?): Array<User> {
    val otherUsers = ArrayList<User>()
    for (user in users) {
      if (user.id != userId) {
        otherUsers.add(user)
      }
    }
    return otherUsers.toTypedArray()
  }

  @Transient
  var unreadMessageCount: Int = 0

  @Transient
  var mostRecentReadMessage: SessionMessage? = null

  fun addSessionMessage(sessionMessage: SessionMessage) {
    addSessionMessages(listOf(sessionMessage))
  }

  fun addSessionMessages(sessionMessages: List<SessionMessage>) {
    val newMessages = ArrayList<SessionMessage>()
    newMessages.addAll(messages.value)
    newMessages.addAll(sessionMessages)
    // Keeps the first message seen for each id, so an existing message wins over an incoming one
    // with the same id; for example, existing [a, b] plus incoming [b2, c] with b2 sharing b's id
    // gives [a, b, c].
    val messageSet = HashSet<String?>()
    val uniqueMessages = newMessages.mapNotNull {
      if (messageSet.add(it.id)) {
        it
      } else null
    }
    // Sorts by SessionMessage's own ordering, and assigning a new value makes collectors of
    // messageList see the merged list.
    messages.value = uniqueMessages.sorted()
  }

  // latest message comparison
  override operator fun compareTo(other: GaldrSession): Int {
    // Returns a negative value when this session is newer, so an ascending sort lists the newest
    // first; when both latest messages exist and their timestamps are equal, the result is 0
    // without checking updatedAt.
    val thisLatestMessage = latestMessage
    val otherLatestMessage = other.latestMessage
    if (thisLatestMessage != null && otherLatestMessage != null) {
      if (thisLatestMessage.timestamp > otherLatestMessage.timestamp) {
        return -1
      } else if (thisLatestMessage.timestamp < otherLatestMessage.timestamp) {
        return 1
      }
    } else {
      //do a date update comparision instead
      if (updatedAt > other.updatedAt) {
        return -1
      } else if (updatedAt < other.updatedAt) {
        return 1
      }
    }
    return 0
  }

  override fun toString(): String {
    return "GaldrSession(id=$id, mToken='$token', users=${users.contentToString()}, pin=$pin, " +
            "updatedAt=$updatedAt, isVideoActive=$isVideoActive)"
  }

  /**
   * Messages, unread counts and the other transient fields take no part in equality.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    if (!super.equals(other)) return false

    other as GaldrSession

    if (mToken != other.mToken) return false
    if (!users.contentEquals(other.users)) return false
    if (pin != other.pin) return false
    if (updatedAt != other.updatedAt) return false
    if (isVideoActive != other.isVideoActive) return false

    return true
  }

  override fun hashCode(): Int {
    var result = super.hashCode()
    result = 31 * result + (id?.hashCode() ?: 0)
    result = 31 * result + mToken.hashCode()
    result = 31 * result + users.contentHashCode()
    result = 31 * result + (pin?.hashCode() ?: 0)
    result = 31 * result + updatedAt.hashCode()
    result = 31 * result + isVideoActive.hashCode()
    return result
  }

  companion object {
    /**
     * Gives "[Image]" for an attachment whose MIME type starts with image, "[Document]" for any
     * other attachment, the raw body for plain text, and an empty string for null.
     */
    fun getFormattedMessage(sessionMessage: SessionMessage?): String {
      return if (sessionMessage != null) {
        if (HLMarkdownUtils.isAttachmentMessage(sessionMessage.body)) {
          val mimeType: String = HLMarkdownUtils.getAttachmentMimeType(sessionMessage.body)
          if (mimeType.startsWith("image")) {
            "[Image]"
          } else {
            "[Document]"
          }
        } else {
          sessionMessage.body
        }
      } else {
        ""
      }
    }

    fun getUserNames(users: List<User>): String {
      return getFormattedStringOfNamesFromList(users.map { user -> user.name })
    }

    /**
     * With several names, each is cut to its first space-separated word and joined with ", ", so
     * ["Ann Lee", "Bo Kim"] becomes "Ann, Bo"; a single name stays whole, and an empty list gives
     * "".
     */
    private fun getFormattedStringOfNamesFromList(names: List<String>): String {
      return if (names.size > 1){
        names.joinToString { name ->
          name.split(" ")[0]
        }
      } else if (names.size == 1){
        names[0]
      } else {
        ""
      }
    }
  }
}
