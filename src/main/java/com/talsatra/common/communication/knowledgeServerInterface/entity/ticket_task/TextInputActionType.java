/*
 * Holds two string constants, each equal to its name, for text input kinds; the annotation is kept
 * only in source.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.ticket_task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TextInputActionType {
    String STRING = "STRING";
    String NUMBER = "NUMBER";
}
