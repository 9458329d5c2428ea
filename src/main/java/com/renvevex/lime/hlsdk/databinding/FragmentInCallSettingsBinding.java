/*
 * Binds the two required children of fragment_in_call_settings to final fields: the
 * AppCompatButton under R.id.close_settings and the FrameLayout under R.id.settings_frame_layout.
 * The root must be a LinearLayout. Both inflate methods end in bind, which either returns a
 * complete binding or throws.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class FragmentInCallSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton closeSettings;

  @NonNull
  public final FrameLayout settingsFrameLayout;

  private FragmentInCallSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatButton closeSettings, @NonNull FrameLayout settingsFrameLayout) {
    this.rootView = rootView;
    this.closeSettings = closeSettings;
    this.settingsFrameLayout = settingsFrameLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentInCallSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true the caller must pass a non-null parent, because the view is added to
   * it by hand after inflation.
   */
  @NonNull
  public static FragmentInCallSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_in_call_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentInCallSettingsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out of the block so its ID can be reported.
    int id;
    // close_settings is checked first. If both views are missing, only close_settings appears in
    // the message.
    missingId: {
      id = R.id.close_settings;
      AppCompatButton closeSettings = ViewBindings.findChildViewById(rootView, id);
      if (closeSettings == null) {
        break missingId;
      }

      id = R.id.settings_frame_layout;
      FrameLayout settingsFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsFrameLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a LinearLayout. This check comes
      // after both lookups, so a missing child is reported first.
      return new FragmentInCallSettingsBinding((LinearLayout) rootView, closeSettings,
          settingsFrameLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
