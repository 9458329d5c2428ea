/*
 * Composes one outgoing video frame: three I420 plane textures are drawn into an offscreen
 * framebuffer, AR telestrations are rendered on top, and the pixels are read back into a caller's
 * Buffer. setup must run before renderWithBuffer. renderWithBuffer builds the framebuffer, depth
 * buffer and two pixel-pack buffers on demand: after setup or tearDown, or whenever the first
 * texture's size changes. Readback alternates between the two pixel-pack buffers, so each call
 * copies the frame rendered on the previous call, and the first frame after a rebuild writes
 * nothing to the output.
 */
package com.renvevex.lime.hlsdk.models.renderer

import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES30
import android.opengl.Matrix
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import java.nio.ByteBuffer
import java.nio.IntBuffer
import timber.log.Timber

/* Render class allowing to compose AR Telestrations over the Sender / Share stream
 */
class ARVideoTelestrationComposer {

	companion object {
		private const val MATRIX_SIZE = 16
		private const val PBO_SIZE = 2
	}

	/**
	 * Each array holds one GL object name, filled by glGen calls in createBuffersWithWidth and
	 * passed to the glDelete calls in deleteBuffers.
	 */
	private val framebuffer: IntArray = IntArray(1)

	private val depthRenderBuffer: IntArray = IntArray(1)

	private val texBuffer: IntArray = IntArray(1)

	/**
	 * Current target size in pixels, 0 until the first render and compared on every frame to
	 * detect a resize.
	 */
	private var width: Int = 0
	private var height: Int = 0

	/**
	 * Rebuilt on each resize so that vertex positions are in pixels, for example 0..1280 by
	 * 0..720.
	 */
	private val mvpMatrix: FloatArray = FloatArray(MATRIX_SIZE).apply {
		Matrix.setIdentityM(this, 0)
	}

	/**
	 * These matrices are never changed here; each one goes to the shader unchanged for its plane.
	 */
	private val textureYMatrix = FloatArray(MATRIX_SIZE).apply {
		Matrix.setIdentityM(this, 0)
	}

	private val textureUMatrix = FloatArray(MATRIX_SIZE).apply {
		Matrix.setIdentityM(this, 0)
	}

	private val textureVMatrix = FloatArray(MATRIX_SIZE).apply {
		Matrix.setIdentityM(this, 0)
	}

	/**
	 * Attribute, sampler and matrix uniform names passed to TextureHandlers, one set for each
	 * plane.
	 */
	private val textureYHandle = "a_sharingYCoordinate"
	private val textureUHandle = "a_sharingUCoordinate"
	private val textureVHandle = "a_sharingVCoordinate"

	private val locationYHandle = "s_sharingY"
	private val locationUHandle = "s_sharingU"
	private val locationVHandle = "s_sharingV"

	private val textureYMatrixHandle = "u_sharingTextureYMatrix"
	private val textureUMatrixHandle = "u_sharingTextureUMatrix"
	private val textureVMatrixHandle = "u_sharingTextureVMatrix"

	/**
	 * Multiplier from the Y texture size to the output size; at 1 the output matches the Y plane
	 * exactly.
	 */
	private val scale = 1f

	private var videoPlane: DrawablePlane? = null
	private var textureShader: Shader? = null
	/**
	 * True forces renderWithBuffer to recreate the GL buffers on its next call, even when the size
	 * is unchanged.
	 */
	private var rebuildTexture = true

	/**
	 * Set only when the framebuffer reports complete; it decides whether old objects and the
	 * pixel-pack buffers get deleted.
	 */
	private var initialized = false

	// Two PBOs for double buffering
	private val pbos  = IntBuffer.allocate(PBO_SIZE)
	/**
	 * Index of the pixel-pack buffer read into most recently; -1 right after creation means no
	 * frame has been read yet.
	 */
	private var pboIndex = 0

	/**
	 * Throws IllegalStateException unless RenderModel.shaderManager is set. The plane starts as a
	 * unit square and is resized to pixels on the first render.
	 */
	fun setup() {
		val shaderManager = checkNotNull(RenderModel.shaderManager) {
			"setup called with null shaderManager"
		}
		textureShader = shaderManager.createShader("texture_composer",
			R.raw.single_i420_sharing_vert, R.raw.single_i420_sharing_frag)
		videoPlane = DrawablePlane("video",
			RectF(0.0f, 0.0f, 1.0f, 1.0f))
		rebuildTexture = true
	}

	/**
	 * The shader and plane are kept, so renderWithBuffer can rebuild without another setup call.
	 */
	fun tearDown() {
		deleteBuffers()
		rebuildTexture = true
	}

	/**
	 * Expects at least three textures in Y, U, V order; null or fewer only logs a warning. Any
	 * exception, including one from skipping setup, is logged rather than thrown.
	 */
	fun renderWithBuffer(textures: Array<Texture>?, output: Buffer) {
		if (textures == null || textures.size < 3) {
			Timber.w("Wrong Video Texture")
		} else {
			try {
				val targetWidth = (textures[0].width * scale).toInt()
				val targetHeight = (textures[0].height * scale).toInt()

				// Example: a 1280x720 Y texture after a 640x360 frame deletes the old objects and
				// rebuilds everything at 1280x720.
				if (rebuildTexture || targetWidth != width || targetHeight != height) {
					if (initialized) {
						deleteBuffers()
					}
					width = targetWidth
					height = targetHeight

					createBuffersWithWidth(width, height)

					GLES30.glViewport(0, 0, width, height)
					// Maps x 0..width and y 0..height, with depth -100..100, to clip space,
					// matching the pixel rect given to the plane next.
					Matrix.orthoM(mvpMatrix, 0, 0f, width.toFloat(), 0f, height.toFloat(), -100f, 100f)
					checkNotNull(videoPlane) {
						"Trying to render with null videoPlane"
					}.updatePosition(RectF(0f, 0f, width.toFloat(), height.toFloat()))
					rebuildTexture = false
				}

				GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])
				GLES30.glViewport(0, 0, width, height)
				// Clears to opaque black so any area the plane leaves uncovered reads back black,
				// and resets depth so the previous frame's values don't remain.
				GLES30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
				GLES30.glClearDepthf(1.0f)
				GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

				drawTexture(textures)

				var mirrorX = false
				var mirrorY = false

				// Only TextureRaw carries mirror flags; for other textures the telestrations are
				// drawn unmirrored.
				if (textures[0] is TextureRaw) {
					mirrorX = (textures[0] as TextureRaw).isMirrorX
					mirrorY = (textures[0] as TextureRaw).isMirrorY
				}

				drawARTelestration(mirrorX, mirrorY)

				readTextureToBuffer(output)

				GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
			} catch (e: Exception) {
				Timber.w(e, "Cannot compose the video with AR Telestrations")
			}
		}
	}

	/**
	 * Binds Y, U and V to texture units 0, 1 and 2, each with its own sampler, matrix and
	 * coordinate attribute, then draws the plane once. The attribute arrays are disabled
	 * afterwards so they don't stay enabled for later draws.
	 */
	private fun drawTexture(textures: Array<Texture>) {
		val shader = checkNotNull(textureShader) {
			"Trying to drawTexture with null textureShader"
		}

		GLES30.glUseProgram(shader.program())
		GLES30.glUniformMatrix4fv(shader.matrixHandle, 1, false, mvpMatrix, 0)

		// Loading Y
		val yTextureHandlers = TextureHandlers(
				shader,
				locationYHandle,
				textureYHandle,
				textureYMatrixHandle
		)

		activeTexture(textures[0], yTextureHandlers, 0,
			textureYMatrix)

		// Loading U
		val uTextureHandlers = TextureHandlers(
				shader,
				locationUHandle,
				textureUHandle,
				textureUMatrixHandle
		)
		activeTexture(textures[1], uTextureHandlers, 1,
			textureUMatrix)

		// Loading V
		val vTextureHandlers = TextureHandlers(
				shader,
				locationVHandle,
				textureVHandle,
				textureVMatrixHandle
		)

		activeTexture(textures[2], vTextureHandlers, 2,
			textureVMatrix)

		// Draw plane
		checkNotNull(videoPlane) {
			"Trying to drawTexture with null videoPlane"
		}.render(shader.program())

		GLES30.glDisableVertexAttribArray(yTextureHandlers.tcHandler)
		GLES30.glDisableVertexAttribArray(uTextureHandlers.tcHandler)
		GLES30.glDisableVertexAttribArray(vTextureHandlers.tcHandler)
	}

	/**
	 * Returns without drawing when no AR metadata has been published. The view and projection
	 * matrices are copied into local arrays inside arMetaData.read before rendering uses them.
	 */
	private fun drawARTelestration(mirrorX: Boolean, mirrorY: Boolean) {
		val viewMatrix: FloatArray = FloatArray(MATRIX_SIZE)
		val projectionMatrix: FloatArray = FloatArray(MATRIX_SIZE)
		val modelMatrix: FloatArray
		val arMetaData = HLGssVideoManager.arMetaData ?: return
		arMetaData.read {
			System.arraycopy(arMetaData.viewMatrix, 0, viewMatrix, 0, viewMatrix.size)
			System.arraycopy(arMetaData.projectionMatrix, 0, projectionMatrix, 0, projectionMatrix.size)
		}

		// invert sender
		val flipX = if (mirrorY) -1f else 1f
		val flipY = if (mirrorX) -1f else 1f
		modelMatrix = FloatArray(MATRIX_SIZE)
		Matrix.setIdentityM(modelMatrix, 0)
		// A scale of -1 mirrors the telestrations about the origin on that axis; mirrorY drives
		// the X scale and mirrorX drives the Y scale.
		Matrix.scaleM(modelMatrix, 0, flipX, flipY, 1f)

		val rect = Rect(0, 0, width, height)
		TelestrationManager.getInstance().telestrationModelAR
				.renderARTelestrations(rect, viewMatrix, projectionMatrix, modelMatrix)
	}

	private fun activeTexture(
			texture: Texture,
			textureHandlers: TextureHandlers,
			location: Int,
			textureMatrix: FloatArray
	) {
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + location)
		texture.bind()
		GLES30.glUniform1i(textureHandlers.tlHandle, location)
		GLES30.glUniformMatrix4fv(
				textureHandlers.tmHandler,
				1,
				false,
				textureMatrix,
				0
		)

		// Four (u, v) corners that use coordinates[2] and [3] as the far u and v extents; with
		// both extents at 1 the corners are (0,1), (0,0), (1,0), (1,1).
		val coord = floatArrayOf(
				0.0f, texture.coordinates[3],
				0.0f, 0.0f,
				texture.coordinates[2], 0.0f,
				texture.coordinates[2], texture.coordinates[3]
		)
		val textureCoordinates = TextureCoordinates.newInstance(coord)
		GLES30.glVertexAttribPointer(textureHandlers.tcHandler, 2, GLES30.GL_FLOAT, false, 0, textureCoordinates)
		GLES30.glEnableVertexAttribArray(textureHandlers.tcHandler)
	}

	@Suppress("NestedBlockDepth")
	private fun readTextureToBuffer(buffer: Buffer) {
		// Increment read pbo index
		val readIndex = pboIndex
		// Trace after a rebuild: with pboIndex at -1, this frame goes into pbo 0 and nothing is
		// copied. The next call reads into pbo 1 and copies pbo 0, and the call after that reads
		// into pbo 0 and copies pbo 1. With a pack buffer bound, glReadPixels at offset 0 writes
		// into that buffer.
		if (readIndex < 0) {
			pboIndex = 0
		} else {
			pboIndex = (pboIndex + 1) % PBO_SIZE
		}

		// binding to pbo
		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[pboIndex])
		// read into buffer
		GLES30.glReadPixels(0, 0, width, height, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, 0)

		// process only after 1st loop
		if (readIndex >= 0) {
			// With two buffers this picks the other one, which was filled on the previous call.
			val processIndex = (pboIndex + 1) % PBO_SIZE

			// binding to next pbo
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[processIndex])
			// map processindex pbo to byte buffer
			val processBuffer = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0,
					width * height * 4, GLES30.GL_MAP_READ_BIT) as ByteBuffer
			buffer.data.position(0)
			// ABGR means 4 bytes per pixel, so the Buffer is sized to width*height*4, the same
			// length as the mapped range.
			buffer.setDimensions(width, height, 0, Buffer.ImageEnum.ABGR)
			processBuffer.position(0)
			// copy pixels from pbo into buffer
			buffer.data.put(processBuffer)

			// unmap pbo
			GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER)
			buffer.data.position(0)
		}
	}

	/**
	 * The completeness check only sets initialized; the pixel-pack buffers are created either way.
	 * Each one holds an RGBA frame, for example 3,686,400 bytes at 1280x720. Setting pboIndex to
	 * -1 restarts the readback cycle.
	 */
	private fun createBuffersWithWidth(width: Int, height: Int) {
		GLES30.glGenFramebuffers(1, framebuffer, 0)
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer[0])

		GLES30.glGenTextures(1, texBuffer, 0)
		GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texBuffer[0])
		// Passing null data allocates storage without uploading any pixels.
		GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA8, width, height,
				0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null)
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
				GLES30.GL_LINEAR)
		GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
				GLES30.GL_LINEAR)
		GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
				GLES30.GL_TEXTURE_2D, texBuffer[0], 0)


		GLES30.glGenRenderbuffers(1, depthRenderBuffer, 0)
		GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, depthRenderBuffer[0])
		GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, width, height)
		GLES30.glFramebufferRenderbuffer(GLES30.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT,
				GLES30.GL_RENDERBUFFER, depthRenderBuffer[0])

		val status = GLES30.glCheckFramebufferStatus (GLES30.GL_FRAMEBUFFER)
		// Unbound so the framebuffer is bound only while renderWithBuffer draws.
		GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)

		if (status == GLES30.GL_FRAMEBUFFER_COMPLETE) {
			initialized = true
			Timber.d("Framebuffer created : %d x %d", width, height)
		}

		// create pbos buffer
		pbos.position(0)
		GLES30.glGenBuffers(pbos.capacity(), pbos)
		val frameBufferSize = width * height * 4  // 3 for RGB, 4 for RGBA

		for(pboIndex in 0 until pbos.capacity()) {
			GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pbos[pboIndex])
			GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, frameBufferSize, null,
					GLES30.GL_STATIC_READ)
		}

		GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0)
		pboIndex = -1
	}


	/**
	 * The pixel-pack buffers are deleted only while initialized is set, and clearing it makes a
	 * repeated call skip them.
	 */
	private fun deleteBuffers() {
		GLES30.glDeleteTextures(1, texBuffer, 0)
		GLES30.glDeleteRenderbuffers(1, depthRenderBuffer, 0)
		GLES30.glDeleteFramebuffers(1, framebuffer, 0)

		// delete pbo buffers
		if (initialized) {
			GLES30.glDeleteBuffers(pbos.capacity(), pbos)
		}

		initialized = false
	}

}
