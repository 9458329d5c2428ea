/*
 * Enumerates three install channels as plain constants with no data or behavior.
 */
package com.renvevex.lime.misc.update

enum class InstallMethod(
) {
    GOOGLE_PLAY,
    VUZIX_STORE,
    APK_DOWNLOAD
}
