/*
 * Groups the string codes for document kinds as constants of an annotation with source retention,
 * so they are used as plain compile-time strings.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeDocumentType {
    String WORD = "WORD";
    String POWER_POINT = "POWER_POINT";
    String PDF = "PDF";
    String EXCEL = "EXCEL";
    String TEXT = "TEXT";
    String OTHER = "OTHER";
}
