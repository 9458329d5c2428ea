/*
 * Extends ParamsSchema8 with a stored shareMode, read from the "photo_mode" entry of the
 * deserialized map, and adds it to toString output.
 */
package com.renvevex.libballyhooj.gss.models.state

/**
 * Added shareMode field.
 */
open class ParamsSchema13 : ParamsSchema8 {
    private var shareModeHolder: ShareMode?
    override var shareMode: ShareMode?
        get() = shareModeHolder
        set(value) { shareModeHolder = value }

    constructor(params : Map<String, Any>) : super(params) {
        // A missing key passes null to ShareMode.fromTitle.
        shareModeHolder = ShareMode.fromTitle(params["photo_mode"]?.toString())
    }

    override fun toString(): String {
        return super.toString() + " \n Photo mode type \n " + shareMode
    }
}
