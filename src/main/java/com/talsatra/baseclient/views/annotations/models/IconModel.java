/*
 * Icon annotation that adds a URL to the bitmap and rotation held by the base class; cloning
 * builds an empty instance and copies the URL before the base state.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.Bitmap;

import com.talsatra.common.entities.Rotation;

public class IconModel extends AbsIconModel {
    private String mUrl;

    /**
     * Used by cloneModel; mUrl stays null until cloneFrom fills it.
     */
    public IconModel() {
    }

    public IconModel(String iconUrl, Bitmap bitmap, Rotation rotation) {
        super(bitmap, rotation);
        mUrl = iconUrl;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public AnnotationModel cloneModel() {
        IconModel newModel = new IconModel();
        newModel.cloneFrom(this);
        return newModel;
    }

    public void cloneFrom(IconModel iconModel) {
        mUrl = iconModel.getUrl();
        super.cloneFrom(iconModel);
    }
}
