/*
 * Acts as an identity mapping: each GaldrSession passed in is returned as the same instance.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.GaldrSession

internal object WorkboxCreateSessionPassThrough : (GaldrSession) -> GaldrSession {
    override fun invoke(galdrSession: GaldrSession): GaldrSession {
        return galdrSession
    }
}
