/*
 * Acts as a Throwable-to-Workbox mapping that never returns and always rethrows the given
 * throwable.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

internal object InviteWorkboxGuestRethrow : (Throwable) -> Workbox {
    override fun invoke(throwable: Throwable): Workbox {
        throw throwable
    }
}
