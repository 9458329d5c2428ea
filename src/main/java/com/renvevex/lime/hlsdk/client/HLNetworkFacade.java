/*
 * Asynchronous network operations for a session's chat: fetching a resource, uploading one from a
 * stream, sending a message and deleting the chat, each returning a promise that fails with a
 * Throwable and reports no progress.
 */
package com.renvevex.lime.hlsdk.client;

import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.io.InputStream;

import org.jdeferred2.Promise;

public interface HLNetworkFacade {

    Promise<ResourceInfo, Throwable, Void> getResourceForChat(String resourceId, String sessionId);

    Promise<String, Throwable, Void> uploadSessionResource(String sessionId, String resourceId, InputStream stream);
    Promise<SessionMessage, Throwable, Void> sendSessionMessage(String sessionId, String resourceId);

    Promise<Boolean, Throwable, Void> deleteSessionChat(String sessionId);
}
