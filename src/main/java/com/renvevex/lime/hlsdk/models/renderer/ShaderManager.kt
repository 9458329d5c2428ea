/*
 * Compiles vertex and fragment shaders from raw resources, links them into GLES 3.0 programs and
 * caches each resulting Shader under a name, so repeated createShader calls reuse it. One
 * model-view-projection matrix is shared by all shaders: updateViewMatrix rebuilds it only when
 * the viewport size changes, and activateShader uploads it after selecting the program. All calls
 * need the thread that owns the current GL context. tearDown deletes every cached program and
 * empties the cache.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.content.res.Resources
import android.graphics.Rect
import android.opengl.GLES30
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import timber.log.Timber

class ShaderManager {

    /**
     * Keyed by the caller's name only, so a second createShader with the same name returns the
     * cached Shader even if other resource ids are passed.
     */
    private var shaders = HashMap<String, Shader>()
    /**
     * Starts at 0, so the first non-empty rect always builds the matrix; a 0x0 first rect leaves
     * the matrix all zeros.
     */
    private var width: Int = 0
    private var height: Int = 0

    companion object {
        private const val PROJECTION_MATRIX_SIZE = 16
        private const val ORTHOGRAPHIC_NEAR = -100f
        private const val ORTHOGRAPHIC_FAR = 100f
    }

    private val modelViewProjectionMatrix = FloatArray(PROJECTION_MATRIX_SIZE)

    fun setup() {
        shaders = HashMap()
    }

    fun tearDown() {
        for (shader in shaders.values) {
            destroyShader(shader)
        }
        shaders.clear()
    }

    /**
     * If linking fails, the Shader wraps program -1 and is still cached under the name.
     */
    fun createShader(name: String, vertexShader: Int, fragmentShader: Int) : Shader {
        var shader = shaders[name]
        if (shader == null) {
            Timber.d("opengl3 shader name: %s", name)
            val program = buildProgram(vertexShader, fragmentShader)

            shader = Shader(program)
            shaders[name] = shader
        }
        return shader
    }

    fun activateShader(shader: Shader, useDefaultMatrix: Boolean = true) {
        // The program must be in use before the uniform upload, because glUniform* writes to the
        // current program.
        GLES30.glUseProgram(shader.program())

        // Pass false to upload a different matrix to the same program afterwards.
        if (useDefaultMatrix) {
            GLES30.glUniformMatrix4fv(shader.matrixHandle, 1, false, modelViewProjectionMatrix, 0)
        }
    }

    /**
     * Only width and height matter; the rect's offset is ignored. Example: a 1080x1920 rect maps x
     * 0..1080 and y 0..1920 (origin bottom-left) onto -1..1, with z kept between -100 and 100.
     */
    fun updateViewMatrix(rect: Rect) {
        if (rect.width() != width || rect.height() != height) {
            width = rect.width()
            height = rect.height()

            val projection = FloatArray(PROJECTION_MATRIX_SIZE)
            Matrix.setIdentityM(projection, 0)
            Matrix.orthoM(projection, 0, 0f, width.toFloat(), 0f, height.toFloat(), ORTHOGRAPHIC_NEAR, ORTHOGRAPHIC_FAR)

            val camera = FloatArray(PROJECTION_MATRIX_SIZE)
            Matrix.setIdentityM(camera, 0)
            // The camera is identity, so the result equals the projection.
            Matrix.multiplyMM(modelViewProjectionMatrix, 0, projection, 0, camera, 0)
        }
    }

    private fun buildProgram(vertexShader: Int, fragmentShader: Int): Int {
        var program = -1

        val vshader = loadShader(GLES30.GL_VERTEX_SHADER, vertexShader)
        val fshader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentShader)

        program = GLES30.glCreateProgram()
        GLES30.glAttachShader(program, vshader)
        GLES30.glAttachShader(program, fshader)
        GLES30.glLinkProgram(program)
        // Attached shaders are only flagged for deletion here; GL frees them with the program.
        GLES30.glDeleteShader(vshader)
        GLES30.glDeleteShader(fshader)

        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0)
        // On failure the info log is logged, the program is deleted and -1 is returned.
        if (linkStatus[0] != GLES30.GL_TRUE) {
            Timber.e("Could not link program: ")
            Timber.e(GLES30.glGetProgramInfoLog(program))
            GLES30.glDeleteProgram(program)
            program = -1
        }

        return program
    }

    private fun destroyShader(shader: Shader) {
        // Id 0 is GL's "no program" and is skipped.
        if (shader.program() != 0) {
            GLES30.glDeleteProgram(shader.program())
        }
    }

    private fun loadShader(type: Int, shaderFileId: Int): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, rawFileToString(shaderFileId))
        GLES30.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0)
        // On compile failure the shader object is deleted but its id is still returned to
        // buildProgram.
        if (compiled[0] == 0) {
            Timber.e("Could not compile shader $type:")
            Timber.e(GLES30.glGetShaderInfoLog(shader))
            GLES30.glDeleteShader(shader)
        }
        return shader
    }

    // Reads a raw resource as UTF-8 text; null when there is no context or the resource is missing
    private fun rawFileToString(rawFileId: Int): String? {
        var result: String? = null
        try {
            // use closes the reader even though the block returns straight out of the function.
            HLGssVideoManager.context?.resources?.openRawResource(rawFileId)?.bufferedReader().use {
                return it?.readText()
            }
        } catch (e: Resources.NotFoundException) {
            Timber.e(e, "rawFileToString($rawFileId) failed")
        }

        return result
    }
}
