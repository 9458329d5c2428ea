/*
 * Binds in_call_notification_progress: two TextViews and a ProgressBar found by ID, plus the
 * ConstraintLayout root. The root is stored twice, as rootView and as notificationView. Both
 * inflate methods hand the new view to bind. bind checks the children in order and reports the
 * first missing one by name, or returns the filled binding.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class InCallNotificationProgressBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final ProgressBar notificationProgressBar;

  /**
   * Not a child view: this is the root itself, so it is always the same object that getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout notificationView;

  @NonNull
  public final TextView percentText;

  private InCallNotificationProgressBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView messageText, @NonNull ProgressBar notificationProgressBar,
      @NonNull ConstraintLayout notificationView, @NonNull TextView percentText) {
    this.rootView = rootView;
    this.messageText = messageText;
    this.notificationProgressBar = notificationProgressBar;
    this.notificationView = notificationView;
    this.percentText = percentText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InCallNotificationProgressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params during inflation. Attaching happens afterwards and
   * requires a non-null parent.
   */
  @NonNull
  public static InCallNotificationProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.in_call_notification_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static InCallNotificationProgressBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its ID can be reported.
    int id;
    // Example: a layout with message_text and notification_progress_bar but no percent_text gets
    // past both lookups and the root cast. id then becomes R.id.percent_text, and the message
    // names that resource.
    missingId: {
      id = R.id.message_text;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.notification_progress_bar;
      ProgressBar notificationProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (notificationProgressBar == null) {
        break missingId;
      }

      // This step reuses the root and does not change id. A root that is not a ConstraintLayout
      // throws ClassCastException here, before percent_text is checked.
      ConstraintLayout notificationView = (ConstraintLayout) rootView;

      id = R.id.percent_text;
      TextView percentText = ViewBindings.findChildViewById(rootView, id);
      if (percentText == null) {
        break missingId;
      }

      // The rootView and notificationView arguments refer to the same ConstraintLayout.
      return new InCallNotificationProgressBinding((ConstraintLayout) rootView, messageText,
          notificationProgressBar, notificationView, percentText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
