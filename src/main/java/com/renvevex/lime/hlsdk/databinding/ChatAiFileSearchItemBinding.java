/*
 * Binds one file entry of an AI file search, a ConstraintLayout root holding a file image and a
 * file name, to typed fields. Inflation and direct binding share bind, which finds each child by
 * id and throws when one is missing.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

/**
 * The set of fields is fixed at construction, and the root is reachable only through getRoot.
 */
public final class ChatAiFileSearchItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView fileImage;

  @NonNull
  public final TextView fileName;

  private ChatAiFileSearchItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView fileImage, @NonNull TextView fileName) {
    this.rootView = rootView;
    this.fileImage = fileImage;
    this.fileName = fileName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatAiFileSearchItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatAiFileSearchItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The inflated view is returned and then attached
    // below if requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.chat_ai_file_search_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatAiFileSearchItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // file_image is checked first, so if both children are missing the error names file_image.
      id = R.id.file_image;
      ImageView fileImage = ViewBindings.findChildViewById(rootView, id);
      if (fileImage == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      return new ChatAiFileSearchItemBinding((ConstraintLayout) rootView, fileImage, fileName);
    }
    // Reached only through a break, with id naming the missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
