/*
 * Maps each HUD display mode to a one-byte code, and maps a byte back to its mode through a lookup
 * map filled once when the enum class loads.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/*
 * Display modes of the HUD
 */
public enum EnumHudMode {
    HUD_MODE_NORMAL(EnumHudMode.HUD_MODE_NORMAL_CODE),

    HUD_MODE_MIRROR(EnumHudMode.HUD_MODE_MIRROR_CODE),

    HUD_MODE_PRESENT(EnumHudMode.HUD_MODE_PRESENT_CODE),

    HUD_MODE_MIRROR_ONLY(EnumHudMode.HUD_MODE_MIRROR_ONLY_CODE),

    HUD_MODE_MIRROR_ONLY_CROP(EnumHudMode.HUD_MODE_MIRROR_ONLY_CROP_CODE);

    private static final int HUD_MODE_NORMAL_CODE = 0;


    private static final int HUD_MODE_MIRROR_CODE = 1;

    private static final int HUD_MODE_PRESENT_CODE = 2;


    /**
     * No mode uses code 3, so forValue returns null for it, as it does for any other byte that has
     * no mode.
     */
    private static final int HUD_MODE_MIRROR_ONLY_CODE = 4;

    private static final int HUD_MODE_MIRROR_ONLY_CROP_CODE = 5;


    private static final Map<Byte, EnumHudMode> typesByValue = new HashMap<>();

    private final byte value;

    EnumHudMode(int value) {

        this.value = (byte) value;
    }

    static {
        for (EnumHudMode type : EnumHudMode.values()) {
            typesByValue.put(type.value, type);
        }
    }

    public byte value() {
        return this.value;
    }
    /**
     * Boxes the byte and looks it up in the map; an unknown code gives null, not an exception.
     */
    public static EnumHudMode forValue(byte value) {
        return typesByValue.get(value);
    }
}
