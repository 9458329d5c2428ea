package com.renvevex.lime.data.database.entities.message.media

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MediaChatMessageDataDao {
    /**
     * IGNORE skips a row whose workbox id or message uuid already exists, so re-inserting never
     * overwrites stored urls or copy flags.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(mediaData: MediaChatMessageDataDbEntity)

    /**
     * Rows that conflict are skipped one by one; the other rows in the list are still inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertAll(mediaDataItems: List<MediaChatMessageDataDbEntity>)

    /**
     * Updates the media url of the message
     *
     * @param messageUuid the uuid of the message to update
     * @param url the new media url
     */
    @Query("UPDATE ${MediaChatMessageDataDbEntity.TABLE_NAME} SET ${MediaChatMessageDataDbEntity.COLUMN_URL} = :url " +
            "WHERE ${MediaChatMessageDataDbEntity.COLUMN_MESSAGE_UUID} = :messageUuid")
    /**
     * The uuid column is unique, so at most one row changes. An unknown uuid changes nothing and
     * raises no error.
     */
    fun updateMediaMessageUrl(messageUuid: String, url: String)

    /**
     * Updates the placeholder url of the message
     *
     * @param messageUuid the uuid of the message to update
     * @param url the new placeholder url
     */
    @Query("UPDATE ${MediaChatMessageDataDbEntity.TABLE_NAME} SET ${MediaChatMessageDataDbEntity.COLUMN_PLACEHOLDER_URL} = :url " +
            "WHERE ${MediaChatMessageDataDbEntity.COLUMN_MESSAGE_UUID} = :messageUuid")
    fun updateMediaMessagePlaceholderUrl(messageUuid: String, url: String)

    /**
     * Updates whether the media url of the message was copied
     *
     * @param messageUuid the uuid of the message to update
     * @param isCopied whether the url was copied
     */
    @Query("UPDATE ${MediaChatMessageDataDbEntity.TABLE_NAME} SET ${MediaChatMessageDataDbEntity.COLUMN_IS_URL_COPIED} = :isCopied " +
            "WHERE ${MediaChatMessageDataDbEntity.COLUMN_MESSAGE_UUID} = :messageUuid")
    /**
     * The copy flag is stored apart from the url, so updating the url leaves this flag as it was.
     */
    fun updateUrlCopied(messageUuid: String, isCopied: Boolean)

    /**
     * Updates whether the placeholder url of the message was copied
     *
     * @param messageUuid the uuid of the message to update
     * @param isCopied whether the placeholder url was copied
     */
    @Query("UPDATE ${MediaChatMessageDataDbEntity.TABLE_NAME} SET ${MediaChatMessageDataDbEntity.COLUMN_IS_PLACEHOLDER_URL_COPIED} = :isCopied " +
            "WHERE ${MediaChatMessageDataDbEntity.COLUMN_MESSAGE_UUID} = :messageUuid")
    fun updatePlaceholderUrlCopied(messageUuid: String, isCopied: Boolean)
}
