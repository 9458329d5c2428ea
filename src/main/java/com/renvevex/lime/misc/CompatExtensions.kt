package com.renvevex.lime.misc

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.Serializable

/**
 * Safely retrieves a [PackageInfo], handling the API 33+ breaking change.
 */
fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // On API 33+ the int flags are widened to Long and wrapped in PackageInfoFlags.
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    } else {
        @Suppress("DEPRECATION")
        getPackageInfo(packageName, flags)
    }
}

/**
 * Safely retrieves the installing package name, avoiding the API 30 deprecation warning.
 */
@Suppress("DEPRECATION")
fun PackageManager.getInstallingPackageNameCompat(packageName: String): String? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // On API 30+ the installer comes from InstallSourceInfo. Either branch may return null
        // when no installer is recorded.
        getInstallSourceInfo(packageName).installingPackageName
    } else {
        getInstallerPackageName(packageName)
    }
}

/**
 * Safely retrieves the long version code, avoiding the API 28 deprecation warning.
 */
@Suppress("DEPRECATION")
fun PackageInfo.getLongVersionCodeCompat(): Long {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // On API 28+ the Long includes versionCodeMajor in its upper bits. Older devices only have
        // the int code.
        this.longVersionCode
    } else {
        this.versionCode.toLong()
    }
}

/**
 * Safely extracts a Serializable, handling the API 33+ typed extra requirement.
 * inline & reified allow us to pass the class type dynamically.
 */
inline fun <reified T : Serializable> Intent.extractSerializable(key: String): T? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // The typed overload needs the reified class. The legacy path yields null when the stored
        // value isn't a T.
        getSerializableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializableExtra(key) as? T
    }
}
