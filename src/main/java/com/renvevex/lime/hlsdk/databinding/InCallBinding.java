/*
 * Binds the in_call layout. Its ConstraintLayout root is exposed both as inCallRootLayout and
 * through getRoot. The view under R.id.main becomes a nested InCallViewBinding, and two container
 * views complete the set. bind builds the nested binding as soon as that view is found, then
 * checks both containers. The inflate methods inflate first and then call bind, so they reach the
 * same result.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class InCallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout inCallRootLayout;

  /**
   * Holds the binding that InCallViewBinding.bind built from the view under R.id.main, not that
   * view itself.
   */
  @NonNull
  public final InCallViewBinding main;

  @NonNull
  public final ConstraintLayout mainFragmentContainer;

  @NonNull
  public final FrameLayout settingsFragmentContainer;

  private InCallBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout inCallRootLayout,
      @NonNull InCallViewBinding main, @NonNull ConstraintLayout mainFragmentContainer,
      @NonNull FrameLayout settingsFragmentContainer) {
    this.rootView = rootView;
    this.inCallRootLayout = inCallRootLayout;
    this.main = main;
    this.mainFragmentContainer = mainFragmentContainer;
    this.settingsFragmentContainer = settingsFragmentContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static InCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A null parent is accepted only when attachToParent is false. Otherwise parent.addView throws
   * NullPointerException.
   */
  @NonNull
  public static InCallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.in_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast before any lookup, so a root that is not a ConstraintLayout throws
   * ClassCastException even when every ID exists. inCallRootLayout and rootView end up as the same
   * object.
   */
  @NonNull
  public static InCallBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its ID can be reported.
    ConstraintLayout inCallRootLayout = (ConstraintLayout) rootView;
    int id;
    missingId: {
      id = R.id.main;
      View main = ViewBindings.findChildViewById(rootView, id);
      if (main == null) {
        break missingId;
      }
      // The nested binding is built right after main is found and before either container is
      // checked. Any exception thrown by InCallViewBinding.bind therefore surfaces before a
      // missing container could be reported.
      InCallViewBinding binding_main = InCallViewBinding.bind(main);

      id = R.id.main_fragment_container;
      ConstraintLayout mainFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainFragmentContainer == null) {
        break missingId;
      }

      id = R.id.settings_fragment_container;
      FrameLayout settingsFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (settingsFragmentContainer == null) {
        break missingId;
      }

      // The rootView and inCallRootLayout arguments refer to one object, so getRoot() and
      // inCallRootLayout are interchangeable.
      return new InCallBinding((ConstraintLayout) rootView, inCallRootLayout, binding_main,
          mainFragmentContainer, settingsFragmentContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
