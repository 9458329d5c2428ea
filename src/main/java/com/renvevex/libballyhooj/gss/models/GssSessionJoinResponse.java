package com.renvevex.libballyhooj.gss.models;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents a response object received after joining the gss session.
 * This object contains the call ID and list of reception users info.
 */
public class GssSessionJoinResponse {

    /**
     * Permission strings compared by hasExtraPermission against what the server sent.
     */
    public static final String CAN_INVITE_LINK = "can_invite_link";
    public static final String CAN_INVITE_CONTACT = "can_invite_contact";
    public static final String CAMERA_DISABLED = "camera_disabled";
    public static final String FACE_TO_FACE_MODE_DISABLED = "face_to_face_mode_disabled";

    private final Set<String> extraPermissions;

    private final String mId;
    private final String mCallId;
    private final List<ReceptionUser> mGuests;


    public GssSessionJoinResponse(String sessionId, String callId, List<ReceptionUser> guestsList, String[] extraPermissionsList) {
        mId = sessionId;
        mCallId = callId;
        // The guest list is stored by reference.
        mGuests = guestsList;
        // The array is copied into a set, so duplicates collapse. A null array throws
        // NullPointerException.
        extraPermissions = new HashSet<>(Arrays.asList(extraPermissionsList));
    }

    /**
     * The unique identifier of the joined session
     *
     * @return id string
     */
    public String getId() {
        return mId;
    }

    /**
     * The ID of the joined call.
     */
    public String getCallId() {
        return mCallId;
    }

    /**
     * A list of reception users info
     */
    public List<ReceptionUser> getGuests() {
        return mGuests;
    }

    /**
     * Check if permission string is been received from the server
     * @param permissionString
     * @return boolean
     */
    public boolean hasExtraPermission(String permissionString) {
        // Matching is exact and case-sensitive, and uses HashSet lookup.
        return extraPermissions.contains(permissionString);
    }
}
