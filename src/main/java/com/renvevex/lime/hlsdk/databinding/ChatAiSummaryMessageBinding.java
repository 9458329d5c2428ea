/*
 * Binds the AI summary message layout to typed fields: avatar and summary-holder frames; date,
 * message, timestamp and user texts; and a share-to-chat image. The same bind path serves both
 * inflate overloads and existing views. It checks required children in a fixed order and throws
 * with the first missing id; otherwise it returns a binding whose fields stay fixed.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatAiSummaryMessageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final TextView dateText;

  @NonNull
  public final TextView message;

  /**
   * Holds the root itself, filled in by bind rather than looked up, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout messageContainer;

  @NonNull
  public final TextView messageTimestamp;

  /**
   * This binding attaches no listener to the image; it only exposes the view.
   */
  @NonNull
  public final ImageView shareToChat;

  @NonNull
  public final FrameLayout summaryHolder;

  @NonNull
  public final TextView user;

  private ChatAiSummaryMessageBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull TextView dateText, @NonNull TextView message,
      @NonNull ConstraintLayout messageContainer, @NonNull TextView messageTimestamp,
      @NonNull ImageView shareToChat, @NonNull FrameLayout summaryHolder, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.dateText = dateText;
    this.message = message;
    this.messageContainer = messageContainer;
    this.messageTimestamp = messageTimestamp;
    this.shareToChat = shareToChat;
    this.summaryHolder = summaryHolder;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatAiSummaryMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatAiSummaryMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so that the inflated root, not the parent, is returned.
    // The parent still shapes the root's layout params and must be non-null if attachToParent is
    // true.
    View root = inflater.inflate(R.layout.chat_ai_summary_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatAiSummaryMessageBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block to the exception. Lookups run avatar,
    // date_text, message, message_timestamp, share_to_chat, summary_holder, user, so a layout
    // missing both message and user reports message.
    missingId: {
      id = R.id.avatar;
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // The message container is the root view itself.
      ConstraintLayout messageContainer = (ConstraintLayout) rootView;

      // The container cast above runs before this lookup, so a root that is not a ConstraintLayout
      // throws ClassCastException while later children are still unchecked.
      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      id = R.id.share_to_chat;
      ImageView shareToChat = ViewBindings.findChildViewById(rootView, id);
      if (shareToChat == null) {
        break missingId;
      }

      id = R.id.summary_holder;
      FrameLayout summaryHolder = ViewBindings.findChildViewById(rootView, id);
      if (summaryHolder == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      return new ChatAiSummaryMessageBinding((ConstraintLayout) rootView, avatar, dateText, message,
          messageContainer, messageTimestamp, shareToChat, summaryHolder, user);
    }
    // getResourceName maps the saved id to its full resource name for the message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
