/*
 * Declares two string constants, compiled into the class WorkboxGuestInviteInfoKt for Java
 * callers.
 */
@file:JvmName("WorkboxGuestInviteInfoKt")

package com.renvevex.libballyhooj.client.models.requests

const val ACTION_START_PROCEDURE = "start_procedure"

const val ACTION_JOIN_SESSION = "join_session"
