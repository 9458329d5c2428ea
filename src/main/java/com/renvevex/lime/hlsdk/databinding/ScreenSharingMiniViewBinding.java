/*
 * Wraps the screen_sharing_mini_view layout, a bare FrameLayout with no child views bound, so the
 * binding exposes only its root.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.renvevex.lime.hlsdk.R;

public final class ScreenSharingMiniViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private ScreenSharingMiniViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenSharingMiniViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenSharingMiniViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.screen_sharing_mini_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenSharingMiniViewBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at run time. A null root is therefore rejected here
    // with a message naming the parameter, instead of failing later.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // With no children to look up, binding is just this cast; a root of another type throws
    // ClassCastException.
    return new ScreenSharingMiniViewBinding((FrameLayout) rootView);
  }
}
