/*
 * Numbers each way a participant can be rejected, with codes from 1000 to 1005, converts a numeric
 * code to a constant and gives each constant a readable message.
 */
package com.renvevex.libballyhooj.gss.models;

import androidx.annotation.NonNull;

/**
 * This enum class represents Rejected reason of participant from the GSS session.
 * This enum contains list of possible scenarios for rejection of participant.
 */

public enum RejectedReason {

    REJECTED_BY_GSS (1000),
    REJECTED_BY_RECEPTION (1001),
    REJECTED_BY_OWNER (1002),
    REJECTED_BY_OTHER_DEVICE (1003),
    REJECTED_BY_GSS_SCHEMA_INVALID (1004),
    REJECTED_BY_HOST_OR_COHOST (1005);


    /**
     * Package-private, so classes in this package can read it without calling getReasonId.
     */
    final int reasonId;

    RejectedReason(Integer id){
        reasonId = id;
    }

    /**
     * The comparison unboxes id, so a null id throws NullPointerException. An unknown code returns
     * null; for example 1003 gives REJECTED_BY_OTHER_DEVICE, and 999 gives null.
     */
    public static RejectedReason fromId(Integer id){
        for(RejectedReason rejectedReason : RejectedReason.values()){
            if ( id == rejectedReason.getReasonId()){
                return rejectedReason;
            }
        }
        return null;
    }

    public int getReasonId(){
        return reasonId;
    }

    @NonNull
    @Override
    public String toString() {
        // Each of the six constants has its own case, so the default message is not reached by any
        // constant defined here.
        switch (reasonId) {
            case 1000:
                return "Participant rejected by Gss server";
            case 1001:
                return "Participant rejected by reception room";
            case 1002:
                return "Guest rejected by owner";
            case 1003:
                return "Participant has answered on other device";
            case 1004:
                return "Participant schema is invalid";
            case 1005:
                return "Participant was removed by a host or a co-host";
            default:
                return "Unknown";
        }
    }
}
