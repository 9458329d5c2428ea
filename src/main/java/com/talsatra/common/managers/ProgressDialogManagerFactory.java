package com.talsatra.common.managers;

/**
 * Hands out the one progress dialog manager of the app.
 */
public class ProgressDialogManagerFactory {

    private static ProgressDialogManagerAbs sProgressDialogManager;

    private ProgressDialogManagerFactory() {
    }

    public static synchronized ProgressDialogManagerAbs getProgressDialogManager() {
        if (sProgressDialogManager == null) {
            sProgressDialogManager = new ProgressDialogManager();
        }
        return sProgressDialogManager;
    }
}
