/*
 * Holds typed references to the views of the fragment_chat_box_layout resource, so callers look
 * each view up only once. Callers get an instance from one of the two inflate methods or by
 * passing an inflated root to bind. Both paths end in bind, which finds each required child by ID
 * and passes them all to the private constructor. Each instance keeps fixed references and shares
 * no state with other instances. If the layout lacks any required ID, or its root is not a
 * ConstraintLayout, bind throws instead of returning a partly filled binding.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.ortiz.touchview.TouchImageView;
import com.renvevex.lime.hlsdk.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing this
 * layout. Instances come only from bind, because the constructor is private.
 */
public final class FragmentChatBoxLayoutBinding implements ViewBinding {
  /**
   * Root of the bound hierarchy, cast from the view given to bind. getRoot returns this same
   * object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public field below holds the descendant that bind found under the matching R.id name. For
   * example, this one comes from R.id.add_picture_label and topAppBar from R.id.topAppBar. None of
   * them can be null once construction finishes.
   */
  @NonNull
  public final TextView addPictureLabel;

  @NonNull
  public final LinearLayout attachLayoutMenu;

  @NonNull
  public final LinearLayout btnAddDocument;

  @NonNull
  public final LinearLayout btnAddPicture;

  @NonNull
  public final AppCompatImageView btnSendMessage;

  @NonNull
  public final LinearLayout btnTakePicture;

  @NonNull
  public final AppCompatImageView btnUploadFile;

  @NonNull
  public final LinearLayout chatFooter;

  @NonNull
  public final RecyclerView chatList;

  @NonNull
  public final AppBarLayout chatToolbar;

  @NonNull
  public final ConstraintLayout fullScreenContainer;

  @NonNull
  public final TouchImageView fullScreenImage;

  @NonNull
  public final PDFView fullScreenPdf;

  @NonNull
  public final ProgressBar fullScreenProgress;

  @NonNull
  public final StyledPlayerView fullScreenVideo;

  @NonNull
  public final AppCompatImageView imgAddDocument;

  @NonNull
  public final AppCompatImageView imgAddPhoto;

  @NonNull
  public final AppCompatImageView imgTakePicture;

  @NonNull
  public final RecyclerView previewAttachRecyclerView;

  @NonNull
  public final MaterialToolbar topAppBar;

  @NonNull
  public final EditText txtMessage;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so the non-null annotations
   * hold. Five parameters are LinearLayout and five are AppCompatImageView, so two swapped
   * arguments would still compile but would wire the wrong view into a field. The argument order
   * in bind must match this list exactly.
   */
  private FragmentChatBoxLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView addPictureLabel, @NonNull LinearLayout attachLayoutMenu,
      @NonNull LinearLayout btnAddDocument, @NonNull LinearLayout btnAddPicture,
      @NonNull AppCompatImageView btnSendMessage, @NonNull LinearLayout btnTakePicture,
      @NonNull AppCompatImageView btnUploadFile, @NonNull LinearLayout chatFooter,
      @NonNull RecyclerView chatList, @NonNull AppBarLayout chatToolbar,
      @NonNull ConstraintLayout fullScreenContainer, @NonNull TouchImageView fullScreenImage,
      @NonNull PDFView fullScreenPdf, @NonNull ProgressBar fullScreenProgress,
      @NonNull StyledPlayerView fullScreenVideo, @NonNull AppCompatImageView imgAddDocument,
      @NonNull AppCompatImageView imgAddPhoto, @NonNull AppCompatImageView imgTakePicture,
      @NonNull RecyclerView previewAttachRecyclerView, @NonNull MaterialToolbar topAppBar,
      @NonNull EditText txtMessage) {
    this.rootView = rootView;
    this.addPictureLabel = addPictureLabel;
    this.attachLayoutMenu = attachLayoutMenu;
    this.btnAddDocument = btnAddDocument;
    this.btnAddPicture = btnAddPicture;
    this.btnSendMessage = btnSendMessage;
    this.btnTakePicture = btnTakePicture;
    this.btnUploadFile = btnUploadFile;
    this.chatFooter = chatFooter;
    this.chatList = chatList;
    this.chatToolbar = chatToolbar;
    this.fullScreenContainer = fullScreenContainer;
    this.fullScreenImage = fullScreenImage;
    this.fullScreenPdf = fullScreenPdf;
    this.fullScreenProgress = fullScreenProgress;
    this.fullScreenVideo = fullScreenVideo;
    this.imgAddDocument = imgAddDocument;
    this.imgAddPhoto = imgAddPhoto;
    this.imgTakePicture = imgTakePicture;
    this.previewAttachRecyclerView = previewAttachRecyclerView;
    this.topAppBar = topAppBar;
    this.txtMessage = txtMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Use this form when there is no parent. The layout is inflated without parent layout params and
   * left detached, so the caller must add getRoot to a hierarchy itself.
   */
  @NonNull
  public static FragmentChatBoxLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root gets layout params suited to it.
   * Attaching is then done by hand when attachToParent is true. A null parent works only with
   * attachToParent false; with true, parent.addView throws NullPointerException.
   */
  @NonNull
  public static FragmentChatBoxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_chat_box_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order and stops at the first one that is absent. Because id
   * always holds the ID tried most recently, the error names exactly that view. Example: the
   * layout has the eight views checked before chat_list but lacks chat_list. Then id ends as
   * R.id.chat_list, the message ends with that resource's name, and any later missing views go
   * unreported until this one exists.
   */
  @NonNull
  public static FragmentChatBoxLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its ID can be reported.
    int id;
    // Success leaves the method through the return inside this block, so the statements after the
    // block run only when some lookup has failed.
    missingId: {
      id = R.id.add_picture_label;
      // The result is assigned straight to a TextView. If the view under this ID has another type,
      // the assignment throws ClassCastException rather than yielding null.
      TextView addPictureLabel = ViewBindings.findChildViewById(rootView, id);
      if (addPictureLabel == null) {
        break missingId;
      }

      id = R.id.attach_layout_menu;
      LinearLayout attachLayoutMenu = ViewBindings.findChildViewById(rootView, id);
      if (attachLayoutMenu == null) {
        break missingId;
      }

      id = R.id.btn_add_document;
      LinearLayout btnAddDocument = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDocument == null) {
        break missingId;
      }

      id = R.id.btn_add_picture;
      LinearLayout btnAddPicture = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPicture == null) {
        break missingId;
      }

      id = R.id.btn_send_message;
      AppCompatImageView btnSendMessage = ViewBindings.findChildViewById(rootView, id);
      if (btnSendMessage == null) {
        break missingId;
      }

      id = R.id.btn_take_picture;
      LinearLayout btnTakePicture = ViewBindings.findChildViewById(rootView, id);
      if (btnTakePicture == null) {
        break missingId;
      }

      id = R.id.btn_upload_file;
      AppCompatImageView btnUploadFile = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFile == null) {
        break missingId;
      }

      id = R.id.chat_footer;
      LinearLayout chatFooter = ViewBindings.findChildViewById(rootView, id);
      if (chatFooter == null) {
        break missingId;
      }

      id = R.id.chat_list;
      RecyclerView chatList = ViewBindings.findChildViewById(rootView, id);
      if (chatList == null) {
        break missingId;
      }

      id = R.id.chat_toolbar;
      AppBarLayout chatToolbar = ViewBindings.findChildViewById(rootView, id);
      if (chatToolbar == null) {
        break missingId;
      }

      id = R.id.full_screen_container;
      ConstraintLayout fullScreenContainer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenContainer == null) {
        break missingId;
      }

      id = R.id.full_screen_image;
      TouchImageView fullScreenImage = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenImage == null) {
        break missingId;
      }

      id = R.id.full_screen_pdf;
      PDFView fullScreenPdf = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenPdf == null) {
        break missingId;
      }

      id = R.id.full_screen_progress;
      ProgressBar fullScreenProgress = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenProgress == null) {
        break missingId;
      }

      id = R.id.full_screen_video;
      StyledPlayerView fullScreenVideo = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenVideo == null) {
        break missingId;
      }

      id = R.id.img_add_document;
      AppCompatImageView imgAddDocument = ViewBindings.findChildViewById(rootView, id);
      if (imgAddDocument == null) {
        break missingId;
      }

      id = R.id.img_add_photo;
      AppCompatImageView imgAddPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imgAddPhoto == null) {
        break missingId;
      }

      id = R.id.img_take_picture;
      AppCompatImageView imgTakePicture = ViewBindings.findChildViewById(rootView, id);
      if (imgTakePicture == null) {
        break missingId;
      }

      id = R.id.preview_attach_recycler_view;
      RecyclerView previewAttachRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (previewAttachRecyclerView == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      id = R.id.txt_message;
      EditText txtMessage = ViewBindings.findChildViewById(rootView, id);
      if (txtMessage == null) {
        break missingId;
      }

      // This cast throws ClassCastException when the layout root is not a ConstraintLayout, even
      // though every child was found. The cast object becomes rootView.
      return new FragmentChatBoxLayoutBinding((ConstraintLayout) rootView, addPictureLabel,
          attachLayoutMenu, btnAddDocument, btnAddPicture, btnSendMessage, btnTakePicture,
          btnUploadFile, chatFooter, chatList, chatToolbar, fullScreenContainer, fullScreenImage,
          fullScreenPdf, fullScreenProgress, fullScreenVideo, imgAddDocument, imgAddPhoto,
          imgTakePicture, previewAttachRecyclerView, topAppBar, txtMessage);
    }
    // getResourceName turns the numeric ID into its package:type/entry name so the message is
    // readable. It throws Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    // Every failed lookup ends here, so a caller either gets a complete binding or an exception,
    // never a binding with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
