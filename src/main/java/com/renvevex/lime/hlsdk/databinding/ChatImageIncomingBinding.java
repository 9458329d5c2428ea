/*
 * Binds the children of the chat_image_incoming layout to typed, final fields so callers reach
 * each view without their own lookups. Both inflate methods end in bind, and bind also accepts a
 * root that was inflated elsewhere. bind checks the required children in a fixed order and throws
 * on the first one it cannot find. The private constructor runs only after every lookup succeeds,
 * so each field of a returned instance is non-null. The root must be a ConstraintLayout, and
 * messageContainer is that same root object, not a child.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatImageIncomingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final AppCompatImageView chatImage;

  @NonNull
  public final FrameLayout chatImageHolder;

  @NonNull
  public final TextView dateText;

  /**
   * bind does not look this up: it is the root view itself, so it and getRoot() return the same
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout messageContainer;

  @NonNull
  public final ProgressBar messageProgressBar;

  @NonNull
  public final TextView messageTimestamp;

  @NonNull
  public final TextView resourceName;

  @NonNull
  public final TextView user;

  private ChatImageIncomingBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout avatar,
      @NonNull AppCompatImageView chatImage, @NonNull FrameLayout chatImageHolder,
      @NonNull TextView dateText, @NonNull ConstraintLayout messageContainer,
      @NonNull ProgressBar messageProgressBar, @NonNull TextView messageTimestamp,
      @NonNull TextView resourceName, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatImage = chatImage;
    this.chatImageHolder = chatImageHolder;
    this.dateText = dateText;
    this.messageContainer = messageContainer;
    this.messageProgressBar = messageProgressBar;
    this.messageTimestamp = messageTimestamp;
    this.resourceName = resourceName;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatImageIncomingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is neither attached nor given layout params by a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatImageIncomingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and attaching is done below with addView. The
    // parent is still passed so the inflater can build matching layout params for the root. When
    // attachToParent is true, parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.chat_image_incoming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatImageIncomingBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // A break is the only way out of this block to the throw below, because the success path
    // returns from inside it. When it breaks, id still holds the lookup that failed.
    missingId: {
      id = R.id.avatar;
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat_image;
      AppCompatImageView chatImage = ViewBindings.findChildViewById(rootView, id);
      if (chatImage == null) {
        break missingId;
      }

      id = R.id.chat_image_holder;
      FrameLayout chatImageHolder = ViewBindings.findChildViewById(rootView, id);
      if (chatImageHolder == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      // This step casts the root instead of searching for it, so id is not updated here. A root
      // that is not a ConstraintLayout fails with a ClassCastException, not the missing-view
      // error.
      ConstraintLayout messageContainer = (ConstraintLayout) rootView;

      id = R.id.message_progress_bar;
      ProgressBar messageProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (messageProgressBar == null) {
        break missingId;
      }

      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      id = R.id.resource_name;
      TextView resourceName = ViewBindings.findChildViewById(rootView, id);
      if (resourceName == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      return new ChatImageIncomingBinding((ConstraintLayout) rootView, avatar, chatImage,
          chatImageHolder, dateText, messageContainer, messageProgressBar, messageTimestamp,
          resourceName, user);
    }
    // Turns the numeric id into its resource name for the message. For example, if chat_image is
    // absent, the exception names the chat_image resource and the later views are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
