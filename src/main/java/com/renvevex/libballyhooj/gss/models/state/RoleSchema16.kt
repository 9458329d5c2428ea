/*
 * Stores the flashlight flag and the zoom value in a ParamsSchema16 object, which replaces the
 * superclass params in COOPERATION mode. Without params, these read as false and 1 and writes are
 * dropped.
 */
package com.renvevex.libballyhooj.gss.models.state

open class RoleSchema16: RoleSchema13 {
    @Suppress("unused")
    constructor(name: String, params: Map<String, Any>): super(name, params) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema16(params)
        }
    }

    override var flashlightOn: Boolean get() = params?.flashlightOn ?: false
        set(value) { params?.flashlightOn = value }

    override var zoomingValue: Float get() = params?.zoomingValue ?: 1f
        set(value) { params?.zoomingValue = value }
}
