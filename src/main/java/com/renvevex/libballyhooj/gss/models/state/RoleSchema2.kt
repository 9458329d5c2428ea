/*
 * Makes photo state readable and writable through ParamsSchema2 and derives photo mode from it
 * rather than storing it. The photo initiator and resource id become writable, while their reads
 * still go through RoleBase.
 */
package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema2: RoleSchema1 {
    constructor(name: String): super(name)

    constructor(name: String, params: Map<String, Any>): super(name) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema2(params)
        }
    }

    override var usePhotoMode: PhotoMode
        get() {
            // Any positive state counts as on: a state of 2 gives PHOTO_MODE_GHOP, while 0 or a
            // negative value gives PHOTO_MODE_OFF.
            return if (usePhotoState > 0)
                PhotoMode.PHOTO_MODE_GHOP
            else
                PhotoMode.PHOTO_MODE_OFF
        }
        set(value) {
            Timber.w("RoleSchema2 doesn't support updating usePhotoMode $value")
        }

    override var usePhotoState
        get() = when (roleMode) {
            RoleMode.FACE_TO_FACE -> 0
            RoleMode.COOPERATION -> params?.usePhotoState ?: 0
            RoleMode.REAR_CAMERA_PREVIEW -> 0
        }
        set(value) { params?.usePhotoState = value }

    override var usePhotoInitiator
        get() = super.usePhotoInitiator
        set(value) { params?.usePhotoInitiator = value}

    override var usePhotoResourceId
        get() = super.usePhotoResourceId
        set(value) { params?.usePhotoResourceId = value}
}
