/*
 * Abstract content observer that, on each change notification, reloads the image messages of one
 * chat room from the database and hands the resulting list to a subclass callback. The room ID is
 * fixed at construction.
 */
package com.talsatra.baseclient.content_observers.base;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;

import java.util.ArrayList;

public abstract class ChatImagesContentObserver extends ContentObserver {
    private static final String TAG = ChatImagesContentObserver.class.getSimpleName();

    private final String mRoomId;

    protected ChatImagesContentObserver(Handler handler, String roomId) {
        super(handler);
        mRoomId = roomId;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(TAG, "onChange() ");
        // The selfChange and uri arguments are not used to narrow the query, so any notification
        // triggers a full reload of the room's image messages. The list arrives through the method
        // reference, not as a return value.
        DataBaseManager.getInstance().getImageMessagesForDialog(mRoomId, this::onImageMessagesUpdatedOnDB);
    }

    protected abstract void onImageMessagesUpdatedOnDB(ArrayList<AbsChatMessage> imagesList);
}
