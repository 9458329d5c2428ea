package com.renvevex.lime.hlsdk.models.renderer.telestration

/**
 * Manages the depth ordering of telestration drawables.
 *
 * This singleton class is responsible for calculating and assigning OpenGL Z-indices to telestration
 * drawables, ordered by the gssZIndex integer provided by the Gss Server:
 *
 * - GSS content (OpenGL Z-indices: 0.0 to 100.0)
 */
object TelestrationDepthManager {
    /**
     * Minimum OpenGL Z-index for telestration elements.
     *
     */
    private const val MIN_OPENGL_Z_INDEX = 0.0f

    /**
     * Maximum OpenGL Z-index for telestration elements.
     *
     */
    private const val MAX_OPENGL_Z_INDEX = 100.0f

    /**
     * Z-index step between elements when invalidating all drawables.
     *
     */
    private const val Z_INDEX_STEP = 0.01f

    /** Default gssZIndex value for GSS telestration elements. */
    const val DEFAULT_GSS_Z_INDEX = Int.MAX_VALUE

    /**
     * Stub gssZIndex value used for Augmented Reality telestration elements.
     */
    const val STUB_AR_Z_INDEX = 1

    /**
     * Sorts drawables by `gssZIndex` and assigns appropriate OpenGL Z-indices within the valid
     * range.
     *
     * Each drawable gets an OpenGL Z-index by its position in the sorted order, starting at the
     * minimum OpenGL Z-index (0.0) and increasing by a fixed step, clamped to the maximum OpenGL
     * Z-index (100.0).
     *
     * @param annotations Collection of telestration drawables to assign Z-indices to
     */
    @Synchronized
    fun invalidateOpenGLZIndex(annotations: Collection<TelestrationDrawable>) {
        // sortedBy is stable, so equal gssZIndex values keep the collection's order, and
        // DEFAULT_GSS_Z_INDEX items sort last. Depth is index times 0.01, so index 3 gets 0.03.
        // From about index 10000 the value is clamped to 100.0, and all later drawables share that
        // depth.
        annotations
            .sortedBy { it.gssZIndex }
            .forEachIndexed { index, drawable ->
                // Assign OpenGL Z-index while respecting min/max bounds
                drawable.openGLZIndex =
                    (MIN_OPENGL_Z_INDEX + (index * Z_INDEX_STEP)).coerceAtMost(MAX_OPENGL_Z_INDEX)
            }
    }
}
