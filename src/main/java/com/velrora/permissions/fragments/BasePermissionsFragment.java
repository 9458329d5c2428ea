/*
 * Abstract fragment that stores its host as an IPermissionProxy on attach when the host implements
 * it. Otherwise the getter returns whatever was stored before, which is null on first attach.
 */
package com.velrora.permissions.fragments;

import android.content.Context;

import com.velrora.permissions.IPermissionProxy;

abstract public class BasePermissionsFragment extends BaseFragment {
    private IPermissionProxy mPermissionProxy;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IPermissionProxy) {
            mPermissionProxy = (IPermissionProxy) context;
        }
    }

    public IPermissionProxy getPermissionProxy() {
        return mPermissionProxy;
    }
}
