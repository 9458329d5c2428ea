/*
 * Two-valued connection state with no JSON mapping or behaviour.
 */
package com.talsatra.common.communication.enums;

public enum OnlineState {
	ONLINE,
	OFFLINE
}
