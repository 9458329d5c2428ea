package com.renvevex.lime.hlsdk.views.actionbar;

import com.renvevex.lime.hlsdk.views.TelestrationColor;
import com.renvevex.lime.hlsdk.views.TelestrationTool;

/**
 * An interface to permit viewmodels/user to access to some of the actionbar state if needed.
 */
public interface ActionBarState {
    /**
     * Only getters are exposed, so callers can read the action bar state but cannot change it
     * through this interface.
     */
    TelestrationColor getCurrentTelestrationColor();

    TelestrationTool getCurrentTelestrationTool();

    boolean isTelestrationEnabled();

    boolean isShowingDebugStats();
}
