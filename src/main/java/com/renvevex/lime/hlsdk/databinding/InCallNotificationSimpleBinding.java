/*
 * Binds in_call_notification_simple, whose ConstraintLayout root holds one required TextView under
 * R.id.message_text. The root is exposed both through getRoot and as notificationView. With only
 * one lookup, bind throws inline instead of breaking out of a labelled block.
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

public final class InCallNotificationSimpleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ConstraintLayout notificationView;

  private InCallNotificationSimpleBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView messageText, @NonNull ConstraintLayout notificationView) {
    this.rootView = rootView;
    this.messageText = messageText;
    this.notificationView = notificationView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InCallNotificationSimpleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true the root is added to parent after inflation, so parent must then
   * be non-null.
   */
  @NonNull
  public static InCallNotificationSimpleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.in_call_notification_simple, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InCallNotificationSimpleBinding bind(@NonNull View rootView) {
    // There is only one ID to check, so the failure path can name it directly without tracking
    // which lookup failed.
    int id = R.id.message_text;
    TextView messageText = ViewBindings.findChildViewById(rootView, id);
    if (messageText == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    // The root is cast after the lookup. A missing message_text is therefore reported before a
    // wrong root type would raise ClassCastException.
    ConstraintLayout notificationView = (ConstraintLayout) rootView;

    // Both ConstraintLayout arguments are the same root object.
    return new InCallNotificationSimpleBinding((ConstraintLayout) rootView, messageText,
        notificationView);
  }
}
