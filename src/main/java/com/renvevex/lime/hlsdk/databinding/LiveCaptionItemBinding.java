/*
 * Binds live_caption_item, a ConstraintLayout root holding one required TextView under
 * R.id.caption. Both inflate methods pass the new view to bind. bind either returns the binding or
 * throws, naming the missing ID.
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

public final class LiveCaptionItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView caption;

  private LiveCaptionItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView caption) {
    this.rootView = rootView;
    this.caption = caption;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveCaptionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches on its own. With attachToParent true the root is added to parent by
   * hand, so parent must not be null.
   */
  @NonNull
  public static LiveCaptionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.live_caption_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The caption lookup comes before the ConstraintLayout cast. A missing caption throws
   * NullPointerException with the ID's resource name, and a wrongly typed root throws
   * ClassCastException.
   */
  @NonNull
  public static LiveCaptionItemBinding bind(@NonNull View rootView) {
    int id = R.id.caption;
    TextView caption = ViewBindings.findChildViewById(rootView, id);
    if (caption == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    return new LiveCaptionItemBinding((ConstraintLayout) rootView, caption);
  }
}
