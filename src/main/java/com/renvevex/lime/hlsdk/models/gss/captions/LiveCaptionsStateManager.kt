/*
 * Tracks live-caption state for one call session and exposes it as observable values. Each session
 * state update decides whether captions should be published and whether the local side should
 * receive them, and it carries the call language. The first update of a session also starts a
 * fetch of the server's supported language list. Incoming captions are merged so that each
 * participant's unfinished caption is replaced until it becomes final, and every change posts a
 * newest-first copy to callCaptions. Ending the session resets the flags, the captions and the
 * language list, so the next session fetches languages again.
 */
package com.renvevex.lime.hlsdk.models.gss.captions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.LiveCaptionsStateChangedListener
import com.renvevex.lime.hlsdk.models.gss.GssAuthTokenProvider
import com.renvevex.lime.hlsdk.models.gss.GssClientProvider
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import com.renvevex.lime.hlsdk.models.gss.GssSessionHolder
import com.renvevex.lime.hlsdk.models.gss.OnGssSessionEndedListener
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaption
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaptionsListener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

class LiveCaptionsStateManager(
        private val gssClientProvider: GssClientProvider,
        private val authTokenProvider: GssAuthTokenProvider,
        private val networkFacade: GssNetworkFacade,
        private val gssSessionHolder: GssSessionHolder
) : LiveCaptionsStateChangedListener, OnGssSessionEndedListener, LiveCaptionsListener {

    private val _shouldPublishLiveCaptions: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val shouldPublishLiveCaptions: StateFlow<Boolean> = _shouldPublishLiveCaptions.asStateFlow()

    private val _shouldSubscribeToLiveCaptions: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val shouldSubscribeToLiveCaptions: StateFlow<Boolean> = _shouldSubscribeToLiveCaptions.asStateFlow()

    /**
     * Stored oldest first. callCaptions receives a reversed copy, so observers see the newest
     * caption first.
     */
    private val captions: ArrayList<LiveCaption> = ArrayList()
    private val _callCaptions = MutableLiveData<List<LiveCaption>>(emptyList())
    val callCaptions: LiveData<List<LiveCaption>> get() = _callCaptions

    private val _callLanguage : MutableStateFlow<String> = MutableStateFlow("")
    val callLanguage : StateFlow<String> = _callLanguage.asStateFlow()

    /**
     * Holds the server-supported caption codes for the current session. An empty list means they
     * have not been fetched yet.
     */
    private val languageCodes = ArrayList<String>()

    override fun onGssSessionStateUpdated(gssSessionState: GssSessionState) {
        if (gssSessionState.liveCaptionsEnabled) {
            // The isNotEmpty check is already implied by any, which returns false on an empty map.
            // One participant with captions on is enough to publish.
            _shouldPublishLiveCaptions.value = gssSessionState.stateParticipants.let { participantsById ->
                participantsById.isNotEmpty() && participantsById.values.any { it.isCaptionsEnabled }
            }
            // Subscription follows only the local participant's own flag. If the local id is
            // absent from the state, captions count as off and the list is cleared.
            val localParticipant = gssSessionState.stateParticipants[networkFacade.localParticipant.participantId]
            _shouldSubscribeToLiveCaptions.value = localParticipant?.isCaptionsEnabled ?: false
            if (_shouldSubscribeToLiveCaptions.value == false) {
                clearCaptions()
            }
        } else {
            _shouldPublishLiveCaptions.value = false
            _shouldSubscribeToLiveCaptions.value = false
            clearCaptions()
        }
        _callLanguage.value = gssSessionState.callLanguage

        // This runs on each update while the list is empty, so the fetch repeats until a response
        // fills it. If no auth token is available, nothing is requested and the next update tries
        // again.
        if(languageCodes.isEmpty()){
            obtainPossibleCaptionLanguages()
        }
    }

    override fun onSessionEnded() {
        _shouldPublishLiveCaptions.value = false
        _shouldSubscribeToLiveCaptions.value = false
        clearCaptions()
        // Clearing the codes makes the next session's first state update fetch them again.
        languageCodes.clear()
    }

    /**
     * If the builder returns null, no command is sent.
     */
    fun updateParticipantLiveCaptions(participantId: String, enabled: Boolean) {
        gssSessionHolder.gssSessionState.buildUpdateCaptionsEnabledCommand(
            participantId = participantId,
            captionsEnabled = enabled
        )?.let(networkFacade::updateState)
    }

    /**
     * Resumes with false when there is no auth token or the request fails. Otherwise it resumes
     * with the Boolean the server returns.
     */
    suspend fun setCallSpokenLanguage(language: String) = suspendCoroutine<Boolean> { cont ->

        val authToken = authTokenProvider.getGssAuthToken() ?: return@suspendCoroutine cont.resume(false)

        gssClientProvider.getGssClient()
            .captionsSetLanguage(authToken, language)
            .addBlocks(
                { cont.resume(it as Boolean) },
                {
                    Timber.e("Error setting call language")
                    cont.resume(false)
                }
            )
    }

    override fun onCaption(participantId: String, streamId: String, captionText: String, isFinal: Boolean) {
        Timber.d("onCaption: participantId = $participantId, streamId = $streamId, captionText = $captionText, isFinal = $isFinal")

        // Captions that arrive while the local participant has captions off are dropped, not
        // stored.
        if (!shouldSubscribeToLiveCaptions.value) {
            Timber.e("Received a caption while not subscribed -> ignore it")
            return
        }

        // Looks the owner up by participant id first and falls back to the stream id. If both
        // lookups fail, the caption is only logged.
        val captionOwner = networkFacade.getParticipantFromId(participantId)
                ?: networkFacade.getParticipantByStreamId(streamId)

        if (captionOwner != null) {
            // Example: with the list [A final, B partial], a final caption from B updates B's
            // entry in place and marks it final, so B's next caption is appended as a new entry.
            val lastIndex = captions.indexOfLast {
                !it.isFinal && it.participant.participantId == captionOwner.participantId
            }

            // A non-final caption from the same participant is still in progress, so it gets replaced instead of appended
            if (lastIndex >= 0) {
                captions[lastIndex] = captions[lastIndex].copy(
                    caption = captionText,
                    isFinal = isFinal
                )
            } else {
                // Each new entry gets a fresh random id, while in-place updates made with copy
                // keep the existing id.
                captions.add(
                    LiveCaption(
                        id = UUID.randomUUID().toString(),
                        participant = captionOwner,
                        caption = captionText,
                        isFinal = isFinal
                    )
                )
            }
            onCaptionsUpdated()
        } else {
            Timber.e("Unable to find caption owner by id: $participantId")
        }
    }

    private fun clearCaptions() {
        captions.clear()
        onCaptionsUpdated()
    }

    private fun onCaptionsUpdated() {
        // postValue allows calls from any thread. reversed builds a new list, so later edits to
        // captions do not alter a list that has already been posted.
        _callCaptions.postValue(captions.reversed())
    }

    private fun obtainPossibleCaptionLanguages(){
        val authToken = authTokenProvider.getGssAuthToken()

        if(authToken != null){
            gssClientProvider
                .getGssClient()
                .captionsGetSupportedLanguages(authToken)
                .addCallback { supportedLanguageCodes ->
                    languageCodes.run {
                        clear()
                        // The list is replaced rather than appended to, so a repeated fetch leaves
                        // no duplicates.
                        addAll(supportedLanguageCodes as List<String>)
                    }
                }
        }
    }

    fun getEnabledLanguages(): Map<String, Int> {
        // The result keeps languageCodesMap order and holds only codes present both there and in
        // the server list. It is empty until that list arrives.
        return languageCodesMap.filter { languageCodes.contains(it.key) }
    }

}
