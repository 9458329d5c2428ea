/*
 * Device description sent in requests. OS version, device id, platform, model, app version and
 * time zone are read from DeviceInfoManager when an instance is created. Device type comes from
 * the constructor, and push-notification data comes from setPushInfo. Constructing an instance
 * also stores the device type in PersistenceManager, so creating one has an effect beyond building
 * the object.
 */
package com.talsatra.common.communication.ticketServerInterface.requests;

import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.DeviceInfoManager;
import com.google.gson.annotations.SerializedName;

public class DeviceDetails {
    @SerializedName("osVersion")
    private String mOsVersion = DeviceInfoManager.getOsVersion();
    @SerializedName("deviceId")
    private String mDeviceId = DeviceInfoManager.getUniqueDeviceId();
    @SerializedName("osType")
    private String mOsType = DeviceInfoManager.getPlatform();
    @SerializedName("deviceType")
    private FbDeviceType mDeviceType;
    @SerializedName("deviceModel")
    private String mDeviceModel = DeviceInfoManager.getDeviceModel();
    /**
     * Both push fields stay null until setPushInfo is called, so Gson leaves them out of the JSON.
     */
    @SerializedName("pnToken")
    private String mPnToken;
    @SerializedName("pnType")
    private PushNotificationType mPnType;
    @SerializedName("applicationVersion")
    private String mApplicationVersion = DeviceInfoManager.getInstance().getApplicationVersion();
    @SerializedName("timeZone")
    private String mTimeZone = DeviceInfoManager.getDateAndTimeWithTZ();

    public enum FbDeviceType {
        GLASSES, PHONE, SERVER, WEB;
    }

    public enum PushNotificationType{
        RELEASE, DEBUG;
    }

    /**
     * Field initializers run before this body, so all DeviceInfoManager values are read before the
     * device type is stored.
     */
    public DeviceDetails(FbDeviceType fbDeviceType ) {
        this.mDeviceType = fbDeviceType;
        PersistenceManager.getInstance().setDeviceType(mDeviceType);

    }

    public void setPushInfo(String pnToken, PushNotificationType pnType){
        this.mPnToken = pnToken;
        this.mPnType = pnType;
    }

    public String getPnToken() {
        return mPnToken;
    }

    /**
     * Builds a debug string of every field, the push token included.
     */
    @Override
    public String toString() {
        return "DeviceDetails{" +
                "mOsVersion='" + mOsVersion + '\'' +
                ", mDeviceId='" + mDeviceId + '\'' +
                ", mOsType=" + mOsType + '\'' +
                ", mDeviceType=" + mDeviceType + '\'' +
                ", mDeviceModel=" + mDeviceModel + '\'' +
                ", mPnToken=" + mPnToken+ '\'' +
                ", mPnType=" + mPnType+ '\'' +
                ", mApplicationVersion=" +mApplicationVersion+ '\'' +
                ", mTimeZone=" + mTimeZone +
                '}';
    }
}
