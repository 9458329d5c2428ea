/*
 * Microphone and audio permission that Gson maps to the JSON keys microphone and audio; it is also
 * Java-serializable.
 */
package com.talsatra.common.chat.groupchat;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ChatPermission implements Serializable {

    @SerializedName("microphone") private String mMicrophone;
    @SerializedName("audio") private boolean mAudio;

    public ChatPermission(MicState state, boolean audio) {
        // The enum is kept as its name string, so the JSON carries ENABLE or DISABLE.
        this.mMicrophone = state.name();
        this.mAudio = audio;
    }

    public String getMicrophone() {
        return mMicrophone;
    }

    public boolean isAudio() {
        return mAudio;
    }


    /**
     * True only for ENABLE; any other value, or null, means no permission.
     */
    public boolean isMicPermissionPresent(){
        return MicState.ENABLE.name().equals(this.mMicrophone);
    }
    public enum MicState {
        ENABLE,
        DISABLE
    }
}
