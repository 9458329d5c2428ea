/*
 * Carries no data; receiving an instance of this type is the signal.
 */
package com.talsatra.common.bus.events.call

class HLCallEndedEvent
