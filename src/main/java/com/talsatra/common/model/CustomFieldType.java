/*
 * Type strings that BaseField compares against its "type" field. The annotation keeps them only at
 * source level.
 */
package com.talsatra.common.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CustomFieldType {

    String LIST = "LIST";
    String BOOLEAN = "BOOLEAN";
    String URGENT = "URGENT";
    String TEXT = "TEXT";
    String ASSET = "ASSET";
}
