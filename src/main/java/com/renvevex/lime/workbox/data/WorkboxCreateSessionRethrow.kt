/*
 * Types a throwable as mapping to a GaldrSession, but invoking it always rethrows that throwable.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.GaldrSession

internal object WorkboxCreateSessionRethrow : (Throwable) -> GaldrSession {
    override fun invoke(throwable: Throwable) : GaldrSession {
        throw throwable
    }
}
