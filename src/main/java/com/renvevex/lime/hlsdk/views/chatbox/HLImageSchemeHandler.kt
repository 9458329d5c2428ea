/*
 * A Markwon SchemeHandler that turns image URIs with the "gss" scheme into drawables for rendered
 * chat markdown. handle takes the first image node in the raw markdown and reads a resource id and
 * a MIME type from it. For image types it returns a bitmap from a local copy known to
 * ResourceRepository if one exists. Otherwise it hands Markwon data from HLGssVideoManager to
 * decode. For other types it returns a themed icon for PDF, video or generic file, with a blank
 * bitmap if no icon drawable loads.
 */
package com.renvevex.lime.hlsdk.views.chatbox

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.core.content.ContextCompat
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import io.noties.markwon.image.ImageItem
import io.noties.markwon.image.SchemeHandler
import java.util.Collections

class HLImageSchemeHandler(
        private val resourceRepository: ResourceRepository,
        val context: Context) : SchemeHandler() {
    override fun handle(raw: String, uri: Uri): ImageItem {
        var result: ImageItem? = null
        // Only the first image node of the markdown is used; any later nodes are ignored.
        val resourceId = HLMarkdownUtils.getResourceIdFromAttachmentNode(
                HLMarkdownUtils.getImageMarkdownNodes(raw)?.get(0) ?: ""
        )

        // The markdown is parsed again here; with no image node, null is passed.
        val mimeType = HLMarkdownUtils.getAttachmentMimeType(
                HLMarkdownUtils.getImageMarkdownNodes(raw)?.get(0)
        )

        // A null or empty id skips the repository lookup and leads to the remote path for image
        // types.
        val imageLocalUri =
                if (!resourceId.isNullOrEmpty()) {
                    resourceRepository.getUriFromResourceId(resourceId)
                } else null

        if (ExtensionConstants.isImageMimeType(mimeType)) {
            if (imageLocalUri != null) {
                // A local copy is returned as a finished drawable, so Markwon does no decoding for
                // it.
                result = ImageItem.withResult(BitmapDrawable(context.resources,
                        PictureManager.getInstance().getBitmapFromUri(context, imageLocalUri)))
            } else {
                // No local copy exists, so Markwon decodes the data from getResourceForChat. The
                // "image/jpeg" type is passed whatever the attachment's actual image type is.
                result = ImageItem.withDecodingNeeded(
                        raw,
                        HLGssVideoManager.getResourceForChat(
                            resourceId ?: "",
                            "image/jpeg"
                        )
                )
            }
        } else {
            // Same order as the attachment rows: PDF, then video, then the generic file icon.
            var drawable = if (ExtensionConstants.isPDFMimeType(mimeType)) {
                ContextCompat.getDrawable(context,
                        ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_file_pdf_solid))
            } else if (ExtensionConstants.isVideoMimeType(mimeType)) {
                ContextCompat.getDrawable(context,
                        ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_videocam))
            } else {
                ContextCompat.getDrawable(context,
                        ThemeManager.getInstance().getDrawableResourceId(
                        R.drawable.hltheme_ic_file_solid))
            }

            // ContextCompat.getDrawable can return null, for example when the resolved resource id
            // does not load.
            if (drawable != null) {
                result = ImageItem.withResult(drawable)
            }

            // Default error handling
            if (result == null) {
                // A 64 by 64 ARGB_8888 bitmap starts with all pixels transparent, so the image
                // slot keeps a size but shows nothing.
                result = ImageItem.withResult(
                        BitmapDrawable(
                                context.resources,
                                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)
                        )
                )
            }

        }

        // Every branch above assigns result, so it is non-null here.
        return result
    }

    override fun supportedSchemes(): MutableCollection<String> {
        // Markwon sends only URIs with the "gss" scheme to this handler.
        return Collections.singleton("gss")

    }
}
