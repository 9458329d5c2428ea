/*
 * Arranges participant video panels inside a constraint layout. It shows one full-size panel per
 * remote participant for TWO_PARTY, a 2x2 grid split by two half-way guidelines for THREE_PARTY
 * and MULTI_PARTY, or a single render surface for COOP. Both public entry points go through
 * updateLayoutState, which cancels any pending picture-in-picture post, removes every child and
 * recreates the guidelines before choosing a layout. Each panel is a FrameLayout holding a black
 * backing with a centered avatar, the participant's stream view moved in from its old parent, and
 * an optional name label. In two-party mode a delayed post may then add a self-view PiP in the
 * top-end corner.
 */
package com.renvevex.lime.hlsdk.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Constraints;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.renvevex.libballyhooj.gss.models.RoleType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.PictureManager;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.ParticipantStream;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import timber.log.Timber;

public class RenderFrameLayout extends ConstraintLayout {

  /**
   * Chooses the arrangement in updateLayoutState; THREE_PARTY and MULTI_PARTY share the same
   * four-slot grid, so a fifth stream is never shown.
   */
  public enum LayoutState {
    TWO_PARTY,
    THREE_PARTY,
    MULTI_PARTY,
    COOP
  }


  /*
   * Member Variables
   */

  private Guideline verticalGuideLine;
  /**
   * Both guidelines are recreated by every setup call with fresh generated ids, so the quadrant
   * constraint sets must read them after the rebuild, never cache them.
   */
  private Guideline horizontalGuideLine;
  /**
   * Set only by convertToCoopMode and added to the layout by setupCoopView; it stays null until
   * coop mode has been requested once.
   */
  private RenderSurfaceView renderSurfaceView;

  /**
   * Read when the delayed PiP post actually runs, so changing it within the 500 ms window still
   * takes effect for that post.
   */
  private boolean showPiPView = true;

  /**
   * Bound to the looper of the thread that builds the layout; holds the pending PiP post.
   */
  private final Handler pipHandler = new Handler();

  /*
   * Constructors
   */

  public RenderFrameLayout(Context context) {
    super(context);
    // Builds the two guidelines immediately so the layout is usable even before the first
    // updateParticipantStreams call.
    setup(context);
  }

  public RenderFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  /*
   * Setup
   */

  private void setup(Context context) {

    // Makes setup a full reset: panels, PiP and old guidelines all go, which is how
    // updateLayoutState starts each rebuild from nothing.
    removeAllViews();

    Timber.d(">>andrsdk-393 setup");

    verticalGuideLine = new Guideline(getContext());
    ConstraintLayout.LayoutParams vertGuideLineParams = new Constraints.LayoutParams(
        Constraints.LayoutParams.WRAP_CONTENT, Constraints.LayoutParams.WRAP_CONTENT);
    vertGuideLineParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
    verticalGuideLine.setLayoutParams(vertGuideLineParams);
    verticalGuideLine.setId(View.generateViewId());
    // 0.5 places the line at the midpoint, e.g. x = 540 on a 1080 px wide layout, splitting the
    // grid into equal halves.
    verticalGuideLine.setGuidelinePercent(.5f);
    addView(verticalGuideLine);

    horizontalGuideLine = new Guideline(getContext());
    ConstraintLayout.LayoutParams horizGuideLineParams = new Constraints.LayoutParams(
        Constraints.LayoutParams.WRAP_CONTENT, Constraints.LayoutParams.WRAP_CONTENT);
    horizGuideLineParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
    horizontalGuideLine.setLayoutParams(horizGuideLineParams);
    horizontalGuideLine.setId(View.generateViewId());
    horizontalGuideLine.setGuidelinePercent(.5f);
    addView(horizontalGuideLine);
  }


  /*
   * Helper Methods
   */

  private void clearParentFromView(View view) {

    // Detaches the view by emptying its current parent of all children, not only this view, so
    // anything sharing that parent is removed too.
    ViewParent viewParent = view.getParent();

    if (viewParent instanceof ViewGroup) {

      ViewGroup parentViewGroup = (ViewGroup)viewParent;
      parentViewGroup.removeAllViews();
    }

    // Clear constraints
    ConstraintSet constraintSet = new ConstraintSet();
    // Cloning the current children first means clearing this one id leaves every other view's
    // constraints in place when applied.
    constraintSet.clone(this);
    constraintSet.clear(view.getId());
    constraintSet.applyTo(this);
  }

  /*
   * Methods for flavors
   */

  public void convertToFaceToFaceMode(){

  }

  /*
   * PiP adding and constraint setup
   */

  private void addPipView(ParticipantStream participantStream) {

    // When disabled no view is inflated, so the two-party layout keeps only the remote panels.
    if (!showPiPView) {
      Timber.d("addPiPView is disabled");
      return;
    }

    Timber.d(">>andrsdk-410 addPipView");

    // Inflated with a null root so it is not attached yet; addView below attaches it with the
    // generated id the constraint set needs.
    View pipView = inflate(getContext(), R.layout.self_view_pip_layout, null);
    pipView.setId(View.generateViewId());
    addView(pipView);

    // Remove the view from any parent so it can be added to another
    View surfaceView = participantStream.getStreamView();

    if (surfaceView != null) {
      // The surface must have no parent before it can be added to the video container, otherwise
      // addView would fail.
      clearParentFromView(surfaceView);

      FrameLayout layout = pipView.findViewById(R.id.video_container);
      layout.addView(surfaceView);
    }

    // Set the name
    TextView nameTextView = pipView.findViewById(R.id.user_name);
    String name = participantStream.getName();
    // The name is set even when null or empty, unlike panel labels, which are skipped in that
    // case.
    nameTextView.setText(name);

    // Add the placeholder avatar that takes the place of the video view when it's disabled
    FrameLayout avatarContainer = pipView.findViewById(R.id.avatar_holder);
    // The avatar sits in its own holder inside the PiP so the layout file decides whether it shows
    // instead of the video.
    FrameLayout avatarPlaceholder = getAvatarView(participantStream);
    avatarContainer.addView(avatarPlaceholder);

    // Set the constraints
    ConstraintSet constraintSet = getPipConstraintSet(pipView.getId());
    constraintSet.applyTo(this);
  }

  private ConstraintSet getPipConstraintSet(int id) {

    ConstraintSet constraintSet = new ConstraintSet();
    // Cloned from the live layout so applying it keeps the existing panels' constraints and only
    // adds the PiP's.
    constraintSet.clone(this);
    constraintSet.connect(id, ConstraintSet.TOP, this.getId(), ConstraintSet.TOP);
    constraintSet.connect(id, ConstraintSet.END, this.getId(), ConstraintSet.END);
    constraintSet.constrainWidth(id, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    constraintSet.constrainHeight(id, ConstraintLayout.LayoutParams.WRAP_CONTENT);
    // The same pip_margin dimension is used for the end and top gaps, keeping the PiP evenly inset
    // from the corner.
    constraintSet.setMargin(id, ConstraintSet.END, (int)getResources().getDimension(R.dimen.pip_margin));
    constraintSet.setMargin(id, ConstraintSet.TOP, (int)getResources().getDimension(R.dimen.pip_margin));

    return constraintSet;
  }

  /*
   * Update state
   */

  public void updateParticipantStreams(List<ParticipantStream> allParticipantStreams, LayoutState state) {

    Timber.d(">>andrsdk-393 updateParticipantStreams");

    // Pure pass-through; every rebuild, whatever its caller, goes through updateLayoutState.
    updateLayoutState(allParticipantStreams, state);
  }

  public void convertToCoopMode(RenderSurfaceView surfaceView, LayoutState state) {

    renderSurfaceView = surfaceView;

    // An empty list makes the local-participant and panel loops no-ops, so with COOP only the
    // render surface is added.
    updateLayoutState(new ArrayList<>(), state);
  }

  /*
   * View updates
   */

  private void updateLayoutState(List<ParticipantStream> allParticipantStreams, LayoutState state) {

    Timber.d(">>andrsdk-398 updateLayoutState");

      // Each call starts from an empty layout, so old panels and any earlier PiP disappear, and a
      // PiP post still pending from an earlier call is cancelled.
      pipHandler.removeCallbacksAndMessages(null);
      setup(getContext());

      // We need to 1st clear the local participant from any parents it might currently have
      for (ParticipantStream participantStream: allParticipantStreams) {

        // Detaching the local stream view up front frees it for a panel or the PiP later in the
        // rebuild.
        boolean isLocalParticipant = participantStream.getParticipantId().equals(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId());

        if (isLocalParticipant) {

          if (participantStream.getStreamView() != null) {
            clearParentFromView(participantStream.getStreamView());
          }
        }
      }

      for (ParticipantStream participantStream: allParticipantStreams) {
        Timber.d(participantStream.toString());
      }

      // No default branch: an unlisted state leaves only the freshly created guidelines.
      switch (state) {

        case TWO_PARTY:
          setupTwoPartyView(allParticipantStreams);
          break;

        case THREE_PARTY:
        case MULTI_PARTY:
          setupFourPartyView(allParticipantStreams);
          break;

        case COOP:
          setupCoopView();
          break;
      }
  }



  private void setupTwoPartyView(List<ParticipantStream> allParticipantStreams) {

    Timber.d(">>andrsdk-410 setupTwoPartyView");

    StateParticipant localParticipant = HLGssVideoManager.INSTANCE.getLocalParticipant();
    // With no local participant the id falls back to an empty string, so every stream whose id is
    // not empty is treated as remote.
    String localParticipantId = localParticipant != null ? localParticipant.getParticipantId() : "";

    for (ParticipantStream participantStream: allParticipantStreams) {

      // Every remote stream gets its own full-size panel; with two remotes both panels fill the
      // parent and the later one is drawn over the earlier.
      boolean isRemoteParticipant = !participantStream.getParticipantId().equals(localParticipantId);

      if (isRemoteParticipant) {

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setId(View.generateViewId());
        addView(frameLayout);

        // The panel is added to the layout before its constraints are applied, because applyTo
        // only affects children that are already present.
        ConstraintSet constraintSet = getTwoPartyRemoteConstraintSet(frameLayout.getId());
        constraintSet.applyTo(this);

        addViewsToParticipantPanel(participantStream, frameLayout);
      }
    }

    // After 500 ms the local participant and role are read again, and the PiP is added only for
    // FACE_TO_FACE. A later rebuild cancels this post, so only the last layout gets its PiP.
    Runnable runnable = new Runnable() {
      public void run() {

        // Re-read at run time rather than captured, since the local participant may change during
        // the 500 ms delay.
        String localParticipantId = HLGssVideoManager.INSTANCE.getLocalParticipant() != null ? HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId() : "";

        // Only the FACE_TO_FACE role gets a self-view; for any other role the post ends without
        // adding anything.
        if (HLGssVideoManager.INSTANCE.getLocalRoleType().getValue() == RoleType.FACE_TO_FACE) {

          for (ParticipantStream participantStream: allParticipantStreams) {

            boolean isLocalParticipant = participantStream.getParticipantId().equals(localParticipantId);

            if (isLocalParticipant) {
              addPipView(participantStream);
            }
          }
        }
      }
    };

    // Posted through pipHandler so the next updateLayoutState can cancel it with
    // removeCallbacksAndMessages before it runs.
    pipHandler.postDelayed(runnable, 500);
  }

  private ConstraintSet getTwoPartyRemoteConstraintSet(int id) {
    // All four edges are pinned to the parent, so the panel fills the whole layout.
    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID,ConstraintSet.START);
    constraintSet.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID,ConstraintSet.END);
    constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,ConstraintSet.TOP);
    constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);

    return constraintSet;
  }

  private void addTopLeftView(ParticipantStream participantStream) {

    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setId(View.generateViewId());
    addView(frameLayout);

    ConstraintSet constraintSet = getTopLeftConstraintSet(frameLayout.getId());
    constraintSet.applyTo(this);

    addViewsToParticipantPanel(participantStream, frameLayout);
  }

  private void addViewsToParticipantPanel(ParticipantStream participantStream, FrameLayout container) {

    // The order of addView calls sets the stacking: black backing with centered avatar at the
    // bottom, the video surface over it, and the name label on top.
    FrameLayout avatarHolder = getAvatarView(participantStream);
    FrameLayout videoBacking = new FrameLayout(getContext());
    videoBacking.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    videoBacking.setBackgroundColor(Color.BLACK);
    videoBacking.addView(avatarHolder);
    container.addView(videoBacking);

    View surfaceView = participantStream.getStreamView();

    if (surfaceView != null) {

      // Only remote surfaces are forced to fill the panel; the local surface keeps whatever layout
      // params it already has.
      if (!participantStream.getParticipantId().equals(HLGssVideoManager.INSTANCE.getLocalParticipant().getParticipantId())) {
        surfaceView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      }

      // Detaching here as well covers remote views that are still inside the previous layout's
      // panels.
      clearParentFromView(surfaceView);
      container.addView(surfaceView);
    }

    String name = participantStream.getName();

    // TextUtils.isEmpty treats both null and "" as empty, so no label view is added for them.
    if (!TextUtils.isEmpty(name)) {
      container.addView(getNameLabelTextView(name));
    }
  }

  private ConstraintSet getTopLeftConstraintSet(int id) {

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID,ConstraintSet.START);
    // Bounded by the vertical and horizontal guidelines, so on a 1080x1920 layout this panel spans
    // x 0–540 and y 0–960.
    constraintSet.connect(id, ConstraintSet.END, verticalGuideLine.getId(),ConstraintSet.END);
    constraintSet.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID,ConstraintSet.TOP);
    constraintSet.connect(id, ConstraintSet.BOTTOM, horizontalGuideLine.getId(),ConstraintSet.BOTTOM);

    return constraintSet;
  }

  private void addTopRightView(ParticipantStream participantStream) {

    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setId(View.generateViewId());
    addView(frameLayout);

    ConstraintSet constraintSet = getTopRightConstraintSet(frameLayout.getId());
    constraintSet.applyTo(this);

    addViewsToParticipantPanel(participantStream, frameLayout);
  }

  private ConstraintSet getTopRightConstraintSet(int id) {

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.connect(id, ConstraintSet.START, verticalGuideLine.getId(),ConstraintSet.START);
    constraintSet.connect(id, ConstraintSet.END, this.getId(),ConstraintSet.END);
    constraintSet.connect(id, ConstraintSet.TOP, this.getId(),ConstraintSet.TOP);
    constraintSet.connect(id, ConstraintSet.BOTTOM, horizontalGuideLine.getId(),ConstraintSet.BOTTOM);

    return constraintSet;
  }

  private void addBottomLeftView(ParticipantStream participantStream) {

    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setId(View.generateViewId());
    addView(frameLayout);

    ConstraintSet constraintSet = getBottomLeftConstraintSet(frameLayout.getId());
    constraintSet.applyTo(this);

    addViewsToParticipantPanel(participantStream, frameLayout);
  }

  private ConstraintSet getBottomLeftConstraintSet(int id) {

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.connect(id, ConstraintSet.START, this.getId(),ConstraintSet.START);
    constraintSet.connect(id, ConstraintSet.END, verticalGuideLine.getId(),ConstraintSet.END);
    constraintSet.connect(id, ConstraintSet.TOP, horizontalGuideLine.getId(),ConstraintSet.TOP);
    constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);

    return constraintSet;
  }

  private void addBottomRightView(ParticipantStream participantStream) {

    FrameLayout frameLayout = new FrameLayout(getContext());
    frameLayout.setId(View.generateViewId());
    addView(frameLayout);

    ConstraintSet constraintSet = getBottomRightConstraintSet(frameLayout.getId());
    constraintSet.applyTo(this);

    addViewsToParticipantPanel(participantStream, frameLayout);
  }

  private ConstraintSet getBottomRightConstraintSet(int id) {

    ConstraintSet constraintSet = new ConstraintSet();
    constraintSet.connect(id, ConstraintSet.START, verticalGuideLine.getId(),ConstraintSet.START);
    constraintSet.connect(id, ConstraintSet.END, this.getId(),ConstraintSet.END);
    constraintSet.connect(id, ConstraintSet.TOP, horizontalGuideLine.getId(),ConstraintSet.TOP);
    constraintSet.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);

    return constraintSet;
  }

  private void setupFourPartyView(List<ParticipantStream> allParticipantStreams){

    List<ParticipantStream> remoteParticipants = allParticipantStreams;

    // Streams fill slots in list order: top-left, top-right, bottom-left, bottom-right. With three
    // streams the bottom-right stays empty, and with five the fifth is never placed.
    ListIterator<ParticipantStream> listIterator = remoteParticipants.listIterator();

    // Add top left view
    if (listIterator.hasNext()) {
      ParticipantStream participantStream = listIterator.next();
      addTopLeftView(participantStream);
    }

    // Add top right view
    if (listIterator.hasNext()) {
      ParticipantStream participantStream = listIterator.next();
      addTopRightView(participantStream);
    }

    // Add bottom left view
    if (listIterator.hasNext()) {
      ParticipantStream participantStream = listIterator.next();
      addBottomLeftView(participantStream);
    }

    // Add bottom right view
    if (listIterator.hasNext()) {
      ParticipantStream participantStream = listIterator.next();
      addBottomRightView(participantStream);
    }
  }

  private void setupCoopView() {

    // Without a surface from convertToCoopMode the coop layout holds only the guidelines.
    if (renderSurfaceView != null){
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT);
      renderSurfaceView.setLayoutParams(params);
      // A fresh id is given on every rebuild, since setup has just removed it and constraint
      // handling keys on ids.
      renderSurfaceView.setId(View.generateViewId());
      addView(renderSurfaceView);
    }
  }

  /*
   * Views
   */

  private TextView getNameLabelTextView(String message) {

    TextView textView = new TextView(getContext());

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The same dimen_8 gap is applied on all four sides, insetting the label from the panel's
    // bottom-start corner.
    params.setMargins((int)getResources().getDimension(R.dimen.dimen_8), (int)getResources().getDimension(R.dimen.dimen_8), (int)getResources().getDimension(R.dimen.dimen_8), (int)getResources().getDimension(R.dimen.dimen_8));
    params.gravity = Gravity.START | Gravity.BOTTOM;
    textView.setLayoutParams(params);
    textView.setId(View.generateViewId());
    textView.setAlpha(0.87f);
    textView.setShadowLayer(2, 2, 2, ContextCompat.getColor(getContext(), android.R.color.black));
    textView.setSingleLine(true);
    textView.setText(message);
    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorOnSurface));
    // The single-argument setTextSize uses scaled pixels, so 18 follows the user's font-size
    // setting.
    textView.setTextSize(18);
    textView.setEllipsize(TextUtils.TruncateAt.END);

    return textView;
  }

  private FrameLayout getAvatarView(ParticipantStream participantStream) {

    FrameLayout avatarFrameLayout = new FrameLayout(this.getContext());
    avatarFrameLayout.setId(View.generateViewId());
    // PictureManager fills the frame with the participant's avatar; the frame is then sized and
    // centered below.
    PictureManager.getInstance().loadAvatarIntoInCallView(this.getContext(), avatarFrameLayout, participantStream);

    // Square placeholder, with avatar_placeholder_size as both width and height, centered within
    // its parent frame.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)getResources().getDimension(R.dimen.avatar_placeholder_size), (int)getResources().getDimension(R.dimen.avatar_placeholder_size));
    params.gravity = Gravity.CENTER;
    avatarFrameLayout.setLayoutParams(params);

    return avatarFrameLayout;
  }

  /*
   * PiP
   */

  public void setShowPiPView(boolean showPiPView) {
    // Takes effect on the next PiP attempt; a PiP already on screen stays until the next rebuild.
    this.showPiPView = showPiPView;
  }

}
