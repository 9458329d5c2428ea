/*
 * Base class for non-cancelable Material dialogs whose content sits inside a FrameLayout, so the
 * content can be swapped when the configuration changes. onCreateDialog inflates the subclass
 * layout, wraps it and calls initUI. onStart then sizes the window to a width relative to its
 * parent and a wrap-content height. On a configuration change, the old content is removed, the
 * layout is inflated again for the new configuration, the window is resized and initUI runs again
 * on the new view. Subclasses supply getLayoutRes and an initUI that can run more than once on
 * fresh views.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talsatra.baseclient.utils.ClientAndroidUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class ConfigurationChangedHandleDialogFragment extends DialogFragment {

    /**
     * This stays null until onCreateDialog runs. After that, the same wrapper is kept for the
     * dialog's lifetime so its child can be replaced.
     */
    private FrameLayout mWrapper;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = getLayoutInflater().inflate(getLayoutRes(), null);

        mWrapper = new FrameLayout(getContext());
        mWrapper.addView(v);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
                .setView(mWrapper)
                .setCancelable(false);

        // The window is not sized here, because it is only resized in onStart and after
        // configuration changes.
        initUI(v);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog window exists by this point, so it can be resized.
        resizeLayout();
    }

    private void adaptLayoutAndInitUI(View v) {
        resizeLayout();

        initUI(v);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // No dialog has been built yet, so there is nothing to re-inflate.
        if (mWrapper == null) {
            return;
        }

        mWrapper.removeAllViews();

        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            return;
        }

        // Inflating again here picks up layout resources that match the new configuration, for
        // example a landscape variant.
        View v = inflater.inflate(getLayoutRes(), null);

        mWrapper.addView(v);

        adaptLayoutAndInitUI(v);
    }

    protected abstract void initUI(View view);

    @LayoutRes
    public abstract int getLayoutRes();

    // call this every time window configuration changes
    private void resizeLayout() {
        // getDialog is null before onCreateDialog has run, so this returns without resizing.
        if (getDialog() == null) {
            return;
        }

        Window window = getDialog().getWindow();

        if (window == null) {
            return;
        }

        ClientAndroidUtils.setWindowWidthRelatedToParentAndHeightAsWrapContent(window);
    }
}
