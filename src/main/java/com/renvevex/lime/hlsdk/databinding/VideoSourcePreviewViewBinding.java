/*
 * Holds references to the three child views of the video source preview layout: the preview
 * surface and two share controls. inflate creates the view tree and passes it to bind. bind
 * resolves each child by id in a fixed order. It either returns a complete holder or throws an
 * exception naming the first view it could not find.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.local_preview.PreviewSurfaceView;

public final class VideoSourcePreviewViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PreviewSurfaceView cameraPreview;

  @NonNull
  public final TextView moreShareOptions;

  @NonNull
  public final LinearLayout shareMyCamera;

  private VideoSourcePreviewViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewSurfaceView cameraPreview, @NonNull TextView moreShareOptions,
      @NonNull LinearLayout shareMyCamera) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.moreShareOptions = moreShareOptions;
    this.shareMyCamera = shareMyCamera;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoSourcePreviewViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoSourcePreviewViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root only when asked; the parent only supplies
    // layout params during inflation.
    View root = inflater.inflate(R.layout.video_source_preview_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoSourcePreviewViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // id is set before each lookup, so after a break it still holds the id of the view that was
    // not found, for the exception message below.
    missingId: {
      id = R.id.camera_preview;
      PreviewSurfaceView cameraPreview = ViewBindings.findChildViewById(rootView, id);
      if (cameraPreview == null) {
        break missingId;
      }

      id = R.id.more_share_options;
      TextView moreShareOptions = ViewBindings.findChildViewById(rootView, id);
      if (moreShareOptions == null) {
        break missingId;
      }

      id = R.id.share_my_camera;
      LinearLayout shareMyCamera = ViewBindings.findChildViewById(rootView, id);
      if (shareMyCamera == null) {
        break missingId;
      }

      // Throws ClassCastException when the root is not a ConstraintLayout.
      return new VideoSourcePreviewViewBinding((ConstraintLayout) rootView, cameraPreview,
          moreShareOptions, shareMyCamera);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
