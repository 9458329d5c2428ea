/*
 * Allowed string values for a scene's migration status. Because retention is SOURCE, the
 * annotation serves only compile-time checks and is dropped from class files.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Migration status of a scene between platforms.
 */

@Retention(RetentionPolicy.SOURCE)
public @interface SceneMigrationStatus {
    String NONE = "NONE";
    String ANDROID_TO_IOS = "ANDROID_TO_IOS";
    String IOS_TO_ANDROID = "IOS_TO_ANDROID";
}
