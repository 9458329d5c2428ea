/*
 * Binds the share_menu_dialog_layout layout, whose root is a ScrollView. It exposes seven option
 * rows as LinearLayouts plus the live_video_message text, the current-state label and the
 * video_feed_list RecyclerView. Both inflate overloads pass the new tree to bind. bind looks up
 * all ten children in alphabetical id order and either returns a binding with every field set or
 * throws naming the first missing id. The binding only holds references; it sets no adapters,
 * listeners or text on any of them.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ShareMenuDialogLayoutBinding implements ViewBinding {
  /**
   * Typed as ScrollView so callers of getRoot get that type without casting.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout faceToFaceOption;

  @NonNull
  public final LinearLayout knowledgeOption;

  @NonNull
  public final TextView liveVideoMessage;

  @NonNull
  public final LinearLayout pdfDocumentOption;

  @NonNull
  public final LinearLayout photoFromLibraryOption;

  @NonNull
  public final LinearLayout screenOption;

  /**
   * Declared as AppCompatTextView while liveVideoMessage is a plain TextView. The view at
   * share_menu_current_state_label must therefore be an AppCompatTextView or a subclass of it.
   */
  @NonNull
  public final AppCompatTextView shareMenuCurrentStateLabel;

  @NonNull
  public final LinearLayout takeAPhotoOption;

  @NonNull
  public final RecyclerView videoFeedList;

  @NonNull
  public final LinearLayout whiteboardOption;

  private ShareMenuDialogLayoutBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout faceToFaceOption, @NonNull LinearLayout knowledgeOption,
      @NonNull TextView liveVideoMessage, @NonNull LinearLayout pdfDocumentOption,
      @NonNull LinearLayout photoFromLibraryOption, @NonNull LinearLayout screenOption,
      @NonNull AppCompatTextView shareMenuCurrentStateLabel, @NonNull LinearLayout takeAPhotoOption,
      @NonNull RecyclerView videoFeedList, @NonNull LinearLayout whiteboardOption) {
    this.rootView = rootView;
    this.faceToFaceOption = faceToFaceOption;
    this.knowledgeOption = knowledgeOption;
    this.liveVideoMessage = liveVideoMessage;
    this.pdfDocumentOption = pdfDocumentOption;
    this.photoFromLibraryOption = photoFromLibraryOption;
    this.screenOption = screenOption;
    this.shareMenuCurrentStateLabel = shareMenuCurrentStateLabel;
    this.takeAPhotoOption = takeAPhotoOption;
    this.videoFeedList = videoFeedList;
    this.whiteboardOption = whiteboardOption;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareMenuDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ShareMenuDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflated ScrollView as the return value. When attachToParent is true, a
    // non-null parent must be given because addView is called on it.
    View root = inflater.inflate(R.layout.share_menu_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareMenuDialogLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    // Ten lookups run in the constructor's parameter order. For example, if both
    // pdf_document_option and whiteboard_option were absent, the first three lookups succeed, id
    // is R.id.pdf_document_option at the break, and only that id is reported.
    missingId: {
      id = R.id.face_to_face_option;
      LinearLayout faceToFaceOption = ViewBindings.findChildViewById(rootView, id);
      if (faceToFaceOption == null) {
        break missingId;
      }

      id = R.id.knowledge_option;
      LinearLayout knowledgeOption = ViewBindings.findChildViewById(rootView, id);
      if (knowledgeOption == null) {
        break missingId;
      }

      id = R.id.live_video_message;
      TextView liveVideoMessage = ViewBindings.findChildViewById(rootView, id);
      if (liveVideoMessage == null) {
        break missingId;
      }

      id = R.id.pdf_document_option;
      LinearLayout pdfDocumentOption = ViewBindings.findChildViewById(rootView, id);
      if (pdfDocumentOption == null) {
        break missingId;
      }

      id = R.id.photo_from_library_option;
      LinearLayout photoFromLibraryOption = ViewBindings.findChildViewById(rootView, id);
      if (photoFromLibraryOption == null) {
        break missingId;
      }

      id = R.id.screen_option;
      LinearLayout screenOption = ViewBindings.findChildViewById(rootView, id);
      if (screenOption == null) {
        break missingId;
      }

      id = R.id.share_menu_current_state_label;
      AppCompatTextView shareMenuCurrentStateLabel = ViewBindings.findChildViewById(rootView, id);
      if (shareMenuCurrentStateLabel == null) {
        break missingId;
      }

      id = R.id.take_a_photo_option;
      LinearLayout takeAPhotoOption = ViewBindings.findChildViewById(rootView, id);
      if (takeAPhotoOption == null) {
        break missingId;
      }

      id = R.id.video_feed_list;
      // findChildViewById infers its result type from the variable. A view of another class at
      // video_feed_list therefore throws ClassCastException here rather than the missing-view
      // error.
      RecyclerView videoFeedList = ViewBindings.findChildViewById(rootView, id);
      if (videoFeedList == null) {
        break missingId;
      }

      id = R.id.whiteboard_option;
      LinearLayout whiteboardOption = ViewBindings.findChildViewById(rootView, id);
      if (whiteboardOption == null) {
        break missingId;
      }

      // The ScrollView cast is reached only after all ten children were found.
      return new ShareMenuDialogLayoutBinding((ScrollView) rootView, faceToFaceOption,
          knowledgeOption, liveVideoMessage, pdfDocumentOption, photoFromLibraryOption,
          screenOption, shareMenuCurrentStateLabel, takeAPhotoOption, videoFeedList,
          whiteboardOption);
    }
    // Converts the numeric id to its package:type/entry resource name so the exception text is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
