/*
 * Three tracking modes: AR see-through, still and video see-through.
 */
package com.talsatra.common.entities;

public enum TrackingMode {
    MODE_AR_SEE_THROUGH, MODE_STILL, MODE_VIDEO_SEE_THROUGH
}
