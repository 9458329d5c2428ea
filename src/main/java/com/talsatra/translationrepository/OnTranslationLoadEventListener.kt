/*
 * Callback invoked once TranslationManager has stored a newly loaded set of translations.
 */
package com.talsatra.translationrepository

interface OnTranslationLoadEventListener {

    fun onTranslationLoad()

}
