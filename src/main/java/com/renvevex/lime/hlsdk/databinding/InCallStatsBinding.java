/*
 * Binds in_call_stats, a FrameLayout root holding one required ListView under
 * R.id.stats_list_view. Both inflate methods end in bind, which either returns the binding or
 * throws NullPointerException naming the missing ID.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class InCallStatsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView statsListView;

  private InCallStatsBinding(@NonNull FrameLayout rootView, @NonNull ListView statsListView) {
    this.rootView = rootView;
    this.statsListView = statsListView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InCallStatsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is added to parent only when attachToParent is true, and a null parent then fails in
   * addView.
   */
  @NonNull
  public static InCallStatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.in_call_stats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup runs before the FrameLayout cast, so a missing list is reported first. A root of
   * another type then fails with ClassCastException.
   */
  @NonNull
  public static InCallStatsBinding bind(@NonNull View rootView) {
    int id = R.id.stats_list_view;
    ListView statsListView = ViewBindings.findChildViewById(rootView, id);
    if (statsListView == null) {
      throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    return new InCallStatsBinding((FrameLayout) rootView, statsListView);
  }
}
