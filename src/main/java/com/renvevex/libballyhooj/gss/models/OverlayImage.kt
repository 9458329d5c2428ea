/*
 * Describes an overlay image by stacking order, source URI, pose numbers and MIME type, with
 * snake_case keys for Gson. fromMap builds one from a loosely typed map and sets the owner
 * afterwards. Equality and hashing add every field to Ownable's own result, and compare the pose
 * element by element.
 */
package com.renvevex.libballyhooj.gss.models

import com.google.gson.annotations.SerializedName
import com.renvevex.libballyhooj.gss.models.state.ParamsBase

data class OverlayImage(
    @SerializedName("zindex")
    override var zIndex: Int,
    @SerializedName("resource_uri")
    var resourceUri: String,
    @SerializedName("pose")
    var pose: FloatArray,
    @SerializedName("mime_type")
    var mimeType: String
) : Ownable(), ZIndexHolder {

    /**
     * Recomputed from resourceUri on each read, so it follows later changes to the URI.
     */
    val resourceId: String
        get() = ParamsBase.getResourceIdFromUri(resourceUri)

    // Includes the owner state from Ownable and compares the pose by content.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OverlayImage) return false
        if (!super.equals(other)) return false
        if (zIndex != other.zIndex) return false
        if (resourceUri != other.resourceUri) return false
        if (!pose.contentEquals(other.pose)) return false
        if (mimeType != other.mimeType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + zIndex
        result = 31 * result + resourceUri.hashCode()
        // The content hash keeps hashCode consistent with contentEquals in equals, since an
        // array's default hash depends on its identity.
        result = 31 * result + pose.contentHashCode()
        result = 31 * result + mimeType.hashCode()
        return result
    }

    companion object {
        /**
         * Every cast is unchecked, so a missing key or a value of another type throws instead of
         * falling back to a default, and pose must be an Array, not a List.
         */
        fun fromMap(overlayImageInfo: Map<String, Any>): OverlayImage {
            return OverlayImage(
                pose = (overlayImageInfo["pose"] as Array<Any>)
                    .map {
                        // Numbers may arrive as Double, Int or Float, so 2 becomes 2.0f; any other
                        // element type throws.
                        when (it) {
                            is Double -> it.toFloat()
                            is Int -> it.toFloat()
                            is Float -> it
                            else -> throw IllegalArgumentException("Unsupported type in pose array.")
                        }
                    }
                    .toFloatArray(),
                zIndex = overlayImageInfo["zindex"] as Int,
                resourceUri = overlayImageInfo["resource_uri"] as String,
                mimeType = overlayImageInfo["mime_type"] as String
            ).also {
                // owner is not a constructor parameter, so it is assigned here.
                it.owner = overlayImageInfo["owner"] as String
            }
        }
    }
}
