/*
 * Base for field variants that carry only BaseField's id, type and value.
 */
package com.talsatra.common.model;

import android.os.Parcel;

public abstract class LightField<T> extends BaseField<T> {

    public LightField() {
    }

    protected LightField(Parcel in) {
        super(in);
    }
}
