/*
 * Marker class with no fields or behavior: only its type matters.
 */
package com.talsatra.common.bus.events.user

class UserSwitchEvent
