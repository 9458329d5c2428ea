/*
 * Returns an empty photo resource id outside COOPERATION mode or without params. Pen-only updates
 * are logged and discarded, while reads still come from params.
 */
package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema3: RoleSchema2 {
    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema3(params)
        }
    }

    override var usePhotoResourceId
        get() =
            when (roleMode) {
                RoleMode.FACE_TO_FACE -> ""
                RoleMode.COOPERATION -> params?.usePhotoResourceId ?: ""
                RoleMode.REAR_CAMERA_PREVIEW -> ""
            }
        set(value) { super.usePhotoResourceId = value }

    override var penOnly: Boolean
        get() = super.penOnly
        set(value) {
            Timber.w("RoleSchema3 doesn't support updating penOnly $value")
        }
}
