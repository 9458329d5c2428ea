package com.talsatra.common.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Int constants for the mode a details screen runs in, kept only at source level.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface DetailsMode {
    int CREATION = 1;
    int REVIEW = 2;
    int CLOSE = 3;
    int REQUEST = 4;
}
