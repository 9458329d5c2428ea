/*
 * Two-value choice of stereo mode: 3D or 2D.
 */
package com.talsatra.common.entities;

public enum StereoMode {
    MODE_3D, MODE_2D;
}
