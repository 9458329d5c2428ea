/*
 * Implements an annotation that shows a fixed icon, on top of the shared icon behaviour of
 * AbsIconView.
 */
package com.talsatra.baseclient.views.annotations;

import android.content.Context;
import android.util.AttributeSet;

import com.talsatra.baseclient.views.annotations.models.StaticIconModel;

public class StaticIconView extends AbsIconView<StaticIconModel> {
    public StaticIconView(Context context) {
        super(context);
    }

    public StaticIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIconId(int iconId) {
        // The id is set on both models so that the drawn and the committed state show the same
        // icon.
        getModel().setIconId(iconId);
        getTempModel().setIconId(iconId);
    }

    @Override
    protected void init() {
        // Gives the committed and working states separate model objects.
        mModel = new StaticIconModel();
        mTempModel = new StaticIconModel();
    }

    @Override
    public AnnotationView cloneAnnotation() {
        StaticIconView staticIconView = new StaticIconView(getContext());
        // The clone gets its state only through cloneModelToView.
        cloneModelToView(staticIconView);
        return staticIconView;
    }
}
