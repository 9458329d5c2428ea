/*
 * String values of a field's "mandatory" setting, kept only at source level. Field.getMandatory
 * reports NONE when no value is set.
 */
package com.talsatra.common.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface MandatoryStatus {
    String NONE = "NONE";
    String MANDATORY_ON_CREATION = "MANDATORY_ON_CREATION";
    String MANDATORY_ON_CLOSE = "MANDATORY_ON_CLOSE";
}
