/*
 * Wraps hl_call_quality_selection_layout, a LinearLayout holding an AppCompatImageView and a
 * CheckedTextView, in typed final fields. The inflate methods create the view and pass it to bind.
 * bind fetches both children by ID and either builds the binding or throws, naming the first
 * absent ID.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class HlCallQualitySelectionLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView callQualityIcon;

  /**
   * Typed as CheckedTextView, so the view under R.id.call_quality_text must be that class or a
   * subclass. Any other type makes bind fail with ClassCastException.
   */
  @NonNull
  public final CheckedTextView callQualityText;

  private HlCallQualitySelectionLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView callQualityIcon, @NonNull CheckedTextView callQualityText) {
    this.rootView = rootView;
    this.callQualityIcon = callQualityIcon;
    this.callQualityText = callQualityText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HlCallQualitySelectionLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches by itself. When attachToParent is true the root is added to parent
   * afterwards, so parent must not be null in that case.
   */
  @NonNull
  public static HlCallQualitySelectionLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.hl_call_quality_selection_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HlCallQualitySelectionLayoutBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its ID can be reported.
    int id;
    // call_quality_icon is tried before call_quality_text, so when both are absent only
    // call_quality_icon is named.
    missingId: {
      id = R.id.call_quality_icon;
      AppCompatImageView callQualityIcon = ViewBindings.findChildViewById(rootView, id);
      if (callQualityIcon == null) {
        break missingId;
      }

      id = R.id.call_quality_text;
      CheckedTextView callQualityText = ViewBindings.findChildViewById(rootView, id);
      if (callQualityText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after both lookups pass. A root of another type then
      // throws ClassCastException.
      return new HlCallQualitySelectionLayoutBinding((LinearLayout) rootView, callQualityIcon,
          callQualityText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
