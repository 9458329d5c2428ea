package com.talsatra.baseclient.capturemedia.vm.states;

/**
 * Size of a captured photo: width and height in pixels and the resolution in megapixels.
 */
public class ImageResponseModule extends ImageResponseModuleAbs {
    private int[] dimensions;
    private float resolutionToMegaPixels;

    public int[] getDimensions() {
        return dimensions;
    }

    public void setDimensions(int[] dimensions) {
        this.dimensions = dimensions;
    }

    public float getResolutionToMegaPixels() {
        return resolutionToMegaPixels;
    }

    public void setResolutionToMegaPixels(float resolutionToMegaPixels) {
        this.resolutionToMegaPixels = resolutionToMegaPixels;
    }
}
