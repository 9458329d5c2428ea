/*
 * Lists the string codes for the actions favorite, like, save offline and view, as constants of an
 * annotation that exists only in source.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeEntityActionType {
    String FAVORITE = "FAVORITE";
    String LIKE = "LIKE";
    String SAVE_OFFLINE = "SAVE_OFFLINE";
    String VIEW = "VIEW";
}
