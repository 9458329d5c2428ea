/*
 * Holds typed references into the self_view_pip_layout layout: an avatar holder frame, a user name
 * text and a video container frame under a ConstraintLayout root. bind fetches the three in order
 * and builds the binding only if all are present. Otherwise it throws with the resource name of
 * the first missing one.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class SelfViewPipLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarHolder;

  @NonNull
  public final TextView userName;

  @NonNull
  public final FrameLayout videoContainer;

  private SelfViewPipLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatarHolder, @NonNull TextView userName,
      @NonNull FrameLayout videoContainer) {
    this.rootView = rootView;
    this.avatarHolder = avatarHolder;
    this.userName = userName;
    this.videoContainer = videoContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SelfViewPipLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SelfViewPipLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and attaching afterwards keeps the return value as the layout root
    // while still letting parent supply layout params.
    View root = inflater.inflate(R.layout.self_view_pip_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SelfViewPipLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    // Order matters only for the error. With avatar_holder and video_container both absent, the
    // first lookup fails and the message names avatar_holder.
    missingId: {
      id = R.id.avatar_holder;
      FrameLayout avatarHolder = ViewBindings.findChildViewById(rootView, id);
      if (avatarHolder == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = ViewBindings.findChildViewById(rootView, id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.video_container;
      FrameLayout videoContainer = ViewBindings.findChildViewById(rootView, id);
      if (videoContainer == null) {
        break missingId;
      }

      // The root cast runs last, after all children were found; a root that is not a
      // ConstraintLayout throws ClassCastException.
      return new SelfViewPipLayoutBinding((ConstraintLayout) rootView, avatarHolder, userName,
          videoContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
