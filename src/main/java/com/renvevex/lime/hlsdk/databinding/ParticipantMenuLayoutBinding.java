/*
 * Gives typed access to the participant menu layout, rooted in a CoordinatorLayout, holding an
 * AppBarLayout, a MaterialToolbar and the participant RecyclerView. inflate parses the layout and
 * passes its root to bind. bind finds the three views by id in the order participant_toolbar,
 * recycler_participant_menu, topAppBar, and throws naming the first one it could not find.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.renvevex.lime.hlsdk.R;

public final class ParticipantMenuLayoutBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final AppBarLayout participantToolbar;

  @NonNull
  public final RecyclerView recyclerParticipantMenu;

  @NonNull
  public final MaterialToolbar topAppBar;

  private ParticipantMenuLayoutBinding(@NonNull CoordinatorLayout rootView,
      @NonNull AppBarLayout participantToolbar, @NonNull RecyclerView recyclerParticipantMenu,
      @NonNull MaterialToolbar topAppBar) {
    this.rootView = rootView;
    this.participantToolbar = participantToolbar;
    this.recyclerParticipantMenu = recyclerParticipantMenu;
    this.topAppBar = topAppBar;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ParticipantMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent gives a detached root with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ParticipantMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; addView below does, so bind receives the inflated root, and a
    // true flag requires a non-null parent.
    View root = inflater.inflate(R.layout.participant_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ParticipantMenuLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The first id to come back null is the one reported. A missing topAppBar is reported only
    // after the other two were found; if the recycler is missing as well, the message names
    // recycler_participant_menu instead.
    missingId: {
      id = R.id.participant_toolbar;
      AppBarLayout participantToolbar = ViewBindings.findChildViewById(rootView, id);
      if (participantToolbar == null) {
        break missingId;
      }

      id = R.id.recycler_participant_menu;
      RecyclerView recyclerParticipantMenu = ViewBindings.findChildViewById(rootView, id);
      if (recyclerParticipantMenu == null) {
        break missingId;
      }

      id = R.id.topAppBar;
      MaterialToolbar topAppBar = ViewBindings.findChildViewById(rootView, id);
      if (topAppBar == null) {
        break missingId;
      }

      // The root must be a CoordinatorLayout, or this cast throws ClassCastException after all
      // three lookups succeed.
      return new ParticipantMenuLayoutBinding((CoordinatorLayout) rootView, participantToolbar,
          recyclerParticipantMenu, topAppBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
