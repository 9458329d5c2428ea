/*
 * Marker class with no fields: only its type carries meaning.
 */
package com.talsatra.common.bus.events.user

class ConfigurationLoadedEvent
