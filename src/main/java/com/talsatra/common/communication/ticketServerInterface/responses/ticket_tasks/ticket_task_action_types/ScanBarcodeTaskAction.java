/*
 * Represents a scan step whose value is the scanned String text. It turns that text into QR chat
 * messages, supplies the stub icon and caption resources, and parcels the value as a single string
 * through the base class hooks.
 */
package com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.ticket_task_action_types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.quickBlox.messages.QRChatMessage;
import com.talsatra.fieldbitcommon.R;

public class ScanBarcodeTaskAction extends TicketTaskAction<String> {

    public ScanBarcodeTaskAction(KnowledgeProcedureStepActionEntityDB originalAction) {
        super(originalAction);
    }

    /**
     * Preview item built from the action name and the scanned value.
     */
    public QRChatMessage convertToObservableMessageItem() {
        return new QRChatMessage(getName(), getValue());
    }

    /**
     * Unlike the preview item, the chat message passes null for the name and carries the sending
     * char id together with the procedure info built from the step arguments.
     */
    @Override
    public QRChatMessage generateChatMessage (int charId, String procedureId, int procedureVersion, int stepVersion, String stepId, int index, int total, String workId) {
        QRChatMessage qrChatMessage = new QRChatMessage(null, getValue(), charId);
        qrChatMessage.setProcedureInfo(getGeneralChatMessageProcedureInfo(procedureId, procedureVersion, stepVersion, stepId, getItemId(), index, total, workId));

        return qrChatMessage;
    }

    @Override
    public int getActionStubIcon() {
        return R.drawable.ic_action_scan_qr;
    }

    @Override
    public int getActionStubCaption() {
        return R.string.press_to_scan;
    }

    ///////////////////////////////////////////////////////////////////////////
    // PARCELABLE
    ///////////////////////////////////////////////////////////////////////////

    protected ScanBarcodeTaskAction(Parcel in) {
        super(in);
    }

    /**
     * Mirrors writeValueToParcel, so a null value round-trips as null.
     */
    @Override
    protected String readValueFromParcel(Parcel in) {
        return in.readString();
    }

    @Override
    protected void writeValueToParcel(Parcel dest) {
        dest.writeString(getValue());
    }

    public static final Parcelable.Creator<ScanBarcodeTaskAction> CREATOR = new Parcelable.Creator<ScanBarcodeTaskAction>() {
        public ScanBarcodeTaskAction createFromParcel(Parcel in) {
            return new ScanBarcodeTaskAction(in);
        }

        public ScanBarcodeTaskAction[] newArray(int size) {
            return new ScanBarcodeTaskAction[size];
        }
    };
}
