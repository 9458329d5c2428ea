/*
 * Bus event with no payload. Its type alone is the signal.
 */
package com.talsatra.common.bus.events.call;

public class ForceCloseEditorEvent {
}
