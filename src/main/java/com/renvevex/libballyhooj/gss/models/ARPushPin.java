/*
 * Holds a push pin's color, z-index, pose array and correction matrix alongside the id and owner
 * from Ownable. Equality and hashing come from Ownable alone, so two pins with the same id and
 * owner are equal whatever their pose.
 */
package com.renvevex.libballyhooj.gss.models;

/**
 * A push pin placed in AR space at a pose.
 */
public class ARPushPin extends Ownable {
    private String color;
    private int zIndex;
    private float[] pose;
    private float[] correctionMatrix;

    public String getColor() {
        return color;
    }

    public void setColor(String hexColor) {
        this.color = hexColor;
    }

    public void setzIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public float[] getPose() {
        return pose;
    }

    public void setPose(float[] pose) {
        this.pose = pose;
    }

    public float[] getCorrectionMatrix() {
        return correctionMatrix;
    }

    public void setCorrectionMatrix(float[] correctionMatrix) {
        this.correctionMatrix = correctionMatrix;
    }
}
