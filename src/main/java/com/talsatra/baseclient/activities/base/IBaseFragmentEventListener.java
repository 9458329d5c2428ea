/*
 * Two back-navigation events that a fragment navigation manager handles.
 */
package com.talsatra.baseclient.activities.base;

public interface IBaseFragmentEventListener {
    void onActionBarBackPressed();
    void popBackStackImmediately();
}
