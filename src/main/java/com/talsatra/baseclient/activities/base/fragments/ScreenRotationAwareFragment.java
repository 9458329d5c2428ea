package com.talsatra.baseclient.activities.base.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * This class will maintain the full life cycle of the fragment except recreating the root view.
 * The root will be created as a Frame layout which will be inflated with the correct layout from the
 * sub classes override. This layout will also handle screen rotation and will recreate only the ui
 * part of the fragment
 */

public abstract class ScreenRotationAwareFragment extends BaseEventFragment {
    private static final String LOG_TAG = "ScreenRotationAwareFragment";

    private FrameLayout mRoot;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRoot = new FrameLayout(getActivity());
        populateRoot(inflater, getActivity().getResources()
                .getConfiguration());
        return mRoot;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onRecreateView();
        populateRoot(LayoutInflater.from(getActivity()), newConfig);
        onViewRecreated();
    }

    private void populateRoot(LayoutInflater inflater, Configuration newConfig) {
        // Old content is removed first, so only one layout lives in the root.
        mRoot.removeAllViewsInLayout();
        // Every orientation other than portrait uses the landscape layout. Because inflate
        // attaches to mRoot, it returns mRoot, and initUi receives the root rather than the
        // inflated child.
        View view = inflater.inflate(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ? getPortraitLayout() : getLandscapeLayout(), mRoot);
        initUi(view);
    }

    protected abstract void initUi(View root);

    protected void onRecreateView() {
    }

    protected void onViewRecreated() {
    }

    protected abstract int getLandscapeLayout();

    protected abstract int getPortraitLayout();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRoot = null;
    }
}
