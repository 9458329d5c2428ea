/*
 * Participant privileges that Gson fills from the microphone, videoPresentor and chatWrite keys,
 * with value equality over all three fields.
 */
package com.talsatra.common.chat.groupchat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatPrivilege implements Serializable {

    /**
     * Name string of DISABLE, the same string form that setMicrophone takes and hasMicPrivilege
     * compares against.
     */
    public static final String DEFAULT_VIEWER_MICROPHONE_STATE =  MicState.DISABLE.name();

    @SerializedName("microphone") private String mMicrophone;
    @SerializedName("videoPresentor") private boolean mVideoPresenter;
    @SerializedName("chatWrite") private boolean mChatWrite;

    public String getMicrophone() {
        return mMicrophone;
    }

    /**
     * Compares with the ENABLE name, so a null or unknown string counts as no privilege.
     */
    public boolean hasMicPrivilege(){
        return MicState.ENABLE.name().equals(mMicrophone);
    }

    public boolean isVideoPresenter() {
        return mVideoPresenter;
    }

    public boolean isChatWrite() {
        return mChatWrite;
    }

    public void setMicrophone(String microphone) {
        this.mMicrophone = microphone;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass rather than instanceof means a subclass instance never equals a plain
        // ChatPrivilege.
        if (o == null || getClass() != o.getClass()) return false;

        ChatPrivilege that = (ChatPrivilege) o;

        if (mVideoPresenter != that.isVideoPresenter()) return false;
        if (mChatWrite != that.isChatWrite()) return false;
        return mMicrophone != null ? mMicrophone.equals(that.getMicrophone()) : that.getMicrophone() == null;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals. For example, a null microphone, presenter
        // true and chatWrite false give 0, then 31*0+1=1, then 31*1+0=31.
        int result = mMicrophone != null ? mMicrophone.hashCode() : 0;
        result = 31 * result + (mVideoPresenter ? 1 : 0);
        result = 31 * result + (mChatWrite ? 1 : 0);
        return result;
    }

    public enum MicState {
        ENABLE,
        DISABLE
    }
}
