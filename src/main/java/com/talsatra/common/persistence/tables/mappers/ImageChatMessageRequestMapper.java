/*
 * Stores and restores pending image-message send requests, one row per request. Each row holds the
 * message id, the image and annotation paths and the copy flag. getContentValues writes these four
 * columns and createEntity reads the same four back.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.ImageChatMessagesRequestsTable;
import com.talsatra.common.quickBlox.messages.image.ImageChatMessageSendRequest;

public class ImageChatMessageRequestMapper
        extends DbEntityMapper<ImageChatMessageSendRequest, ImageChatMessageSendRequest> {

    @Override
    public ImageChatMessageSendRequest createEntity(Cursor cursor) {
        String imagePath = getStringColumn(cursor, ImageChatMessagesRequestsTable
                .COLUMN_IMAGE_PATH);
        String annotationPath = getStringColumn(cursor, ImageChatMessagesRequestsTable
                .COLUMN_ANNOTATION_PATH);
        String messageQbId = getStringColumn(cursor, ImageChatMessagesRequestsTable
                .COLUMN_QB_MESSAGE_ID);
        boolean isCopyRequest = getBooleanColumn(cursor, ImageChatMessagesRequestsTable.COLUMN_IS_COPY);

        // The constructor takes its arguments in the order image path, annotation path, message
        // id, copy flag, which differs from the order used when writing.
        return new ImageChatMessageSendRequest(imagePath, annotationPath, messageQbId, isCopyRequest);
    }

    @Override
    public ContentValues getContentValues(ImageChatMessageSendRequest entity) {
        ContentValues insertValues = new ContentValues();

        // The message id comes from the attached pending image message, so that message must be
        // set before the request is written.
        putString(insertValues, ImageChatMessagesRequestsTable.COLUMN_QB_MESSAGE_ID,
                entity.getPendingImageMessage().getMessageQBId());

        putString(insertValues, ImageChatMessagesRequestsTable.COLUMN_IMAGE_PATH,
                entity.getMediaPath());

        putString(insertValues, ImageChatMessagesRequestsTable.COLUMN_ANNOTATION_PATH,
                entity.getAnnotationsPath());

        putBoolean(insertValues, ImageChatMessagesRequestsTable.COLUMN_IS_COPY,
                entity.isCopyFilesFromUrl());

        return insertValues;
    }

}
