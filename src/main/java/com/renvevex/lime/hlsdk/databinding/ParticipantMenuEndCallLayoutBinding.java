/*
 * Gives typed access to the end-call participant menu layout: a leave button, an end-for-all
 * button, a hang-up warning text, a title, a participant RecyclerView and two LinearLayout
 * containers. inflate parses the layout and passes its root to bind. bind resolves the seven ids
 * in a fixed order and returns an instance with every field set, or throws with the name of the
 * first id it could not find. The RecyclerView is only located here; this class sets no adapter or
 * layout manager on it.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuEndCallLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button endCallForAll;

  @NonNull
  public final TextView hangupWarning;

  @NonNull
  public final Button leaveCall;

  /**
   * linearLayout2 is looked up by R.id.linearLayout2 and, like every field here, must be found for
   * bind to succeed.
   */
  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final TextView participantTitle;

  @NonNull
  public final RecyclerView recyclerParticipantMenu;

  @NonNull
  public final LinearLayout titlesLayout;

  private ParticipantMenuEndCallLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button endCallForAll, @NonNull TextView hangupWarning, @NonNull Button leaveCall,
      @NonNull LinearLayout linearLayout2, @NonNull TextView participantTitle,
      @NonNull RecyclerView recyclerParticipantMenu, @NonNull LinearLayout titlesLayout) {
    this.rootView = rootView;
    this.endCallForAll = endCallForAll;
    this.hangupWarning = hangupWarning;
    this.leaveCall = leaveCall;
    this.linearLayout2 = linearLayout2;
    this.participantTitle = participantTitle;
    this.recyclerParticipantMenu = recyclerParticipantMenu;
    this.titlesLayout = titlesLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantMenuEndCallLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // The parentless overload returns a detached root without layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuEndCallLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, so bind receives the inflated root and not the parent. A
    // true flag therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.participant_menu_end_call_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuEndCallLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The checks run end_call_for_all, hangup_warning, leave_call, linearLayout2,
    // participant_title, recycler_participant_menu, titles_layout. A layout missing both
    // hangup_warning and titles_layout reports only hangup_warning, because the block exits at the
    // first null and titles_layout is never searched.
    missingId: {
      id = R.id.end_call_for_all;
      Button endCallForAll = ViewBindings.findChildViewById(rootView, id);
      if (endCallForAll == null) {
        break missingId;
      }

      id = R.id.hangup_warning;
      TextView hangupWarning = ViewBindings.findChildViewById(rootView, id);
      if (hangupWarning == null) {
        break missingId;
      }

      id = R.id.leave_call;
      Button leaveCall = ViewBindings.findChildViewById(rootView, id);
      if (leaveCall == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.participant_title;
      TextView participantTitle = ViewBindings.findChildViewById(rootView, id);
      if (participantTitle == null) {
        break missingId;
      }

      id = R.id.recycler_participant_menu;
      RecyclerView recyclerParticipantMenu = ViewBindings.findChildViewById(rootView, id);
      if (recyclerParticipantMenu == null) {
        break missingId;
      }

      id = R.id.titles_layout;
      LinearLayout titlesLayout = ViewBindings.findChildViewById(rootView, id);
      if (titlesLayout == null) {
        break missingId;
      }

      // This is reached only when all seven views were found. The root must be a ConstraintLayout,
      // or this cast throws ClassCastException.
      return new ParticipantMenuEndCallLayoutBinding((ConstraintLayout) rootView, endCallForAll,
          hangupWarning, leaveCall, linearLayout2, participantTitle, recyclerParticipantMenu,
          titlesLayout);
    }
    // The numeric id held at the break is turned into its resource name for the message. An id
    // with no name makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
