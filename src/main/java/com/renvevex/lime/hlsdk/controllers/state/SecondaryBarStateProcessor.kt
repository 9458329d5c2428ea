package com.renvevex.lime.hlsdk.controllers.state

import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.controllers.InCallMenuDialogType
import com.renvevex.lime.hlsdk.controllers.MenuSelectedOption
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import com.renvevex.lime.hlsdk.views.TelestrationColor
import com.renvevex.lime.hlsdk.views.TelestrationTool

/**
 * Processor for [SecondaryActionBarUiState].
 */
class SecondaryBarStateProcessor {

    /**
     * Contains data required to configure each button on the secondary action bar.
     *
     * @param isShown Flag indicating whether to show (true) or hide (false) the button
     * @param isOn Flag indicating whether to set the button in an on (true) or off (false) state
     * @param isExpandedMenuOpen Flag indicating whether to show an associated expanded menu off the button
     */
    data class BarButtonUiState(
        val isShown: Boolean,
        val isOn: Boolean,
        val isExpandedMenuOpen: Boolean
    )

    /**
     * Contains data required to configure the secondary action bar.
     *
     * @param chatButtonUiState UI data for the chat button.
     * @param eraseButtonUiState UI data for the erase button.
     * @param undoButtonUiState UI data for the undo stroke button.
     * @param annotationButtonUiState UI data for the annotation button.
     * @param qKOButtonUiState UI data for the QKO button.
     * @param editQKOButtonUiState UI data for the edit QKO button.
     * @param annotationTool Determines what shape should display for the annotation tool on the button
     * @param annotationColor Determines the line color of the annotation tool
     */
    data class SecondaryActionBarUiState(
        val chatButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true,
            isOn = true,
            isExpandedMenuOpen = true
        ),
        val eraseButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true,
            isOn = true,
            isExpandedMenuOpen = true
        ),
        val undoButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true,
            isOn = true,
            isExpandedMenuOpen = true
        ),
        val annotationButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true,
            isOn = false,
            isExpandedMenuOpen = true
        ),
        val qKOButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true,
            isOn = false,
            isExpandedMenuOpen = true
        ),
        val editQKOButtonUiState: BarButtonUiState = BarButtonUiState(
            isShown = true,
            isOn = false,
            isExpandedMenuOpen = true
        ),
        val annotationTool: TelestrationTool? = TelestrationTool.PEN,
        val annotationColor: TelestrationColor? = TelestrationColor.RED
    )

    /**
     * Named companion, so these functions are called on SecondaryBarStateProcessor directly
     * without creating an instance.
     */
    companion object Factory {

        /**
         * Constructs a [SecondaryActionBarUiState] that represents all buttons as shown, on and with their
         * expanded menus open, and defaults the [SecondaryActionBarUiState.annotationTool] to [TelestrationTool.PEN]
         * and the [SecondaryActionBarUiState.annotationColor] to [TelestrationColor.RED].
         */
        fun blankState(): SecondaryActionBarUiState {
            // These values differ from the constructor defaults, which leave the annotation, QKO
            // and edit QKO buttons off. So blankState() is not the same as
            // SecondaryActionBarUiState(), and changing one does not change the other.
            return SecondaryActionBarUiState(
                BarButtonUiState(true,true,true),
                BarButtonUiState(true,true,true),
                BarButtonUiState(true,true,true),
                BarButtonUiState(true,true,true),
                BarButtonUiState(true,true,true),
                BarButtonUiState(true,true,true),
                TelestrationTool.PEN,
                TelestrationColor.RED
            )
        }

        /**
         * Constructs a [SecondaryActionBarUiState] based on the current call state of the caller.
         */
        fun processState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant,
            telestrationTool: TelestrationTool?,
            telestrationColor: TelestrationColor,
            openMenuType: InCallMenuDialogType?,
            isQKOEnabled: Boolean,
            hasLocalQKO: Boolean,
            optionSelected: MenuSelectedOption,
            isTelestrationEnabled: Boolean
        ): SecondaryActionBarUiState {

            // annotationTool may be null and is passed through unchanged, while annotationColor is
            // always non-null here.
            return SecondaryActionBarUiState(
                chatButtonUiState = getChatButtonUiState(gssSessionState,  openMenuType),
                eraseButtonUiState = getEraseButtonUiState(gssSessionState, localParticipant),
                undoButtonUiState = getUndoButtonUiState(gssSessionState, localParticipant),
                annotationButtonUiState = getAnnotationButtonUiState(
                    gssSessionState,
                    openMenuType,
                    optionSelected,
                    isTelestrationEnabled
                ),
                qKOButtonUiState = getQKOButtonUiState(
                    gssSessionState,
                    isQKOEnabled
                ),
                editQKOButtonUiState = getEditQKOButtonUiState(
                    hasLocalQKO,
                    optionSelected
                ),
                annotationTool = telestrationTool,
                annotationColor = telestrationColor
            )
        }

        /**
         * Constructs the state for the chat button.
         */
        private fun getChatButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
        ): BarButtonUiState {
            // The chat button is never reported as on. Only its expanded menu tracks whether the
            // open dialog is CHAT, and a null openMenuType leaves it closed.
            return BarButtonUiState(
                isShown = gssSessionState.messagingEnabled,
                isOn = false,
                isExpandedMenuOpen = openMenuType == InCallMenuDialogType.CHAT
            )
        }

        /**
         * Determines whether to show the erase tool on the secondary bar.
         */
        private fun getEraseButtonUiState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): BarButtonUiState {
            // Erase covers both regular telestrations and QKO stickers, so it stays visible while
            // only a sticker exists. Both checks are false for a FACE_TO_FACE role, so the button
            // is never shown for that role.
            return BarButtonUiState(
                isShown = isShowingAnnotations(gssSessionState, localParticipant) || isShowingQuickKnowledgeSticker(gssSessionState, localParticipant),
                isOn = false,
                isExpandedMenuOpen = false
            )
        }

        /**
         * Determines whether to show the undo annotation tool on the secondary bar.
         */
        private fun getUndoButtonUiState(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): BarButtonUiState {
            // Undo depends only on regular telestrations, unlike erase, so a call with only a QKO
            // sticker hides undo but shows erase.
            return BarButtonUiState(
                isShown = isShowingAnnotations(gssSessionState, localParticipant),
                isOn = false,
                isExpandedMenuOpen = false
            )
        }

        /**
         * Determines whether to show the annotation tool and sets the UI state of the annotation tool.
         */
        private fun getAnnotationButtonUiState(
            gssSessionState: GssSessionState,
            openMenuType: InCallMenuDialogType?,
            optionSelected: MenuSelectedOption,
            isTelestrationEnabled: Boolean
        ): BarButtonUiState {
            // Only SCREEN_SHARING and NONE hide the button. Any other task field type, including
            // one added to the enum later, shows it through the else branch.
            val isShown = when (gssSessionState.taskFieldType) {
                TaskFieldType.SCREEN_SHARING -> false
                TaskFieldType.NONE -> false
                else -> true
            }

            return BarButtonUiState(
                isShown = isShown,
                isOn = isToolSelected(optionSelected, MenuSelectedOption.TELESTRATION_TOOL) && isTelestrationEnabled,
                isExpandedMenuOpen = openMenuType == InCallMenuDialogType.ANNOTATION
            )
        }

        /**
         * Determines whether to show the create QKO tool and sets the UI state of the QKO tool.
         */
        private fun getQKOButtonUiState(
            gssSessionState: GssSessionState,
            isQKOEnabled: Boolean
        ): BarButtonUiState {
            // Hidden only during screen sharing. Unlike the annotation button, it stays visible
            // when the task field type is NONE.
            return BarButtonUiState(
                isShown = isQKOEnabled && gssSessionState.taskFieldType != TaskFieldType.SCREEN_SHARING,
                isOn = false,
                isExpandedMenuOpen = false
            )
        }

        /**
         * Determines whether to show the edit QKO tool and sets the UI state of the edit QKO tool.
         */
        private fun getEditQKOButtonUiState(
            hasLocalQKO: Boolean,
            optionSelected: MenuSelectedOption
        ): BarButtonUiState {
            // Visibility depends only on hasLocalQKO, not on the task field type, so this button
            // can show during screen sharing while the create QKO button is hidden.
            return BarButtonUiState(
                isShown = hasLocalQKO,
                isOn = isToolSelected(optionSelected, MenuSelectedOption.EDIT_QKO),
                isExpandedMenuOpen = false
            )
        }

        /**
         * Determines whether the current caller is showing annotated telestrations.
         */
        private fun isShowingAnnotations(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): Boolean {
            val isFaceToFace = getRoleType(gssSessionState, localParticipant) == RoleType.FACE_TO_FACE

            // The face-to-face check comes first, so the shared TelestrationManager instance is
            // not queried for that role. Otherwise the result reflects the manager's content at
            // call time, not anything in the parameters.
            return !isFaceToFace && TelestrationManager.getInstance().has2dOrArTelestration()
        }

        /**
         * Determines whether the current caller is showing Quick Knowledge Sticker telestrations.
         */
        private fun isShowingQuickKnowledgeSticker(
            gssSessionState: GssSessionState,
            localParticipant: StateParticipant
        ): Boolean {
            val isFaceToFace = getRoleType(gssSessionState, localParticipant) == RoleType.FACE_TO_FACE

            // Reads the QKO model on the shared TelestrationManager, so calling processState twice
            // with the same arguments can give different results if stickers were added or removed
            // in between.
            return !isFaceToFace && TelestrationManager
                .getInstance()
                .telestrationModelQKO
                .hasTelestration()
        }

        /**
         * Retrieves the current caller's role in the task.
         */
        private fun getRoleType(gssSessionState: GssSessionState, localParticipant: StateParticipant): RoleType {
            val localParticipantId = localParticipant.participantId
            // The role is resolved from the session state by participant id, so the result follows
            // whatever role the session currently assigns to that id.
            return gssSessionState.getLocalRoleType(localParticipantId)
        }

        /**
         * Returns true if the currentButton is the optionSelected.
         */
        private fun isToolSelected(optionSelected: MenuSelectedOption, currentButton: MenuSelectedOption): Boolean {
            // Exact equality, so at most one of the annotation and edit QKO buttons can be on at a
            // time.
            return optionSelected == currentButton
        }
    }
}
