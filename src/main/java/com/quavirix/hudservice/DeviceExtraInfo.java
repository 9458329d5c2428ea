/*
 * Gson model for three version strings, mapped from the JSON keys fw_git_ver, disp_fpga_ver and
 * camera_fpga_ver. The getters and setters only store and return these strings. If a key is absent
 * from the JSON, its field is left null, and the two fields declared after the accessors are
 * handled the same way as the first.
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceExtraInfo {
    @Expose
    @SerializedName("fw_git_ver")
    private  String fwGitVersion = null;

    public String getFwGitVersion() {
        return fwGitVersion;
    }

    public void setFwGitVersion(String fwGitVersion) {
        this.fwGitVersion = fwGitVersion;
    }

    public String getDispFpgaVersion() {
        return dispFpgaVersion;
    }

    public void setDispFpgaVersion(String dispFpgaVersion) {
        this.dispFpgaVersion = dispFpgaVersion;
    }

    public String getCamFpgaVersion() {
        return camFpgaVersion;
    }

    public void setCamFpgaVersion(String camFpgaVersion) {
        this.camFpgaVersion = camFpgaVersion;
    }

    @Expose
    @SerializedName("disp_fpga_ver")
    private String dispFpgaVersion;

    @Expose
    @SerializedName("camera_fpga_ver")
    private String camFpgaVersion;


}
