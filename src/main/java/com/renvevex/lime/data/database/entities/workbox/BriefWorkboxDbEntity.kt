/*
 * Holds the same workbox fields as WorkboxDbEntity except proceduresCount, as a plain class with
 * no Room table annotation.
 */
package com.renvevex.lime.data.database.entities.workbox

import java.util.Date

data class BriefWorkboxDbEntity(
    val workboxId : Int,
    val workspaceId : Int,
    val lastActiveAt : Date,
    val reportedAt : Date,
    val creatorId : Int,
    val unreadMessageCount : Int,
    val status: String,
    val closedAt: Date?,
    val title: String?,
    val synced : Boolean
)
