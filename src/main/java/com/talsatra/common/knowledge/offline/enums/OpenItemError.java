/*
 * Holds a single string error code whose value is the same as its constant name.
 */
package com.talsatra.common.knowledge.offline.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface OpenItemError {
	String DOWNLOAD_BEFORE_OPEN_ERROR = "DOWNLOAD_BEFORE_OPEN_ERROR";
}
