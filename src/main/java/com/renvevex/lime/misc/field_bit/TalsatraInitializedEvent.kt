package com.renvevex.lime.misc.field_bit

/**
 * Signals that Talsatra has been initialized.
 */
class TalsatraInitializedEvent
