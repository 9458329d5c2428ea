/*
 * Names each schema version number, so migrations can refer to their from and to versions by step,
 * such as 14 to 15 for the message key change.
 */
package com.renvevex.lime.data.database.migrations

const val REMOVE_WORKBOX_UPDATED_AT_INSERTED_AT = 11

const val ADD_WORKBOX_CHAT_MESSAGES = 12

const val ADD_CUSTOM_FIELDS = 13

const val ADD_WORKBOX_MESSAGE_COLUMN_SYNCED = 14

const val CHANGED_WORKBOX_MESSAGES_PRIMARY_KEY = 15
const val ADD_MEDIA_CHAT_MESSAGE_DATA = 16
const val ADD_COLUMN_PLACEHOLDER_URI = 17
const val ADD_WORKBOX_PROCEDURES_COUNT = 18
const val ADD_PROCEDURE_MESSAGE_DATA = 19
const val ADD_QR_MESSAGE_DATA = 20
const val ADD_IS_COPIED_COLUMNS = 21
const val ADD_SYSTEM_CHAT_MESSAGE_DATA = 22
const val ADD_PROCEDURE_STATE_MESSAGE_ASSIGNEE_DATA = 23
const val ADD_WORKBOX_TITLE = 24
const val ADD_WORKBOX_COLUMN_SYNCED = 25
const val ADD_WORKBOX_GUEST = 26
const val ADD_WORKBOX_ADD_GUEST_MESSAGE_DATA = 27
const val ADD_WORKBOX_PARTICIPANT_LAST_READ_MESSAGE = 28
const val ADD_WORKBOX_GUEST_LAST_READ_MESSAGE = 29



/**
 * Matches the newest step, ADD_WORKBOX_GUEST_LAST_READ_MESSAGE at 29, so adding a step means
 * raising both.
 */
const val DB_VERSION = 29

/**
 * The oldest steps, 6 through 10, are listed after the newer ones.
 */
const val INITIAL_VERSION = 6
const val REMOVE_PARTICIPANTS_ASSIGNED_VERSION = 7
const val RENAME_PARTICIPANT_CREATOR_TO_OWNER = 8
const val ADD_WORKBOX_CLOSED_AT = 9
const val ADD_AVATAR_FOR_WORKBOX_PARTICIPANT = 10
