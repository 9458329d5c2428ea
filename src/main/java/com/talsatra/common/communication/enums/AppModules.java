/*
 * App module names as mapped by Gson. HERO also deserialises from the alternate JSON name "COACH",
 * while serialisation always writes "HERO".
 */
package com.talsatra.common.communication.enums;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum AppModules implements Serializable {
    @SerializedName(value = "HERO", alternate = {"COACH"}) HERO,
    @SerializedName("LOGIC") LOGIC,
    @SerializedName("COSMIC") COSMIC,
    @SerializedName("KNOWLEDGE") KNOWLEDGE,
    @SerializedName("NO_APP") NO_APP,
    @SerializedName("NAVIGATION") NAVIGATION,
    @SerializedName("SPATIAL") SPATIAL,
    @SerializedName("REALTIME") REALTIME;

}
