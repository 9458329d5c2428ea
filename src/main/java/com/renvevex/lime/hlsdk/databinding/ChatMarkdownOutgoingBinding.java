/*
 * Binds the children of the chat_markdown_outgoing layout to typed, final fields. It mirrors the
 * incoming markdown binding and adds a required ProgressBar, uploadingProgress. Callers inflate
 * through either inflate method, which ends in bind, or pass an existing root to bind. bind checks
 * each child in a fixed order and throws with the name of the first one missing. It builds the
 * instance only when every lookup succeeds, using the root ConstraintLayout as messageContainer.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatMarkdownOutgoingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final TextView chatText;

  @NonNull
  public final TextView dateText;

  /**
   * Points to the same ConstraintLayout as rootView. bind does not find it by id.
   */
  @NonNull
  public final ConstraintLayout messageContainer;

  @NonNull
  public final TextView messageTimestamp;

  /**
   * bind requires this view like all the others, so a layout lacking it throws in bind instead of
   * leaving this field null.
   */
  @NonNull
  public final ProgressBar uploadingProgress;

  @NonNull
  public final TextView user;

  private ChatMarkdownOutgoingBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull TextView chatText, @NonNull TextView dateText,
      @NonNull ConstraintLayout messageContainer, @NonNull TextView messageTimestamp,
      @NonNull ProgressBar uploadingProgress, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatText = chatText;
    this.dateText = dateText;
    this.messageContainer = messageContainer;
    this.messageTimestamp = messageTimestamp;
    this.uploadingProgress = uploadingProgress;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatMarkdownOutgoingBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a detached root that has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatMarkdownOutgoingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view here. Attachment happens only through addView below,
    // which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.chat_markdown_outgoing, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatMarkdownOutgoingBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // id always names the lookup in progress, so a break hands the throw below the exact view that
    // was not found.
    missingId: {
      id = R.id.avatar;
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat_text;
      TextView chatText = ViewBindings.findChildViewById(rootView, id);
      if (chatText == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // Skipping the lookup leaves id unchanged. A non-ConstraintLayout root throws a
      // ClassCastException at this cast.
      ConstraintLayout messageContainer = (ConstraintLayout) rootView;

      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      // Looked up after messageTimestamp and before user. If both uploading_progress and user are
      // missing, only uploading_progress is named.
      id = R.id.uploading_progress;
      ProgressBar uploadingProgress = ViewBindings.findChildViewById(rootView, id);
      if (uploadingProgress == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      return new ChatMarkdownOutgoingBinding((ConstraintLayout) rootView, avatar, chatText, dateText,
          messageContainer, messageTimestamp, uploadingProgress, user);
    }
    // Converts the failing id into its resource name. The result is a NullPointerException whose
    // message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
