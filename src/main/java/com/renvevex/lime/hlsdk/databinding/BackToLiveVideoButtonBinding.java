/*
 * Binds the back-to-live-video button layout, whose LinearLayout root holds a single label, to a
 * typed field. The inflate overloads and bind end in the same lookup, which throws naming the
 * label's id if the label is absent.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class BackToLiveVideoButtonBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView backToLiveVideoLabel;

  private BackToLiveVideoButtonBinding(@NonNull LinearLayout rootView,
      @NonNull TextView backToLiveVideoLabel) {
    this.rootView = rootView;
    this.backToLiveVideoLabel = backToLiveVideoLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BackToLiveVideoButtonBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is neither attached nor given layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BackToLiveVideoButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.back_to_live_video_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BackToLiveVideoButtonBinding bind(@NonNull View rootView) {
    int id;
    // There is only one required child, so the break path always reports back_to_live_video_label.
    missingId: {
      id = R.id.back_to_live_video_label;
      TextView backToLiveVideoLabel = ViewBindings.findChildViewById(rootView, id);
      if (backToLiveVideoLabel == null) {
        break missingId;
      }

      // The root itself is the button container, cast to LinearLayout. Any other root type throws
      // ClassCastException.
      return new BackToLiveVideoButtonBinding((LinearLayout) rootView, backToLiveVideoLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
