package com.talsatra.common.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * Shows one spinner dialog at a time over an Activity and keeps the arguments it was shown with
 * until it is dismissed.
 */
public class ProgressDialogManager extends ProgressDialogManagerAbs {

    private ProgressDialog mProgressDialog;

    private Bundle mProgressDialogArgs;

    @Override
    public void show(Activity activity) {
        show(activity, new Bundle());
    }

    @Override
    public void show(Activity activity, Bundle progressDialogArgs) {
        // A dialog already shown is replaced, so only the latest arguments count.
        dismiss();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        mProgressDialog = new ProgressDialog(activity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        mProgressDialogArgs = progressDialogArgs;
    }

    @Override
    public void dismiss() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
            }
        }
        mProgressDialog = null;
        mProgressDialogArgs = null;
    }

    @Override
    public boolean isShowing() {
        return mProgressDialog != null && mProgressDialog.isShowing();
    }

    @Override
    public Bundle getProgressDialogArgs() {
        return mProgressDialogArgs;
    }
}
