/*
 * GLSurfaceView renderer that clears the frame, then updates and draws the shared RenderModel into
 * the current viewport rectangle on every frame, and can read one frame back as a Bitmap. Surface
 * creation sets up or reloads the render model. A surface size change replaces the rectangle and
 * pushes the new size to the video manager and the telestration model. A capture is requested by
 * setting a flag, which onDrawFrame consumes on the next frame and clears whether or not the
 * capture succeeded.
 */
package com.renvevex.lime.hlsdk.views;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager;

import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

public class CompositeRenderer implements GLSurfaceView.Renderer{

    /**
     * Default 640x480 until the surface reports its real size; mRectFromSurface tells the two
     * apart.
     */
    private Rect mRect = new Rect(0,0, 640, 480);
    private boolean mRenderModelInitialized = false;
    private boolean mRectFromSurface = false;

    private boolean shouldCaptureScreen = false;

    public Rect getRect() {
        return mRect;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Timber.v("onSurfaceCreated");

        GLES30.glClearColor(0, 0, 0, 0);
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glDisable(GLES30.GL_DEPTH_TEST);

        // The first creation does a full tear-down and setup; later calls mean a new GL context,
        // so the model is only paused and resumed to rebuild its GL resources.
        if(!mRenderModelInitialized) {
            // Make sure active model is correctly reset
            RenderModel.INSTANCE.tearDown();
            RenderModel.INSTANCE.setup();
            mRenderModelInitialized = true;
        } else {
            // Reload correct shaders
            RenderModel.INSTANCE.pause();
            RenderModel.INSTANCE.resume();
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Timber.v("onSurfaceChanged");

        // Reset the view
        if(!mRectFromSurface || mRect == null || mRect.width() != width || mRect.height() != height) {
            mRectFromSurface = true;
            mRect = new Rect(0, 0, width, height);
            HLGssVideoManager.INSTANCE.updateViewWindow(width, height);

            TelestrationManager.getInstance().getTelestrationModel().updateScaleMatrix(mRect);
            TelestrationManager.getInstance().getTelestrationModel().updateAnnotationToScreenSpaceMatrix(mRect);

            TelestrationManager.getInstance().getTelestrationModel().pause();
            TelestrationManager.getInstance().getTelestrationModel().resume();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT | GLES30.GL_DEPTH_BUFFER_BIT);
            RenderModel.INSTANCE.update();
            RenderModel.INSTANCE.render(mRect);
            if (shouldCaptureScreen) {
                try {
                    // Two full-frame int arrays are allocated per capture, e.g. 921,600 ints each
                    // for a 1280x720 rect.
                    int screenshotSize = mRect.width() * mRect.height();
                    int bitmapBuffer[] = new int[screenshotSize];
                    int bitmapSource[] = new int[screenshotSize];
                    IntBuffer intBuffer = IntBuffer.wrap(bitmapBuffer);
                    GLES30.glReadPixels(0, 0, mRect.width(), mRect.height(), GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, intBuffer);
                    for (int i = 0; i < mRect.height(); i++) {
                        int offset1 = i * mRect.width();
                        // GL rows start at the bottom-left, so source row i is written to row
                        // height-1-i to turn the image upright.
                        int offset2 = ((mRect.height() - i - 1) * mRect.width());
                        for (int j = 0; j < mRect.width(); j++) {
                            int texturePixel = bitmapBuffer[offset1 + j];
                            // RGBA bytes read as an int on a little-endian device give 0xAABBGGRR;
                            // swapping the red and blue bytes yields Android's 0xAARRGGBB, e.g.
                            // 0xFF0000FF (opaque red) becomes 0xFFFF0000.
                            int blue = (texturePixel >> 16) & 0xff;
                            int red = (texturePixel << 16) & 0x00ff0000;
                            int pixel = (texturePixel & 0xff00ff00) | red | blue;
                            bitmapSource[offset2 + j] = pixel;
                        }
                    }
                    Bitmap bmpScreen = Bitmap.createBitmap(bitmapSource, mRect.width(), mRect.height(), Bitmap.Config.ARGB_8888);
                    HLGssVideoManager.INSTANCE.onScreenCaptured(bmpScreen);
                } catch (Exception e) {
                    Timber.d(e);
                } finally {
                    // Cleared in finally, so a failed capture is not retried on every following
                    // frame.
                    shouldCaptureScreen = false;
                }
            }
        } catch (Throwable e) {
            // Any Throwable from a frame is logged rather than propagated out of the GL thread.
            Timber.w(e);
        }
    }

    /**
     * Set true to grab the next drawn frame; onDrawFrame resets it after one attempt.
     */
    public void setShouldCaptureScreen(boolean shouldCaptureScreen) {
        this.shouldCaptureScreen = shouldCaptureScreen;
    }
}
