/*
 * Binds the location permission layout to typed references for its ConstraintLayout root and
 * fourteen named child views. Callers either inflate the layout through one of the two inflate
 * methods or pass an already inflated view to bind. Both paths end in bind, which looks up every
 * required child by id and builds the binding only when all are found. The fields are final, so a
 * binding stays tied to one view tree.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing the
 * concrete layout type.
 */
public final class ActivityLocationPermissionBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot. It is the view passed to bind, cast to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button cancelButton;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final ConstraintLayout deniedContainer;

  @NonNull
  public final ImageView deniedIcon;

  @NonNull
  public final TextView deniedTitle;

  @NonNull
  public final Button okButton;

  @NonNull
  public final TextView permissionsRationaleTitle;

  @NonNull
  public final ConstraintLayout rationaleContainer;

  @NonNull
  public final ImageView settingsIcon;

  @NonNull
  public final TextView settingsText;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final ImageView useIcon;

  @NonNull
  public final TextView useText;

  @NonNull
  public final TextView useTitle;

  /**
   * Private so that a binding can only come from bind, which has already checked every child
   * argument for null.
   */
  private ActivityLocationPermissionBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button cancelButton, @NonNull Button continueButton,
      @NonNull ConstraintLayout deniedContainer, @NonNull ImageView deniedIcon,
      @NonNull TextView deniedTitle, @NonNull Button okButton,
      @NonNull TextView permissionsRationaleTitle, @NonNull ConstraintLayout rationaleContainer,
      @NonNull ImageView settingsIcon, @NonNull TextView settingsText,
      @NonNull TextView settingsTitle, @NonNull ImageView useIcon, @NonNull TextView useText,
      @NonNull TextView useTitle) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.continueButton = continueButton;
    this.deniedContainer = deniedContainer;
    this.deniedIcon = deniedIcon;
    this.deniedTitle = deniedTitle;
    this.okButton = okButton;
    this.permissionsRationaleTitle = permissionsRationaleTitle;
    this.rationaleContainer = rationaleContainer;
    this.settingsIcon = settingsIcon;
    this.settingsText = settingsText;
    this.settingsTitle = settingsTitle;
    this.useIcon = useIcon;
    this.useText = useText;
    this.useTitle = useTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocationPermissionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocationPermissionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout params are generated for it. The attach flag is
    // always false so that the call returns the inflated root rather than the parent, and
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_location_permission, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocationPermissionBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. After a break it still names the child that was not
    // found, and the error message reports it.
    int id;
    // Each failed lookup breaks out of this labeled block, skipping the return and falling through
    // to the exception. Lookups run in a fixed order and stop at the first miss, so if both
    // ok_button and use_title are absent, only ok_button is reported.
    missingId: {
      id = R.id.cancel_button;
      Button cancelButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.continue_button;
      Button continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.denied_container;
      ConstraintLayout deniedContainer = ViewBindings.findChildViewById(rootView, id);
      if (deniedContainer == null) {
        break missingId;
      }

      id = R.id.denied_icon;
      ImageView deniedIcon = ViewBindings.findChildViewById(rootView, id);
      if (deniedIcon == null) {
        break missingId;
      }

      id = R.id.denied_title;
      TextView deniedTitle = ViewBindings.findChildViewById(rootView, id);
      if (deniedTitle == null) {
        break missingId;
      }

      id = R.id.ok_button;
      Button okButton = ViewBindings.findChildViewById(rootView, id);
      if (okButton == null) {
        break missingId;
      }

      id = R.id.permissions_rationale_title;
      TextView permissionsRationaleTitle = ViewBindings.findChildViewById(rootView, id);
      if (permissionsRationaleTitle == null) {
        break missingId;
      }

      id = R.id.rationale_container;
      ConstraintLayout rationaleContainer = ViewBindings.findChildViewById(rootView, id);
      if (rationaleContainer == null) {
        break missingId;
      }

      id = R.id.settings_icon;
      ImageView settingsIcon = ViewBindings.findChildViewById(rootView, id);
      if (settingsIcon == null) {
        break missingId;
      }

      id = R.id.settings_text;
      TextView settingsText = ViewBindings.findChildViewById(rootView, id);
      if (settingsText == null) {
        break missingId;
      }

      id = R.id.settings_title;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.use_icon;
      ImageView useIcon = ViewBindings.findChildViewById(rootView, id);
      if (useIcon == null) {
        break missingId;
      }

      id = R.id.use_text;
      TextView useText = ViewBindings.findChildViewById(rootView, id);
      if (useText == null) {
        break missingId;
      }

      id = R.id.use_title;
      TextView useTitle = ViewBindings.findChildViewById(rootView, id);
      if (useTitle == null) {
        break missingId;
      }

      // The cast requires the root to be a ConstraintLayout. Any other view type throws
      // ClassCastException here, after all children were found.
      return new ActivityLocationPermissionBinding((ConstraintLayout) rootView, cancelButton,
          continueButton, deniedContainer, deniedIcon, deniedTitle, okButton,
          permissionsRationaleTitle, rationaleContainer, settingsIcon, settingsText, settingsTitle,
          useIcon, useText, useTitle);
    }
    // getResourceName turns the numeric id into its full package:type/entry name, so the message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout missing a required child fails here at bind time, not later when a field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
