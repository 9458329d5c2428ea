/*
 * Error codes carried in a response packet: 0x00 for success, 0x01 to 0x0E for specific failures
 * and 0xFF for a generic error. forValue maps the byte read by HudResponsePacket back to its
 * constant through a map built in the static block.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/*
* Error codes reported in a response packet
* */
public enum HUD_ErrorBYTE {
    HE_OK (HUD_ErrorBYTE.HE_OK_HEX),
    HE_CRC (HUD_ErrorBYTE.HE_CRC_HEX),
    HE_PACKET (HUD_ErrorBYTE.HE_PACKET_HEX),
    HE_FRAME (HUD_ErrorBYTE.HE_FRAME_HEX),
    HE_USB (HUD_ErrorBYTE.HE_USB_HEX),
    HE_MEMS (HUD_ErrorBYTE.HE_MEMS_HEX),
    HE_POWER (HUD_ErrorBYTE.HE_POWER_HEX),
    HE_INVALID_PKT (HUD_ErrorBYTE.HE_INVALID_PKT_HEX),
    HE_INVALID_CMD (HUD_ErrorBYTE.HE_INVALID_CMD_HEX),
    HE_MEM_ALLOC (HUD_ErrorBYTE.HE_MEM_ALLOC_HEX),
    HE_MSG_JPG_PUT (HUD_ErrorBYTE.HE_MSG_JPG_PUT_HEX),
    HE_MSG_JPG_GET (HUD_ErrorBYTE.HE_MSG_JPG_GET_HEX),
    HE_MSG_DISP_PUT (HUD_ErrorBYTE.HE_MSG_DISP_PUT_HEX),
    HE_MSG_DISP_GET (HUD_ErrorBYTE.HE_MSG_DISP_GET_HEX),
    HE_MSG_SEND_PUT (HUD_ErrorBYTE.HE_MSG_SEND_PUT_HEX),
    HE_ERROR (HUD_ErrorBYTE.HE_ERROR_HEX);

    /**
     * The codes run from 0x00 to 0x0E, plus 0xFF. Any other byte, such as 0x0F, has no constant,
     * so forValue returns null and HudResponsePacket stores that null as its error.
     */
    private static final byte HE_OK_HEX = 0x00;
    private static final byte HE_CRC_HEX = 0x01;
    private static final byte HE_PACKET_HEX = 0x02;
    private static final byte HE_FRAME_HEX = 0x03;
    private static final byte HE_USB_HEX = 0x04;
    private static final byte HE_MEMS_HEX = 0x05;
    private static final byte HE_POWER_HEX = 0x06;
    private static final byte HE_INVALID_PKT_HEX = 0x07;
    private static final byte HE_INVALID_CMD_HEX = 0x08;
    private static final byte HE_MEM_ALLOC_HEX = 0x09;
    private static final byte HE_MSG_JPG_PUT_HEX = 0x0A;
    private static final byte HE_MSG_JPG_GET_HEX = 0x0B;
    private static final byte HE_MSG_DISP_PUT_HEX = 0x0C;
    private static final byte HE_MSG_DISP_GET_HEX = 0x0D;
    private static final byte HE_MSG_SEND_PUT_HEX = 0x0E;
    /**
     * The cast is needed because 0xFF is 255 as an int; it is stored as -1.
     */
    private static final byte HE_ERROR_HEX = (byte) 0xFF;


    private static final Map<Byte, HUD_ErrorBYTE> typesByValue = new HashMap<>();

    private final byte value;

    /**
     * The byte constant widens to int and narrows back, keeping each value.
     */
    HUD_ErrorBYTE(int value) {
        this.value = (byte) value;
    }

    static {
        for (HUD_ErrorBYTE type : HUD_ErrorBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public byte value() {
        return this.value;
    }

    /**
     * There is no default: an unknown byte gives null, not HE_ERROR.
     */
    public static HUD_ErrorBYTE forValue(byte value) {
        return typesByValue.get(value);
    }
}
