/*
 * Contract for an activity that hosts fragments and exposes its navigation manager.
 */
package com.talsatra.baseclient.activities.base;

import com.talsatra.common.managers.AbsFragmentNavigationManager;

public interface IFragmentActivity {
    void clearService();

    void onFinishByDialog();

    AbsFragmentNavigationManager getFragmentNavigationManager();
}
