/*
 * Defines a GSS session state from two sides. Properties expose roles, participants, telestration,
 * photo, feature and document-sharing values. The build methods turn a local change into a
 * GssStateCommand. applyGssStateCommand takes an incoming MetaDataStateCommand and reports the
 * resulting changes to the given listeners. GssSessionStateBase implements the parts that do not
 * vary by version. Builders with nullable results may return no command, as the base does for coop
 * roles.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.util.SparseArray
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.gss.models.ZoomingCapable

interface GssSessionState {

    val receiverId: String?
    val helperId: String
    val observerId: String
    /**
     * Schema version of this state. The base upgrade-message check compares it with a
     * participant's highest supported schema.
     */
    val version: Int
    /**
     * In the base implementation, shareMode, photoLocks, frozen and photoTransformationMatrix are
     * read from the current role on every access, so they follow role changes.
     */
    val shareMode: ShareMode?
    val taskFieldType: TaskFieldType
    /**
     * Mutable so that the whole map can be swapped. The base keys entries by participantId and
     * re-adds fake participants after each swap.
     */
    var stateParticipants: Map<String, StateParticipant>
    /**
     * The base replaces this object outright when a SYSTEM UPDATE telestration command arrives, so
     * a reference held across that update points to the old instance.
     */
    val telestration: Telestration
    val screenSharing: ScreenSharing
    val zoomingValue: Float
    val frozen: Boolean
    val flashlightOn: Boolean
    val penOnly: Boolean
    val telestrationOnFieldEnabled: Boolean
    val liveCaptionsEnabled: Boolean
    val callLanguage: String
    val panZoomOnPhotoEnabled: Boolean
    val threePartyCallEnabled: Boolean
    val giveHelpOnPhotoEnabled: Boolean
    /**
     * The base implementation fixes this at 3.
     */
    val maxParticipantAllowed : Int
    val inPhotoMode: Boolean
    val photoMode: PhotoMode
    val photoLocks: Map<String, PhotoLockType?>?
    val photoTransformationMatrix: FloatArray?
    val photoLockRequired: Boolean
    val callCenterModeEnabled: Boolean
    val usePhotoState: Int
    var usePhotoResourceId: String
    var usePhotoInitiator: String?
    var lastSharedVideo: LastSharedVideo
    val sessionTelestrationMode: SessionTelestrationMode
    var sessionArTrackingStatus: SessionArTrackingStatus?
    val callQuality: HLCallQuality
    /**
     * In the base, a non-empty disabledFeatures list is required before either upgrade-message
     * check can return true.
     */
    val disabledFeatures: List<Feature>
    val features: List<Feature>
    val recordingEnabled: Boolean
    val messagingEnabled: Boolean
    val screenSharingEnabled: Boolean
    val docSharingEnabled: Boolean
    /**
     * The base implementation reports document sharing as off, with null ids and pages and -1 for
     * both page counts.
     */
    val docSharingUuid: String?
    val docSharingMode: DocSharingMode
    val docSharingPresenterParticipantId: String?
    val docSharingCurrentPage: Int
    val docSharingTotalPages: Int
    val docSharingPages: SparseArray<String>?
    val docSharingParticipantPageShowing: Map<String, Int>?

    fun getLocalRoleType(participantId: String): RoleType

    fun isParticipantCameraOn(participantId: String): Boolean

    /**
     * In the base, this is true only when the first other participant supports a higher schema
     * than the given one.
     */
    fun shouldShowCurrentUserNeedsUpgradeMessage(participantId: String): Boolean

    fun shouldShowOtherUserNeedsUpgradeMessage(participantId: String): Boolean

    //
    //  GssStateCommand builders
    //

    fun buildUpdateRoleCommand(role: RoleType, localId: String, mode: String): GssStateCommand

    /**
     * The base stores the participant under its participantId, replacing any earlier entry with
     * the same id.
     */
    fun addStateParticipant(stateParticipant: StateParticipant)

    fun buildUpdateViewWindowCommand(participantId: String, width: Float, height: Float): GssStateCommand?
    fun buildUpdateZoomCapableCommand(participantId: String, zoomingCapable: ZoomingCapable): GssStateCommand?

    fun buildUpdateCallQualityCommand(participantId: String, callQuality: Int): GssStateCommand?
    fun buildUpdateCallProfileCommand(participantId: String, callProfile: Int): GssStateCommand?
    fun buildUpdateVideoEffectCommand(participantId: String, videoEffect: Int): GssStateCommand?
    fun buildUpdateVideoEstablishedTimeCommand(participantId: String, videoEstablishedTime: Int): GssStateCommand?
    fun buildUpdateCameraTypeCommand(participantId: String, cameraType: String): GssStateCommand?
    fun buildUpdateOpenTokStreamIdCommand(participantId: String, streamId: String): GssStateCommand?
    fun buildUpdateCameraStatusCommand(participantId: String, cameraOn: Boolean): GssStateCommand?
    fun buildUpdateResourceStateCommand(resourceId: String, resourceState: Int): GssStateCommand?
    fun buildUpdateMicOnCommand(participantId: String, micOn: Boolean): GssStateCommand?
    fun buildUpdateZoomingValueCommand(zoomingValue: Float): GssStateCommand?
    fun buildUpdateFlashlightOnCommand(participantId: String, flashlightOn: Boolean): GssStateCommand?
    fun buildUpdateCaptionsEnabledCommand(participantId: String, captionsEnabled: Boolean): GssStateCommand?
    fun buildUpdateFlashlightAvailableCommand(participantId: String, flashlightAvailable: Boolean): GssStateCommand?
    fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand?
    fun buildClearAllTelestrationCommand(): GssStateCommand
    fun buildUpdateFreezeCommand(frozen: Boolean): GssStateCommand?
    fun buildUpdatePhotoModeCommand(mode: PhotoMode): GssStateCommand?
    fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand?
    fun buildUpdatePhotoTransformMatrixCommand(matrix: FloatArray): GssStateCommand?
    fun buildUpdatePhotoArMetaDataCommand(metaData: PhotoArMetaData): GssStateCommand?
    fun buildUpdateCoopRolesCommand(helperId: String, receiverId: String): GssStateCommand?
    fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand?
    fun buildUpdateSessionArTrackingStatusCommand(status: SessionArTrackingStatus): GssStateCommand?
    fun buildUpdateMirrorXCommand(participantId: String, isMirrorX: Boolean): GssStateCommand?
    fun buildUpdateMirrorYCommand(participantId: String, isMirrorY: Boolean): GssStateCommand?
    fun buildUpdateArCapableCommand(participantId: String, isArCapable: Boolean): GssStateCommand?

    //
    //  GssStateCommand processing
    //
    fun applyGssStateCommand(listeners: GssStateChangedListeners, command: MetaDataStateCommand): Int
}
