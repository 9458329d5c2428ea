/*
 * Gives typed access to the options menu layout's fourteen required views: the audio-settings and
 * call-quality rows with their lists, content frames and texts, the flashlight and debug switches
 * with their containers, the menu content and the minimize row. inflate parses the layout and
 * passes its root to bind. bind resolves each id in alphabetical order and stops at the first view
 * it cannot find. Callers get either an instance with every field non-null or an exception, and
 * getRoot returns the ConstraintLayout root.
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvevex.lime.hlsdk.R;

public final class OptionsMenuDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout audioSettings;

  @NonNull
  public final FrameLayout audioSettingsContent;

  @NonNull
  public final ListView audioSettingsList;

  @NonNull
  public final TextView audioSettingsSelection;

  @NonNull
  public final FrameLayout callQualityContent;

  @NonNull
  public final ListView callQualityList;

  @NonNull
  public final LinearLayout callQualityOption;

  @NonNull
  public final TextView callQualityText;

  /**
   * Like every field here, the debug container and switch must be present in any layout passed to
   * bind, or binding fails.
   */
  @NonNull
  public final LinearLayout debugContainer;

  @NonNull
  public final MaterialSwitch debugSwitch;

  @NonNull
  public final MaterialSwitch flashlightSwitch;

  @NonNull
  public final LinearLayout flashlightView;

  @NonNull
  public final LinearLayout menuContent;

  @NonNull
  public final LinearLayout minimizeCallView;

  private OptionsMenuDialogLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout audioSettings, @NonNull FrameLayout audioSettingsContent,
      @NonNull ListView audioSettingsList, @NonNull TextView audioSettingsSelection,
      @NonNull FrameLayout callQualityContent, @NonNull ListView callQualityList,
      @NonNull LinearLayout callQualityOption, @NonNull TextView callQualityText,
      @NonNull LinearLayout debugContainer, @NonNull MaterialSwitch debugSwitch,
      @NonNull MaterialSwitch flashlightSwitch, @NonNull LinearLayout flashlightView,
      @NonNull LinearLayout menuContent, @NonNull LinearLayout minimizeCallView) {
    this.rootView = rootView;
    this.audioSettings = audioSettings;
    this.audioSettingsContent = audioSettingsContent;
    this.audioSettingsList = audioSettingsList;
    this.audioSettingsSelection = audioSettingsSelection;
    this.callQualityContent = callQualityContent;
    this.callQualityList = callQualityList;
    this.callQualityOption = callQualityOption;
    this.callQualityText = callQualityText;
    this.debugContainer = debugContainer;
    this.debugSwitch = debugSwitch;
    this.flashlightSwitch = flashlightSwitch;
    this.flashlightView = flashlightView;
    this.menuContent = menuContent;
    this.minimizeCallView = minimizeCallView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionsMenuDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a parent and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OptionsMenuDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed whatever attachToParent is. With true, the inflater would return the parent
    // rather than the layout's root, and bind would search the wrong view.
    View root = inflater.inflate(R.layout.options_menu_dialog_layout, parent, false);
    // A true flag with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OptionsMenuDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    // All fourteen lookups share one id variable and one exit. Each assigns id before its lookup,
    // so a null result breaks out with id naming the view that failed. If the first three views
    // resolve and audio_settings_selection is absent, the remaining ten are never searched and the
    // message names audio_settings_selection.
    missingId: {
      id = R.id.audio_settings;
      LinearLayout audioSettings = ViewBindings.findChildViewById(rootView, id);
      if (audioSettings == null) {
        break missingId;
      }

      id = R.id.audio_settings_content;
      FrameLayout audioSettingsContent = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsContent == null) {
        break missingId;
      }

      id = R.id.audio_settings_list;
      ListView audioSettingsList = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsList == null) {
        break missingId;
      }

      id = R.id.audio_settings_selection;
      TextView audioSettingsSelection = ViewBindings.findChildViewById(rootView, id);
      if (audioSettingsSelection == null) {
        break missingId;
      }

      id = R.id.call_quality_content;
      FrameLayout callQualityContent = ViewBindings.findChildViewById(rootView, id);
      if (callQualityContent == null) {
        break missingId;
      }

      id = R.id.call_quality_list;
      ListView callQualityList = ViewBindings.findChildViewById(rootView, id);
      if (callQualityList == null) {
        break missingId;
      }

      id = R.id.call_quality_option;
      LinearLayout callQualityOption = ViewBindings.findChildViewById(rootView, id);
      if (callQualityOption == null) {
        break missingId;
      }

      id = R.id.call_quality_text;
      TextView callQualityText = ViewBindings.findChildViewById(rootView, id);
      if (callQualityText == null) {
        break missingId;
      }

      id = R.id.debug_container;
      LinearLayout debugContainer = ViewBindings.findChildViewById(rootView, id);
      if (debugContainer == null) {
        break missingId;
      }

      id = R.id.debug_switch;
      MaterialSwitch debugSwitch = ViewBindings.findChildViewById(rootView, id);
      if (debugSwitch == null) {
        break missingId;
      }

      id = R.id.flashlight_switch;
      MaterialSwitch flashlightSwitch = ViewBindings.findChildViewById(rootView, id);
      if (flashlightSwitch == null) {
        break missingId;
      }

      id = R.id.flashlight_view;
      LinearLayout flashlightView = ViewBindings.findChildViewById(rootView, id);
      if (flashlightView == null) {
        break missingId;
      }

      id = R.id.menu_content;
      LinearLayout menuContent = ViewBindings.findChildViewById(rootView, id);
      if (menuContent == null) {
        break missingId;
      }

      id = R.id.minimize_call_view;
      LinearLayout minimizeCallView = ViewBindings.findChildViewById(rootView, id);
      if (minimizeCallView == null) {
        break missingId;
      }

      // This is reached only after all fourteen lookups returned non-null. The root must be a
      // ConstraintLayout, or the cast throws ClassCastException.
      return new OptionsMenuDialogLayoutBinding((ConstraintLayout) rootView, audioSettings,
          audioSettingsContent, audioSettingsList, audioSettingsSelection, callQualityContent,
          callQualityList, callQualityOption, callQualityText, debugContainer, debugSwitch,
          flashlightSwitch, flashlightView, menuContent, minimizeCallView);
    }
    // getResourceName turns the numeric id into its package:type/name form for the message. It
    // throws Resources.NotFoundException if the id has no name in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
