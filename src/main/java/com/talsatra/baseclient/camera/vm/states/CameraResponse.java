/*
 * Carries a camera Mode from CameraViewModel.getMode to its LiveData observers.
 */
package com.talsatra.baseclient.camera.vm.states;

import com.otaliastudios.cameraview.controls.Mode;

public class CameraResponse {
    Mode mode;

    public Mode getMode() {
        return mode;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }
}
