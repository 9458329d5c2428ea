/*
 * Builds property delegates that read an Activity's intent extras or a Fragment's arguments by key
 * on first access and use a default when the bundle or key is absent.
 */
@file:JvmName("BundleExtractorDelegateKt")

package com.talsatra.baseclient.utils.extension

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty

inline fun <reified T : Any> extra(key: String, defaultValue: T? = null): ReadWriteProperty<Activity, T?> =
    BundleExtractorDelegate<Activity, T?> { thisRef ->
        extractFromBundle(thisRef.intent?.extras, key, defaultValue)
    }

inline fun <reified T : Any> argument(key: String, defaultValue: T? = null): ReadWriteProperty<Fragment, T?> =
    BundleExtractorDelegate<Fragment, T?> { thisRef ->
        extractFromBundle(thisRef.arguments, key, defaultValue)
    }

inline fun <reified T : Any> extractFromBundle(bundle: Bundle?, key: String, defaultValue: T? = null): T? {
    // A stored null also falls back to defaultValue; a value of another type, such as an Int read
    // as String, throws ClassCastException.
    val value = bundle?.get(key) ?: defaultValue
    return when (value) {
        is T? -> value as T?
        else -> throw ClassCastException("Property $key has different class type")
    }
}
