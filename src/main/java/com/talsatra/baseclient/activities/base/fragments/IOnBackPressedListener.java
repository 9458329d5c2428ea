package com.talsatra.baseclient.activities.base.fragments;

/**
 * Implemented by fragments that may consume a back press before the activity handles it.
 */
public interface IOnBackPressedListener {

    /**
     * If back is consumed, then return true, if not then return false so the event is propagated
     * to the parent and finally the activity
     */
    boolean onBackPressed();
}
