/*
 * Abstract content observer that, on each change notification, loads the chat messages of one room
 * from the database manager and passes the list to the subclass through onChatMessagesUpdatedOnDB.
 * The room id is a mutable field, so one registered observer can be pointed at another room with
 * updateRoomId.
 */
package com.talsatra.common.db.observers;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;

public abstract class ChatMessagesContentObserver extends ContentObserver {

    private static final String LOG_TAG = ChatMessagesContentObserver.class.getSimpleName();

    private String mRoomId;

    public ChatMessagesContentObserver(Handler handler, String roomId) {
        super(handler);
        mRoomId = roomId;
    }

    public void updateRoomId(String roomId) {
        mRoomId = roomId;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
        Log.d(LOG_TAG, "onChange() ");

        // The room id is read when the change arrives, so an updateRoomId call made before the
        // next change takes effect without re-registering the observer.
        DataBaseManager.getInstance().getChatMessagesForDialog(mRoomId, this::onChatMessagesUpdatedOnDB);
    }

    protected abstract void onChatMessagesUpdatedOnDB(ArrayList<AbsChatMessage> chatMessages);
}
