/*
 * Extends ParamsSchema13 with a stored flashlight flag and zoom value, both read from the
 * deserialized map after the parent fields.
 */
package com.renvevex.libballyhooj.gss.models.state

/**
 * Added Flashlight on and zooming value.
 */
open class ParamsSchema16 : ParamsSchema13 {
    private var flashLightOnHolder : Boolean
    override var flashlightOn : Boolean
        get() = flashLightOnHolder
        set(value) { flashLightOnHolder = value }

    private var zoomingValueHolder : Float
    override var zoomingValue: Float
        get() = zoomingValueHolder
        set(value) { zoomingValueHolder = value }

    constructor(params: Map<String, Any>) : super(params) {
        // A missing key gives false; a present value that is not a Boolean fails the cast.
        flashLightOnHolder = params.containsKey("flashlight_on") && params["flashlight_on"] as Boolean
        // Passes 1.0f as the fallback when the entry is missing.
        zoomingValueHolder = GssSessionStateDeserializer.getFloatValue(params["zooming_value"], 1.0f)
    }
}
