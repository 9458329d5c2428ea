/*
 * Codes for the control byte, the second header byte. They cover error, response and command
 * packets and several image kinds, such as splash, custom, bootloader, camera, app, recovery,
 * settings and display images. forValue maps a received byte back to its constant through a map
 * filled in the static block.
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
public enum HUD_ControlBYTE {
    CB_ERROR (HUD_ControlBYTE.CB_ERROR_HEX),
    CB_RESPONSE (HUD_ControlBYTE.CB_RESPONSE_HEX),
    CB_COMMAND (HUD_ControlBYTE.CB_COMMAND_HEX),
    CB_SPLASH_IMG (HUD_ControlBYTE.CB_SPLASH_IMG_HEX),
    CB_CUSTOM_IMG (HUD_ControlBYTE.CB_CUSTOM_IMG_HEX),
    CB_BOOTLDR_IMG (HUD_ControlBYTE.CB_BOOTLDR_IMG_HEX),
    CB_CAMERA_IMG (HUD_ControlBYTE.CB_CAMERA_IMG_HEX),
    CB_APP_IMG (HUD_ControlBYTE.CB_APP_IMG_HEX),
    CB_RECOVERY_IMG (HUD_ControlBYTE.CB_RECOVERY_IMG_HEX),
    CB_SETTINGS_IMG (HUD_ControlBYTE.CB_SETTINGS_IMG_HEX),
    CB_DISP_CLR (HUD_ControlBYTE.CB_DISP_CLR_HEX),
    CB_DISP_IMG (HUD_ControlBYTE.CB_DISP_IMG_HEX);

    /**
     * Each value is cast to byte because values above 0x7F are out of range as int literals; for
     * example, CB_DISP_IMG is 0xFF and is stored as -1.
     */
    private static final byte CB_ERROR_HEX = (byte) 0x00;
    private static final byte CB_RESPONSE_HEX = (byte) 0x22;
    private static final byte CB_COMMAND_HEX = (byte) 0x33;
    private static final byte CB_SPLASH_IMG_HEX = (byte) 0x44;
    private static final byte CB_CUSTOM_IMG_HEX = (byte) 0x99;
    private static final byte CB_BOOTLDR_IMG_HEX = (byte) 0xAA;
    private static final byte CB_CAMERA_IMG_HEX = (byte) 0xBB;
    private static final byte CB_APP_IMG_HEX = (byte) 0xCC;
    private static final byte CB_RECOVERY_IMG_HEX = (byte) 0xDD;
    private static final byte CB_SETTINGS_IMG_HEX = (byte) 0xEE;
    private static final byte CB_DISP_CLR_HEX = (byte) 0xFC;
    private static final byte CB_DISP_IMG_HEX = (byte) 0xFF;

    private static final Map<Byte, HUD_ControlBYTE> typesByValue = new HashMap<>();

    private final byte value;

    /**
     * Every argument is already a byte constant, so narrowing the int back to byte keeps its
     * value.
     */
    HUD_ControlBYTE(int value) {
        this.value = (byte) value;
    }

    static {
        for (HUD_ControlBYTE type : HUD_ControlBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public byte value() {
        return this.value;
    }

    /**
     * Returns null for any byte not in the table, such as 0x11. HudPacket stores this result
     * directly, so its control field can be null.
     */
    public static HUD_ControlBYTE forValue(byte value) {
        return typesByValue.get(value);
    }
}
