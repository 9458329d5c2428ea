package com.renvevex.lime.hlsdk.models.renderer

/**
 * A named piece of geometry that draws itself with the GL program it is given.
 */
abstract class Drawable(val name: String) {
    abstract fun render(program: Int)
}
