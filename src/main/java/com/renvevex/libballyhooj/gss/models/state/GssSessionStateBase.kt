/*
 * Supplies the version-independent part of a GSS session state. It holds fixed defaults, photo and
 * share values read from the role, the participant map with any fake entries, the upgrade-message
 * checks, and the handler that applies telestration commands to the Telestration model.
 * handleTelestrationStateChange reads the element type, element id and field from the split
 * command path. It then changes telestration through the private new* builders or the model's get
 * and remove methods, and notifies the listener. The handler is protected, so it is reached
 * through subclasses, which also override buildUpdateCoopRolesCommand and handleRoleUpdate.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.graphics.PointF
import android.text.TextUtils
import android.util.SparseArray

import com.renvevex.libballyhooj.gss.models.ARArrow
import com.renvevex.libballyhooj.gss.models.ARCurve
import com.renvevex.libballyhooj.gss.models.ARPushPin
import com.renvevex.libballyhooj.gss.models.Arrow
import com.renvevex.libballyhooj.gss.models.Curve
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.OverlayImage
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.Pointer
import com.renvevex.libballyhooj.gss.models.PushPin
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.utils.Utils

import java.util.Arrays

import timber.log.Timber

/**
 * Participant cap that the base reports through maxParticipantAllowed; a subclass can override
 * that property to change it.
 */
private const val DEFAULT_MAX_PARTICIPANTS: Int = 3

/**
 * Base class for various versions of a GSS state. Many functions remain solid in time,
 * so for those a base class implementation is provided. Variable features are overridden
 * in the GssSessionState implementations.
 */
abstract class GssSessionStateBase(
        override val version: Int,
        stateParticipants: Map<String, StateParticipant>,
        protected var role: Role,
        override var telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
) : GssSessionState {

    /**
     * Fixed base defaults: flashlight off, no screen or video share, zoom 1.0f and an empty call
     * language. Each one is an override member, so each stays open for subclasses to replace.
     */
    override val flashlightOn = false

    override val maxParticipantAllowed = DEFAULT_MAX_PARTICIPANTS
    /**
     * Unlike the neighbouring defaults, this is a var and can be reassigned after construction.
     */
    override var taskFieldType = TaskFieldType.NONE

    override val screenSharing = ScreenSharing(false, null)

    override var lastSharedVideo = LastSharedVideo(null, null)

    override val zoomingValue = 1.0f

    override val callLanguage = ""

    /**
     * Backing store for stateParticipants. The constructor map is used as is, not copied, so the
     * caller and this state share the same entries. Writes through addStateParticipant or the init
     * block need a map that actually supports put.
     */
    protected var stateParticipantsHolder = stateParticipants as MutableMap<String, StateParticipant>

    // The fake participants are always part of the participant map
    init {
        // Property initializers and init blocks run in declaration order, so the holder already
        // exists here. While USE_FAKE_DATA is false, this loop adds nothing.
        for (participant in FakeParticipantsProvider.getFakeParticipants()) {
            stateParticipantsHolder[participant.participantId] = participant
        }
    }

    override var stateParticipants: Map<String, StateParticipant>
        get() = stateParticipantsHolder
        set(value) {
            // The given map replaces the backing map instead of being merged into it. Fake
            // participants are re-added afterwards so that they survive the swap.
            this.stateParticipantsHolder = value as MutableMap<String, StateParticipant>
            for (participant in FakeParticipantsProvider.getFakeParticipants()) {
                addStateParticipant(participant)
            }
        }

    /**
     * Parsed once at construction from the GSS feature names. features returns this same list, so
     * later changes to the holder show through. disabledFeatures below works the same way.
     */
    protected val featuresHolder: MutableList<Feature> = Feature.fromGssNames(features)
    override val features: List<Feature>
        get() = featuresHolder

    protected val disabledFeaturesHolder: MutableList<Feature> = Feature.fromGssNames(disabledFeatures)
    override val disabledFeatures: List<Feature>
        get() = disabledFeaturesHolder

    /**
     * Document sharing is off in the base: the mode is off, the ids and pages are null, and both
     * page counts are -1. Subclasses can override these getters.
     */
    override val docSharingMode: DocSharingMode
        get() = DocSharingMode.DOC_SHARING_OFF

    override val docSharingPages: SparseArray<String>?
        get() = null

    override val docSharingParticipantPageShowing: Map<String, Int>?
        get() = null

    override val docSharingPresenterParticipantId: String?
        get() = null

    override val docSharingTotalPages: Int
        get() = -1

    override val docSharingCurrentPage: Int
        get() = -1

    override val docSharingUuid: String?
        get() = null

    override val photoLockRequired: Boolean
        get() = false

    /**
     * Each read goes to the current role. Because role is a protected var, assigning a new role
     * changes photoLocks, shareMode, frozen and photoTransformationMatrix together.
     */
    override val photoLocks: Map<String, PhotoLockType?>?
        get() = role.photoLocks

    override val shareMode: ShareMode?
        get() = role.shareMode

    override val frozen: Boolean
        get() = role.frozen

    override val photoTransformationMatrix: FloatArray?
        get() = role.photoTransformationMatrix

    /**
     * The parameters are an empty list, because CLEAR_ALL needs no data beyond the path and the
     * operation.
     */
    override fun buildClearAllTelestrationCommand(): GssStateCommand {
        return GssStateCommand("telestration", StateOperation.CLEAR_ALL, ArrayList<String>())
    }

    /**
     * Writes straight into the backing map, so the entry is visible through stateParticipants
     * immediately.
     */
    override fun addStateParticipant(stateParticipant: StateParticipant) {
        stateParticipantsHolder[stateParticipant.participantId] = stateParticipant
    }

    /**
     * Returns false when there are fewer than two participants or no disabled features. Otherwise
     * it compares this participant's highest supported schema with that of the first other
     * participant in map iteration order. A missing participant or an empty schema list counts as
     * 0. Example: mine [1, 2] gives 2 and the other's [2, 3] gives 3; since 3 > 2, the result is
     * true. With three or more participants, only the first other one is checked.
     */
    override fun shouldShowCurrentUserNeedsUpgradeMessage(participantId: String): Boolean {

        if (stateParticipants.size < 2 || disabledFeatures.isEmpty()) {
            return false
        }

        val myParticipant = stateParticipants[participantId]
        val myMaxSupportedSchema = myParticipant?.supportedSchemas?.maxOrNull() ?: 0
        // First participant other than the given one
        val participantDeviceToUpgrade = stateParticipants.values.firstOrNull { it.participantId != participantId }
        val otherSupportedMax = participantDeviceToUpgrade?.supportedSchemas?.maxOrNull() ?: 0

        return otherSupportedMax > myMaxSupportedSchema
    }

    /**
     * Uses the same two guards as the method above. Returns true only when the target participant
     * is present and its highest supported schema is above this state's version. Example: version
     * 2 with target schemas [1, 3] gives 3 > 2, so true. An absent participant or an empty list
     * yields null, so false.
     */
    override fun shouldShowOtherUserNeedsUpgradeMessage(participantId: String): Boolean {

        if (stateParticipants.size < 2 || disabledFeatures.isEmpty()) {
            return false
        }

        val supportedSchemeOfTargetParticipant = stateParticipants[participantId]
        val maxSupportedSchema = supportedSchemeOfTargetParticipant?.supportedSchemas?.maxOrNull()
        return maxSupportedSchema != null && maxSupportedSchema > version
    }

    override fun buildUpdateCoopRolesCommand(helperId: String, receiverId: String): GssStateCommand? {
        // Do nothing, subclass need to override
        return null
    }

    /**
     * Walks every key and keeps the last one that differs from localId. With more than one remote
     * participant, the result therefore depends on map iteration order. Returns an empty string
     * when no other key exists.
     */
    protected fun getRemoteParticipantId(localId: String): String {
        var remoteId = ""
        for ((key) in stateParticipants.entries) {
            if (key != localId) {
                remoteId = key
            }
        }
        return remoteId
    }

    protected open fun handleRoleUpdate(listeners: GssStateChangedListeners) {
        // Nothing to do in the base state
    }

    /**
     * Each of these builders copies already-parsed fields into a fresh model object and adds it to
     * the current telestration. None of them checks for an existing element with the same id.
     */
    private fun newArrow(ownerToUse: String, telestrationIdToUse: String, startPoint: PointF, endPoint: PointF,
                         zIndexToUse: Int, colorToUse: String?) {
        val arrow = Arrow()
        arrow.setId(telestrationIdToUse)
        arrow.setOwner(ownerToUse)
        arrow.zIndex = zIndexToUse
        arrow.color = colorToUse
        arrow.start = startPoint
        arrow.end = endPoint

        this.telestration.addArrow(arrow)
    }

    private fun newCurve(ownerToUse: String, telestrationIdToUse: String, pointarray: List<PointF>, zIndexToUse: Int, colorToUse: String?) {
        val curve = Curve()
        curve.setId(telestrationIdToUse)
        curve.setOwner(ownerToUse)
        curve.color = colorToUse
        curve.zIndex = zIndexToUse
        curve.points = pointarray

        this.telestration.addCurve(curve)
    }

    private fun newPointer(ownerToUse: String, telestrationIdToUse: String, startingPoint: PointF, colorToUse: String?) {
        val pointer = Pointer()
        // Pointers carry no z-index, unlike the other 2D elements.
        pointer.setLocation(startingPoint)
        pointer.setId(telestrationIdToUse)
        pointer.setOwner(ownerToUse)
        pointer.setColor(colorToUse)

        this.telestration.addPointer(pointer)
    }

    private fun newPushPin(ownerToUse: String, telestrationIdToUse: String, posToUse: PointF, zIndexToUse: Int, colorToUse: String?) {
        val pushPin = PushPin()
        pushPin.setId(telestrationIdToUse)
        pushPin.setOwner(ownerToUse)
        pushPin.zIndex = zIndexToUse
        pushPin.color = colorToUse
        pushPin.position = posToUse

        this.telestration.addPushPin(pushPin)
    }

    private fun newOverlayImage(ownerToUse: String, qkoId: String, resourceUri: String,
                                mimeType: String, zIndex: Int, pose: FloatArray) {
        // OverlayImage receives zIndex, uri, pose and mime type through its constructor; only the
        // id and owner are set afterwards.
        val overlayImage = OverlayImage(zIndex, resourceUri, pose, mimeType)
        overlayImage.setId(qkoId)
        overlayImage.setOwner(ownerToUse)
        this.telestration.addOverlayImage(overlayImage)
    }

    /**
     * The AR curve keeps its points as the raw array; only the correction matrix is converted to
     * floats.
     */
    private fun newARCurve(owner: String, arCurveId: String, points: Array<Any>,
                           color: String?, correctionMatrix: Array<Any>) {
        val arCurve = ARCurve()
        arCurve.setId(arCurveId)
        arCurve.setOwner(owner)
        arCurve.setColor(color)
        arCurve.setPoints(points)
        arCurve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(correctionMatrix))
        this.telestration.addARCurve(arCurve)
    }

    private fun newARArrow(owner: String, arArrowId: String, color: String?, surfaceVertices: Array<Any>, correctionMatrix: Array<Any>) {
        val arArrow = ARArrow()
        arArrow.setId(arArrowId)
        arArrow.setOwner(owner)
        arArrow.setColor(color)
        // Vertices go through GssSessionStateDeserializer, the same routine the ar_arrows UPDATE
        // branch uses.
        arArrow.setVertices(GssSessionStateDeserializer.deserializeVertices(surfaceVertices))
        arArrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(correctionMatrix))
        this.telestration.addARArrow(arArrow)
    }

    private fun newARPushPin(owner: String, arPushPinId: String, zIndex: Int, color: String?, pose: Array<Any>,
                             correctionMatrix: Array<Any>) {
        val arPushPin = ARPushPin()
        arPushPin.setId(arPushPinId)
        arPushPin.setOwner(owner)
        arPushPin.setColor(color)
        arPushPin.setzIndex(zIndex)
        // Pose and correction matrix arrive as generic number arrays and are converted with
        // Utils.getFloatArrayFromObjectArray.
        arPushPin.setPose(Utils.getFloatArrayFromObjectArray(pose))
        arPushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(correctionMatrix))
        this.telestration.addARPushPin(arPushPin)
    }


    /**
     * Applies one telestration command. brokenPath[1] picks the element type and brokenPath[2] the
     * element id; with fewer than two parts, the command is treated as SYSTEM. For UPDATE, the
     * last part names the field to change. Example: a path whose parts 1 to 3 are arrows, a1 and
     * end moves the end point of arrow a1. Branches that end in return skip the closing
     * onTelestrationChanged(participantFrom, false) call; all other branches reach it.
     */
    protected fun handleTelestrationStateChange(listener: GssSessionStateChangedListener, brokenPath: Array<String>, participantFrom: String, command: GssStateCommand) {
        Timber.d("andr-1708 " + Arrays.toString(brokenPath) + " " + command + " ")
        var type = "SYSTEM"
        var id = ""
        if (brokenPath.size >= 2) {
            type = brokenPath[1]
            // For a two-part path, getOrElse yields an empty id instead of throwing.
            id = brokenPath.getOrElse(2) { "" }
        }
        when (type) {
            "SYSTEM" -> {
                when (command.stateOperation) {
                    StateOperation.CLEAR_ALL -> {
                        // CLEAR_ALL clears everything, CLEAR_TOS maps to clear2d and CLEAR_TOF to
                        // clear3d. Each one has its own listener call before the closing
                        // notification.
                        telestration.clear()
                        listener.onTelestrationCleared(participantFrom)
                    }
                    StateOperation.CLEAR_TOS -> {
                        telestration.clear2d()
                        listener.onTelestration2dCleared(participantFrom)
                    }
                    StateOperation.CLEAR_TOF -> {
                        telestration.clear3d()
                        listener.onTelestration3dCleared(participantFrom)
                    }
                    StateOperation.UPDATE -> {
                        run {
                            // Replaces the whole telestration with one deserialized from the
                            // parameter map. The listener therefore hears onTelestrationChanged
                            // with true here and again with false at the end.
                            val telestrationMap = command.parameters as Map<String, Any?>
                            telestration = GssSessionStateDeserializer.deserializeTelestration(telestrationMap)
                        }
                        listener.onTelestrationChanged(participantFrom, true)
                    }
                    else -> {
                        // Unsupported operations are only logged; the closing change notification
                        // still fires.
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "arrows" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {

                        // Only an arrow's end point and color can be updated. Other field names
                        // and unknown ids are ignored.
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "end")) {
                            val arrow = telestration.getArrow(id)
                            if (arrow != null) {
                                // The parameters are an [x, y] array of Doubles narrowed to Float;
                                // an Int element would fail the cast.
                                arrow.end = PointF(((command.parameters as Array<Any>)[0] as Double).toFloat(), ((command.parameters as Array<Any>)[1] as Double).toFloat())
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            val arrow = telestration.getArrow(id)
                            if (arrow != null) {
                                arrow.color = command.parameters.toString()
                            }
                        }
                    }
                    StateOperation.CREATE -> {
                        // CREATE parameters are a map from element id to that element's field map.
                        // Parameters that are not a HashMap are dropped without a log. The start
                        // and end pairs must hold Doubles, and zindex must be an Int.
                        if (command.parameters is HashMap<*, *>) {
                            val newArrowMap = command.parameters
                            val newArrowParametersMap = (newArrowMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            newArrow(newArrowParametersMap["owner"] as String,
                                    id,
                                    PointF(((newArrowParametersMap["start"] as Array<Any>)[0] as Double).toFloat(), ((newArrowParametersMap["start"] as Array<Any>)[1] as Double).toFloat()),
                                    PointF(((newArrowParametersMap["end"] as Array<Any>)[0] as Double).toFloat(), ((newArrowParametersMap["end"] as Array<Any>)[1] as Double).toFloat()),
                                    newArrowParametersMap["zindex"] as Int,
                                    newArrowParametersMap["color"] as String?
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeArrow(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        // Returning here skips the closing onTelestrationChanged call, so the
                        // delete is reported only through onTelestrationDeleted.
                        return
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "curves" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {

                        // Curves accept only color updates; their points change through APPEND.
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            val curve = telestration.getCurve(id)
                            if (curve != null) {
                                curve.color = command.parameters.toString()
                            }
                        }
                    }
                    StateOperation.CREATE -> {
                        if (command.parameters is HashMap<*, *>) {
                            val newCurveMap = command.parameters
                            val newCurveParametersMap = (newCurveMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            // Each entry of points is an [x, y] array of Doubles, converted in
                            // order.
                            val pointsList = newCurveParametersMap["points"] as Array<Any>
                            val pointArray = ArrayList<PointF>()
                            for (point1 in pointsList) {
                                val point = point1 as Array<Any>
                                pointArray.add(PointF((point[0] as Double).toFloat(), (point[1] as Double).toFloat()))
                            }
                            newCurve(newCurveParametersMap["owner"] as String,
                                    id,
                                    pointArray,
                                    newCurveParametersMap["zindex"] as Int,
                                    newCurveParametersMap["color"] as String?
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeCurve(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    // Adds the given [x, y] Double pairs to the end of the existing curve; an
                    // unknown id makes this a no-op.
                    StateOperation.APPEND -> {
                        val curve = telestration.getCurve(id)
                        if (curve != null) {
                            val pointsToAppend = command.parameters as Array<Any>
                            val pointArrayToAppend = ArrayList<PointF>()
                            for (point1 in pointsToAppend) {
                                val point = point1 as Array<Any>
                                pointArrayToAppend.add(PointF((point[0] as Double).toFloat(), (point[1] as Double).toFloat()))
                            }
                            curve.addPoints(pointArrayToAppend)
                        }
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "ar_push_pins" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {

                        // For AR push pins, zindex must be an Int, color is converted with
                        // toString, and pose and correction_matrix are converted from number
                        // arrays.
                        val arPushPin = telestration.getARPushPin(id)
                        if (arPushPin != null) {
                            if (TextUtils.equals(brokenPath[brokenPath.size - 1], "zindex")) {
                                arPushPin.setzIndex(command.parameters as Int)
                            } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                                arPushPin.setColor(command.parameters.toString())
                            } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "pose")) {
                                arPushPin.setPose(Utils.getFloatArrayFromObjectArray(command.parameters as Array<Any>))
                            } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "correction_matrix")) {
                                arPushPin.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(command.parameters as Array<Any>))
                            }
                        }
                    }
                    StateOperation.CREATE -> {

                        if (command.parameters is HashMap<*, *>) {
                            val newArPushPinMap = command.parameters
                            // The field map must carry owner, zindex, color, pose and
                            // correction_matrix. A missing pose or matrix fails the Array cast.
                            val newArPushPinParametersMap = (newArPushPinMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            newARPushPin(newArPushPinParametersMap["owner"] as String,
                                    id,
                                    newArPushPinParametersMap["zindex"] as Int,
                                    newArPushPinParametersMap["color"] as String?,
                                    newArPushPinParametersMap["pose"] as Array<Any>,
                                    newArPushPinParametersMap["correction_matrix"] as Array<Any>
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeARPushPin(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "ar_arrows" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {
                        // The element is looked up once, before the field name is matched, so an
                        // unknown id turns every branch into a no-op.
                        val arArrow = telestration.getARArrow(id)
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "surface_vertices")) {
                            if (arArrow != null) {
                                // A null parameter is allowed by this cast and is passed to
                                // deserializeVertices as is.
                                arArrow.setVertices(GssSessionStateDeserializer.deserializeVertices(command.parameters as Array<Any>?))
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            if (arArrow != null) {
                                arArrow.setColor(command.parameters.toString())
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "correction_matrix")) {
                            if (arArrow != null) {
                                arArrow.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(command.parameters as Array<Any>))
                            }
                        }
                    }
                    StateOperation.CREATE -> {

                        if (command.parameters is HashMap<*, *>) {
                            val newArArrowMap = command.parameters
                            val newArArrowParametersMap = (newArArrowMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            newARArrow(newArArrowParametersMap["owner"] as String,
                                    id,
                                    newArArrowParametersMap["color"] as String?,
                                    newArArrowParametersMap["surface_vertices"] as Array<Any>,
                                    newArArrowParametersMap["correction_matrix"] as Array<Any>
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeARArrow(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "ar_curves" -> {
                // Looked up before the operation switch, so UPDATE and APPEND share this value;
                // CREATE and DELETE do not use it.
                val arCurve = telestration.getARCurve(id)
                when (command.stateOperation) {
                    StateOperation.UPDATE -> if (arCurve != null) {
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            arCurve.setColor(command.parameters.toString())
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "world_points")) {
                            // world_points replaces the points with the raw array, with no
                            // conversion.
                            arCurve.setPoints(command.parameters as Array<Any>)
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "correction_matrix")) {
                            arCurve.setCorrectionMatrix(Utils.getFloatArrayFromObjectArray(command.parameters as Array<Any>))
                        }
                    }
                    StateOperation.CREATE -> {

                        if (command.parameters is HashMap<*, *>) {
                            val newArCurveMap = command.parameters
                            val newArCurveMapParametersMap = (newArCurveMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>

                            newARCurve(newArCurveMapParametersMap["owner"] as String,
                                    id,
                                    newArCurveMapParametersMap["world_points"] as Array<Any>,
                                    newArCurveMapParametersMap["color"] as String?,
                                    newArCurveMapParametersMap["correction_matrix"] as Array<Any>
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeARCurve(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    StateOperation.APPEND -> {
                        if (arCurve != null) {
                            val pointsToAppend = command.parameters
                            // Appends the raw elements; unlike 2D curves, nothing is converted to
                            // PointF here.
                            arCurve.addPoints(pointsToAppend as Array<Any?>)
                        }
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "push_pins" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {

                        // Push pins accept position, color and zindex updates. The position is an
                        // [x, y] pair of Doubles, and zindex must be an Int.
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "position")) {
                            val pushPin = telestration.getPushPin(id)
                            if (pushPin != null) {
                                pushPin.position = PointF(((command.parameters as Array<Any>)[0] as Double).toFloat(), ((command.parameters as Array<Any>)[1] as Double).toFloat())
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                            val pushPin = telestration.getPushPin(id)
                            if (pushPin != null) {
                                pushPin.color = command.parameters.toString()
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "zindex")) {
                            val pushPin = telestration.getPushPin(id)
                            if (pushPin != null) {
                                pushPin.zIndex = command.parameters as Int
                            }
                        }
                    }
                    StateOperation.CREATE -> {
                        if (command.parameters is HashMap<*, *>) {
                            val newPushPinMap = command.parameters
                            val newPushPinParametersMap = (newPushPinMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            newPushPin(newPushPinParametersMap["owner"] as String,
                                    id,
                                    PointF(((newPushPinParametersMap["position"] as Array<Any>)[0] as Double).toFloat(), ((newPushPinParametersMap["position"] as Array<Any>)[1] as Double).toFloat()),
                                    newPushPinParametersMap["zindex"] as Int,
                                    newPushPinParametersMap["color"] as String?
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removePushPin(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "overlay_images" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {

                        // Overlay image updates cover pose, resource_uri, mime_type and zindex.
                        // The image is fetched once, and each branch checks it for null.
                        val overlayImgToUpdate = telestration.getOverlayImage(id)
                        if (TextUtils.equals(brokenPath[brokenPath.size - 1], "pose")) {
                            if (overlayImgToUpdate != null) {
                                val pose = Utils.getFloatArrayFromObjectArray(command.parameters as Array<Any>)
                                overlayImgToUpdate.pose = pose
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "resource_uri")) {
                            if (overlayImgToUpdate != null) {
                                overlayImgToUpdate.resourceUri = command.parameters.toString()
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "mime_type")) {
                            if (overlayImgToUpdate != null) {
                                overlayImgToUpdate.mimeType = command.parameters.toString()
                            }
                        } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "zindex")) {
                            if (overlayImgToUpdate != null) {
                                overlayImgToUpdate.zIndex = command.parameters as Int
                            }
                        }
                    }
                    StateOperation.CREATE -> {

                        if (command.parameters is HashMap<*, *>) {
                            val newOverlayImgMap = command.parameters
                            val newOverlayImgParametersMap = (newOverlayImgMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            // The converted pose is asserted non-null with !!, so a pose that
                            // cannot be converted throws here and no image is added.
                            newOverlayImage(newOverlayImgParametersMap["owner"] as String,
                                    id,
                                    newOverlayImgParametersMap["resource_uri"] as String,
                                    newOverlayImgParametersMap["mime_type"] as String,
                                    newOverlayImgParametersMap["zindex"] as Int,
                                    /*setPose*/Utils.getFloatArrayFromObjectArray(newOverlayImgParametersMap["pose"] as Array<Any>)!!
                            )
                            // Overlay creation is the only CREATE that notifies the listener
                            // directly, ahead of the closing onTelestrationChanged call.
                            listener.onQkoCreated(participantFrom, id)
                        }
                    }
                    StateOperation.DELETE -> {
                        telestration.removeOverlayImage(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                        return
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
            "pointers" -> {
                when (command.stateOperation) {
                    StateOperation.UPDATE -> {

                        // Location must be an array of two Doubles, and color must be a String. A
                        // non-String color fails this cast, unlike the other types, which call
                        // toString.
                        val pointerToUpdate = telestration.getPointer(id)
                        if (pointerToUpdate != null) {
                            if (TextUtils.equals(brokenPath[brokenPath.size - 1], "location")) {
                                val commandParametersMap = command.parameters
                                pointerToUpdate.setLocation(PointF(((commandParametersMap as Array<Any>)[0] as Double).toFloat(),
                                        (commandParametersMap[1] as Double).toFloat()))
                            } else if (TextUtils.equals(brokenPath[brokenPath.size - 1], "color")) {
                                pointerToUpdate.setColor(command.parameters as String)
                            }
                        }
                    }
                    StateOperation.CREATE -> {
                        if (command.parameters is HashMap<*, *>) {
                            val newPointerMap = command.parameters
                            val newPointerParametersMap = (newPointerMap as HashMap<Any, Any>)[id] as HashMap<Any, Any>
                            // CREATE parses the location through toString, so both Int and Double
                            // coordinates work here, while UPDATE requires Doubles.
                            newPointer(newPointerParametersMap["owner"] as String,
                                    id,
                                    PointF((newPointerParametersMap["location"] as Array<Any>)[0].toString().toFloat(), (newPointerParametersMap["location"] as Array<Any>)[1].toString().toFloat()),
                                    newPointerParametersMap["color"] as String?
                            )
                        }
                    }
                    StateOperation.DELETE -> {
                        // There is no return here, so a pointer delete is also reported through
                        // the closing onTelestrationChanged call.
                        telestration.removePointer(id)
                        listener.onTelestrationDeleted(participantFrom, id)
                    }
                    else -> {
                        Timber.w("Unsupported state operation " + command.stateOperation + " for type " + type)
                    }
                }
            }
        }
        // Reached by every branch that does not return, including unknown types and unsupported
        // operations. It always passes false, while the SYSTEM UPDATE branch has already sent true
        // once.
        listener.onTelestrationChanged(participantFrom, false)
    }
}
