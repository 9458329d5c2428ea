/*
 * Control message naming the selected app module, sent with the APP_SWITCH control type. fromJson
 * first parses the JSON into this base class to read app_switch, then parses it again into the
 * subclass for that module. It returns null when the module is missing or has no case.
 */
package com.talsatra.common.quickBlox.messages.control.appswitch;

import com.talsatra.common.communication.enums.AppModules;
import com.talsatra.common.communication.enums.ControlMessageType;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BaseAppSwitchControlMessage extends AbsChatMessage {

    @SerializedName("app_switch")
    private final AppModules mSelectedApp;

    public static BaseAppSwitchControlMessage fromJson(String json, Gson gson) {
        BaseAppSwitchControlMessage message = gson.fromJson(json, BaseAppSwitchControlMessage.class);
        AppModules appSelected = message.getAppSelected();

        // Guards the switch, which would throw NullPointerException on a null enum.
        if (appSelected == null) return null;

        switch (appSelected){
            case HERO:
                return gson.fromJson(json, HeroAppSwitchControlMessage.class);
            case COSMIC:
                return gson.fromJson(json, CosmicAppSwitchControlMessage.class);
            case LOGIC:
                return gson.fromJson(json, LogicAppSwitchControlMessage.class);
            case NO_APP:
                return gson.fromJson(json, NoAppSwitchControlMessage.class);
            default:
                return null;
        }
    }

    /**
     * Package-private, so only the module subclasses in this package create instances.
     */
    BaseAppSwitchControlMessage(AppModules seletedApp) {

        super(MessageType.Control, ControlMessageType.APP_SWITCH);

        mSelectedApp = seletedApp;
    }

    public AppModules getAppSelected() {
        return mSelectedApp;
    }
}
