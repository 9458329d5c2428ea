package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.PixelCopy;

import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.renderer.RenderModel;

import timber.log.Timber;

/**
 * A view container where OpenGL ES graphics can be drawn on screen.
 */
public class RenderSurfaceView extends GLSurfaceView {

  private CompositeRenderer mRenderer;

  public RenderSurfaceView(Context context, AttributeSet attrs) {

    super(context, attrs);

    Timber.v("RenderSurfaceView(Context, AttributeSet)");

    // Create an OpenGL ES 3.0 context.
    setEGLContextClientVersion(3);

    // 8 bits each for red, green, blue and alpha, a 24-bit depth buffer and no stencil buffer.
    setEGLConfigChooser(8, 8, 8, 8, 24, 0);

    // Set the Renderer for drawing on the GLSurfaceView
    mRenderer = new CompositeRenderer();
    setRenderer(mRenderer);
  }

  private GestureRouter gestureRouter = null;

  public RenderSurfaceView(Context context, GestureRouter gestureRouter) {

    super(context);

    Timber.v("RenderSurfaceView(Context)");

    // Draws this surface above other SurfaceViews such as video streams, but still beneath the
    // window's own views.
    setZOrderMediaOverlay(true);
    this.gestureRouter = gestureRouter;

    // Create an OpenGL ES 3.0 context.
    setEGLContextClientVersion(3);

    setEGLConfigChooser(8, 8, 8, 8, 24, 0);

    // Set the Renderer for drawing on the GLSurfaceView
    mRenderer = new CompositeRenderer();
    setRenderer(mRenderer);

    this.gestureRouter.setup();
  }

  @Override
  public void onResume() {

    Timber.v("onResume");
    super.onResume();
  }

  @Override
  public void onPause() {

    Timber.v("onPause");
    super.onPause();

    // Only the second constructor sets a router. The attribute constructor leaves it null.
    if (gestureRouter != null) {
      gestureRouter.tearDown();
    }

    // Runs on the GL thread, queued behind any pending render work.
    queueEvent(RenderModel.INSTANCE::pause);
  }

  public Renderer getRenderer() {
    return mRenderer;
  }

  public Rect getRendererRect() {
    return mRenderer.getRect();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Never consumes touches, so they go on to the views beneath and to parents.
    return false;
  }

  /**
   * Captures the current screen content and hands it to the video manager.
   */
  public void screenCapture() {

    // Handler on which the copy result is delivered
    Handler handler = new Handler();

    // The bitmap is sized to the current view. A zero width or height makes createBitmap throw, so
    // capture only after layout.
    Bitmap bitmap = Bitmap.createBitmap(getWidth(),
    getHeight(), Bitmap.Config.ARGB_8888);

    // Once the copy succeeds, pass the captured bitmap on to the video manager.
    PixelCopy.OnPixelCopyFinishedListener listener = copyResult -> {

      // Any other result is dropped without notifying the video manager.
      if (copyResult == PixelCopy.SUCCESS) {
        HLGssVideoManager.INSTANCE.onScreenCaptured(bitmap);
      }
    };

    // The listener runs on the looper of the calling thread, which therefore needs one.
    PixelCopy.request(this, bitmap, listener, handler);
  }
}
