/*
 * Lets a launching context free its own camera before capture starts.
 */
package com.talsatra.baseclient.camera;

public interface CameraResourceHolder {
    void releaseCamera();
}
