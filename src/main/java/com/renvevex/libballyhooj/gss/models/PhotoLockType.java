/*
 * Maps the lock names pan_zoom_lock and telestration_lock to constants.
 */
package com.renvevex.libballyhooj.gss.models;

import android.text.TextUtils;

public enum PhotoLockType {
    PAN_ZOOM("pan_zoom_lock"),
    TELESTRATION("telestration_lock");

    private final String lockName;

    PhotoLockType(String lockName) {
        this.lockName = lockName;
    }

    /**
     * TextUtils.equals accepts null and compares case-sensitively, so "Pan_Zoom_Lock" or a null
     * name matches nothing and returns null. Callers must check the result for null.
     */
    public static PhotoLockType fromLockName(String lockName) {
        for (PhotoLockType lockType : PhotoLockType.values()) {
            if (TextUtils.equals(lockName, lockType.getLockName())) {
                return lockType;
            }
        }
        return null;
    }

    public String getLockName() {
        return lockName;
    }
}
