/*
 * Carries a callable's name and integer id together as one immutable value.
 */
package com.renvevex.lime.viewmodels

data class UserUnreachableMessage(
    val callableName: String,
    val callableId: Int
)
