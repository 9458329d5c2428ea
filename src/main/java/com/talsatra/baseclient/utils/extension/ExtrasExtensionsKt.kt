/*
 * Wraps Bundle and PackageManager calls whose signatures changed at API 33 (TIRAMISU): newer
 * devices use the typed or ResolveInfoFlags overloads, and older devices use the deprecated forms.
 */
@file:JvmName("ExtrasExtensionsKt")

package com.talsatra.baseclient.utils.extension

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build
import android.os.Bundle
import android.os.Parcelable

inline fun <reified T : Parcelable> Bundle.extractParcelableArrayList(
    key: String,
    classLoader: Class<T>
): ArrayList<T>? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayList(key, classLoader)
    } else {
        // On older APIs the class argument goes unused, and the result is returned as the expected
        // type.
        @Suppress("DEPRECATION")
        getParcelableArrayList(key)
    }
}

inline fun <reified T : Parcelable> Bundle.extractParcelable(key: String, classLoader: Class<T>): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, classLoader)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }
}

fun PackageManager.queryIntentActivitiesCompat(intent: Intent, flags: Int): List<ResolveInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The int flags are widened to long because ResolveInfoFlags.of takes a long.
        this.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        this.queryIntentActivities(intent, flags)
    }
}
