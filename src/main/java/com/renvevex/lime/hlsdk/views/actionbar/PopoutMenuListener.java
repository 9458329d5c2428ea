/*
 * Pair of callbacks signalled when the mode menu opens and when it closes.
 */
package com.renvevex.lime.hlsdk.views.actionbar;

public interface PopoutMenuListener {
    void onModeMenuOpened();
    void onModeMenuClosed();
}
