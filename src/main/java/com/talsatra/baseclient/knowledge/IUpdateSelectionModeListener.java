/*
 * Callback used to signal that selection mode has become inactive.
 */
package com.talsatra.baseclient.knowledge;

public interface IUpdateSelectionModeListener {
    void updateSelectionModeInactive();
}
