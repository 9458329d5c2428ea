/*
 * Lets OverlayImage and PushPin be handled alike through a mutable zIndex.
 */
package com.renvevex.libballyhooj.gss.models

interface ZIndexHolder {
    var zIndex: Int
}
