/*
 * Loads an OBJ mesh into read-only CPU buffers and moves it into OpenGL ES 3.0 buffer objects when
 * it is first bound. bind calls createBuffers, which makes three GL buffers, then updateBuffers,
 * which uploads vertices, normals and indices only while needUpdate is set, and then wires up the
 * vertex attributes. render lets a pin set up the shader and draws indexed triangles, and unbind
 * clears the bindings. The EGL context that owns the buffers is remembered, so a context change
 * forces new buffers and a fresh upload.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES30;

import com.renvevex.lime.hlsdk.models.renderer.Shader;

import de.javagl.obj.Obj;
import de.javagl.obj.ObjData;
import de.javagl.obj.ObjReader;
import de.javagl.obj.ObjUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import timber.log.Timber;

public class ARPushPinGLModel {
    public static final float AMBIENT_COEFFICIENT = 0.4f;
    public static final float DIFFUSE_COEFFICIENT = 1f;
    public static final float SPECULAR_COEFFICIENT = 1f;
    public static final float SHININESS = 32f;
    public static final float[] AMBIENT_COLOR = { 0.2f, 0.2f, 0.2f };
    public static final float[] DIFFUSE_COLOR = { 1f, 1f, 1f };
    public static final float[] SPECULAR_COLOR = { 1f, 1f, 1f };
    /**
     * Bytes per float (32 / 8 = 4), used to turn element counts into byte sizes for glBufferData.
     */
    public static final int SIZE_OF_FLOAT = Float.SIZE / Byte.SIZE;
    public static final int SIZE_OF_INT = Integer.SIZE / Byte.SIZE;

    private int indexBuffer;
    private int vertexBuffer;
    private int normalBuffer;
    private FloatBuffer vertices;
    private FloatBuffer normals;
    private IntBuffer indices;
    /**
     * Context that owns the current buffer names; createBuffers compares it with the current
     * context.
     */
    private EGLContext context;
    private int vertexCount;
    private int indexCount;
    /**
     * Stays true until an upload finishes without a GL error.
     */
    private boolean needUpdate = true;
    /**
     * True only while the three buffer names are valid in the stored context.
     */
    private boolean hasBuffers = false;

    /** Loads a renderable mesh from an OBJ stream. */
    public static ARPushPinGLModel load(InputStream model) throws IOException {
        if (model == null) {
            throw new NullPointerException("model is null");
        }
        // convertToRenderable gives each vertex one index shared by position and normal, so a
        // single element array can address both.
        Obj obj = ObjUtils.convertToRenderable(ObjReader.read(model));
        ARPushPinGLModel mesh = new ARPushPinGLModel();
        mesh.indices = ObjData.getFaceVertexIndices(obj).asReadOnlyBuffer();
        mesh.vertices = ObjData.getVertices(obj).asReadOnlyBuffer();
        mesh.normals = ObjData.getNormals(obj).asReadOnlyBuffer();
        // Three floats per vertex: a limit of 36 gives 12 vertices.
        mesh.vertexCount = mesh.vertices.limit() / 3;
        // Number of ints in the index array; render passes it to glDrawElements.
        mesh.indexCount = mesh.indices.limit();
        return mesh;
    }

    private ARPushPinGLModel() {
    }

    /** Binds the vertex, normal and index buffers for rendering. */
    public void bind(int vertexAttributeIndex, int normalAttributeIndex) {
        createBuffers();
        updateBuffers();
        // Returns without binding when there was no current context or glGenBuffers raised an
        // error.
        if (!hasBuffers) {
            // failure
            return;
        }

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer);
        // Stride 0 means tightly packed xyz floats, and offset 0 refers to the bound buffer, not a
        // client array.
        GLES30.glVertexAttribPointer(vertexAttributeIndex, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(vertexAttributeIndex);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalBuffer);
        GLES30.glVertexAttribPointer(normalAttributeIndex, 3, GLES30.GL_FLOAT, false, 0, 0);
        GLES30.glEnableVertexAttribArray(normalAttributeIndex);

        // The element buffer stays bound so glDrawElements in render can read it from offset 0.
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    }

    public void unbind(int vertexAttributeIndex, int normalAttributeIndex) {
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        GLES30.glDisableVertexAttribArray(vertexAttributeIndex);
        GLES30.glDisableVertexAttribArray(normalAttributeIndex);
    }

    /** Lets the pin set up the shader, then draws the model. */
    public void render(
            ARTelestrationDrawablePushPin pin,
            Shader shader,
            Rect viewportRect) {
        // The pin runs first so the shader state is set before the draw, and bind must already
        // have run.
        pin.render(shader, viewportRect);
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_INT, 0);
    }

    /** Clean up OpenGL resources. */
    public void tearDown() {
        if (hasBuffers) {
            int buffers[] = new int[] { indexBuffer, vertexBuffer, normalBuffer };
            GLES30.glDeleteBuffers(buffers.length, buffers, 0);
            indexBuffer = 0;
            vertexBuffer = 0;
            normalBuffer = 0;
            hasBuffers = false;
        }
        // Reset even when no buffers exist, so data is uploaded again after the buffers are
        // recreated.
        needUpdate = true;
    }

    protected void createBuffers() {
        EGLContext currentContext = EGL14.eglGetCurrentContext();
        if (currentContext == null) {
            Timber.d("No EGLContext.");
            return;
        }

        // Names from another context are not valid here, so they are dropped without being deleted
        // and then regenerated.
        if (context != null &&
                !context.equals(currentContext)) {
            Timber.d("EGLContext Changed, Create new Buffers");
            hasBuffers = false;
            needUpdate = true;
        }

        if (hasBuffers) {
            return;
        }

        // clear the error register
        GLES30.glGetError();
        // Unless generation succeeds without a GL error, the finally block deletes the names;
        // glDeleteBuffers ignores zero entries.
        boolean success = false;
        int[] buffers = new int[3];
        try {
            GLES30.glGenBuffers(3, buffers, 0);
            indexBuffer = buffers[0];
            vertexBuffer = buffers[1];
            normalBuffer = buffers[2];
            success = GLES30.glGetError() == GLES30.GL_NO_ERROR;
            if ( success ) {
                context = currentContext;
                Timber.d("New OpenGL Buffers Generated");
            }
        } finally {
            if ( false == success ) {
                GLES30.glDeleteBuffers(buffers.length, buffers, 0);
            }
        }
        hasBuffers = success;
    }

    protected void updateBuffers() {
        if (false == hasBuffers ||
                false == needUpdate) {
            return;
        }

        // clear the error register
        GLES30.glGetError();

        // Rewinding makes glBufferData read from the start; a limit of 36 floats uploads 36 * 4 =
        // 144 bytes.
        vertices.position(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
                vertices.limit() * SIZE_OF_FLOAT,
                vertices,
                GLES30.GL_STATIC_DRAW);
        // Each buffer is unbound after its upload; bind binds them again before drawing.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        normals.position(0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, normalBuffer);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER,
                normals.limit() * SIZE_OF_FLOAT,
                normals,
                GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0);

        indices.position(0);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER,
                indices.limit() * SIZE_OF_INT,
                indices,
                GLES30.GL_STATIC_DRAW);
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, 0);

        // Only an error-free upload clears needUpdate; after an error the next bind tries again.
        if (GLES30.glGetError() == GLES30.GL_NO_ERROR) {
            needUpdate = false;
            Timber.d("OpenGL Buffers Updated");
        }
    }
}
