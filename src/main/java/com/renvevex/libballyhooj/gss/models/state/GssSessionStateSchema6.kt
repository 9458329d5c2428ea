/*
 * Adds document-sharing state to the session state at schema 6. Incoming commands go first through
 * the inherited handling, and only when that returns a negative result and the path starts with
 * "doc_sharing" does handleDocSharingStateChange update the held DocSharing and notify the session
 * listener. The docSharing field is the only store, and the getters read it with defaults (OFF
 * mode, -1 for page numbers, null otherwise) so they work before any document arrives.
 * photoLockRequired turns true while the DOC_SHARING feature is listed and a mode other than OFF
 * is active.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.util.SparseArray
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import timber.log.Timber

open class GssSessionStateSchema6 : GssSessionStateSchema5 {

    /**
     * Stays null until a document is passed in or a whole "doc_sharing" command arrives; sub-path
     * updates before that change nothing, but their listeners are still called.
     */
    private var docSharing: DocSharing? = null

    constructor(
        docSharing: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>
    ) : super(SCHEMA_VERSION, stateParticipants, role, telestration, features, disabledFeatures) {
        this.docSharing = docSharing
    }

    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures) {
        this.docSharing = docSharing
    }

    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners,
        command: MetaDataStateCommand
    ): Int {
        // A negative result means no inherited handler accepted the command.
        var res: Int = super.applyGssStateCommand(listeners, command)

        if (res < 0) {
            val path = command.command.path

            if (path.startsWith("doc_sharing")) {

                // The command counts as handled before dispatch, so a failing cast inside the
                // handler throws rather than yielding -1.
                res = 0
                handleDocSharingStateChange(
                    listeners.sessionStateChangedListener,
                    command.participantFrom, command.command
                )
            }
        }

        // Collapses any result to -1 (unhandled) or 0 (handled).
        return if (res < 0) -1 else 0
    }

    override val docSharingEnabled: Boolean
        get() = features.contains(Feature.DOC_SHARING)

    override val photoLockRequired: Boolean
        get() {
            if (features.contains(Feature.DOC_SHARING)) {
                // A missing docSharing object counts as OFF.
                if ((docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF) != DocSharingMode.DOC_SHARING_OFF) {
                    return true
                }
            }

            // Otherwise the inherited rule decides.
            return super.photoLockRequired
        }

    override val docSharingMode: DocSharingMode get() {
        return docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF
    }

    override val docSharingUuid: String? get() {
        return docSharing?.uuid
    }

    override val docSharingCurrentPage: Int get() {
        return docSharing?.currentPage ?: -1
    }

    override val docSharingTotalPages: Int get() {
        return docSharing?.totalPages ?: -1
    }

    override val docSharingPages: SparseArray<String>? get() {
        return docSharing?.pages
    }

    override val docSharingPresenterParticipantId: String? get() {
        return docSharing?.presenterParticipantId
    }

    override val docSharingParticipantPageShowing: Map<String, Int>? get() {
        return docSharing?.participantPageShowing
    }

    // ---------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------
    private fun handleDocSharingStateChange(
        listener: GssSessionStateChangedListener,
        participantFrom: String,
        command: GssStateCommand
    ) {
        val path = command.path
        // For example, "doc_sharing/pages/3" splits into ["doc_sharing", "pages", "3"], so
        // pathArray[1] selects the branch and pathArray[2] carries the page.
        val pathArray = path.split("/")

        if (pathArray.size == 1) {
            // new doc added
            val docSharing = command.parameters as HashMap<String, Any?>
            // The old mode is read before the object is replaced, so the listener can compare old
            // against new.
            val oldMode: DocSharingMode = this.docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF

            // Always deserialized with this file's version 6, even when a subclass was built with
            // a higher version.
            this.docSharing = GssSessionStateDeserializer.deserializeDocSharing(
                SCHEMA_VERSION,
                docSharing
            )

            listener.onDocSharingChanged(participantFrom, oldMode)
        } else if (pathArray[1] == "mode") {
            val mode: DocSharingMode
            val docSharingMode = command.parameters as Int
            // Wire value 1 maps to navigation and 2 to markup; any other value, including 0, turns
            // sharing off.
            when (docSharingMode) {
                1 -> mode = DocSharingMode.NAVIGATION_MODE
                2 -> mode = DocSharingMode.MARKUP_MODE
                else -> mode = DocSharingMode.DOC_SHARING_OFF
            }

            val oldMode: DocSharingMode = this.docSharing?.mode ?: DocSharingMode.DOC_SHARING_OFF
            // With no document held, nothing is stored, yet the listener below is still told, with
            // OFF as the old mode.
            docSharing?.mode = mode

            listener.onDocSharingModeChanged(participantFrom, oldMode)
        } else if (pathArray[1] == "pages") {
            // The third path segment must be a decimal page number; a missing or non-numeric
            // segment throws here.
            val page = pathArray[2].toInt()
            val pageParams = command.parameters as Map<String, Any?>
            // Parameters must be a map whose "resource_id" entry is a String.
            val pageUuid = pageParams["resource_id"] as String

            docSharing?.updatePage(page, pageUuid)

            listener.onDocSharingPageChanged(participantFrom, page)
        } else if (pathArray[1] == "showing") {
            val participantUuid = pathArray[2]
            // UPDATE records the page that participant is showing and DELETE drops the entry;
            // other operations are only logged, and the listener is called in every case.
            when (command.stateOperation) {
                StateOperation.UPDATE -> {
                    val page = command.parameters as Int
                    docSharing?.updateShowing(participantUuid, page)
                }

                StateOperation.DELETE -> docSharing?.removeShowing(participantUuid)
                else -> Timber.w(
                    "Unsupported operation " + command.stateOperation +
                            " for doc sharing"
                )
            }

            listener.onDocSharingParticipantPageShowingUpdated(participantFrom, participantUuid)
        } else if (pathArray[1] == "current_page") {
            // -1 when no document is held.
            val oldPage = docSharing?.currentPage ?: -1

            docSharing?.currentPage = command.parameters as Int

            // Sub-paths other than the ones above fall through silently, with no state change and
            // no listener call.
            listener.onDocSharingCurrentPageChanged(
                participantFrom,
                oldPage
            )
        }
    }
}

private const val SCHEMA_VERSION = 6
