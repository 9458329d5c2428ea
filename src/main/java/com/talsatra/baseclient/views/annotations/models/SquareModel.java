/*
 * Rectangle annotation whose geometry lives entirely in AbsRectModel; cloning creates an empty
 * instance and copies base state through cloneFrom.
 */
package com.talsatra.baseclient.views.annotations.models;

public class SquareModel extends AbsRectModel {
    public SquareModel() {
    }

    @Override
    public AnnotationModel cloneModel() {
        SquareModel newItem = new SquareModel();
        newItem.cloneFrom(this);
        return newItem;
    }

    public void cloneFrom(SquareModel squareModel) {
        super.cloneFrom(squareModel);
    }
}
