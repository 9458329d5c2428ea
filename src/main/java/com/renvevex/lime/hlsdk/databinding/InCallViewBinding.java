/*
 * Binds the in_call_view layout to typed fields, so callers reach its widgets without making their
 * own findViewById calls. A caller either inflates through one of the two inflate methods, which
 * both end in bind, or passes bind a root it has already inflated. bind looks up each child by
 * resource id in a fixed order and stops at the first required one it cannot find, throwing with
 * that id's name. Only when every required child is present does it call the private constructor,
 * which copies each reference into a final field. Two entries are included sub-layouts wrapped in
 * their own binding objects, and one guideline is optional and may be null.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.material.card.MaterialCardView;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.views.BackToLiveVideoButton;
import com.renvevex.lime.hlsdk.views.NetworkIndicatorView;
import com.renvevex.lime.hlsdk.views.local_preview.VideoSourcePreviewView;
import com.renvevex.lime.hlsdk.views.qko.QkoContainer;

/**
 * Holds one final reference per identified view of in_call_view, captured once by bind. The fields
 * are never reassigned, so if a view is later removed from the tree or replaced, the field still
 * points to the old instance.
 */
public final class InCallViewBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot; bind casts the passed root to ConstraintLayout,
   * so any root of another class fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button apChooseDocument;

  @NonNull
  public final Button apChoosePhotoSolid;

  @NonNull
  public final Button apChoosePhotoStroke;

  @NonNull
  public final MaterialCardView apSourceSelectionDialog;

  @NonNull
  public final TextView apSourceSelectionText;

  @NonNull
  public final Button apStartVideo;

  @NonNull
  public final Button apTakePhotoSolid;

  @NonNull
  public final Button apTakePhotoStroke;

  @NonNull
  public final LinearLayout arProcessingLayout;

  @NonNull
  public final BackToLiveVideoButton backToLiveVideoButton;

  /**
   * A ConstraintLayout rather than a button widget. Click handling and state for this entry sit on
   * a container, and its badge is a separate TextView field.
   */
  @NonNull
  public final ConstraintLayout barButtonAiChat;

  @NonNull
  public final TextView barButtonAiChatBadge;

  @NonNull
  public final ImageView barButtonAiHelper;

  @NonNull
  public final View barButtonAiHelperSeparator;

  @NonNull
  public final ImageButton barButtonAnnotationErase;

  @NonNull
  public final ImageView barButtonAnnotationTool;

  @NonNull
  public final ImageButton barButtonAnnotationUndo;

  @NonNull
  public final ImageButton barButtonCameraToggle;

  @NonNull
  public final ConstraintLayout barButtonChat;

  @NonNull
  public final TextView barButtonChatBadge;

  @NonNull
  public final ImageView barButtonChatImage;

  @NonNull
  public final ImageButton barButtonEditQuickKnowledge;

  @NonNull
  public final ImageButton barButtonHangupMenu;

  @NonNull
  public final ImageButton barButtonLiveCaptionsMenu;

  @NonNull
  public final ImageButton barButtonMainMenu;

  @NonNull
  public final LinearLayout barButtonMerge;

  @NonNull
  public final ImageView barButtonMergeImage;

  @NonNull
  public final ImageButton barButtonMic;

  @NonNull
  public final ImageButton barButtonParticipantsMenu;

  @NonNull
  public final ImageButton barButtonQuickKnowledge;

  @NonNull
  public final LinearLayout barButtonShare;

  @NonNull
  public final ImageView barButtonShareImage;

  @NonNull
  public final FrameLayout barPrimary;

  @NonNull
  public final FrameLayout barSecondary;

  @NonNull
  public final Button buttonShareCamera;

  @NonNull
  public final Button callQualityButton;

  @NonNull
  public final FrameLayout callQualityButtonContainer;

  @NonNull
  public final RecyclerView captionsList;

  /**
   * The only nullable field. bind does not require this guideline, so code that reads it must
   * check for null before using it.
   */
  @Nullable
  public final Guideline centerHorizontalGuideline;

  @NonNull
  public final Button clearSharedContentButton;

  @NonNull
  public final FrameLayout clearSharedContentButtonHolder;

  @NonNull
  public final LinearLayout docSharingControls;

  @NonNull
  public final TextView docSharingPageNumber;

  @NonNull
  public final LinearLayout f2fNavagationLayout;

  @NonNull
  public final LinearLayout f2fNavigationContainer;

  /**
   * Holds a nested binding object, not the raw included View. Its own child views are reached
   * through that binding's fields.
   */
  @NonNull
  public final InCallStatsBinding inCallStatsView;

  @NonNull
  public final FrameLayout inputFrame;

  @NonNull
  public final Button markupModeButton;

  @NonNull
  public final AppCompatImageView navigateF2fLeft;

  @NonNull
  public final AppCompatImageView navigateF2fRight;

  @NonNull
  public final Button navigationModeBtn;

  @NonNull
  public final NetworkIndicatorView networkIndicatorView;

  @NonNull
  public final FrameLayout noSharedContentFrame;

  @NonNull
  public final LinearLayout notificationLayout;

  @NonNull
  public final ImageButton onScreenButtonCameraSwap;

  @NonNull
  public final ImageButton onScreenButtonFreeze;

  @NonNull
  public final ImageButton onScreenButtonScreenCapture;

  @NonNull
  public final TextView onScreenButtonZoomControl;

  @NonNull
  public final ImageButton onScreenButtonZoomControlIn;

  @NonNull
  public final ImageButton onScreenButtonZoomControlOut;

  @NonNull
  public final AppCompatImageView page0;

  @NonNull
  public final AppCompatImageView page1;

  @NonNull
  public final AppCompatImageView page2;

  @NonNull
  public final PDFView pdfView;

  @NonNull
  public final QkoContainer qkoSelectContainer;

  @NonNull
  public final ImageView recordIcon;

  @NonNull
  public final LinearLayout recordView;

  @NonNull
  public final ViewPager2 renderFrameViewPager;

  /**
   * Like inCallStatsView, this is the binding built over the included sub-tree, not the View that
   * bind first found.
   */
  @NonNull
  public final SelfScreenSharingBannerBinding screenSharingView;

  @NonNull
  public final View shutterView;

  @NonNull
  public final LinearLayout telestrationMenuContainer;

  @NonNull
  public final ImageView telestrationSelectedBackground;

  @NonNull
  public final View telestrationSelectedBar;

  @NonNull
  public final FrameLayout telestrationWrapper;

  @NonNull
  public final TextView threeDLabel;

  @NonNull
  public final TextView threeDProcessingEllipsis;

  @NonNull
  public final AppCompatButton uploadCancelButton;

  @NonNull
  public final VideoSourcePreviewView videoSourcePreview;

  @NonNull
  public final ProgressBar waitingForVideoProgress;

  @NonNull
  public final TextView waitingForVideoText;

  @NonNull
  public final RelativeLayout waitingForVideos;

  @NonNull
  public final LinearLayout zoomControlLayout;

  /**
   * Private, so bind is the only way to obtain an instance, and every non-null argument has
   * already been null-checked there. Arguments are positional and many share a type (Button,
   * ImageButton, TextView), so a swapped pair would still compile but would wire the wrong widget
   * to a field.
   */
  private InCallViewBinding(@NonNull ConstraintLayout rootView, @NonNull Button apChooseDocument,
      @NonNull Button apChoosePhotoSolid, @NonNull Button apChoosePhotoStroke,
      @NonNull MaterialCardView apSourceSelectionDialog, @NonNull TextView apSourceSelectionText,
      @NonNull Button apStartVideo, @NonNull Button apTakePhotoSolid,
      @NonNull Button apTakePhotoStroke, @NonNull LinearLayout arProcessingLayout,
      @NonNull BackToLiveVideoButton backToLiveVideoButton,
      @NonNull ConstraintLayout barButtonAiChat, @NonNull TextView barButtonAiChatBadge,
      @NonNull ImageView barButtonAiHelper, @NonNull View barButtonAiHelperSeparator,
      @NonNull ImageButton barButtonAnnotationErase, @NonNull ImageView barButtonAnnotationTool,
      @NonNull ImageButton barButtonAnnotationUndo, @NonNull ImageButton barButtonCameraToggle,
      @NonNull ConstraintLayout barButtonChat, @NonNull TextView barButtonChatBadge,
      @NonNull ImageView barButtonChatImage, @NonNull ImageButton barButtonEditQuickKnowledge,
      @NonNull ImageButton barButtonHangupMenu, @NonNull ImageButton barButtonLiveCaptionsMenu,
      @NonNull ImageButton barButtonMainMenu, @NonNull LinearLayout barButtonMerge,
      @NonNull ImageView barButtonMergeImage, @NonNull ImageButton barButtonMic,
      @NonNull ImageButton barButtonParticipantsMenu,
      @NonNull ImageButton barButtonQuickKnowledge, @NonNull LinearLayout barButtonShare,
      @NonNull ImageView barButtonShareImage, @NonNull FrameLayout barPrimary,
      @NonNull FrameLayout barSecondary, @NonNull Button buttonShareCamera,
      @NonNull Button callQualityButton, @NonNull FrameLayout callQualityButtonContainer,
      @NonNull RecyclerView captionsList, @Nullable Guideline centerHorizontalGuideline,
      @NonNull Button clearSharedContentButton,
      @NonNull FrameLayout clearSharedContentButtonHolder, @NonNull LinearLayout docSharingControls,
      @NonNull TextView docSharingPageNumber, @NonNull LinearLayout f2fNavagationLayout,
      @NonNull LinearLayout f2fNavigationContainer, @NonNull InCallStatsBinding inCallStatsView,
      @NonNull FrameLayout inputFrame, @NonNull Button markupModeButton,
      @NonNull AppCompatImageView navigateF2fLeft, @NonNull AppCompatImageView navigateF2fRight,
      @NonNull Button navigationModeBtn, @NonNull NetworkIndicatorView networkIndicatorView,
      @NonNull FrameLayout noSharedContentFrame, @NonNull LinearLayout notificationLayout,
      @NonNull ImageButton onScreenButtonCameraSwap, @NonNull ImageButton onScreenButtonFreeze,
      @NonNull ImageButton onScreenButtonScreenCapture,
      @NonNull TextView onScreenButtonZoomControl,
      @NonNull ImageButton onScreenButtonZoomControlIn,
      @NonNull ImageButton onScreenButtonZoomControlOut, @NonNull AppCompatImageView page0,
      @NonNull AppCompatImageView page1, @NonNull AppCompatImageView page2,
      @NonNull PDFView pdfView, @NonNull QkoContainer qkoSelectContainer,
      @NonNull ImageView recordIcon, @NonNull LinearLayout recordView,
      @NonNull ViewPager2 renderFrameViewPager,
      @NonNull SelfScreenSharingBannerBinding screenSharingView, @NonNull View shutterView,
      @NonNull LinearLayout telestrationMenuContainer,
      @NonNull ImageView telestrationSelectedBackground, @NonNull View telestrationSelectedBar,
      @NonNull FrameLayout telestrationWrapper, @NonNull TextView threeDLabel,
      @NonNull TextView threeDProcessingEllipsis, @NonNull AppCompatButton uploadCancelButton,
      @NonNull VideoSourcePreviewView videoSourcePreview,
      @NonNull ProgressBar waitingForVideoProgress, @NonNull TextView waitingForVideoText,
      @NonNull RelativeLayout waitingForVideos, @NonNull LinearLayout zoomControlLayout) {
    // Plain assignments with no copying or validation. The order here does not matter, but each
    // parameter must land in the field of the same name.
    this.rootView = rootView;
    this.apChooseDocument = apChooseDocument;
    this.apChoosePhotoSolid = apChoosePhotoSolid;
    this.apChoosePhotoStroke = apChoosePhotoStroke;
    this.apSourceSelectionDialog = apSourceSelectionDialog;
    this.apSourceSelectionText = apSourceSelectionText;
    this.apStartVideo = apStartVideo;
    this.apTakePhotoSolid = apTakePhotoSolid;
    this.apTakePhotoStroke = apTakePhotoStroke;
    this.arProcessingLayout = arProcessingLayout;
    this.backToLiveVideoButton = backToLiveVideoButton;
    this.barButtonAiChat = barButtonAiChat;
    this.barButtonAiChatBadge = barButtonAiChatBadge;
    this.barButtonAiHelper = barButtonAiHelper;
    this.barButtonAiHelperSeparator = barButtonAiHelperSeparator;
    this.barButtonAnnotationErase = barButtonAnnotationErase;
    this.barButtonAnnotationTool = barButtonAnnotationTool;
    this.barButtonAnnotationUndo = barButtonAnnotationUndo;
    this.barButtonCameraToggle = barButtonCameraToggle;
    this.barButtonChat = barButtonChat;
    this.barButtonChatBadge = barButtonChatBadge;
    this.barButtonChatImage = barButtonChatImage;
    this.barButtonEditQuickKnowledge = barButtonEditQuickKnowledge;
    this.barButtonHangupMenu = barButtonHangupMenu;
    this.barButtonLiveCaptionsMenu = barButtonLiveCaptionsMenu;
    this.barButtonMainMenu = barButtonMainMenu;
    this.barButtonMerge = barButtonMerge;
    this.barButtonMergeImage = barButtonMergeImage;
    this.barButtonMic = barButtonMic;
    this.barButtonParticipantsMenu = barButtonParticipantsMenu;
    this.barButtonQuickKnowledge = barButtonQuickKnowledge;
    this.barButtonShare = barButtonShare;
    this.barButtonShareImage = barButtonShareImage;
    this.barPrimary = barPrimary;
    this.barSecondary = barSecondary;
    this.buttonShareCamera = buttonShareCamera;
    this.callQualityButton = callQualityButton;
    this.callQualityButtonContainer = callQualityButtonContainer;
    this.captionsList = captionsList;
    // May store null. This is the one assignment whose source bind does not check.
    this.centerHorizontalGuideline = centerHorizontalGuideline;
    this.clearSharedContentButton = clearSharedContentButton;
    this.clearSharedContentButtonHolder = clearSharedContentButtonHolder;
    this.docSharingControls = docSharingControls;
    this.docSharingPageNumber = docSharingPageNumber;
    this.f2fNavagationLayout = f2fNavagationLayout;
    this.f2fNavigationContainer = f2fNavigationContainer;
    this.inCallStatsView = inCallStatsView;
    this.inputFrame = inputFrame;
    this.markupModeButton = markupModeButton;
    this.navigateF2fLeft = navigateF2fLeft;
    this.navigateF2fRight = navigateF2fRight;
    this.navigationModeBtn = navigationModeBtn;
    this.networkIndicatorView = networkIndicatorView;
    this.noSharedContentFrame = noSharedContentFrame;
    this.notificationLayout = notificationLayout;
    this.onScreenButtonCameraSwap = onScreenButtonCameraSwap;
    this.onScreenButtonFreeze = onScreenButtonFreeze;
    this.onScreenButtonScreenCapture = onScreenButtonScreenCapture;
    this.onScreenButtonZoomControl = onScreenButtonZoomControl;
    this.onScreenButtonZoomControlIn = onScreenButtonZoomControlIn;
    this.onScreenButtonZoomControlOut = onScreenButtonZoomControlOut;
    this.page0 = page0;
    this.page1 = page1;
    this.page2 = page2;
    this.pdfView = pdfView;
    this.qkoSelectContainer = qkoSelectContainer;
    this.recordIcon = recordIcon;
    this.recordView = recordView;
    this.renderFrameViewPager = renderFrameViewPager;
    this.screenSharingView = screenSharingView;
    this.shutterView = shutterView;
    this.telestrationMenuContainer = telestrationMenuContainer;
    this.telestrationSelectedBackground = telestrationSelectedBackground;
    this.telestrationSelectedBar = telestrationSelectedBar;
    this.telestrationWrapper = telestrationWrapper;
    this.threeDLabel = threeDLabel;
    this.threeDProcessingEllipsis = threeDProcessingEllipsis;
    this.uploadCancelButton = uploadCancelButton;
    this.videoSourcePreview = videoSourcePreview;
    this.waitingForVideoProgress = waitingForVideoProgress;
    this.waitingForVideoText = waitingForVideoText;
    this.waitingForVideos = waitingForVideos;
    this.zoomControlLayout = zoomControlLayout;
  }

  /**
   * Covariant override. ViewBinding declares getRoot as returning View, and this narrows it to
   * ConstraintLayout so callers can use constraint-specific APIs without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the exact root instance passed to bind, so its identity is stable for the life of
    // this binding.
    return rootView;
  }

  /**
   * Convenience form with no parent. The layout is inflated without a parent to build layout
   * params from, so the caller must attach the returned root and supply params itself.
   */
  @NonNull
  public static InCallViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false. That keeps the guarded addView in the
    // three-argument form from running, since with a null parent it would throw.
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called
   * directly on it. When it is false, parent is only used so the inflater can build matching
   * layout params for the root.
   */
  @NonNull
  public static InCallViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false, even when the caller asked to attach. With false,
    // LayoutInflater returns the inflated root itself rather than the parent, which is the view
    // bind needs to search.
    View root = inflater.inflate(R.layout.in_call_view, parent, false);
    // Attaches manually after inflating so the returned root stays the layout's own top view.
    // Passing true to inflate would instead return the parent, and bind would then look up ids
    // under the wrong view.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is already in the parent at this point, if requested. A missing required child
    // therefore throws after the view has been added, leaving the parent holding a root with no
    // binding object.
    return bind(root);
  }

  /**
   * Works on any view tree built from a compatible layout, not only one inflated here. The root
   * must be a ConstraintLayout, and every id except the guideline must resolve to a descendant
   * whose class fits its local variable. A class mismatch throws ClassCastException at that
   * assignment rather than the missing-view exception.
   */
  @NonNull
  public static InCallViewBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // A labeled block stands in for a goto. Any break jumps straight past the return to the
    // exception code below, and the id variable still holds the id of the lookup that failed.
    missingId: {
      // The id is assigned before each lookup, not after, so that a break leaves it naming the
      // view that was not found.
      id = R.id.ap_choose_document;
      // ViewBindings.findChildViewById searches the root's descendants rather than matching the
      // root itself, so a root that happens to carry one of these ids does not satisfy the check.
      Button apChooseDocument = ViewBindings.findChildViewById(rootView, id);
      if (apChooseDocument == null) {
        break missingId;
      }

      id = R.id.ap_choose_photo_solid;
      Button apChoosePhotoSolid = ViewBindings.findChildViewById(rootView, id);
      if (apChoosePhotoSolid == null) {
        break missingId;
      }

      id = R.id.ap_choose_photo_stroke;
      Button apChoosePhotoStroke = ViewBindings.findChildViewById(rootView, id);
      if (apChoosePhotoStroke == null) {
        break missingId;
      }

      id = R.id.apSourceSelectionDialog;
      // The result type is inferred from this declaration. If the view with this id is a different
      // class, the implicit cast fails here with ClassCastException before the null check runs.
      MaterialCardView apSourceSelectionDialog = ViewBindings.findChildViewById(rootView, id);
      if (apSourceSelectionDialog == null) {
        break missingId;
      }

      id = R.id.ap_source_selection_text;
      TextView apSourceSelectionText = ViewBindings.findChildViewById(rootView, id);
      if (apSourceSelectionText == null) {
        break missingId;
      }

      id = R.id.ap_start_video;
      Button apStartVideo = ViewBindings.findChildViewById(rootView, id);
      if (apStartVideo == null) {
        break missingId;
      }

      id = R.id.ap_take_photo_solid;
      Button apTakePhotoSolid = ViewBindings.findChildViewById(rootView, id);
      if (apTakePhotoSolid == null) {
        break missingId;
      }

      id = R.id.ap_take_photo_stroke;
      Button apTakePhotoStroke = ViewBindings.findChildViewById(rootView, id);
      if (apTakePhotoStroke == null) {
        break missingId;
      }

      id = R.id.ar_processing_layout;
      LinearLayout arProcessingLayout = ViewBindings.findChildViewById(rootView, id);
      if (arProcessingLayout == null) {
        break missingId;
      }

      id = R.id.back_to_live_video_button;
      // A project view class. If the layout declares a plain widget under this id instead of this
      // class, bind fails at this line with ClassCastException, not with the missing-view
      // exception.
      BackToLiveVideoButton backToLiveVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (backToLiveVideoButton == null) {
        break missingId;
      }

      id = R.id.bar_button_ai_chat;
      ConstraintLayout barButtonAiChat = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAiChat == null) {
        break missingId;
      }

      id = R.id.bar_button_ai_chat_badge;
      TextView barButtonAiChatBadge = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAiChatBadge == null) {
        break missingId;
      }

      id = R.id.bar_button_ai_helper;
      ImageView barButtonAiHelper = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAiHelper == null) {
        break missingId;
      }

      id = R.id.bar_button_ai_helper_separator;
      // Typed as plain View, so any widget class under this id passes. Only its absence can fail
      // the check.
      View barButtonAiHelperSeparator = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAiHelperSeparator == null) {
        break missingId;
      }

      id = R.id.bar_button_annotation_erase;
      ImageButton barButtonAnnotationErase = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAnnotationErase == null) {
        break missingId;
      }

      id = R.id.bar_button_annotation_tool;
      ImageView barButtonAnnotationTool = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAnnotationTool == null) {
        break missingId;
      }

      id = R.id.bar_button_annotation_undo;
      ImageButton barButtonAnnotationUndo = ViewBindings.findChildViewById(rootView, id);
      if (barButtonAnnotationUndo == null) {
        break missingId;
      }

      id = R.id.bar_button_camera_toggle;
      ImageButton barButtonCameraToggle = ViewBindings.findChildViewById(rootView, id);
      if (barButtonCameraToggle == null) {
        break missingId;
      }

      id = R.id.bar_button_chat;
      // The order of checks follows the field names alphabetically. If both this container and a
      // later one such as zoom_control_layout were absent, only bar_button_chat would be reported,
      // because the first break ends the search.
      ConstraintLayout barButtonChat = ViewBindings.findChildViewById(rootView, id);
      if (barButtonChat == null) {
        break missingId;
      }

      id = R.id.bar_button_chat_badge;
      TextView barButtonChatBadge = ViewBindings.findChildViewById(rootView, id);
      if (barButtonChatBadge == null) {
        break missingId;
      }

      id = R.id.bar_button_chat_image;
      ImageView barButtonChatImage = ViewBindings.findChildViewById(rootView, id);
      if (barButtonChatImage == null) {
        break missingId;
      }

      id = R.id.bar_button_edit_quick_knowledge;
      ImageButton barButtonEditQuickKnowledge = ViewBindings.findChildViewById(rootView, id);
      if (barButtonEditQuickKnowledge == null) {
        break missingId;
      }

      id = R.id.bar_button_hangup_menu;
      ImageButton barButtonHangupMenu = ViewBindings.findChildViewById(rootView, id);
      if (barButtonHangupMenu == null) {
        break missingId;
      }

      id = R.id.bar_button_live_captions_menu;
      ImageButton barButtonLiveCaptionsMenu = ViewBindings.findChildViewById(rootView, id);
      if (barButtonLiveCaptionsMenu == null) {
        break missingId;
      }

      id = R.id.bar_button_main_menu;
      ImageButton barButtonMainMenu = ViewBindings.findChildViewById(rootView, id);
      if (barButtonMainMenu == null) {
        break missingId;
      }

      id = R.id.bar_button_merge;
      LinearLayout barButtonMerge = ViewBindings.findChildViewById(rootView, id);
      if (barButtonMerge == null) {
        break missingId;
      }

      id = R.id.bar_button_merge_image;
      ImageView barButtonMergeImage = ViewBindings.findChildViewById(rootView, id);
      if (barButtonMergeImage == null) {
        break missingId;
      }

      id = R.id.bar_button_mic;
      ImageButton barButtonMic = ViewBindings.findChildViewById(rootView, id);
      if (barButtonMic == null) {
        break missingId;
      }

      id = R.id.bar_button_participants_menu;
      ImageButton barButtonParticipantsMenu = ViewBindings.findChildViewById(rootView, id);
      if (barButtonParticipantsMenu == null) {
        break missingId;
      }

      id = R.id.bar_button_quick_knowledge;
      ImageButton barButtonQuickKnowledge = ViewBindings.findChildViewById(rootView, id);
      if (barButtonQuickKnowledge == null) {
        break missingId;
      }

      id = R.id.bar_button_share;
      LinearLayout barButtonShare = ViewBindings.findChildViewById(rootView, id);
      if (barButtonShare == null) {
        break missingId;
      }

      id = R.id.bar_button_share_image;
      ImageView barButtonShareImage = ViewBindings.findChildViewById(rootView, id);
      if (barButtonShareImage == null) {
        break missingId;
      }

      id = R.id.bar_primary;
      // The primary and secondary bars are both required. A layout variant lacking either one
      // throws here instead of binding with a null field.
      FrameLayout barPrimary = ViewBindings.findChildViewById(rootView, id);
      if (barPrimary == null) {
        break missingId;
      }

      id = R.id.bar_secondary;
      FrameLayout barSecondary = ViewBindings.findChildViewById(rootView, id);
      if (barSecondary == null) {
        break missingId;
      }

      id = R.id.button_share_camera;
      Button buttonShareCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonShareCamera == null) {
        break missingId;
      }

      id = R.id.call_quality_button;
      Button callQualityButton = ViewBindings.findChildViewById(rootView, id);
      if (callQualityButton == null) {
        break missingId;
      }

      id = R.id.call_quality_button_container;
      FrameLayout callQualityButtonContainer = ViewBindings.findChildViewById(rootView, id);
      if (callQualityButtonContainer == null) {
        break missingId;
      }

      id = R.id.captions_list;
      RecyclerView captionsList = ViewBindings.findChildViewById(rootView, id);
      if (captionsList == null) {
        break missingId;
      }

      // Optional: present only in some layout variants.
      Guideline centerHorizontalGuideline = ViewBindings.findChildViewById(rootView, R.id.center_horizontal_guideline);

      // This reassignment overwrites the captions_list id left from the previous step. From here
      // on, a failure reports clearSharedContentButton or a later view.
      id = R.id.clear_shared_content_button;
      Button clearSharedContentButton = ViewBindings.findChildViewById(rootView, id);
      if (clearSharedContentButton == null) {
        break missingId;
      }

      id = R.id.clear_shared_content_button_holder;
      FrameLayout clearSharedContentButtonHolder = ViewBindings.findChildViewById(rootView, id);
      if (clearSharedContentButtonHolder == null) {
        break missingId;
      }

      id = R.id.doc_sharing_controls;
      LinearLayout docSharingControls = ViewBindings.findChildViewById(rootView, id);
      if (docSharingControls == null) {
        break missingId;
      }

      id = R.id.doc_sharing_page_number;
      TextView docSharingPageNumber = ViewBindings.findChildViewById(rootView, id);
      if (docSharingPageNumber == null) {
        break missingId;
      }

      id = R.id.f2f_navagation_layout;
      LinearLayout f2fNavagationLayout = ViewBindings.findChildViewById(rootView, id);
      if (f2fNavagationLayout == null) {
        break missingId;
      }

      id = R.id.f2f_navigation_container;
      LinearLayout f2fNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (f2fNavigationContainer == null) {
        break missingId;
      }

      id = R.id.in_call_stats_view;
      // Found as a plain View because it is the root of an included layout; the typed access comes
      // from the nested binding built next.
      View inCallStatsView = ViewBindings.findChildViewById(rootView, id);
      if (inCallStatsView == null) {
        break missingId;
      }
      // Runs the nested binding's own bind over just this sub-tree. Whatever that call throws
      // propagates out of this method unchanged, and the outer constructor is never reached.
      InCallStatsBinding binding_inCallStatsView = InCallStatsBinding.bind(inCallStatsView);

      id = R.id.input_frame;
      FrameLayout inputFrame = ViewBindings.findChildViewById(rootView, id);
      if (inputFrame == null) {
        break missingId;
      }

      id = R.id.markup_mode_button;
      Button markupModeButton = ViewBindings.findChildViewById(rootView, id);
      if (markupModeButton == null) {
        break missingId;
      }

      id = R.id.navigate_f2f_left;
      AppCompatImageView navigateF2fLeft = ViewBindings.findChildViewById(rootView, id);
      if (navigateF2fLeft == null) {
        break missingId;
      }

      id = R.id.navigate_f2f_right;
      AppCompatImageView navigateF2fRight = ViewBindings.findChildViewById(rootView, id);
      if (navigateF2fRight == null) {
        break missingId;
      }

      id = R.id.navigation_mode_btn;
      Button navigationModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (navigationModeBtn == null) {
        break missingId;
      }

      id = R.id.network_indicator_view;
      // Another project view class; the same ClassCastException rule applies if the id is reused
      // for a different widget.
      NetworkIndicatorView networkIndicatorView = ViewBindings.findChildViewById(rootView, id);
      if (networkIndicatorView == null) {
        break missingId;
      }

      id = R.id.no_shared_content_frame;
      FrameLayout noSharedContentFrame = ViewBindings.findChildViewById(rootView, id);
      if (noSharedContentFrame == null) {
        break missingId;
      }

      id = R.id.notification_layout;
      LinearLayout notificationLayout = ViewBindings.findChildViewById(rootView, id);
      if (notificationLayout == null) {
        break missingId;
      }

      id = R.id.on_screen_button_camera_swap;
      ImageButton onScreenButtonCameraSwap = ViewBindings.findChildViewById(rootView, id);
      if (onScreenButtonCameraSwap == null) {
        break missingId;
      }

      id = R.id.on_screen_button_freeze;
      ImageButton onScreenButtonFreeze = ViewBindings.findChildViewById(rootView, id);
      if (onScreenButtonFreeze == null) {
        break missingId;
      }

      id = R.id.on_screen_button_screen_capture;
      ImageButton onScreenButtonScreenCapture = ViewBindings.findChildViewById(rootView, id);
      if (onScreenButtonScreenCapture == null) {
        break missingId;
      }

      id = R.id.on_screen_button_zoom_control;
      TextView onScreenButtonZoomControl = ViewBindings.findChildViewById(rootView, id);
      if (onScreenButtonZoomControl == null) {
        break missingId;
      }

      id = R.id.on_screen_button_zoom_control_in;
      ImageButton onScreenButtonZoomControlIn = ViewBindings.findChildViewById(rootView, id);
      if (onScreenButtonZoomControlIn == null) {
        break missingId;
      }

      id = R.id.on_screen_button_zoom_control_out;
      ImageButton onScreenButtonZoomControlOut = ViewBindings.findChildViewById(rootView, id);
      if (onScreenButtonZoomControlOut == null) {
        break missingId;
      }

      // The three page views are checked one by one. If page1 alone were missing, the message
      // would name page1 even though page0 had already been found.
      id = R.id.page0;
      AppCompatImageView page0 = ViewBindings.findChildViewById(rootView, id);
      if (page0 == null) {
        break missingId;
      }

      id = R.id.page1;
      AppCompatImageView page1 = ViewBindings.findChildViewById(rootView, id);
      if (page1 == null) {
        break missingId;
      }

      id = R.id.page2;
      AppCompatImageView page2 = ViewBindings.findChildViewById(rootView, id);
      if (page2 == null) {
        break missingId;
      }

      id = R.id.pdf_view;
      // A third-party PDF view class. It must be present in the layout under this id even when no
      // document is being shown, or bind fails.
      PDFView pdfView = ViewBindings.findChildViewById(rootView, id);
      if (pdfView == null) {
        break missingId;
      }

      id = R.id.qko_select_container;
      // A project container class; both its presence and its exact class are required for bind to
      // succeed.
      QkoContainer qkoSelectContainer = ViewBindings.findChildViewById(rootView, id);
      if (qkoSelectContainer == null) {
        break missingId;
      }

      id = R.id.record_icon;
      ImageView recordIcon = ViewBindings.findChildViewById(rootView, id);
      if (recordIcon == null) {
        break missingId;
      }

      id = R.id.record_view;
      LinearLayout recordView = ViewBindings.findChildViewById(rootView, id);
      if (recordView == null) {
        break missingId;
      }

      id = R.id.render_frame_view_pager;
      ViewPager2 renderFrameViewPager = ViewBindings.findChildViewById(rootView, id);
      if (renderFrameViewPager == null) {
        break missingId;
      }

      id = R.id.screen_sharing_view;
      // Same pattern as the stats view: a plain View lookup for the included layout, followed by a
      // nested bind.
      View screenSharingView = ViewBindings.findChildViewById(rootView, id);
      if (screenSharingView == null) {
        break missingId;
      }
      // A failure inside this nested bind surfaces from the nested binding rather than through the
      // missingId path here.
      SelfScreenSharingBannerBinding binding_screenSharingView = SelfScreenSharingBannerBinding.bind(screenSharingView);

      id = R.id.shutter_view;
      View shutterView = ViewBindings.findChildViewById(rootView, id);
      if (shutterView == null) {
        break missingId;
      }

      id = R.id.telestration_menu_container;
      LinearLayout telestrationMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (telestrationMenuContainer == null) {
        break missingId;
      }

      id = R.id.telestration_selected_background;
      ImageView telestrationSelectedBackground = ViewBindings.findChildViewById(rootView, id);
      if (telestrationSelectedBackground == null) {
        break missingId;
      }

      id = R.id.telestration_selected_bar;
      View telestrationSelectedBar = ViewBindings.findChildViewById(rootView, id);
      if (telestrationSelectedBar == null) {
        break missingId;
      }

      id = R.id.telestration_wrapper;
      FrameLayout telestrationWrapper = ViewBindings.findChildViewById(rootView, id);
      if (telestrationWrapper == null) {
        break missingId;
      }

      id = R.id.three_d_label;
      TextView threeDLabel = ViewBindings.findChildViewById(rootView, id);
      if (threeDLabel == null) {
        break missingId;
      }

      id = R.id.three_d_processing_ellipsis;
      TextView threeDProcessingEllipsis = ViewBindings.findChildViewById(rootView, id);
      if (threeDProcessingEllipsis == null) {
        break missingId;
      }

      id = R.id.upload_cancel_button;
      AppCompatButton uploadCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (uploadCancelButton == null) {
        break missingId;
      }

      id = R.id.video_source_preview;
      // A project preview view class, required like the rest; its class must match exactly or the
      // assignment throws.
      VideoSourcePreviewView videoSourcePreview = ViewBindings.findChildViewById(rootView, id);
      if (videoSourcePreview == null) {
        break missingId;
      }

      id = R.id.waiting_for_video_progress;
      ProgressBar waitingForVideoProgress = ViewBindings.findChildViewById(rootView, id);
      if (waitingForVideoProgress == null) {
        break missingId;
      }

      id = R.id.waiting_for_video_text;
      TextView waitingForVideoText = ViewBindings.findChildViewById(rootView, id);
      if (waitingForVideoText == null) {
        break missingId;
      }

      id = R.id.waitingForVideos;
      RelativeLayout waitingForVideos = ViewBindings.findChildViewById(rootView, id);
      if (waitingForVideos == null) {
        break missingId;
      }

      // The last required check. Passing it is the only way control reaches the constructor call
      // below.
      id = R.id.zoom_control_layout;
      LinearLayout zoomControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoomControlLayout == null) {
        break missingId;
      }

      // The argument order must match the constructor's parameter list exactly. The two nested
      // bindings are passed in place of the raw Views found earlier, and the root is cast here,
      // which throws ClassCastException if it is not a ConstraintLayout.
      return new InCallViewBinding((ConstraintLayout) rootView, apChooseDocument,
          apChoosePhotoSolid, apChoosePhotoStroke, apSourceSelectionDialog, apSourceSelectionText,
          apStartVideo, apTakePhotoSolid, apTakePhotoStroke, arProcessingLayout,
          backToLiveVideoButton, barButtonAiChat, barButtonAiChatBadge, barButtonAiHelper,
          barButtonAiHelperSeparator, barButtonAnnotationErase, barButtonAnnotationTool,
          barButtonAnnotationUndo, barButtonCameraToggle, barButtonChat, barButtonChatBadge,
          barButtonChatImage, barButtonEditQuickKnowledge, barButtonHangupMenu,
          barButtonLiveCaptionsMenu, barButtonMainMenu, barButtonMerge, barButtonMergeImage,
          barButtonMic, barButtonParticipantsMenu, barButtonQuickKnowledge, barButtonShare,
          barButtonShareImage, barPrimary, barSecondary, buttonShareCamera, callQualityButton,
          callQualityButtonContainer, captionsList, centerHorizontalGuideline, clearSharedContentButton,
          clearSharedContentButtonHolder, docSharingControls, docSharingPageNumber,
          f2fNavagationLayout, f2fNavigationContainer, binding_inCallStatsView, inputFrame,
          markupModeButton, navigateF2fLeft, navigateF2fRight, navigationModeBtn,
          networkIndicatorView, noSharedContentFrame, notificationLayout, onScreenButtonCameraSwap,
          onScreenButtonFreeze, onScreenButtonScreenCapture, onScreenButtonZoomControl,
          onScreenButtonZoomControlIn, onScreenButtonZoomControlOut, page0, page1, page2, pdfView,
          qkoSelectContainer, recordIcon, recordView, renderFrameViewPager,
          binding_screenSharingView, shutterView, telestrationMenuContainer,
          telestrationSelectedBackground, telestrationSelectedBar, telestrationWrapper,
          threeDLabel, threeDProcessingEllipsis, uploadCancelButton, videoSourcePreview,
          waitingForVideoProgress, waitingForVideoText, waitingForVideos, zoomControlLayout);
    }
    // Reached only through a break. getResourceName turns the integer id into its
    // package-qualified name, such as a string ending in :id/bar_button_mic, so the message names
    // the view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown instead of returning null, so callers never receive a
    // partly bound object. Catching it is the only way to detect a missing view at runtime.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
