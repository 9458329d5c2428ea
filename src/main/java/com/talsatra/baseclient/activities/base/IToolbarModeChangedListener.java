/*
 * Callback run when a toolbar switches between ToolbarMode values.
 */
package com.talsatra.baseclient.activities.base;

public interface IToolbarModeChangedListener {
    void onToolbarModeChanged(int oldMode, int newMode);
}
