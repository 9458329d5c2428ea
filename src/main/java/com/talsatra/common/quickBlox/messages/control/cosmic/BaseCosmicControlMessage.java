/*
 * Models a control message of subtype COSMIC that carries a space action and a space id, and turns
 * incoming JSON into the matching subclass. fromJson parses the same JSON twice: first as this
 * base type, only to read cosmic_action, then again as the subclass that the action selects. The
 * two subclasses differ only in which action and space id their constructors preset.
 */
package com.talsatra.common.quickBlox.messages.control.cosmic;

import com.talsatra.common.communication.enums.ControlMessageType;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseCosmicControlMessage extends AbsChatMessage {

    @SerializedName("cosmic_action")
    private final CosmicAction mCosmicAction;

    @SerializedName("space_id")
    private final Integer mSpaceId;

    /**
     * Package-private, so only classes in this package can create instances, and each subclass
     * passes its own fixed action.
     */
    BaseCosmicControlMessage(CosmicAction action, Integer spaceId) {
        super(MessageType.Control, ControlMessageType.COSMIC);
        mCosmicAction = action;
        mSpaceId = spaceId;
    }

    /**
     * Space related actions carried by a cosmic control message.
     */
    public enum CosmicAction implements Serializable {

        /**
         * Gson reads either the upper-case or the camelCase spelling but always writes the
         * upper-case value.
         */
        @SerializedName(value = "SPACE_SWITCHED", alternate = "spaceSwitched")
        SPACE_SWITCHED,

        @SerializedName(value = "NO_SPACE", alternate = "noSpace")
        NO_SPACE;
    }

    public static BaseCosmicControlMessage fromJson(String json, Gson gson) {
        // The space id from this first parse is discarded; only the action is used to choose the
        // target class.
        BaseCosmicControlMessage cosmicMessage = gson.fromJson(json, BaseCosmicControlMessage.class);
        CosmicAction action = cosmicMessage.getCosmicAction();
        if (action != null) {
            switch (action) {
                case SPACE_SWITCHED:
                    return gson.fromJson(json, SpaceSwitchControlMessage.class);
                case NO_SPACE:
                    return gson.fromJson(json, NoSpaceControlMessage.class);
                default:
                    break;
            }
        }
        // Reached when cosmic_action is missing or names no known constant, since Gson then leaves
        // the action null; callers must handle a null result.
        return null;
    }


    public Integer getSpaceId() {
        return mSpaceId;
    }

    public CosmicAction getCosmicAction() {
        return mCosmicAction;
    }
}
