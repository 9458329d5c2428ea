/*
 * Groups nine string constants, each equal to its own name, as the allowed values for a procedure
 * action type; SOURCE retention drops the annotation itself at compile time while the constants
 * stay usable.
 */
package com.talsatra.common.communication.knowledgeServerInterface.entity.ticket_task;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface KnowledgeProcedureActionType {
    String TEXT_INPUT = "TEXT_INPUT";
    String RECORD_AUDIO = "RECORD_AUDIO";
    String RECORD_VIDEO = "RECORD_VIDEO";
    String TAKE_IMAGE = "TAKE_IMAGE";
    String SCAN_BARCODE = "SCAN_BARCODE";
    String SELECT_OPTION = "SELECT_OPTION";
    String BRANCHING = "BRANCHING";
    String CHECKBOX = "CHECKBOX";
    String SIGNATURE = "SIGNATURE";
}
