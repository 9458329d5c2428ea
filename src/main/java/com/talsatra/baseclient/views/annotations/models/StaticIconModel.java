/*
 * Icon annotation identified by an integer icon id instead of a URL, with bitmap and rotation kept
 * by the base class.
 */
package com.talsatra.baseclient.views.annotations.models;

import android.graphics.Bitmap;

import com.talsatra.common.entities.Rotation;

public class StaticIconModel extends AbsIconModel {
    private int mIconId;

    public StaticIconModel() {
    }

    /**
     * The base constructor takes only bitmap and rotation, so the colour is applied afterwards
     * through setColor.
     */
    public StaticIconModel(int iconId, Bitmap bitmap, Rotation rotation, int color) {
        super(bitmap, rotation);
        mIconId = iconId;
        setColor(color);
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        mIconId = iconId;
    }

    @Override
    public AnnotationModel cloneModel() {
        StaticIconModel newModel = new StaticIconModel();
        newModel.cloneFrom(this);
        return newModel;
    }

    /**
     * Copies the id, then hands the remaining state to the base class.
     */
    public void cloneFrom(StaticIconModel iconModel) {
        mIconId = iconModel.getIconId();
        super.cloneFrom(iconModel);
    }
}
