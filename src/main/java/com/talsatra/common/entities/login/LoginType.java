/*
 * Groups the two login type string constants; the annotation itself declares no elements.
 */
package com.talsatra.common.entities.login;

public @interface LoginType {
    String NAMED_USER = "NAMED_USER";
    String DEVICE_USER = "DEVICE_USER";
}
