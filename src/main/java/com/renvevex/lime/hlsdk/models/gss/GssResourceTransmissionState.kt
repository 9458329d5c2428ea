package com.renvevex.lime.hlsdk.models.gss

/**
 * A DataClass meant to hold state information about a HippoGss resource transmission. This should
 * only be used for one single download/upload because it holds display data.
 *
 * @param direction An enum GssResourceTransmissionState.Direction which will output to either
 * UPLOADING or DOWNLOADING for its toString method.
 * @param owner A String representing the user that owns the resource. This may be empty.
 * @param resourceId The id of the resource that we are transmitting
 * @param mimeType The kind of resource that we are transmitting
 */
class GssResourceTransmissionState(
    val direction: Direction = Direction.DOWNLOADING, val owner: String = "", val resourceId: String = "",
    val mimeType: MimeType = MimeType.PHOTO) {
    /**
     * Written from the monitor thread while observers read it.
     */
    var isTransmitting = false
    /**
     * The monitor copies progress into this and sets it to 100 when the transfer finishes.
     */
    var percentComplete = 0

    enum class Direction {
        DOWNLOADING,
        UPLOADING
    }

    enum class MimeType {
        PHOTO,
        VIDEO,
        DOCUMENT
    }

    /**
     * mimeType is not included in this output.
     */
    override fun toString(): String {
        return "direction: {" + direction + "}\n" +
                "isTransmitting: {" + isTransmitting + "}\n" +
                "percentComplete: {" + percentComplete + "}\n" +
                "owner: {" + owner + "}\n" +
                " resourceId: {" + resourceId + "}"
    }
}
