/*
 * Builds JSON-style key/value fragments for chat message procedure fields. String values are
 * quoted, as in "task_uuid":"abc", and numbers and booleans are left bare, as in "id":7 or
 * "forwarded":true.
 */
package com.talsatra.common.utils.logic;

public class ProcedureChatUtils {
    public static String getSelectionByProcedureUuidInChatMessageProcedureInfo(String uuid) {
        return String.format("\"%s\":\"%s\"", "task_uuid", uuid);
    }

    public static String getSelectionByIdInChatMessageProcedureInfo(int id) {
        return String.format("\"%s\":%d", "id", id);
    }

    public static String getSelectionByProcedureInfoBeingForwarded(boolean forwarded) {
        // %s prints the boolean as true or false with no quotes, so false gives "forwarded":false.
        return String.format("\"%s\":%s", "forwarded", forwarded);
    }

    public static String getSelectionByActionTimeInChatMessageProcedureInfo(long value) {
        // %d prints the full long, so 1700000000000 gives "action_time":1700000000000.
        return String.format("\"%s\":%d", "action_time", value);
    }

    public static String getSelectionByProcedureUuidInProcedureStateChatMessage(String uuid) {
        return String.format("\"%s\":\"%s\"", "procedure_uuid", uuid);
    }

    public static String getSelectionByProcedureStateInProcedureStateChatMessage(String state) {
        return String.format("\"%s\":\"%s\"", "procedure_state", state);
    }
}
