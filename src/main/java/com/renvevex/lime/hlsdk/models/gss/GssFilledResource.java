/*
 * Holds a resource id together with its Bitmap. Both are fixed at construction, read through
 * getters and never checked for null.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.graphics.Bitmap;

public class GssFilledResource {

    private final Bitmap mResource;
    private final String mResourceId;

    public GssFilledResource(String resourceId, Bitmap resource) {
        mResource = resource;
        mResourceId = resourceId;
    }

    public Bitmap getResource() {
        return mResource;
    }

    public String getResourceId() {
        return mResourceId;
    }
}
