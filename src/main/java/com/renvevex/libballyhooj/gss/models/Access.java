package com.renvevex.libballyhooj.gss.models;

import java.util.List;

public class Access {

    private List<String> mPermissions;
    private SessionType mSessionType;
    private String mToken;
    private String mId;
    private String mParticipantId;

    /**
     * authServer is not stored. Both mId and mParticipantId start as id.
     */
    public Access(String authServer, String token, List<String> permissions, SessionType sessionType, String id) {
        mId = id;
        mToken = token;
        mPermissions = permissions;
        mSessionType = sessionType;
        // From here on the two ids are independent; setId does not change the participant id.
        mParticipantId = id;
    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return mId;
    }

    /**
     * Sets id.
     *
     * @param mId the m id
     */
    public void setId(String mId) {
        this.mId = mId;
    }

    /**
     * Gets token.
     *
     * @return the token
     */
    public String getToken() {
        return mToken;
    }

    /**
     * Sets token.
     *
     * @param mToken the m token
     */
    public void setToken(String mToken) {
        this.mToken = mToken;
    }

    /**
     * Gets permissions.
     *
     * @return the permissions
     */
    public List<String> getPermissions() {
        // The list is returned and stored by reference, with no copy in either direction.
        return mPermissions;
    }

    /**
     * Sets permissions.
     *
     * @param mPermissions the m permissions
     */
    public void setPermissions(List<String> mPermissions) {
        this.mPermissions = mPermissions;
    }

    /**
     * Gets session type.
     *
     * @return the session type
     */
    public SessionType getSessionType() {
        return mSessionType;
    }

    /**
     * Sets session type.
     *
     * @param mSessionType the m session type
     */
    public void setSessionType(SessionType mSessionType) {
        this.mSessionType = mSessionType;
    }

    /**
     * Gets participant id.
     *
     * @return the participant id
     */
    public String getParticipantId() {
        return mParticipantId;
    }

    /**
     * Sets participant id.
     *
     * @param mParticipantId the m participant id
     */
    public void setParticipantId(String mParticipantId) {
        this.mParticipantId = mParticipantId;
    }
}
