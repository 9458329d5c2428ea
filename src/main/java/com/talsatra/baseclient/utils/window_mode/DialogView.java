/*
 * Adds the full-screen permission check and window size that WindowController reads.
 */
package com.talsatra.baseclient.utils.window_mode;

public interface DialogView extends DialogContainer {
    boolean isInWindowMode();
    boolean canGoFullScreen();

    DialogContainer getContainer();

    int getWindowWidth();
    int getWindowHeight();


}
