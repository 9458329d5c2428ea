/*
 * Pairs an Android value with a Microsoft value as the root of the version data.
 */
package com.renvevex.lime.misc.update

data class Version(
        val android: Android,
        val microsoft: Microsoft
)
