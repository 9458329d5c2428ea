/*
 * Command codes for the command byte of the raw packets, each constant tied to a fixed byte.
 * forValue turns a received byte back into its constant through a map filled in the static block.
 * Values are grouped by subsystem: general at 0x00 to 0x0F, display in the 0x20s, camera in the
 * 0x30s, configuration in the 0x40s, IMU in the 0x50s, audio at 0x6F, device extras from 0x80, and
 * image, error and heartbeat codes from 0xD0 up.
 */
package com.quavirix.hudservice;

import java.util.HashMap;
import java.util.Map;

/*
* Command code defined in the RAW Bytes
*/
public enum HUD_CommandBYTE {
    HC_STATUS(HUD_CommandBYTE.HC_STATUS_HEX),
    HC_VERSIONS(HUD_CommandBYTE.HC_VERSIONS_HEX),
    HC_DEV_INFO(HUD_CommandBYTE.HC_DEV_INFO_HEX),
    HC_DEV_SETTINGS(HUD_CommandBYTE.HC_DEV_SETTINGS_HEX),
    HC_VERSIONS_EXTRA(HUD_CommandBYTE.HC_VERSIONS_EXTRA_HEX),
    HC_MODE_UPD(HUD_CommandBYTE.HC_MODE_UPD_HEX),
    HC_MODE_QUERY(HUD_CommandBYTE.HC_MODE_QUERY_HEX),
    HC_MODE_SRST(HUD_CommandBYTE.HC_MODE_SRST_HEX),

    HC_DISP_SIZE(HUD_CommandBYTE.HC_DISP_SIZE_HEX),
    HC_DISP_BRT(HUD_CommandBYTE.HC_DISP_BRT_HEX),
    HC_DISP_ON(HUD_CommandBYTE.HC_DISP_ON_HEX),

    HC_DISP_AGGRESSIVE_SLEEP(HUD_CommandBYTE.HC_DISP_AGGRESSIVE_SLEEP_HEX),
    HC_DISP_DITHER(HUD_CommandBYTE.HC_DISP_DITHER_HEX),
    HC_DISP_INFO(HUD_CommandBYTE.HC_DISP_INFO_HEX),

    HC_CAM_START(HUD_CommandBYTE.HC_CAM_START_HEX),
    HC_CAM_SNAP(HUD_CommandBYTE.HC_CAM_SNAP_HEX),
    HC_CAM_STOP(HUD_CommandBYTE.HC_CAM_STOP_HEX),
    HC_CAM_INFO(HUD_CommandBYTE.HC_CAM_INFO_HEX),

    HC_CFG_SPEN(HUD_CommandBYTE.HC_CFG_SPEN_HEX),
    HC_CFG_SPDEL(HUD_CommandBYTE.HC_CFG_SPDEL_HEX),
    HC_CFG_SPIMAGE(HUD_CommandBYTE.HC_CFG_SPIMAGE_HEX),
    HC_CFG_AUTRESIZE(HUD_CommandBYTE.HC_CFG_AUTRESIZE_HEX),
    HC_CFG_BL(HUD_CommandBYTE.HC_CFG_BL_HEX),
    HC_CFG_APP(HUD_CommandBYTE.HC_CFG_APP_HEX),
    HC_CFG_OEM(HUD_CommandBYTE.HC_CFG_OEM_HEX),
    HC_CFG_SETTINGS(HUD_CommandBYTE.HC_CFG_SETTINGS_HEX),
    HC_CFG_CUSTOM(HUD_CommandBYTE.HC_CFG_CUSTOM_HEX),
    HC_CFG_RESET(HUD_CommandBYTE.HC_CFG_RESET_HEX),

    HC_IMU_DATA(HUD_CommandBYTE.HC_IMU_DATA_HEX),
    HC_IMU_STATUS(HUD_CommandBYTE.HC_IMU_STATUS_HEX),
    HC_IMU_START(HUD_CommandBYTE.HC_IMU_START_HEX),
    HC_IMU_START_CAL(HUD_CommandBYTE.HC_IMU_START_CAL_HEX),
    HC_IMU_GET_CAL(HUD_CommandBYTE.HC_IMU_GET_CAL_HEX),
    HC_IMU_SET_FILTER_TUNE(HUD_CommandBYTE.HC_IMU_SET_FILTER_TUNE_HEX),
    HC_IMU_STOP(HUD_CommandBYTE.HC_IMU_STOP_HEX),

    HC_AUD_INFO(HUD_CommandBYTE.HC_AUD_INFO_HEX),

    HC_DEV_METRICS(HUD_CommandBYTE.HC_DEV_METRICS_HEX),
    HC_DEV_DEBUG_TERMINAL(HUD_CommandBYTE.HC_DEV_DEBUG_TERMINAL_HEX),
    HC_DEV_720_FPS(HUD_CommandBYTE.HC_DEV_720_FPS_HEX),

    HC_IMAGE(HUD_CommandBYTE.HC_IMAGE_HEX),
    HC_JPEG(HUD_CommandBYTE.HC_JPEG_HEX),
    HC_RAW(HUD_CommandBYTE.HC_RAW_HEX),
    HC_ERROR(HUD_CommandBYTE.HC_ERROR_HEX),
    HC_HEART_BEAT(HUD_CommandBYTE.HC_HEART_BEAT_HEX);

    /**
     * These fields are compile-time constants, so the enum constants above can refer to them
     * before their declaration. A non-constant initializer here would leave them zero at the
     * moment the constants are built.
     */
    private static final byte HC_STATUS_HEX = 0x00;
    private static final byte HC_VERSIONS_HEX = 0x01;
    private static final byte HC_DEV_INFO_HEX = 0x02;
    private static final byte HC_DEV_SETTINGS_HEX = 0x03;
    private static final byte HC_VERSIONS_EXTRA_HEX = 0x04;
    private static final byte HC_MODE_UPD_HEX = 0x05;
    private static final byte HC_MODE_QUERY_HEX = 0x0A;
    private static final byte HC_MODE_SRST_HEX = 0x0F;

    private static final byte HC_DISP_SIZE_HEX = 0x20;        //32
    private static final byte HC_DISP_BRT_HEX = 0x22;         //34
    private static final byte HC_DISP_ON_HEX = 0x23;          //35
    private static final byte HC_DISP_AGGRESSIVE_SLEEP_HEX = 0x24; //36
    private static final byte HC_DISP_DITHER_HEX = 0x25;         //37
    private static final byte HC_DISP_INFO_HEX = 0x2F;        //47

    private static final byte HC_CAM_START_HEX = 0x30;        //48
    private static final byte HC_CAM_SNAP_HEX = 0x35;         //53
    private static final byte HC_CAM_STOP_HEX = 0x3A;         //58
    private static final byte HC_CAM_INFO_HEX = 0x3F;         //63

    private static final byte HC_CFG_SPEN_HEX = 0x40;         //64
    private static final byte HC_CFG_SPDEL_HEX = 0x41;        //65
    private static final byte HC_CFG_SPIMAGE_HEX = 0x42;      //66
    private static final byte HC_CFG_AUTRESIZE_HEX = 0x43;    //67
    private static final byte HC_CFG_BL_HEX = 0x44;           //68
    private static final byte HC_CFG_APP_HEX = 0x45;          //69
    private static final byte HC_CFG_OEM_HEX = 0x46;          //70
    private static final byte HC_CFG_SETTINGS_HEX = 0x47;     //71
    private static final byte HC_CFG_CUSTOM_HEX = 0x49;       //73
    private static final byte HC_CFG_RESET_HEX = 0x4F;        //79

    private static final byte HC_IMU_DATA_HEX = 0x50;
    private static final byte HC_IMU_STATUS_HEX = 0x51;
    private static final byte HC_IMU_START_HEX = 0x52;
    private static final byte HC_IMU_START_CAL_HEX = 0x53;
    private static final byte HC_IMU_GET_CAL_HEX = 0x54;
    private static final byte HC_IMU_SET_FILTER_TUNE_HEX = 0x55;
    private static final byte HC_IMU_STOP_HEX = 0x5F;

    private static final byte HC_AUD_INFO_HEX = 0x6F;

    /**
     * 0xFFFFFF80 is an int literal equal to -128, which fits in a byte, so it is assigned without
     * a cast; its low byte is 0x80, the same as (byte) 0x80.
     */
    private static final byte HC_DEV_METRICS_HEX = 0xFFFFFF80;    //-128
    private static final byte HC_DEV_DEBUG_TERMINAL_HEX = 0xFFFFFF81; //-127
    private static final byte HC_DEV_720_FPS_HEX = 0xFFFFFF82;    //-126

    /**
     * Literals above 0x7F are out of byte range as ints and need the cast; for example, (byte)
     * 0xD0 is stored as -48.
     */
    private static final byte HC_IMAGE_HEX = (byte) 0xD0;
    private static final byte HC_JPEG_HEX = (byte) 0xDE;
    private static final byte HC_RAW_HEX = (byte) 0xDD;

    private static final byte HC_HEART_BEAT_HEX = (byte) 0xFF;
    private static final byte HC_ERROR_HEX = (byte) 0xEE;

    /**
     * Keyed by boxed Byte, so forValue autoboxes the raw byte for lookup. Every code is distinct,
     * so no constant replaces another in the map.
     */
    private static final Map<Byte, HUD_CommandBYTE> typesByValue = new HashMap<>();

    private final byte value;

    /**
     * The byte constant widens to int and is narrowed back without change; for example, (byte)
     * 0xEE stays -18.
     */
    HUD_CommandBYTE(int value) {
        this.value = (byte) value;
    }

    static {
        // The enum constants are built before typesByValue is assigned, so the constructor cannot
        // register them. This loop runs afterwards, and the map is complete before any forValue
        // call.
        for (HUD_CommandBYTE type : HUD_CommandBYTE.values()) {
            typesByValue.put(type.value, type);
        }
    }

    /**
     * Returns the signed byte, so codes from 0x80 up read as negative; for example, HC_JPEG gives
     * -34.
     */
    public byte value() {
        return this.value;
    }

    public static HUD_CommandBYTE forValue(byte value) {
        // An unknown byte, such as 0x06 or 0x21, gives null, so callers must handle a null
        // command.
        if (!typesByValue.containsKey(value))
            return null;

        return typesByValue.get(value);
    }
}
