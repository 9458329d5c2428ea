/*
 * Binds the qko_selected_view layout, a FrameLayout root holding a delete overlay image, top and
 * bottom resize-dot images and an inner selected_qko_frame. Callers create it with inflate or wrap
 * an existing tree with bind; both paths end in bind. bind fetches the four children in order and
 * either returns the binding or throws, naming the first one it could not find.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class QkoSelectedViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView deleteOverlay;

  @NonNull
  public final ImageView resizeDotBottom;

  @NonNull
  public final ImageView resizeDotTop;

  /**
   * Looked up by id, unlike the root, which bind receives as a parameter and casts.
   */
  @NonNull
  public final FrameLayout selectedQkoFrame;

  private QkoSelectedViewBinding(@NonNull FrameLayout rootView, @NonNull ImageView deleteOverlay,
      @NonNull ImageView resizeDotBottom, @NonNull ImageView resizeDotTop,
      @NonNull FrameLayout selectedQkoFrame) {
    this.rootView = rootView;
    this.deleteOverlay = deleteOverlay;
    this.resizeDotBottom = resizeDotBottom;
    this.resizeDotTop = resizeDotTop;
    this.selectedQkoFrame = selectedQkoFrame;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static QkoSelectedViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the layout params declared on the XML root are not applied and the view
    // is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static QkoSelectedViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.qko_selected_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static QkoSelectedViewBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    // Each lookup overwrites id first, so after any break it names the view that returned null.
    // The four checks run top to bottom, with delete_overlay checked before the resize dots and
    // the frame.
    missingId: {
      id = R.id.delete_overlay;
      ImageView deleteOverlay = ViewBindings.findChildViewById(rootView, id);
      if (deleteOverlay == null) {
        break missingId;
      }

      id = R.id.resize_dot_bottom;
      ImageView resizeDotBottom = ViewBindings.findChildViewById(rootView, id);
      if (resizeDotBottom == null) {
        break missingId;
      }

      id = R.id.resize_dot_top;
      ImageView resizeDotTop = ViewBindings.findChildViewById(rootView, id);
      if (resizeDotTop == null) {
        break missingId;
      }

      id = R.id.selected_qko_frame;
      FrameLayout selectedQkoFrame = ViewBindings.findChildViewById(rootView, id);
      if (selectedQkoFrame == null) {
        break missingId;
      }

      // The FrameLayout cast is reached only when all four children exist; a root of another class
      // would throw ClassCastException here.
      return new QkoSelectedViewBinding((FrameLayout) rootView, deleteOverlay, resizeDotBottom,
          resizeDotTop, selectedQkoFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
