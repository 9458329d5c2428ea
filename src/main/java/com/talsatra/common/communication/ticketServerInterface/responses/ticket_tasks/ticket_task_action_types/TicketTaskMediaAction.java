/*
 * Base for step actions whose String value refers to a media file for upload. Each subclass must
 * report and set its local file and supply the tag used for its upload.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;

public abstract class TicketTaskMediaAction extends TicketTaskAction<String> {

    public abstract String getS3UploadTypeTag();

    public abstract boolean isLocalFilePresent();

    public abstract void setLocalFile(String filePath);

    public TicketTaskMediaAction(KnowledgeProcedureStepActionEntityDB action) {
        super(action);
    }

    protected TicketTaskMediaAction(Parcel in) {
        super(in);
    }
}
