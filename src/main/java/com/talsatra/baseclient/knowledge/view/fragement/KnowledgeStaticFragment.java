/*
 * Hosts the knowledge tab. It inflates a container layout once and keeps it, and on later view
 * creation it returns the hierarchy that container belongs to. Once the view exists it adds a
 * KnowledgeRootFragment to the container, unless one with that tag already exists, and registers
 * the new fragment as the parent MainKnowledgeFragment's search query listener.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.velrora.permissions.fragments.BasePermissionsFragment;

public class KnowledgeStaticFragment extends BasePermissionsFragment {

    private boolean mRestoreActionMode;
    /**
     * Kept between onCreateView calls so the layout is inflated only once.
     */
    private ViewGroup mKnowledgeContainerView;

    public static KnowledgeStaticFragment newInstance() {
        return new KnowledgeStaticFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Only the first call inflates; later calls return the cached container's root view, so
        // the existing hierarchy and its child fragment stay in place.
        if (mKnowledgeContainerView == null) {
            view = inflater.inflate(R.layout.fragment_knowledge_static, container, false);
            mKnowledgeContainerView = view.findViewById(R.id.knowledge_container);
        } else {
            view = mKnowledgeContainerView.getRootView();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a fragment manager there is nowhere to add the root fragment.
        if (getFragmentManager() == null) return;
        // The tag lookup stops a second root fragment being added when one already exists, e.g.
        // after the view is recreated.
        Fragment fragment = getFragmentManager().findFragmentByTag(KnowledgeRootFragment.TAG);
        if (fragment == null) {
            fragment = KnowledgeRootFragment.newInstance();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(mKnowledgeContainerView.getId(), fragment, KnowledgeRootFragment.TAG);
            // commitAllowingStateLoss lets the commit go through even after state has been saved,
            // though the change may be lost if that state is later restored.
            transaction.commitAllowingStateLoss();
            Fragment parentFragment = getParentFragment();
            // Only a newly created fragment is registered, and only with a MainKnowledgeFragment
            // parent; the cast works because KnowledgeRootFragment handles onQueryTextChange.
            if (parentFragment instanceof MainKnowledgeFragment) {
                ((MainKnowledgeFragment) parentFragment).updateSearchQueryListener((SearchView.OnQueryTextListener) fragment);
            }
        }
    }
}
