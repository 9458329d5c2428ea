/*
 * Mutable rotation made of three floats named z, x and y. The no-argument constructor leaves all
 * three at zero. The copy constructor reads each value from another Rotation, which must be
 * non-null.
 */
package com.talsatra.common.entities;

public class Rotation {
    private float mZ;
    private float mX;
    private float mY;

    public Rotation() {
    }

    /**
     * The arguments come in z, x, y order, not x, y, z.
     */
    public Rotation(float z, float x, float y) {
        mZ = z;
        mX = x;
        mY = y;
    }

    public Rotation(Rotation rotation) {
        mZ = rotation.getZ();
        mX = rotation.getX();
        mY = rotation.getY();
    }

    public float getZ() {
        return mZ;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public void setZ(float z) {
        mZ = z;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) {
        mY = y;
    }
}
