/*
 * Common base for fragments shown over the annotations view: each one takes part in the options
 * menu and reports analytics under one shared category.
 */
package com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task;

import android.os.Bundle;

import com.talsatra.baseclient.activities.base.fragments.BaseEventFragment;

public abstract class BaseOverlayFragment extends BaseEventFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Annotations_overlay_fragments";
    }

    /**
     * Subclasses that also control the live video views must implement this visibility toggle,
     * which takes mute and permanent-visibility flags.
     */
    public static abstract class BaseOverlayVideoControllersFragment extends BaseOverlayFragment {
        public abstract void toggleLiveVideoViewsVisibility(boolean mute, boolean visiblePermanently);
    }
}
