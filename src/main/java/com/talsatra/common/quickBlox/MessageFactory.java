/*
 * Turns a message's JSON into an AbsChatMessage and reuses an object parsed earlier when the same
 * message ID arrives again with the same update time. createMessage first asks
 * getMessageFromCache, which returns a stored object only when the update time recorded for that
 * ID equals the one passed in. Otherwise generateMessageFromJson parses the text with the shared
 * Gson, and a non-null result is stored by cacheMessage in both maps. The single instance is
 * created when the class loads, and the two maps have no locking.
 */
package com.talsatra.common.quickBlox;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;
import com.talsatra.common.utils.Log;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.WeakHashMap;

public class MessageFactory
{
    private static final String LOG_TAG = MessageFactory.class.getSimpleName();

    private final Gson                                   mGson                   = new Gson();
    /**
     * Keys are held weakly: once an ID string is no longer reachable elsewhere, its entry can
     * disappear and the next lookup misses, so the JSON is parsed again.
     */
    private final WeakHashMap<String, AbsChatMessage>    mMessageIDToMessage     = new WeakHashMap<>(); // WEAK
    /**
     * A plain map, so a recorded time stays after its weak message entry is dropped; in this class
     * entries are only added or overwritten, by cacheMessage.
     */
    private final HashMap<String, Long>                  mMessageIDToLastModifiedTime = new HashMap<>();

    /**
     * Created eagerly; getInstance returns this one object on every call.
     */
    private static MessageFactory msInstance = new MessageFactory();

    public static MessageFactory getInstance()
    {
        return msInstance;
    }


    //-----------------------------------------------------------------------------------------

    private MessageFactory()
    {

    }

    /**
     * A null messageType lets the type be read from the JSON itself. Example: createMessage("a",
     * Text, json, 100) parses and caches; a repeat with 100 returns the same object; a call with
     * 101 parses again and overwrites both entries for "a".
     */
    public AbsChatMessage createMessage(String messageID, AbsChatMessage.MessageType messageType, String messageJson, long updateTime)
    {
        Log.d(LOG_TAG, "createMessage(), messageID= " + messageID + ", lastModified=" + updateTime);

        AbsChatMessage message = getMessageFromCache(messageID, updateTime);
        if (message == null)
        {
            message = generateMessageFromJson(messageJson, messageType);
            if (message != null)
            {
                // Only successful parses are stored, so a null result is retried on the next call.
                // The message and its time are written together, so every cached message has a
                // recorded time.
                cacheMessage(messageID, message, updateTime);
            }
        }

        return message;
    }

    public AbsChatMessage createMessage(String messageID, String messageJson, long updateTime)
    {
       return createMessage(messageID, null, messageJson, updateTime);
    }

    private AbsChatMessage generateMessageFromJson(String messageJson, AbsChatMessage.MessageType messageType)
    {
        Log.d(LOG_TAG, "generateMessageFromJson(), type= " + messageType);

        if (messageType != null)
        {
            return AbsChatMessage.fromJson(messageJson, messageType, mGson);
        }
        else
        {
            return AbsChatMessage.fromJson(messageJson, mGson);
        }
    }

    // A cached message is returned only if it was cached with the same update time
    private AbsChatMessage getMessageFromCache(String messageID, long updateTime)
    {
        Log.d(LOG_TAG, "getMessageFromCache(), messageID= " + messageID + ", lastModified=" + updateTime);

        AbsChatMessage message = mMessageIDToMessage.get(messageID);
        if (message != null)
        {
            long lastCachedUpdateTime = getUpdateTime(messageID);
            if (updateTime == lastCachedUpdateTime)
            {
                Log.d(LOG_TAG, "getMessageFromCache(), retrieved from cache successfully");
                return message;
            }
            else
            {
                Log.d(LOG_TAG, "getMessageFromCache(), message in cache with different update time");
            }
        }
        else
        {
            Log.d(LOG_TAG, "getMessageFromCache(), message not in cache");
        }

        return null;
    }

    private long getUpdateTime(String messageID)
    {
        Long updateTime = mMessageIDToLastModifiedTime.get(messageID);
        // An ID with no recorded time reads as 0.
        return (updateTime != null) ? updateTime : 0;
    }

    private void cacheMessage(String messageID, AbsChatMessage message, long updateTime)
    {
        Log.d(LOG_TAG, "cacheMessage(), messageID= " + messageID + ", lastModified=" + updateTime);

        mMessageIDToMessage.put(messageID, message);
        mMessageIDToLastModifiedTime.put(messageID, updateTime);
    }
}
