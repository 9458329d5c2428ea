/*
 * Gives typed access to the participant_request_layout views: the avatar, the
 * participant_wants_to_join_text label, accept and decline texts, and two plain views named view
 * and view1. bind looks up the six children under a ConstraintLayout root and stops at the first
 * one absent. Callers therefore get either a binding with every field non-null or a
 * NullPointerException naming the missing id.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ParticipantRequestLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView acceptButton;

  @NonNull
  public final AppCompatImageView avatar;

  @NonNull
  public final TextView declineButton;

  @NonNull
  public final TextView participantWantsToJoinText;

  /**
   * Typed only as View, so it can be any view class in the layout; callers needing a subtype must
   * cast.
   */
  @NonNull
  public final View view;

  @NonNull
  public final View view1;

  private ParticipantRequestLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView acceptButton, @NonNull AppCompatImageView avatar,
      @NonNull TextView declineButton, @NonNull TextView participantWantsToJoinText,
      @NonNull View view, @NonNull View view1) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.avatar = avatar;
    this.declineButton = declineButton;
    this.participantWantsToJoinText = participantWantsToJoinText;
    this.view = view;
    this.view1 = view1;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantRequestLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantRequestLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; addView afterwards attaches the root when asked.
    View root = inflater.inflate(R.layout.participant_request_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantRequestLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    // Lookups run in the same order as the constructor's parameters. For example, if
    // decline_button and view_1 are both absent, accept_button and avatar succeed, id holds
    // R.id.decline_button at the break, and only that name appears in the message.
    missingId: {
      id = R.id.accept_button;
      TextView acceptButton = ViewBindings.findChildViewById(rootView, id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.avatar;
      AppCompatImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.decline_button;
      TextView declineButton = ViewBindings.findChildViewById(rootView, id);
      if (declineButton == null) {
        break missingId;
      }

      id = R.id.participant_wants_to_join_text;
      TextView participantWantsToJoinText = ViewBindings.findChildViewById(rootView, id);
      if (participantWantsToJoinText == null) {
        break missingId;
      }

      id = R.id.view;
      View view = ViewBindings.findChildViewById(rootView, id);
      if (view == null) {
        break missingId;
      }

      id = R.id.view_1;
      View view1 = ViewBindings.findChildViewById(rootView, id);
      if (view1 == null) {
        break missingId;
      }

      // The cast to ConstraintLayout runs only once all six children were found. It throws
      // ClassCastException if the root is of another type.
      return new ParticipantRequestLayoutBinding((ConstraintLayout) rootView, acceptButton, avatar,
          declineButton, participantWantsToJoinText, view, view1);
    }
    // getResourceName turns the numeric id into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
