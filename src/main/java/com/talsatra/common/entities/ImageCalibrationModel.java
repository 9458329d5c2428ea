/*
 * Serializable holder of a single float scale factor for image calibration, with a toString that
 * prints that factor.
 */
package com.talsatra.common.entities;

import java.io.Serializable;

public class ImageCalibrationModel implements Serializable {

    private float mScaleFactor;

    public ImageCalibrationModel(float scaleFactor) {
        mScaleFactor = scaleFactor;
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    @Override
    public String toString() {
        return "ImageCalibrationModel{" +
                "mScaleFactor=" + mScaleFactor +
                '}';
    }
}
