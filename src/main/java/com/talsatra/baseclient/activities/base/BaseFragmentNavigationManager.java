/*
 * Makes the abstract fragment navigation manager an IBaseFragmentEventListener. An action-bar back
 * press and an immediate-pop request each pop the back stack, passing null rather than a named
 * entry.
 */
package com.talsatra.baseclient.activities.base;

import androidx.fragment.app.FragmentManager;

import com.talsatra.common.managers.AbsFragmentNavigationManager;

public class BaseFragmentNavigationManager extends AbsFragmentNavigationManager implements IBaseFragmentEventListener {
    protected BaseFragmentNavigationManager(FragmentManager fragmentManager, int containerId) {
        super(fragmentManager, containerId);
    }

    @Override
    public void onActionBarBackPressed() {
        popBackStack(null);
    }

    @Override
    public void popBackStackImmediately() {
        popBackStackImmediately(null);
    }
}
