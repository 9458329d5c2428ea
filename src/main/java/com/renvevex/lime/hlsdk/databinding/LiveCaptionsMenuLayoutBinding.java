/*
 * Gives typed access to the live-captions menu layout: the captions toggle and its label, the
 * call-language text and its label, and a separator. inflate parses the layout and hands the root
 * to bind. bind finds each child by id in a fixed order and either builds an instance with every
 * field set or throws, naming the first id it could not find. The fields are final, so a view
 * hierarchy inflated again needs a fresh bind.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.renvevex.lime.hlsdk.R;

public final class LiveCaptionsMenuLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView callLanguage;

  @NonNull
  public final TextView callLanguageLabel;

  @NonNull
  public final TextView liveCaptionsLabel;

  @NonNull
  public final SwitchMaterial liveCaptionsToggle;

  @NonNull
  public final View separator;

  private LiveCaptionsMenuLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView callLanguage, @NonNull TextView callLanguageLabel,
      @NonNull TextView liveCaptionsLabel, @NonNull SwitchMaterial liveCaptionsToggle,
      @NonNull View separator) {
    this.rootView = rootView;
    this.callLanguage = callLanguage;
    this.callLanguageLabel = callLanguageLabel;
    this.liveCaptionsLabel = liveCaptionsLabel;
    this.liveCaptionsToggle = liveCaptionsToggle;
    this.separator = separator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LiveCaptionsMenuLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the layout is parsed without layout params from any parent and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LiveCaptionsMenuLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the inflated root rather than the parent is what
    // reaches bind. Attaching is done by addView below, which means a true attachToParent needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.live_captions_menu_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LiveCaptionsMenuLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a null result breaks out with id still naming that
    // view. For example, if call_language is found but call_language_label is not, the message
    // ends with the resource name of call_language_label.
    missingId: {
      id = R.id.call_language;
      TextView callLanguage = ViewBindings.findChildViewById(rootView, id);
      if (callLanguage == null) {
        break missingId;
      }

      id = R.id.call_language_label;
      TextView callLanguageLabel = ViewBindings.findChildViewById(rootView, id);
      if (callLanguageLabel == null) {
        break missingId;
      }

      id = R.id.live_captions_label;
      TextView liveCaptionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (liveCaptionsLabel == null) {
        break missingId;
      }

      id = R.id.live_captions_toggle;
      SwitchMaterial liveCaptionsToggle = ViewBindings.findChildViewById(rootView, id);
      if (liveCaptionsToggle == null) {
        break missingId;
      }

      id = R.id.separator;
      View separator = ViewBindings.findChildViewById(rootView, id);
      if (separator == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, or this cast throws ClassCastException instead
      // of the missing-view error.
      return new LiveCaptionsMenuLayoutBinding((ConstraintLayout) rootView, callLanguage,
          callLanguageLabel, liveCaptionsLabel, liveCaptionsToggle, separator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
