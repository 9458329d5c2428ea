/*
 * Immutable record of a declined video request that turns the numeric no-answer code it receives
 * into a NoAnswerReason. All fields are set once in the constructor and only read through getters;
 * the message and the string ids are stored as passed.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;

import java.io.Serializable;

public class SessionVideoRequestDeclinedEvent {
    private final Serializable userId;
    private final String galdrSessionId;
    private final String declinerId;
    private final String declinerName;
    private final String requestId;
    private final NoAnswerReason reason;
    private final String message;

    /**
     * noAnswerReason is an int code, not the enum; for example, passing 2 makes getReason() return
     * CALL_NO_ANSWER_TIMEOUT.
     */
    public SessionVideoRequestDeclinedEvent(Serializable userId, String galdrSessionId,
                                            String declinerId, String declinerName,
                                            String requestId, int noAnswerReason, String message) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.declinerId = declinerId;
        this.declinerName = declinerName;
        this.requestId = requestId;
        // Codes 0 to 3 map to distinct reasons; code 4 and any unknown code, such as 7 or -1, fall
        // back to CALL_BUSY, the same reason as code 1, so reason is never null.
        switch (noAnswerReason) {
            case 0:
                this.reason = NoAnswerReason.CALL_DECLINED;
                break;
            case 1:
                this.reason = NoAnswerReason.CALL_BUSY;
                break;
            case 2:
                this.reason = NoAnswerReason.CALL_NO_ANSWER_TIMEOUT;
                break;
            case 3:
                this.reason = NoAnswerReason.NO_EXPERTS_AVAILABLE;
                break;
            case 4:
            default:
                this.reason = NoAnswerReason.CALL_BUSY;
                break;
        }
        this.message = message;
    }

    public Serializable getUserId() {
        return userId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }

    public String getDeclinerId() {
        return declinerId;
    }

    public String getDeclinerName() {
        return declinerName;
    }

    public String getRequestId() {
        return requestId;
    }

    public NoAnswerReason getReason() {
        return reason;
    }

    public String getMessage() {
        return message;
    }
}
