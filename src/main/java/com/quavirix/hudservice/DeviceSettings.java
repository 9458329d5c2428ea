/*
 * Read-only Gson model for device settings: display width and height, default brightness, and
 * flags for auto resize, splash, microphone and camera, each bound to a JSON key. There are no
 * setters, so values come only from deserialization. A missing key leaves its boolean false and
 * its int 0.
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceSettings {


    @Expose
    @SerializedName("width")
    private  int mWidth;

    @Expose
    @SerializedName("height")
    private int mHeight;

    @Expose
    @SerializedName("bright_def")
    private int iBright;

    @Expose
    @SerializedName("resize_on")
    private boolean bResize = false;

    @Expose
    @SerializedName("splash_en")
    private boolean bSplash = false;

    @Expose
    @SerializedName("mic_en")
    private boolean bMicrophone = false;

    @Expose
    @SerializedName("cam_en")
    private boolean bCamera = false;



    public int getDisplayWidth()
    {
        return mWidth;
    }
    public int getDisplayHeight()
    {
        return mHeight;
    }
    public boolean getAuotResizeOn()
    {
        return bResize;
    }
    public boolean getSplashEnabled()
    {
        return bSplash;
    }
    public boolean getMicrophoneEnabled()
    {
        return bMicrophone;
    }
    public boolean getCameraEnabled()
    {
        return bCamera;
    }
    public int getDefaultBrightness() { return iBright; }


    @Override
    public String toString()
    {
        // Example: a 640x400 display with brightness 5 and only the camera on gives "display:
        // 640x400 Brightness: 5 resize: false splash: false Microphone: false Camera: true".
        return String.format("display: " + mWidth + "x" + mHeight +
                " Brightness: " + iBright  +
                " resize: " + bResize +
                " splash: " + bSplash +
                " Microphone: " + bMicrophone +
                " Camera: " + bCamera );
    }

}
