/*
 * Base fragment with one liveness check: it is added, not being removed, and its activity exists
 * and is not finishing.
 */
package com.velrora.permissions.fragments;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public boolean isFragmentIsAlive() {
        return getActivity() != null && !getActivity().isFinishing() && !isRemoving() && isAdded();
    }
}
