/*
 * Holds direct references to the views of the telestration menu layout so callers can reach them
 * without repeated id lookups. Both inflate methods build the view tree from the layout resource
 * and pass it to bind. bind looks up each required child by id and either builds the holder or
 * throws an exception naming the first view it could not find. Callers may also call bind directly
 * on a tree they inflated themselves. Every public field is final and is set once in the private
 * constructor, so a returned instance always has all fourteen child views present.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class TelestrationMenuLayoutBinding implements ViewBinding {
  /**
   * The layout's top-level view, exposed only through getRoot; bind casts the view it is given to
   * this type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Arrow, pen and pin each come as an icon, a background view and a wrapping frame, and each of
   * the three is looked up by its own id.
   */
  @NonNull
  public final ImageView arrow;

  @NonNull
  public final View arrowBackground;

  @NonNull
  public final FrameLayout arrowWrapper;

  /**
   * The four color views are separate fields rather than an array, each matched to its own id in
   * bind.
   */
  @NonNull
  public final ImageView color1;

  @NonNull
  public final ImageView color2;

  @NonNull
  public final ImageView color3;

  @NonNull
  public final ImageView color4;

  @NonNull
  public final CardView menuContent;

  @NonNull
  public final ImageView pen;

  @NonNull
  public final View penBackground;

  @NonNull
  public final FrameLayout penWrapper;

  @NonNull
  public final ImageView pin;

  @NonNull
  public final View pinBackground;

  @NonNull
  public final FrameLayout pinWrapper;

  /**
   * Private, so instances only come from bind, which has already checked that no child argument is
   * null.
   */
  private TelestrationMenuLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView arrow, @NonNull View arrowBackground, @NonNull FrameLayout arrowWrapper,
      @NonNull ImageView color1, @NonNull ImageView color2, @NonNull ImageView color3,
      @NonNull ImageView color4, @NonNull CardView menuContent, @NonNull ImageView pen,
      @NonNull View penBackground, @NonNull FrameLayout penWrapper, @NonNull ImageView pin,
      @NonNull View pinBackground, @NonNull FrameLayout pinWrapper) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.arrowBackground = arrowBackground;
    this.arrowWrapper = arrowWrapper;
    this.color1 = color1;
    this.color2 = color2;
    this.color3 = color3;
    this.color4 = color4;
    this.menuContent = menuContent;
    this.pen = pen;
    this.penBackground = penBackground;
    this.penWrapper = penWrapper;
    this.pin = pin;
    this.pinBackground = pinBackground;
    this.pinWrapper = pinWrapper;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TelestrationMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TelestrationMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching and adds the view below instead; the parent is still passed
    // so the root's layout attributes are resolved against it during inflation.
    View root = inflater.inflate(R.layout.telestration_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TelestrationMenuLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before searching, so when a break leaves the block, id still holds the id
    // of the view that was not found. Views are checked in the same order as the constructor's
    // parameters, so only the first absent one is reported.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.arrow_background;
      View arrowBackground = ViewBindings.findChildViewById(rootView, id);
      if (arrowBackground == null) {
        break missingId;
      }

      id = R.id.arrow_wrapper;
      FrameLayout arrowWrapper = ViewBindings.findChildViewById(rootView, id);
      if (arrowWrapper == null) {
        break missingId;
      }

      id = R.id.color1;
      ImageView color1 = ViewBindings.findChildViewById(rootView, id);
      if (color1 == null) {
        break missingId;
      }

      id = R.id.color2;
      ImageView color2 = ViewBindings.findChildViewById(rootView, id);
      if (color2 == null) {
        break missingId;
      }

      id = R.id.color3;
      ImageView color3 = ViewBindings.findChildViewById(rootView, id);
      if (color3 == null) {
        break missingId;
      }

      id = R.id.color4;
      ImageView color4 = ViewBindings.findChildViewById(rootView, id);
      if (color4 == null) {
        break missingId;
      }

      id = R.id.menu_content;
      CardView menuContent = ViewBindings.findChildViewById(rootView, id);
      if (menuContent == null) {
        break missingId;
      }

      id = R.id.pen;
      ImageView pen = ViewBindings.findChildViewById(rootView, id);
      if (pen == null) {
        break missingId;
      }

      id = R.id.pen_background;
      View penBackground = ViewBindings.findChildViewById(rootView, id);
      if (penBackground == null) {
        break missingId;
      }

      id = R.id.pen_wrapper;
      FrameLayout penWrapper = ViewBindings.findChildViewById(rootView, id);
      if (penWrapper == null) {
        break missingId;
      }

      id = R.id.pin;
      ImageView pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.pin_background;
      View pinBackground = ViewBindings.findChildViewById(rootView, id);
      if (pinBackground == null) {
        break missingId;
      }

      id = R.id.pin_wrapper;
      FrameLayout pinWrapper = ViewBindings.findChildViewById(rootView, id);
      if (pinWrapper == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root view is not a ConstraintLayout, even when
      // every child was found.
      return new TelestrationMenuLayoutBinding((ConstraintLayout) rootView, arrow, arrowBackground,
          arrowWrapper, color1, color2, color3, color4, menuContent, pen, penBackground, penWrapper,
          pin, pinBackground, pinWrapper);
    }
    // Turns the numeric id into its resource name in package:type/entry form, so the message names
    // the absent view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
