/*
 * Icon annotation view whose touch and drawing behavior comes from AbsIconView; it only supplies
 * IconModel instances for the committed and temp models, and a way to copy itself.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.util.AttributeSet;

import com.talsatra.baseclient.views.annotations.models.IconModel;

public class IconView extends AbsIconView<IconModel> {
    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        mModel = new IconModel();
        mTempModel = new IconModel();
    }

    @Override
    public AnnotationView cloneAnnotation() {
        // The copy is built with the plain constructor and then receives this view's model through
        // cloneModelToView.
        IconView iconView = new IconView(getContext());
        cloneModelToView(iconView);
        return iconView;
    }
}
