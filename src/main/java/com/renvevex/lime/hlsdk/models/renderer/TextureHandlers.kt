/*
 * Looks up two uniform locations and one attribute location by name from a shader once, at
 * construction.
 */
package com.renvevex.lime.hlsdk.models.renderer

class TextureHandlers(
    shader: Shader,
    locationHandler: String,
    coordsHandler: String,
    matrixHandler: String) {

    val tlHandle = shader.getUniformLocation(locationHandler)
    val tcHandler = shader.getAttribLocation(coordsHandler)
    val tmHandler = shader.getUniformLocation(matrixHandler)
}
