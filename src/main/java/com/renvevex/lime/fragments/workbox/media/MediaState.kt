/*
 * Media loading is in one of three states: loading with optional labels, loaded with an item, or
 * failed with the error.
 */
package com.renvevex.lime.fragments.workbox.media

sealed interface MediaState {
    data class Loading(val title: String? = null, val subtitle: String? = null): MediaState
    data class Success(val media: MediaItem): MediaState
    data class Error(val error: Throwable): MediaState
}
