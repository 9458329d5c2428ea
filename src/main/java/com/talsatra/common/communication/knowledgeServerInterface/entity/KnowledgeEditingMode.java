/*
 * Holds the two string codes for whether users may edit or only view, as constants of an
 * annotation with source retention.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeEditingMode {
    String USERS_CAN_EDIT = "USERS_CAN_EDIT";
    String USERS_CAN_VIEW = "USERS_CAN_VIEW";
}
