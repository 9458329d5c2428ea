/*
 * Gives typed access to the merge dialog layout, whose root is a MergeDialogLayout holding a
 * TextInputLayout menu and an image view. inflate parses the layout and passes its root to bind.
 * bind resolves both children by id and throws, naming the id, if either is absent.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.controllers.MergeDialogLayout;

public final class MergeDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final MergeDialogLayout rootView;

  @NonNull
  public final TextInputLayout menu;

  @NonNull
  public final AppCompatImageView mergedViewContainer;

  private MergeDialogLayoutBinding(@NonNull MergeDialogLayout rootView,
      @NonNull TextInputLayout menu, @NonNull AppCompatImageView mergedViewContainer) {
    this.rootView = rootView;
    this.menu = menu;
    this.mergedViewContainer = mergedViewContainer;
  }

  @Override
  @NonNull
  public MergeDialogLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MergeDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MergeDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is parsed unattached and then attached by hand, so bind gets the inflated root;
    // passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.merge_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MergeDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id carries the last id looked up out of the block. The message therefore names menu when
    // menu is missing, and names merged_view_container only when menu was found.
    missingId: {
      id = R.id.menu;
      TextInputLayout menu = ViewBindings.findChildViewById(rootView, id);
      if (menu == null) {
        break missingId;
      }

      id = R.id.merged_view_container;
      AppCompatImageView mergedViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mergedViewContainer == null) {
        break missingId;
      }

      // A root of any type other than MergeDialogLayout fails at this cast with
      // ClassCastException.
      return new MergeDialogLayoutBinding((MergeDialogLayout) rootView, menu, mergedViewContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
