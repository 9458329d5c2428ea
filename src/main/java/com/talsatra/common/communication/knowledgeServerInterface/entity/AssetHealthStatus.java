/*
 * Holds string constants for high, medium, low and unknown health, plus an integer threshold of
 * 80; the annotation is kept only in source.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface AssetHealthStatus {
    String HIGH = "HIGH";
    String MEDIUM = "MEDIUM";
    String LOW = "LOW";
    int HIGH_HEALTH_THRESHOLD_LEVEL = 80;
    String UNKNOWN = "UNKNOWN";

}
