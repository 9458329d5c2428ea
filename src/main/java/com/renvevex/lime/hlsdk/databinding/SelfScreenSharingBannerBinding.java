/*
 * Binds the self_screen_sharing_banner layout: a ConstraintLayout root with a label and a stop
 * button text. bind resolves the two texts, reuses the root itself as selfScreenSharingView, and
 * throws naming the first missing id. Both inflate overloads funnel into it.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class SelfScreenSharingBannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView nowScreenSharingLabel;

  /**
   * The same object as rootView, exposed as a public field so callers can reach the root without
   * calling getRoot.
   */
  @NonNull
  public final ConstraintLayout selfScreenSharingView;

  @NonNull
  public final TextView stopScreenSharingButton;

  private SelfScreenSharingBannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView nowScreenSharingLabel, @NonNull ConstraintLayout selfScreenSharingView,
      @NonNull TextView stopScreenSharingButton) {
    this.rootView = rootView;
    this.nowScreenSharingLabel = nowScreenSharingLabel;
    this.selfScreenSharingView = selfScreenSharingView;
    this.stopScreenSharingButton = stopScreenSharingButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelfScreenSharingBannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfScreenSharingBannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by addView rather than by inflate, so the view handed to bind is
    // the banner root. Passing true with a null parent fails on addView.
    View root = inflater.inflate(R.layout.self_screen_sharing_banner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfScreenSharingBannerBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    missingId: {
      id = R.id.now_screen_sharing_label;
      TextView nowScreenSharingLabel = ViewBindings.findChildViewById(rootView, id);
      if (nowScreenSharingLabel == null) {
        break missingId;
      }

      // Taken from the root without a lookup, so it cannot be missing, and id stays at
      // now_screen_sharing_label until the next assignment.
      ConstraintLayout selfScreenSharingView = (ConstraintLayout) rootView;

      id = R.id.stop_screen_sharing_button;
      TextView stopScreenSharingButton = ViewBindings.findChildViewById(rootView, id);
      if (stopScreenSharingButton == null) {
        break missingId;
      }

      return new SelfScreenSharingBannerBinding((ConstraintLayout) rootView, nowScreenSharingLabel,
          selfScreenSharingView, stopScreenSharingButton);
    }
    // Reached only by a break, when id holds the last id tried. For example, it holds
    // stop_screen_sharing_button if the label was found but the button was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
