/*
 * Shows decoded video on a GLSurfaceView across two threads. displayFrame, on the caller's thread,
 * copies the frame's Y, U and V planes into tightly packed buffers and swaps them in under
 * frameLock. On the GL thread, onDrawFrame uploads them to three one-channel textures only when a
 * new frame has arrived, then a shader turns them into RGB on a quad sized by quadScale.
 * onSurfaceCreated builds the program and textures and marks any frame already held for upload.
 * The fit, mirror and disable setters only set fields that each draw reads.
 */
package com.renvevex.lime.hlsdk.models.gss.av;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.opentok.android.BaseVideoRenderer;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the latest I420 video frame into a GLSurfaceView, fitted or filled to the view and
 * optionally mirrored. While the camera is off or video is disabled the view is cleared to black.
 */
public class HLBasicRenderer implements GLSurfaceView.Renderer {
    /**
     * The quad spans all of clip space; u_scale shrinks or stretches it per axis to keep the
     * frame's aspect ratio.
     */
    private static final String VERTEX_SHADER =
            "attribute vec2 position;\n"
            + "attribute vec2 a_texCoord;\n"
            + "uniform vec2 u_scale;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "    gl_Position = vec4(position * u_scale, 0.0, 1.0);\n"
            + "    v_texCoord = a_texCoord;\n"
            + "}\n";
    /**
     * Each plane is a one-channel texture read through .r. Luma is shifted and scaled, and both
     * chroma values are centered on zero before they are mixed into RGB.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D s_y;\n"
            + "uniform sampler2D s_u;\n"
            + "uniform sampler2D s_v;\n"
            + "varying vec2 v_texCoord;\n"
            + "void main() {\n"
            + "    float y = 1.1643 * (texture2D(s_y, v_texCoord).r - 0.0625);\n"
            + "    float u = texture2D(s_u, v_texCoord).r - 0.5;\n"
            + "    float v = texture2D(s_v, v_texCoord).r - 0.5;\n"
            + "    gl_FragColor = vec4(y + 1.5958 * v, y - 0.39173 * u - 0.8129 * v, y + 2.017 * u, 1.0);\n"
            + "}\n";
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * textureCoordinates lists its corners in the same order.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Read by the views that show this renderer; set through setCameraOn. */
    public volatile boolean isCameraOn = true;

    /**
     * Guards planes, frameWidth, frameHeight and frameChanged between the thread calling
     * displayFrame and the GL thread.
     */
    private final Object frameLock = new Object();
    private final int[] textures = new int[3];
    /**
     * Y, U and V, each with no row padding; null until the first frame arrives.
     */
    private ByteBuffer[] planes;
    private int frameWidth;
    private int frameHeight;
    private boolean frameChanged;
    private boolean videoFit;
    private boolean videoDisabled;
    private boolean mirrorX;
    private boolean mirrorY;
    private int viewWidth;
    private int viewHeight;
    private int program;

    /** Copies the frame's planes, so the frame may be reused once this returns. */
    public void displayFrame(BaseVideoRenderer.Frame frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        // Chroma planes are half size, rounded up: a 641x481 frame has 321x241 U and V planes.
        ByteBuffer[] copy = {
                copyPlane(frame.getYplane(), frame.getYstride(), width, height),
                copyPlane(frame.getUplane(), frame.getUvStride(), (width + 1) / 2, (height + 1) / 2),
                copyPlane(frame.getVplane(), frame.getUvStride(), (width + 1) / 2, (height + 1) / 2)};
        // Copying happens outside the lock and only the swap is locked, so a draw waits no longer
        // than these assignments.
        synchronized (frameLock) {
            planes = copy;
            frameWidth = width;
            frameHeight = height;
            frameChanged = true;
        }
    }

    private static ByteBuffer copyPlane(ByteBuffer source, int stride, int width, int height) {
        // Each row is cut from the stride-padded source down to width bytes. With stride 704 and
        // width 640, row 2 comes from bytes 1408 to 2047. Capping the limit at the capacity lets
        // the last row end where the source buffer ends.
        ByteBuffer plane = ByteBuffer.allocateDirect(width * height);
        for (int row = 0; row < height; row++) {
            // duplicate gives each row its own position and limit, so the source buffer's own
            // position is left untouched.
            ByteBuffer line = source.duplicate();
            line.position(row * stride).limit(Math.min(row * stride + width, line.capacity()));
            plane.put(line);
        }
        // The position goes back to 0 so the upload reads from the first byte.
        plane.rewind();
        return plane;
    }

    /** True letterboxes the video inside the view; false fills the view and crops. */
    public void enableVideoFit(boolean enable) {
        videoFit = enable;
    }

    public void disableVideo(boolean disable) {
        videoDisabled = disable;
    }

    public void setCameraOn(boolean cameraOn) {
        isCameraOn = cameraOn;
    }

    public void setMirrorX(boolean mirrorX) {
        this.mirrorX = mirrorX;
    }

    public void setMirrorY(boolean mirrorY) {
        this.mirrorY = mirrorY;
    }

    /** Takes the participant's camera state; no participant leaves it as it is. */
    public void setStateParticipant(StateParticipant stateParticipant) {
        if (stateParticipant != null) {
            isCameraOn = stateParticipant.isCameraOn();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs each time the GL context is created, so the program and textures are rebuilt with
        // it.
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        // Three textures in the Y, U, V order that planes and the samplers use, each with linear
        // filtering and edge clamping.
        GLES20.glGenTextures(3, textures, 0);
        for (int texture : textures) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        synchronized (frameLock) {
            // Fresh textures are empty, so a frame received before this surface existed is
            // uploaded on the next draw.
            frameChanged = planes != null;
        }
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Kept for quadScale.
        viewWidth = width;
        viewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing comes first, so an early return leaves the view black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int width;
        int height;
        synchronized (frameLock) {
            // With no frame yet, the camera off or video disabled, nothing is drawn beyond the
            // clear.
            if (planes == null || !isCameraOn || videoDisabled) {
                return;
            }
            width = frameWidth;
            height = frameHeight;
            // The textures are uploaded only when displayFrame has delivered a new frame;
            // otherwise the last frame is drawn again.
            if (frameChanged) {
                int[] sizes = {width, height, (width + 1) / 2, (height + 1) / 2, (width + 1) / 2, (height + 1) / 2};
                // Packed rows of odd width, such as 321-byte chroma rows, aren't 4-byte aligned,
                // so unpacking is set to 1 to match the copies.
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                for (int i = 0; i < 3; i++) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                    // The upload stays inside the lock so displayFrame can't swap planes between
                    // the three uploads and mix two frames.
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, sizes[2 * i], sizes[2 * i + 1],
                            0, GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, planes[i]);
                }
                frameChanged = false;
            }
        }
        GLES20.glUseProgram(program);
        String[] samplers = {"s_y", "s_u", "s_v"};
        // Texture unit i is bound to sampler i again on every draw.
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        float[] scale = quadScale(width, height);
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "u_scale"), scale[0], scale[1]);
        int position = GLES20.glGetAttribLocation(program, "position");
        int texCoord = GLES20.glGetAttribLocation(program, "a_texCoord");
        // floats builds new direct buffers on every draw.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, floats(QUAD));
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, floats(textureCoordinates()));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /**
     * Scale of the full-view quad that keeps the frame's aspect ratio: at most 1 on both axes to
     * fit, at least 1 to fill. A 640x480 frame in a 1000x500 view fits at (0.667, 1).
     */
    float[] quadScale(int width, int height) {
        // Any zero size, before the surface or a frame is known, leaves the quad unscaled and
        // avoids dividing by zero.
        if (viewWidth == 0 || viewHeight == 0 || width == 0 || height == 0) {
            return new float[]{1f, 1f};
        }
        // ratio is the frame's aspect over the view's; above 1 the frame is wider than the view.
        // In fill mode a 640x480 frame in a 1000x500 view gets a ratio of 0.667 and a scale of (1,
        // 1.5), so the quad runs past the top and bottom and is cropped there.
        float ratio = ((float) width / height) / ((float) viewWidth / viewHeight);
        boolean shrinkHeight = videoFit ? ratio > 1f : ratio < 1f;
        return shrinkHeight ? new float[]{1f, 1f / ratio} : new float[]{ratio, 1f};
    }

    /** Texture rows run top-down while the quad's run bottom-up, so unmirrored is flipped in y. */
    private float[] textureCoordinates() {
        // Mirroring swaps a pair of edges. Unmirrored, left is 0, right 1, top 0 and bottom 1;
        // setting mirrorY turns the y flip back.
        float left = mirrorX ? 1f : 0f;
        float right = 1f - left;
        float top = mirrorY ? 1f : 0f;
        float bottom = 1f - top;
        return new float[]{left, bottom, right, bottom, left, top, right, top};
    }

    private static FloatBuffer floats(float[] values) {
        // Four bytes per float, in native order, because the GL reads this client memory directly.
        // The position goes back to 0 so reading starts at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
