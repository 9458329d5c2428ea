/*
 * Binds the AI file search result layout to typed fields: avatar and files-holder frames; date,
 * timestamp, search term and user texts; and a RecyclerView of files. Callers inflate the layout
 * or bind an existing view. bind finds each required child in a fixed order and throws naming the
 * first missing one; otherwise it builds the binding.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ChatAiFileSearchResultBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatar;

  @NonNull
  public final FrameLayout chatFilesHolder;

  @NonNull
  public final TextView dateText;

  /**
   * This binding sets no adapter or layout manager on the list; it only holds the reference.
   */
  @NonNull
  public final RecyclerView filesList;

  /**
   * Not a separate child: bind fills it with the root view, so it is the same object that getRoot
   * returns.
   */
  @NonNull
  public final ConstraintLayout messageContainer;

  @NonNull
  public final TextView messageTimestamp;

  @NonNull
  public final TextView searchTerm;

  @NonNull
  public final TextView user;

  private ChatAiFileSearchResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout avatar, @NonNull FrameLayout chatFilesHolder,
      @NonNull TextView dateText, @NonNull RecyclerView filesList,
      @NonNull ConstraintLayout messageContainer, @NonNull TextView messageTimestamp,
      @NonNull TextView searchTerm, @NonNull TextView user) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.chatFilesHolder = chatFilesHolder;
    this.dateText = dateText;
    this.filesList = filesList;
    this.messageContainer = messageContainer;
    this.messageTimestamp = messageTimestamp;
    this.searchTerm = searchTerm;
    this.user = user;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChatAiFileSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatAiFileSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. The returned view is the inflated root, attached
    // below only when attachToParent is true, which requires a non-null parent.
    View root = inflater.inflate(R.layout.chat_ai_file_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatAiFileSearchResultBinding bind(@NonNull View rootView) {
    int id;
    // A break from any failed lookup jumps past the return to the exception, with id left at the
    // missing child.
    missingId: {
      id = R.id.avatar;
      FrameLayout avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.chat_files_holder;
      FrameLayout chatFilesHolder = ViewBindings.findChildViewById(rootView, id);
      if (chatFilesHolder == null) {
        break missingId;
      }

      id = R.id.date_text;
      TextView dateText = ViewBindings.findChildViewById(rootView, id);
      if (dateText == null) {
        break missingId;
      }

      id = R.id.files_list;
      RecyclerView filesList = ViewBindings.findChildViewById(rootView, id);
      if (filesList == null) {
        break missingId;
      }

      // The message container is the root view itself.
      ConstraintLayout messageContainer = (ConstraintLayout) rootView;

      // The container step looks up no id and cannot break, so id moves straight from files_list
      // to message_timestamp here.
      id = R.id.message_timestamp;
      TextView messageTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (messageTimestamp == null) {
        break missingId;
      }

      id = R.id.search_term;
      TextView searchTerm = ViewBindings.findChildViewById(rootView, id);
      if (searchTerm == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      // The root was already cast for messageContainer, so a root that is not a ConstraintLayout
      // throws ClassCastException at that earlier cast, before this one.
      return new ChatAiFileSearchResultBinding((ConstraintLayout) rootView, avatar,
          chatFilesHolder, dateText, filesList, messageContainer, messageTimestamp, searchTerm,
          user);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
