/*
 * Two-value enum for the direction of a command, read as 0x00 and write as 0x01. forValue returns
 * the matching constant, or null for any other byte.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/*
* Read/Write direction of a command
* */
public enum HUD_DirectionBYTE {
    HD_READ (HUD_DirectionBYTE.HD_READ_HEX),
    HD_WRITE (HUD_DirectionBYTE.HD_WRITE_HEX);

    private static final byte HD_READ_HEX = (byte) 0x00;
    private static final byte HD_WRITE_HEX = (byte) 0x01;
    private static final Map<Byte, HUD_DirectionBYTE> typesByValue = new HashMap<>();

    private final byte value;

    HUD_DirectionBYTE(int value) {
        this.value = (byte) value;
    }

    static {
        for (HUD_DirectionBYTE type : HUD_DirectionBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public byte value() {
        return this.value;
    }

    /**
     * Example: forValue((byte) 1) gives HD_WRITE, and forValue((byte) 2) gives null.
     */
    public static HUD_DirectionBYTE forValue(byte value) {
        return typesByValue.get(value);
    }
}
