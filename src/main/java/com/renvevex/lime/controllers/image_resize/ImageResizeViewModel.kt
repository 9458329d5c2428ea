/*
 * Runs an image-send screen as a state machine exposed through a StateFlow. It starts from a Uri
 * in saved state, or at Fail if there is none. A send click from Initial either passes that Uri
 * straight to Success or resizes it in the background: Processing, then Success with the new Uri
 * or ProcessingError with the original. Dismissing the error dialog or going back sets Fail.
 */
package com.renvevex.lime.controllers.image_resize

import android.net.Uri
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.lime.hlsdk.misc.PictureWorker
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class ImageResizeViewModel @AssistedInject constructor(
    private val pictureWorker: PictureWorker,
    @Assisted savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Read once at construction; null when the key is absent.
     */
    private val imageUri: Uri? = savedStateHandle.get<Uri>("resize_image_uri")
    private val _state = MutableStateFlow<State>(
        imageUri?.let { State.Initial(it) } ?: State.Fail
    )
    val state: StateFlow<State> = _state.asStateFlow()

    fun onSendButtonClicked(shouldScale: Boolean) {
        Timber.d("onSendButtonClicked $shouldScale")
        val currentState = _state.value
        // Clicks arriving in any other state are logged and ignored, so a resize starts only from
        // Initial.
        if(currentState !is State.Initial) {
            Timber.e("Invalid state $currentState")
            return
        }

        val uri = currentState.uri
        if(shouldScale) startImageResize(uri)
        else _state.value = State.Success(uri)
    }

    private fun startImageResize(uri: Uri) {
        Timber.d("startImageResize $uri")
        viewModelScope.launch {
            // Leaving Initial here makes the guard above reject further clicks while the resize
            // runs.
            _state.value = State.Processing(uri)
            try {
                val resizedUri = pictureWorker.resizeImageAndSaveTempFile(uri)
                Timber.d("result of resizing $resizedUri")
                _state.value = State.Success(resizedUri)
            } catch (e: Exception) {
                Timber.e(e)
                _state.value = State.ProcessingError(uri)
            }
        }
    }

    /**
     * Both exits set Fail whatever the current state, even after Success.
     */
    fun onErrorDialogDismissed() { _state.value =State.Fail }
    fun onNavigationBack() { _state.value = State.Fail }

    /**
     * Dagger supplies PictureWorker, while the caller passes the SavedStateHandle.
     */
    @AssistedFactory interface Factory { fun create(savedStateHandle: SavedStateHandle): ImageResizeViewModel }

    sealed interface State {
        data object Fail : State
        data class Initial(val uri: Uri) : State
        data class Processing(val uri: Uri) : State
        data class ProcessingError(val uri: Uri) : State
        data class Success(val uri: Uri) : State
    }
}
