package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class is to be inherited for each of the possible input types and implements the code
 * needed to properly bind/enable the textures and uniforms on the shader.
 */
abstract class Renderable(
        shaderRole: ShaderRole,
        var width: Int,
        var height: Int,
        val isLocal: Boolean) {

    // MARK: - Properties
    val renderableAspectRatio: Float
        get() = if (height == 0) ASPECT_RATIO else width.toFloat() / height.toFloat()

    abstract val inputImageType: Buffer.ImageEnum

    /**
     * Subclasses that bind several textures override this value. RenderRoleCooperation offsets the
     * second renderable's units by it.
     */
    open val numberOfLocations: Int
        get() = NUMBER_OF_LOCATIONS


    abstract val textures: Array<Texture>
    abstract val primaryTextureMatrix: FloatArray
    abstract val primaryTextureCoordinates: FloatBuffer?
    abstract val primaryTexture: TextureRaw

    var timeStamp: Long = -1
    var streamId: String = ""

    var shaderRole: ShaderRole = shaderRole
        protected set

    protected var textureNeedsUpdate = AtomicBoolean(false)

    protected var mirrorX = false
    protected var mirrorY = false

    protected var screenWidth = 0
    protected var screenHeight = 0

    // MARK: - Public
    /// If a class extending the Renderable needs some kind of setup after the texture bind and
    /// buffer allocations take place in this method.
    open fun setup() {
        //Nothing to do here
    }

    /// If a class extending the Renderable needs some kind of teardown before the texture and
    /// buffer release take place in this method.
    open fun tearDown() {
        //Nothing to do here
    }

    /// Update the textures with the new buffers passed.
    abstract fun updateWithHandle(handle: BufferHandle)

    /// Enable this textures onto the shader, this may also take some other location values if this
    /// renderable has more the one buffer to enable and thus needs the textures on different texture
    /// locations
    abstract fun enable(shader: Shader,
                        textureLocation: Int,
                        rendererRect: RectF,
                        shouldMaintainAspectRatio: Boolean)

    /// This is called after the geometry is drawn and the shader can be disabled.
    abstract fun disable(shader: Shader)

    fun createTextureMatrixForTexture(texture: TextureRaw, screenSize: RectF): FloatArray {
        val matrix = FloatArray(TEXTURE_MATRIX_SIZE)
        Matrix.setIdentityM(matrix, 0)
        // Delegates with an identity base matrix.
        return createTextureMatrixForTexture(texture = texture,
                screenSize = screenSize,
                textureMatrix = matrix)
    }

    fun createTextureMatrixForTexture(texture          : TextureRaw,
                                      screenSize      : RectF,
                                      textureMatrix   : FloatArray?): FloatArray {

        var textureTransformMatrix = textureMatrix

        // A null matrix is treated as identity.
        if (textureMatrix == null) {
            textureTransformMatrix = FloatArray(TEXTURE_MATRIX_SIZE)
            Matrix.setIdentityM(textureTransformMatrix, 0)
        }

        val screenAspectRatio = if (screenSize.height() == 0f) ASPECT_RATIO
        else screenSize.width() / screenSize.height()

        val textureAspectRatio = if (texture.height == 0) ASPECT_RATIO
        else texture.width.toFloat() / texture.height.toFloat()

        // coordinates hold the visible sub-rect as [x0, y0, x1, y1]. For example, (0, 0, 0.5, 1)
        // scales x by 0.5.
        val diffX = (texture.coordinates[2] - texture.coordinates[0])
        val diffY = (texture.coordinates[3] - texture.coordinates[1])

        // The textureMatrix itself will be 1x1, so use this scale
        // to map the x and y to the texture coordinates
        val scaledMatrix = FloatArray(TEXTURE_MATRIX_SIZE)
        Matrix.setIdentityM(scaledMatrix, 0)

        var diffY2 = diffY

        if (texture.isMirrorX) {
            diffY2 *= -1.0f
        }

        var diffX2 = diffX

        if (texture.isMirrorY) {
            diffX2 *= -1.0f
        }

        Matrix.scaleM(scaledMatrix, 0, diffX2, diffY2, 1.0f)

        // If the texture should be mirrored in the X axis,
        // then transform it after scaling to bring back into focus
        if (texture.isMirrorX) {
            // The matrix is scale*translate, so y maps to -d*(y-1). With d = 1, y = 0.25 becomes
            // 0.75, which stays inside 0..1.
            Matrix.translateM(scaledMatrix, 0, 0f, -1 * 1f, 0f)
        }

        // If the texture should be mirrored in the Y axis,
        // then transform it after scaling to bring back into focus
        if (texture.isMirrorY) {
            Matrix.translateM(scaledMatrix, 0, -1 * 1f, 0f, 0f)
        }

        // The sub-rect scale is applied after the incoming texture transform.
        Matrix.multiplyMM(
                scaledMatrix, 0, scaledMatrix.clone(), 0,
                textureTransformMatrix, 0
        )

        // With screen 16/9 ≈ 1.778 and texture 4/3 ≈ 1.333, scaleFactor ≈ 1.333 and transX ≈
        // -0.167. x then spans -0.167..1.167 centred on 0.5, cropping the sides. Y is never
        // scaled.
        val scaleFactor = screenAspectRatio / textureAspectRatio
        val transX = (1.0f - scaleFactor) / 2f
        val transY = 0f
        val transZ = 0f

        Matrix.translateM(scaledMatrix, 0, transX, transY, transZ)

        val scaleX = scaleFactor
        val scaleY = 1.0f
        val scaleZ = 1.0f

        Matrix.scaleM(scaledMatrix, 0, scaleX, scaleY, scaleZ)

        return scaledMatrix
    }

    protected fun activateTexture(texture:           TextureRaw,
                                  handlers:          TextureHandlers,
                                  textureLocation:   Int,
                                  textureMatrix:     FloatArray,
                                  primaryCoordinates:FloatBuffer?) {

        // The texture unit and the sampler uniform must use the same index.
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + textureLocation)

        texture.bind()

        GLES30.glUniform1i(handlers.tlHandle, textureLocation)

        GLES30.glUniformMatrix4fv(handlers.tmHandler, 1, false, textureMatrix, 0)

        // The attribute pointer reads from the buffer's current position, so the buffer is rewound
        // first.
        primaryCoordinates?.position(0)

        GLES30.glVertexAttribPointer(
                handlers.tcHandler,
                2, GLES30.GL_FLOAT,
                false, 0, primaryCoordinates
        )

        GLES30.glEnableVertexAttribArray(handlers.tcHandler)
    }

    companion object {
        // MARK: - Constants
        const val ASPECT_RATIO = 16 / 12f
        private const val NUMBER_OF_LOCATIONS = 1
        private const val TEXTURE_MATRIX_SIZE = 16
    }
}
