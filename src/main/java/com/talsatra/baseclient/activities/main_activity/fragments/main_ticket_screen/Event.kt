package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

/**
 * One-shot UI event carrying [value]. Not a data class: every event is a new, unequal object, so a
 * StateFlow emits it even when an earlier event held the same value.
 */
class Event<out T>(val value: T)
