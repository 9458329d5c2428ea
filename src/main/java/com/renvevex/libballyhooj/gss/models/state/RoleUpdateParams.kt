/*
 * Bundles three strings (helper, receiverId and mode) as the parameters of a role update.
 */
package com.renvevex.libballyhooj.gss.models.state

data class RoleUpdateParams(
    val helper: String,
    val receiverId: String,
    val mode: String
)
