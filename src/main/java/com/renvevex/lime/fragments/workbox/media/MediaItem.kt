/*
 * Holds one media entry's MIME type, URL, title and subtitle.
 */
package com.renvevex.lime.fragments.workbox.media

data class MediaItem(val mimeType: String, val url: String, val title: String, val subtitle: String)
