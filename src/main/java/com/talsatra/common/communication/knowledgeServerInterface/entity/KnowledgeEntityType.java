/*
 * Lists the string codes for every kind of knowledge entity, as constants of an annotation that
 * exists only in source.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeEntityType {
    String DOCUMENT = "DOCUMENT";
    String PROCEDURE = "PROCEDURE";
    String PROCEDURE_STEP = "PROCEDURE_STEP";
    String PROCEDURE_ACTION = "PROCEDURE_ACTION";
    String ASSET = "ASSET";
    /**
     * The constant names differ from their values here: ASSET_NODE and ASSET_SCENE carry spatial
     * codes, so compare against the value, not the name.
     */
    String ASSET_NODE = "SPATIAL_NODE";
    String ASSET_SCENE = "SPATIAL_SCENE";
    String FOLDER = "FOLDER";
    String SNIPPET = "SNIPPET";
    String VIDEO = "VIDEO";
    String AUDIO = "AUDIO";
    String DATAPULSE = "DATAPULSE";
    String IMAGE = "IMAGE";
    String TEXT = "TEXT";
}
