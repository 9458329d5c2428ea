package com.talsatra.translationrepository.event

/**
 * Indicates that local translations was updated.
 */
class TranslationUpdatedEvent {
}
