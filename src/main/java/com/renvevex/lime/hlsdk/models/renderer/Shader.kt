/*
 * Wraps a linked GL program id and resolves uniform and attribute locations by name, caching each
 * result in a per-instance map so later lookups skip the GL query. The model-view-projection
 * uniform location is read once at construction, so the object has to be created while a GL
 * context is current.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.opengl.GLES30

class Shader(
    private val program: Int,
) {
    val matrixHandle = GLES30.glGetUniformLocation(program, "modelViewProjectionMatrix")
    private val uniformLocations = mutableMapOf<String, Int>()
    private val attributeLocations = mutableMapOf<String, Int>()

    fun program() = program

    /**
     * Queries the attribute location on every call; this lookup is not cached.
     */
    fun disableVertexAttrib(handle: String) {
        val location = GLES30.glGetAttribLocation(program, handle)
        GLES30.glDisableVertexAttribArray(location)
    }

    /**
     * A null name returns -1 without any GL call. A -1 returned by GL for an unknown name is
     * cached like any other result.
     */
    fun getUniformLocation(name: String?) =
        name?.let {
            uniformLocations[it] ?: GLES30.glGetUniformLocation(
                program,
                it
            ).also { location -> uniformLocations[it] = location }
        } ?: LOCATION_NOT_FOUND

    fun getAttribLocation(name: String?) =
        name?.let {
            attributeLocations[it] ?: GLES30.glGetAttribLocation(program, it)
                .also { location -> attributeLocations[it] = location }
        }
            ?: LOCATION_NOT_FOUND

    private companion object {
        const val LOCATION_NOT_FOUND = -1
    }
}
