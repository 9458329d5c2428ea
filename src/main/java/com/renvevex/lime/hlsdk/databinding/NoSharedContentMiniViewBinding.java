/*
 * Wraps the no-shared-content mini view layout, a FrameLayout with no bound children, so an
 * instance holds only its root. inflate parses the layout, and bind wraps the root without any id
 * lookups.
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

public final class NoSharedContentMiniViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private NoSharedContentMiniViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NoSharedContentMiniViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NoSharedContentMiniViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a true attachToParent, addView below needs a non-null parent.
    View root = inflater.inflate(R.layout.no_shared_content_mini_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NoSharedContentMiniViewBinding bind(@NonNull View rootView) {
    // With no children to look up, the only check is for a null root, reported with the message
    // "rootView". A root that is not a FrameLayout fails at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new NoSharedContentMiniViewBinding((FrameLayout) rootView);
  }
}
