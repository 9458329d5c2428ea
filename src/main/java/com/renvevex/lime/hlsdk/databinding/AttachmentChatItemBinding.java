/*
 * Binds the attachment chat item layout to typed fields: a LinearLayout root holding an image, a
 * remove-button image and a file name text. Both inflate overloads funnel into bind, which looks
 * up the three children in order and throws naming the first one that is missing.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class AttachmentChatItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView attachItemImage;

  @NonNull
  public final AppCompatImageView attachItemRemoveBtn;

  @NonNull
  public final TextView fileName;

  private AttachmentChatItemBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView attachItemImage,
      @NonNull AppCompatImageView attachItemRemoveBtn, @NonNull TextView fileName) {
    this.rootView = rootView;
    this.attachItemImage = attachItemImage;
    this.attachItemRemoveBtn = attachItemRemoveBtn;
    this.fileName = fileName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AttachmentChatItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AttachmentChatItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout params. Attaching happens in the next step, which needs
    // a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.attachment_chat_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AttachmentChatItemBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this block skips the return and reaches the error path with id still set to
    // the child that was not found. For example, if file_name alone is absent, the error names
    // file_name.
    missingId: {
      id = R.id.attach_item_image;
      AppCompatImageView attachItemImage = ViewBindings.findChildViewById(rootView, id);
      if (attachItemImage == null) {
        break missingId;
      }

      id = R.id.attach_item_remove_btn;
      AppCompatImageView attachItemRemoveBtn = ViewBindings.findChildViewById(rootView, id);
      if (attachItemRemoveBtn == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so binding a view of another type throws
      // ClassCastException.
      return new AttachmentChatItemBinding((LinearLayout) rootView, attachItemImage,
          attachItemRemoveBtn, fileName);
    }
    // Converts the saved id to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
