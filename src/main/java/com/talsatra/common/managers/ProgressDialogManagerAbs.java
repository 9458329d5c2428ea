package com.talsatra.common.managers;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base for classes that show and dismiss a progress dialog over an Activity.
 */
public abstract class ProgressDialogManagerAbs {

    /**
     * Protected, so only subclasses can create instances.
     */
    protected ProgressDialogManagerAbs() {}

    /**
     * Shows the progress dialog with default progress dialog arguments.
     */
    public abstract void show(Activity activity);

    /**
     * Shows the progress dialog with custom progress dialog arguments.
     */
    public abstract void show(Activity activity, Bundle progressDialogArgs);

    /**
     * Dismisses the currently shown dialog.
     */
    public abstract void dismiss();

    public abstract boolean isShowing();

    public abstract Bundle getProgressDialogArgs();
}
