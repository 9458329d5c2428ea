/*
 * Wraps the participant_option_item layout, a ConstraintLayout holding an avatar image and a name
 * text, as a set of typed fields. Inflation goes through bind, which resolves the two children and
 * returns the binding, or throws with the name of the first missing id.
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

public final class ParticipantOptionItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView avatar;

  /**
   * Refers to the same ConstraintLayout as rootView; it is the layout root itself, not a child
   * found by id.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView participantName;

  private ParticipantOptionItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView avatar, @NonNull ConstraintLayout container,
      @NonNull TextView participantName) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.container = container;
    this.participantName = participantName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantOptionItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantOptionItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the result is the layout root. Attaching is done separately by
    // addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.participant_option_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantOptionItemBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    missingId: {
      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      // No lookup is needed for the root, so id is left unchanged here. If participant_name is
      // then missing, id is reassigned first, so the error names participant_name rather than
      // avatar.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.participant_name;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      return new ParticipantOptionItemBinding((ConstraintLayout) rootView, avatar, container,
          participantName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
