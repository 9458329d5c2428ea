/*
 * Declares an audio-recording media action whose value is a String, parcelled with writeString and
 * readString through the base class hooks. It reports no local file and uses "audio" as its S3
 * upload type tag.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.AudioChatMessage;

public class RecordAudioTaskAction extends TicketTaskMediaAction {

    public RecordAudioTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    public void setLocalFile(String localFile) { }

    @Override
    public boolean isLocalFilePresent() { return false; }

    /**
     * Fixed type tag reported for S3 uploads of this action's media.
     */
    @Override
    public String getS3UploadTypeTag() {
        return "audio";
    }

    @Override
    public boolean isActionTaken() { return true;}

    @Override
    public AudioChatMessage generateChatMessage(int charId, String procedureId, int procedureVersion, int stepVersion, String stepId, int index, int total, String workId) {
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PARCELABLE
    ///////////////////////////////////////////////////////////////////////////

    protected RecordAudioTaskAction(Parcel in) {
        super(in);
    }

    /**
     * Reads back the string written by writeValueToParcel; a null value survives the round trip
     * because writeString accepts null.
     */
    @Override
    protected String readValueFromParcel(Parcel in)  {
        return in.readString();
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeString(getValue());
    }

    /**
     * Parcelable creator that Android uses to rebuild instances from a Parcel through the
     * protected constructor.
     */
    public static final Parcelable.Creator<RecordAudioTaskAction> CREATOR = new Parcelable.Creator<RecordAudioTaskAction>() {
        public RecordAudioTaskAction createFromParcel(Parcel in) {
            return new RecordAudioTaskAction(in);
        }

        public RecordAudioTaskAction[] newArray(int size) {
            return new RecordAudioTaskAction[size];
        }
    };

}
