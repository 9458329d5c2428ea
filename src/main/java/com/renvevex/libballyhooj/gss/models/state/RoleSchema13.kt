/*
 * Adds share mode backed by params. The RoleSchema8 constructor runs first and builds
 * ParamsSchema8, which this constructor then replaces with ParamsSchema13 in COOPERATION mode.
 */
package com.renvevex.libballyhooj.gss.models.state

open class RoleSchema13: RoleSchema8 {
    @Suppress("unused")
    constructor(name: String, params: Map<String, Any>): super(name, params) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema13(params)
        }
    }

    override var shareMode: ShareMode? get() = params?.shareMode
        set(value) { params?.shareMode = value }
}
