/*
 * Exposes an image's width, height and aspect ratio to callers.
 */
package com.talsatra.common.utils;

public interface ImageSizeProvider {
    public int getWidth();

    public int getHeight();

    public float getAspectRatio();
}
