/*
 * Hooks a host implements so WindowController can notify it before and after each switch between
 * windowed and full-screen layout.
 */
package com.talsatra.baseclient.utils.window_mode;

public interface DialogContainer {
    /**
     * Pixel position the window moves to in DialogViewAnimator.animateToStartingOffset.
     */
    int DEFAULT_DIALOG_X_OFFSET = 100;
    int DEFAULT_DIALOG_Y_OFFSET = 30;

    void goToFullScreenMode();

    void goToWindowMode();

    void onWindowModeSet();

    void beforeWindowModeSet();

    void onFullScreenModeSet();

    void beforeFullScreenModeSet();

    // Sets dragging enabled on the container view
    void setContainerDraggingEnabled(boolean enabled);

    void setDialogToStartingPosition();

    void setFullScreenToZeroPosition();

    void setVideoWindowDragBounds();

    int[] getBounds();
}
