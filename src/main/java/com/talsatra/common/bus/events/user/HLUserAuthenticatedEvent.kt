/*
 * Field-less marker whose arrival lets BaseHeadersInterceptor stop waiting for authentication.
 */
package com.talsatra.common.bus.events.user

class HLUserAuthenticatedEvent
