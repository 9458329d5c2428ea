/*
 * Gives typed access to the participant detail layout: mute and remove buttons, the mute and
 * cohost-status containers, a cohost-status switch, an avatar frame, a data-content container, and
 * an app bar with its toolbar. inflate parses the layout and passes its root to bind. bind
 * resolves nine ids in alphabetical order and returns an instance only when all of them are found.
 * participant_toolbar and topAppBar are the same R.id constants that ParticipantMenuLayoutBinding
 * uses, so each lookup resolves against whichever root it is given.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuParticipantDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonMute;

  @NonNull
  public final Button buttonRemove;

  @NonNull
  public final LinearLayout cohostStatusContainer;

  @NonNull
  public final LinearLayout muteContainer;

  @NonNull
  public final FrameLayout participantAvatar;

  @NonNull
  public final MaterialSwitch participantCohostStatus;

  @NonNull
  public final LinearLayout participantDataContent;

  @NonNull
  public final AppBarLayout participantToolbar;

  @NonNull
  public final MaterialToolbar topAppBar;

  private ParticipantMenuParticipantDetailBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonMute, @NonNull Button buttonRemove,
      @NonNull LinearLayout cohostStatusContainer, @NonNull LinearLayout muteContainer,
      @NonNull FrameLayout participantAvatar, @NonNull MaterialSwitch participantCohostStatus,
      @NonNull LinearLayout participantDataContent, @NonNull AppBarLayout participantToolbar,
      @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.buttonMute = buttonMute;
    this.buttonRemove = buttonRemove;
    this.cohostStatusContainer = cohostStatusContainer;
    this.muteContainer = muteContainer;
    this.participantAvatar = participantAvatar;
    this.participantCohostStatus = participantCohostStatus;
    this.participantDataContent = participantDataContent;
    this.participantToolbar = participantToolbar;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantMenuParticipantDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is parsed with no layout params from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuParticipantDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens by addView below rather than in the inflater, so bind gets the layout's
    // root. A true attachToParent with a null parent throws NullPointerException there.
    View root = inflater.inflate(R.layout.participant_menu_participant_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuParticipantDetailBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so the exception can name the view that failed. With
    // button_mute present and button_remove absent, the block exits at the second check; the
    // message names button_remove, and the seven later ids are not searched.
    missingId: {
      id = R.id.button_mute;
      Button buttonMute = ViewBindings.findChildViewById(rootView, id);
      if (buttonMute == null) {
        break missingId;
      }

      id = R.id.button_remove;
      Button buttonRemove = ViewBindings.findChildViewById(rootView, id);
      if (buttonRemove == null) {
        break missingId;
      }

      id = R.id.cohost_status_container;
      LinearLayout cohostStatusContainer = ViewBindings.findChildViewById(rootView, id);
      if (cohostStatusContainer == null) {
        break missingId;
      }

      id = R.id.mute_container;
      LinearLayout muteContainer = ViewBindings.findChildViewById(rootView, id);
      if (muteContainer == null) {
        break missingId;
      }

      id = R.id.participant_avatar;
      FrameLayout participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      id = R.id.participant_cohost_status;
      MaterialSwitch participantCohostStatus = ViewBindings.findChildViewById(rootView, id);
      if (participantCohostStatus == null) {
        break missingId;
      }

      id = R.id.participant_data_content;
      LinearLayout participantDataContent = ViewBindings.findChildViewById(rootView, id);
      if (participantDataContent == null) {
        break missingId;
      }

      id = R.id.participant_toolbar;
      AppBarLayout participantToolbar = ViewBindings.findChildViewById(rootView, id);
      if (participantToolbar == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // This is reached only when all nine lookups returned non-null. The root must be a
      // ConstraintLayout, or the cast throws ClassCastException.
      return new ParticipantMenuParticipantDetailBinding((ConstraintLayout) rootView, buttonMute,
          buttonRemove, cohostStatusContainer, muteContainer, participantAvatar,
          participantCohostStatus, participantDataContent, participantToolbar, topAppBar);
    }
    // The message gives the id's resource name in package:type/name form. An id without a name
    // makes getResourceName throw Resources.NotFoundException before the NullPointerException is
    // built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
