/*
 * Parses and builds attachment links written as Markdown images whose URL has the gss or galdr
 * scheme, with the MIME type and thumbnail id in hlContentType and hlThumbnail parameters.
 * getAttachmentsFromMessage splits the body into image nodes and runs the per-node extractors on
 * each one. generateAttachMessage writes the format that those extractors read.
 */
package com.renvevex.libballyhooj.utils

import android.net.Uri
import com.renvevex.libballyhooj.message.MessageAttachment
import timber.log.Timber
import java.util.regex.Pattern

object HLMarkdownUtils {
    fun getAttachmentsFromMessage(body: String) : MessageAttachment? {
        try {
            return if (isContainsAttachments(body)) {
                // let is inline, so the return inside it exits the whole method; nodes without a
                // non-empty resource id are skipped.
                getImageMarkdownNodes(body)?.let { nodes ->
                    val attachments = arrayListOf<MessageAttachment>()
                    nodes.forEach { node ->
                        getResourceIdFromAttachmentNode(node)?.let { resourceId ->
                            if (resourceId.isNotEmpty()) {
                                val mimeType = getAttachmentMimeType(node)
                                val thumbnailIds = getAttachmentThumbnailResourceId(node)
                                val filename = getAttachmentContentName(node)
                                val attachment = MessageAttachment(resourceId, mimeType, thumbnailIds, filename)
                                attachments.add(attachment)
                            }
                        }
                    }
                    if (attachments.isNotEmpty()) {
                        // Only the first attachment is returned.
                        return attachments[0]
                    }
                    null
                }
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception thrown while parsing is logged, and the method then returns null.
            Timber.e(e)
        }
        return null
    }

    fun isAttachmentMessage(message: String) : Boolean {
        return Regex("^[!][\\[].*[\\]][\\(](gss|galdr).*[\\)]\$")
                .matches(message)
    }

    /**
     * Checks if the message contains image attachments.
     */
    fun isContainsAttachments(message: String) : Boolean {
        return Regex("!\\[.*\\]\\((gss|galdr).*\\)")
                .containsMatchIn(message)
    }

    fun getAttachmentMimeType(message: String?) : String {
        if (message == null)
            return ""
        val list : MutableList<String> = ArrayList()
        val matcher = Pattern.compile("hlContentType=[A-Za-z0-9\\/\\%.\\-]*").matcher(message)
        while (matcher.find())
            // substring(14) drops "hlContentType=", and only %2F and %2B are decoded, so
            // "image%2Fpng" yields "image/png"; with no match the result is "".
            list.add(matcher.group().substring(14).replace("%2F","/").replace("%2B","+"))
        return when {
            list.size > 0 -> list[0]
            else -> ""
        }
    }

    fun getResourceIdFromAttachmentNode(imageMarkdownNode: String?) : String? {
        if (imageMarkdownNode == null)
            return null
        val matcher = Pattern.compile("(gss|galdr)\\:\\/\\/([\\w-]*)").matcher(imageMarkdownNode)
        return if (matcher.find())
            matcher.group(2)
        else
            null
    }

    fun getImageMarkdownNodes(messageBody: String?) : List<String>? {
        if (messageBody == null)
            return null
        val list : MutableList<String> = ArrayList()
        // The greedy .* makes each node span from the first "![" to the last ")" on a line.
        val matcher = Pattern.compile("[!][\\[].*[\\]][\\(].*[\\)]").matcher(messageBody)
        while (matcher.find())
            list.add(matcher.group())
        return list
    }

    fun getAttachmentThumbnailResourceId(message: String?) : String? {
        if (message == null)
            return null
        // Greedy, so group 1 runs to the last & or ) on the line: "&hlThumbnail=t1)" gives "t1".
        val matcher = Pattern.compile("hlThumbnail=(.*)(&|\\))").matcher(message)
        return if (matcher.find())
            matcher.group(1)
        else null
    }

    fun getAttachmentContentName(message: String?) : String? {
        if (message == null)
            return null
        // Matches only when the node starts with "![", and the name runs to the last "]" on the
        // line.
        val matcher = Pattern.compile("^\\!\\[(.*)\\]").matcher(message)
        return if (matcher.find())
            matcher.group(1)
        else null
    }

    fun generateAttachMessage(schema: String, filename: String, resourceId: String, thumbnailId: String?, mimeType:String) : String {
        val thumbnailTag = if (!thumbnailId.isNullOrEmpty()) "&hlThumbnail=$thumbnailId" else ""
        // Uri.encode turns "image/png" into "image%2Fpng", which getAttachmentMimeType decodes;
        // filename and resourceId are inserted unencoded.
        return "![$filename]($schema://$resourceId?hlContentType=${Uri.encode(mimeType)}$thumbnailTag)"
    }
}
