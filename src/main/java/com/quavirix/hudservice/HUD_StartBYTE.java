/*
 * Start-byte values that open each packet header and name its type: error, test frame, image data,
 * command or response. HudPacket reads header byte 0 through forValue.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/*
* Packet header:
*   Start         1 Byte
*   Control       1 Byte
*   Packet Size   2 Byte
*   DataSize      4 Byte
*   CRC32         4 Byte
*   Data
* */

public enum HUD_StartBYTE {
    SB_ERROR (HUD_StartBYTE.SB_ERROR_HEX),

    SB_TEST_FRAME (HUD_StartBYTE.SB_TEST_FRAME_HEX),
    SB_IMGDATA (HUD_StartBYTE.SB_IMGDATA_HEX),
    SB_COMMAND (HUD_StartBYTE.SB_COMMAND_HEX),
    SB_RESPONSE (HUD_StartBYTE.SB_RESPONSE_HEX);

    /**
     * 0xCA, 0xA5 and 0xD5 are out of byte range as int literals and need the cast; each is stored
     * as a negative byte, for example 0xA5 as -91.
     */
    private static final byte SB_ERROR_HEX = (byte) 0x00;
    private static final byte SB_TEST_FRAME_HEX = (byte) 0x0A;
    private static final byte SB_IMGDATA_HEX = (byte) 0xCA;
    private static final byte SB_COMMAND_HEX = (byte) 0xA5;
    private static final byte SB_RESPONSE_HEX = (byte) 0xD5;
    private static final Map<Byte, HUD_StartBYTE> typesByValue = new HashMap<>();

    private final byte value;

    HUD_StartBYTE(int value) {
        this.value = (byte) value;
    }

    static {
        for (HUD_StartBYTE type : HUD_StartBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public byte value() {
        return this.value;
    }

    /**
     * Returns null for any byte that is not one of the five values.
     */
    public static HUD_StartBYTE forValue(byte value) {
        return typesByValue.get(value);
    }

}
