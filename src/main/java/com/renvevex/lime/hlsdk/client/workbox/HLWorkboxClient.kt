package com.renvevex.lime.hlsdk.client.workbox

import androidx.lifecycle.LiveData
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import org.jdeferred2.Promise

/** <p>Interface provider which exposes APIs for workbox operations on Limebook </p> */
interface HLWorkboxClient : HLWorkboxClientBase {
  /**
   * Non-null, so implementations must supply a name even before any profile data is loaded.
   */
  val currentUserName: String

  /**
   * Observable and nullable: observers are notified on change, and null means no workspace is set.
   */
  val currentWorkspaceId: LiveData<Int?>
  val currentUserId: Int
  /**
   * Plain Int, unlike currentWorkspaceId, so it cannot signal absence and notifies nobody when it
   * changes.
   */
  val workspaceId: Int

  /**
   * Every request here returns a jdeferred Promise: results come as a raw string-keyed map,
   * failures as a Throwable, and progress is never reported (Void).
   */
  fun getWorkboxesInfo(userToken: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Workboxes are looked up by String token here, by Int id in getWorkboxById, and by String call
   * id in getWorkboxByCallId.
   */
  fun getWorkboxByToken(workboxToken: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /** Gets the active call of the given workbox. */
  fun getWorkboxActiveCall(workboxToken: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /** Gets the workbox that the given invite link points to. */
  fun getWorkboxFromInviteLink(link: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Paging cursors are typed Any?, so pass back exactly what the previous page returned rather
   * than converting it.
   */
  fun getWorkboxByCallId(callId: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Fetches a page of workboxes.
   * @param limit
   * limit for the number of workboxes you want to fetch.
   * @param after
   * cursor of the previous page, passed back in order to get the next page of the results.
   */
  fun getWorkboxListPaginated(limit: Int, after: Any?): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Creates a workbox with the given participants.
   *
   * @param participants ids of the participants of the workbox.
   * @param title        title of the workbox.
   */
  fun createWorkbox(participants: IntArray, title: String?): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Adds a user as a participant to a given workbox.
   *
   * @param workboxToken  : token that identifies the workbox.
   * @param participantId : id of the participant who should be added to the workbox.
   */
  fun addWorkboxParticipant(workboxToken: String, participantId: Int): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Sets the title of a given workbox.
   *
   * @param workboxToken : token that identifies the workbox.
   * @param title        : new value for the title.
   */
  fun setWorkboxTitle(workboxToken: String, title: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Reopens a closed workbox.
   *
   * @param workboxToken : token that identifies the workbox.
   */
  fun reopenWorkbox(workboxToken: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Closes a workbox.
   *
   * @param workboxToken : token that identifies the workbox.
   */
  fun closeWorkbox(workboxToken: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Removes a participant from a given workbox.
   *
   * @param workboxToken  : token that identifies the workbox the participant should be removed from.
   * @param participantId : id of the participant who should be removed.
   */
  fun removeWorkboxParticipant(workboxToken: String, participantId: Int): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Sends a request to add a procedure to a workbox.
   * @param request
   */
  fun addProcedureToWorkbox(request: AddProcedureToWorkboxRequest): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * @param workboxToken : token that identifies the workbox.
   * @param guestToken   : token of the guest user who should be removed from the workbox.
   */
  fun removeWorkboxGuest(workboxToken: String, guestToken: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * <p>Sends a request to update the invite of a workbox guest. </p>
   *
   * @param workboxToken : token that identifies the workbox.
   * @param guestToken   : token of the guest user.
   * @param action       : action to perform on the invite.
   */
  fun resendWorkboxGuestInvite(workboxToken: String, guestToken: String, action: String): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * <p>Invites a guest to a given workbox.</p>
   *
   * @param workboxToken : token that identifies the workbox.
   * @param guestInfo    : details of the invitee.
   */
  fun inviteWorkboxGuest(workboxToken: String, guestInfo: WorkboxGuestInviteInfo): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Sends an update procedure state request for a workbox.
   * @param request Procedure state update request.
   */
  fun updateProcedureState(request: UpdateProcedureStateRequest): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Updates the custom fields of a given workbox.
   *
   * @param workboxToken : token that identifies the workbox.
   * @param fields       : the custom fields to update.
   */
  fun updateCustomFields(workboxToken: String, fields: List<Map<String, Any?>>): Promise<out Map<String, Any?>, Throwable, out Void?>

  /**
   * Creates a session for a given workbox.
   *
   * @param workboxToken : token that identifies the workbox.
   */
  fun workboxCreateSession(workboxToken: String): Promise<out GaldrSession, Throwable, out Void?>
}
