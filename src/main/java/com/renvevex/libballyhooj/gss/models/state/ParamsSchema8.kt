/*
 * Extends ParamsSchema5 with AR state: photo AR metadata, AR channel, tracking status and
 * telestration mode. Each is read from the params map in init and converted through fromString or
 * fromInt. A missing key falls back to "" for the channel and 0 for the integer codes. The fields
 * are stored non-null, and the nullable setters substitute defaults for null. toString lists the
 * AR fields first, then repeats the ParamsSchema5 lines.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import java.util.Locale

open class ParamsSchema8(params: Map<String, Any?>) : ParamsSchema5(params) {

    /**
     * Never null, so the getter returns a value even though its type is nullable.
     */
    private var photoArMetaDataHolder: PhotoArMetaData
    /**
     * Setting null stores PhotoArMetaData(null), which is the same value init builds when the key
     * is absent.
     */
    override var photoArMetaData: PhotoArMetaData?
        get() = photoArMetaDataHolder
        set(value) { photoArMetaDataHolder = value ?: PhotoArMetaData(null) }

/////// AR Params:

    private var sessionArChannelHolder: ARChannel
    override var sessionArChannel: ARChannel
        get() = sessionArChannelHolder
        set(value) { sessionArChannelHolder = value }

    private var sessionArTrackingStatusHolder: SessionArTrackingStatus
    /**
     * Setting null stores PROCESSING.
     */
    override var sessionArTrackingStatus : SessionArTrackingStatus?
        get() = sessionArTrackingStatusHolder
        set(value) { sessionArTrackingStatusHolder = value ?: SessionArTrackingStatus.PROCESSING }

    private var sessionTelestrationModeHolder : SessionTelestrationMode
    override var sessionTelestrationMode : SessionTelestrationMode
        get() = sessionTelestrationModeHolder
        set(value) { sessionTelestrationModeHolder = value }

    init {
        // A key present with a null value is treated as absent; a non-map value makes the cast
        // throw.
        photoArMetaDataHolder = if (params["photo_ar_meta_data"] != null)
            PhotoArMetaData(params["photo_ar_meta_data"] as Map<String, Any?>)
        else PhotoArMetaData(null)

        // A key present with a null value passes null, not "", to ARChannel.fromString.
        sessionArChannelHolder =
            ARChannel.fromString(
                if (params.containsKey("session_ar_channel")) params["session_ar_channel"] as String?
                    else ""
            )
        // When the key is present its value must be a non-null Int, otherwise the cast throws.
        sessionArTrackingStatusHolder =
            SessionArTrackingStatus.fromInt(
                if (params.containsKey("session_ar_tracking_status")) params["session_ar_tracking_status"] as Int else 0
            )

        sessionTelestrationModeHolder =
            SessionTelestrationMode.fromInt(
                if (params.containsKey("session_telestration_mode")) params["session_telestration_mode"] as Int else 0
            )
    }

    /**
     * Overrides toString fully instead of calling super, so the shared lines are repeated here.
     */
    override fun toString() : String = StringBuilder(100)
            .append(">>>>>>> Params ${this::class.java.simpleName}\n")
            .append(String.format(Locale.US, "sessionArChannel \t%s\n", sessionArChannel))
            .append(String.format(Locale.US, "photoArMetaData \t%s\n", photoArMetaData))
            .append(String.format(Locale.US, "sessionArTrackingStatus \t%s\n", sessionArTrackingStatus))
            .append(String.format(Locale.US, "sessionTelestrationMode \t%s\n", sessionTelestrationMode))
            .append(String.format(Locale.US, "Photo Mode \t%s\n", usePhotoMode))
            .append(String.format(Locale.US, "Helper \t%s\n", helperId))
            .append(String.format(Locale.US, "Receiver \t%s\n", receiverId))
            .append(String.format(Locale.US, "Observer \t%s\n", observerId))
            .append(String.format(Locale.US, "Frozen \t%s\n", frozen))
            .append(String.format(Locale.US, "Photo State \t%s\n", usePhotoState))
            .toString()

}
