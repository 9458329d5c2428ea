/*
 * Serializable session values that SessionMessageComponent.Factory binds and GaldrMessageModule
 * reads.
 */
package com.renvevex.lime.message.di

import com.renvevex.libballyhooj.client.models.User
import java.io.Serializable

data class SessionData(
    val sessionId: String,
    val sessionToken: String,
    val users: Array<User>,
    val initialMessage: String
) : Serializable
