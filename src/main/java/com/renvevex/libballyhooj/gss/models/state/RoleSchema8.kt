/*
 * Backs the photo AR metadata, the AR tracking status and the telestration mode with a
 * ParamsSchema8 object built in COOPERATION mode. Without params, metadata and tracking status
 * read as null, telestration mode falls back to TWO_D, and writes are dropped.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

open class RoleSchema8 : RoleSchema5 {
    constructor(name: String): super(name)

    @Suppress("unused")
    constructor(name: String, params: Map<String, Any>): super(name) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema8(params)
        }
    }

    override var photoArMetaData: PhotoArMetaData? get() = params?.photoArMetaData
        set(value) { params?.photoArMetaData = value }

    override var sessionArTrackingStatus: SessionArTrackingStatus? get() = params?.sessionArTrackingStatus
        set(value) { params?.sessionArTrackingStatus = value }

    override var sessionTelestrationMode: SessionTelestrationMode
        get() = params?.sessionTelestrationMode ?: SessionTelestrationMode.TWO_D
        set(value) { params?.sessionTelestrationMode = value }
}
