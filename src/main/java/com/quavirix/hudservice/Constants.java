/*
 * Shared constants: the service intent action, broadcast action names for USB connected,
 * disconnected, busy and permission-not-granted events, names for the virtual display and the
 * microphone, and a HUD size of 640 by 400.
 */
package com.quavirix.hudservice;

public class Constants {

    public static final String ACTION_HUD_SERVICE = "com.quavirix.hudservice.SERVICE";

    public static final String ACTION_USB_SIX15_CONNECTED = "com.quavirix.usbservice.USB_CONNECTED";
    public static final String ACTION_USB_SIX15_DISCONNECTED = "com.quavirix.usbservice.USB_DISCONNECTED";
    public static final String ACTION_USB_SIX15_USB_BUSY = "com.quavirix.usbservice.USB_BUSY";

    public static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.quavirix.usbservice.USB_PERMISSION_NOT_GRANTED";

    public static final String VIRTUAL_DISPLAY_NAME = "SIX-15 HUD";
    public static final String MIC_PRODUCT_NAME = "USB-Audio - SIX15 HUD";

    public static final int ST1_HUD_HEIGHT = 400;
    public static final int ST1_HUD_WIDTH = 640;

}
