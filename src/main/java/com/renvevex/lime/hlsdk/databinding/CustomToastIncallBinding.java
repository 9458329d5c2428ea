/*
 * Binds the children of the custom_toast_incall layout to typed fields: two TextViews and a
 * LinearLayout, under a RelativeLayout root. The inflate methods create the layout and pass its
 * root to bind. bind checks each child and throws on the first one it cannot find. Unlike the chat
 * bindings, no field refers to the root, which is reached only through getRoot().
 */
package com.renvevex.lime.hlsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.renvevex.lime.hlsdk.R;

public final class CustomToastIncallBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView inCallToastDesc;

  @NonNull
  public final TextView inCallToastHeader;

  @NonNull
  public final LinearLayout toastAnimLay;

  private CustomToastIncallBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView inCallToastDesc, @NonNull TextView inCallToastHeader,
      @NonNull LinearLayout toastAnimLay) {
    this.rootView = rootView;
    this.inCallToastDesc = inCallToastDesc;
    this.inCallToastHeader = inCallToastHeader;
    this.toastAnimLay = toastAnimLay;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomToastIncallBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates standalone, without a parent or layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomToastIncallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by addView instead of the inflater. Passing attachToParent as true with a
    // null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.custom_toast_incall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomToastIncallBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be named in the error.
    int id;
    // Breaking out leaves id set to the missing view. Success returns before the block ends.
    missingId: {
      id = R.id.inCall_toast_desc;
      TextView inCallToastDesc = ViewBindings.findChildViewById(rootView, id);
      if (inCallToastDesc == null) {
        break missingId;
      }

      id = R.id.inCall_toast_header;
      TextView inCallToastHeader = ViewBindings.findChildViewById(rootView, id);
      if (inCallToastHeader == null) {
        break missingId;
      }

      id = R.id.toast_anim_lay;
      LinearLayout toastAnimLay = ViewBindings.findChildViewById(rootView, id);
      if (toastAnimLay == null) {
        break missingId;
      }

      // The root is cast only here, after all lookups, so a root that is not a RelativeLayout
      // fails with a ClassCastException, not the missing-view error.
      return new CustomToastIncallBinding((RelativeLayout) rootView, inCallToastDesc,
          inCallToastHeader, toastAnimLay);
    }
    // If both header and layout are missing, inCall_toast_header is reported, since it is checked
    // first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
