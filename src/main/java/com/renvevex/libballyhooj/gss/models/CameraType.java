/*
 * Pairs each camera kind with its wire string and a flag for AR support. Only AR_KIT and AR_CORE
 * have the flag set. fromString maps strings back to constants, falling back to DEFAULT.
 */
package com.renvevex.libballyhooj.gss.models;

public enum CameraType {
    DEFAULT("default", false),
    AR_KIT("ar_kit", true),
    AR_CORE("ar_core", true),
    FRONT("front", false),
    BACK("back", false),
    ZEBRA("zebra", false);

    private final String cameraType;
    private final boolean isArCamera;

    CameraType(String cameraType, boolean isArCamera) {
        this.cameraType = cameraType;
        this.isArCamera = isArCamera;
    }

    public String getCameraType() {
        return cameraType;
    }

    public boolean isArCamera() {
        return isArCamera;
    }

    /**
     * Matches without regard to case, so "AR_Core" gives AR_CORE. A null or unknown string gives
     * DEFAULT.
     */
    public static CameraType fromString(String cameraTypeString) {
        for(CameraType type : CameraType.values()) {
            if (type.getCameraType().equalsIgnoreCase(cameraTypeString)) {
                return type;
            }
        }

        return DEFAULT;
    }

    @Override
    public String toString() {
        // Each constant is built with a non-null string, so this returns the wire string; for
        // example ZEBRA prints as "zebra".
        if (this.getCameraType() != null) {
            return this.getCameraType();
        } else {
            return DEFAULT.toString();
        }
    }
}
