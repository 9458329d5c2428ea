/*
 * Holds three public float components that callers set directly; reset sets all three back to
 * zero.
 */
package com.talsatra.common.vectors;

/**
 * A mutable 3D vector of floats.
 */
public class Vector3D {

    public float x;
    public float y;
    public float z;

    public void reset() {
        x = y = z = 0;
    }

    @Override
    public String toString() {
        return "Vector3D{x=" + x + ", y=" + y + ", z=" + z + '}';
    }
}
