/*
 * Holds the image sub type codes; the AR constant carries the value "IMAGE", and HQImage is
 * KnowledgeImage's default when no sub type is set.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeImageType {
    String AR = "IMAGE";
    String Diagram = "DIAGRAM";
    String HQImage = "HQIMAGE";
}
