/*
 * Holds typed references to the views of the participant_menu_row_layout layout, whose root is a
 * CardView, so callers reach the avatar frame, host label, mute icon and name text without
 * repeated id lookups. Both inflate overloads create the view tree and hand it to bind. bind finds
 * each required child in a fixed order and either builds the instance or throws, naming the first
 * id it could not find. The fields are final and set once in the private constructor, so an
 * instance refers to the tree it was bound from.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuRowLayoutBinding implements ViewBinding {
  /**
   * Kept private and typed as CardView; getRoot returns it with that narrower type in place of
   * View.
   */
  @NonNull
  private final CardView rootView;

  @NonNull
  public final FrameLayout participantAvatar;

  @NonNull
  public final TextView participantIsHost;

  @NonNull
  public final AppCompatImageView participantMute;

  @NonNull
  public final TextView participantName;

  private ParticipantMenuRowLayoutBinding(@NonNull CardView rootView,
      @NonNull FrameLayout participantAvatar, @NonNull TextView participantIsHost,
      @NonNull AppCompatImageView participantMute, @NonNull TextView participantName) {
    this.rootView = rootView;
    this.participantAvatar = participantAvatar;
    this.participantIsHost = participantIsHost;
    this.participantMute = participantMute;
    this.participantName = participantName;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantMenuRowLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuRowLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false applies the parent's layout params while keeping the returned view
    // as the layout root. With true, LayoutInflater would return parent itself and bind would
    // search the wrong view. Passing attachToParent as true needs a non-null parent.
    View root = inflater.inflate(R.layout.participant_menu_row_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuRowLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id, so the error can name it.
    int id;
    missingId: {
      id = R.id.participant_avatar;
      FrameLayout participantAvatar = ViewBindings.findChildViewById(rootView, id);
      if (participantAvatar == null) {
        break missingId;
      }

      id = R.id.participant_is_host;
      TextView participantIsHost = ViewBindings.findChildViewById(rootView, id);
      if (participantIsHost == null) {
        break missingId;
      }

      id = R.id.participant_mute;
      AppCompatImageView participantMute = ViewBindings.findChildViewById(rootView, id);
      if (participantMute == null) {
        break missingId;
      }

      id = R.id.participant_name;
      TextView participantName = ViewBindings.findChildViewById(rootView, id);
      if (participantName == null) {
        break missingId;
      }

      return new ParticipantMenuRowLayoutBinding((CardView) rootView, participantAvatar,
          participantIsHost, participantMute, participantName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
