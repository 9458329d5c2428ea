/*
 * String constants for a DetailsInfoField type, grouped under StringDef so lint flags other
 * strings; SOURCE retention drops the annotation after compilation.
 */
package com.talsatra.baseclient.views.details_info;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        DetailsInfoFieldType.REVERSE,
        DetailsInfoFieldType.REGULAR,
        DetailsInfoFieldType.MULTILINE
})
@Retention(RetentionPolicy.SOURCE)
public @interface DetailsInfoFieldType {
    String REVERSE = "REVERSE";
    String REGULAR = "REGULAR";
    String MULTILINE = "MULTILINE";
}
