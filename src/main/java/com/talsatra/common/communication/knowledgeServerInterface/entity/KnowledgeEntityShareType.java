/*
 * Holds the string codes for how widely an entity is shared, from private through organization and
 * sub-organizations to groups, as constants of an annotation with source retention.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeEntityShareType {
    String PRIVATE = "PRIVATE";
    String ORGANIZATION = "ORGANIZATION";
    String ALL_SUBORGS = "ALL_SUBORGS";
    String SUBORGS = "SUBORGS";
    String GROUPS = "GROUPS";
}
