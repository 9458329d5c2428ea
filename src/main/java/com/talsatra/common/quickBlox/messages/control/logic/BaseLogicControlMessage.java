/*
 * Models a control message of subtype LOGIC that carries a procedure action and a procedure id,
 * and turns incoming JSON into the matching subclass. fromJson parses the JSON once as this base
 * type, only to read logic_action, and then parses it again as the subclass that the action
 * selects. The two subclasses differ only in the action and procedure id their constructors
 * preset.
 */
package com.talsatra.common.quickBlox.messages.control.logic;

import com.talsatra.common.communication.enums.ControlMessageType;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BaseLogicControlMessage extends AbsChatMessage {

    @SerializedName("logic_action")
    private final LogicAction logicAction;

    @SerializedName("procedure_id")
    private final Integer procedureId;

    /**
     * Package-private, so only classes in this package create instances; the parentCardId argument
     * is stored as the procedure id.
     */
    BaseLogicControlMessage(LogicAction action, Integer parentCardId) {
        super(MessageType.Control, ControlMessageType.LOGIC);
        procedureId = parentCardId;
        logicAction = action;
    }

    /**
     * Procedure related actions carried by a logic control message.
     */
    public enum LogicAction implements Serializable {

        /**
         * Gson accepts the upper-case or the camelCase spelling when reading, and writes the
         * upper-case value.
         */
        @SerializedName(value = "PROCEDURE_SWITCHED", alternate = "procedureSwitched")
        PROCEDURE_SWITCHED,

        @SerializedName(value = "NO_PROCEDURE", alternate = "noProcedure")
        NO_PROCEDURE;
    }

    public static BaseLogicControlMessage fromJson(String json, Gson gson) {
        // The procedure id from this first parse is thrown away; only the action decides the
        // target class.
        BaseLogicControlMessage cosmicMessage = gson.fromJson(json, BaseLogicControlMessage.class);
        LogicAction action = cosmicMessage.getLogicAction();
        if (action != null) {
            switch (action) {
                case PROCEDURE_SWITCHED:
                    return gson.fromJson(json, ProcedureSwitchControlMessage.class);
                case NO_PROCEDURE:
                    return gson.fromJson(json, NoProcedureControlMessage.class);
                default:
                    break;
            }
        }
        // Reached when logic_action is absent or unrecognised, because Gson leaves the action
        // null; callers must be ready for null.
        return null;
    }

    public LogicAction getLogicAction() {
        return logicAction;
    }

    public Integer getProcedureId() {
        return procedureId;
    }
}
