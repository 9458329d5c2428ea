/*
 * Control message kinds whose Gson JSON names match their constant names exactly.
 */
package com.talsatra.common.communication.enums;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public enum ControlMessageType implements Serializable {
	@SerializedName("HERO") HERO,
	@SerializedName("LOGIC") LOGIC,
	@SerializedName("COSMIC") COSMIC,
	@SerializedName("APP_SWITCH") APP_SWITCH;


}
