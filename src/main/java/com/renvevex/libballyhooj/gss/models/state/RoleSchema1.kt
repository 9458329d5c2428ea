/*
 * Backs the helper, receiver and observer ids and the frozen and pen-only flags with a
 * ParamsSchema1 object, while photo mode and photo state stay fixed at off and 0. Params are built
 * only by the two-argument constructor in COOPERATION mode. Otherwise the ids read as empty, the
 * flags as false, and writes are dropped.
 */
package com.renvevex.libballyhooj.gss.models.state

import timber.log.Timber

open class RoleSchema1: RoleBase {
    constructor(name: String): super(name)

    constructor(name: String, params: Map<String, Any>): super(name) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema1(params)
        }
    }

    override var helperId
        get() = params?.helperId ?: ""
        set(value) { params?.helperId = value }

    override val receiverId get() = params?.receiverId ?: ""

    override val observerId get() = params?.observerId ?: ""

    override var frozen
        get() = super.frozen
        set(on) { params?.frozen = on}

    override var penOnly
        get() = super.penOnly
        set(on) { params?.penOnly = on}

    override var usePhotoMode: PhotoMode
        get() = PhotoMode.PHOTO_MODE_OFF
        set(value) { Timber.w("RoleSchema1 doesn't support updating usePhotoMode $value") }

    override var usePhotoState: Int
        get() = 0
        set(value) { Timber.w("RoleSchema1 doesn't support updating usePhotoState $value") }
}
