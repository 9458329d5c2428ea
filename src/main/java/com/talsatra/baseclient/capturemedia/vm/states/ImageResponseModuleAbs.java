/*
 * Common base type for image results posted by CapturePhotoViewModel.
 */
package com.talsatra.baseclient.capturemedia.vm.states;

public abstract class ImageResponseModuleAbs {
}
