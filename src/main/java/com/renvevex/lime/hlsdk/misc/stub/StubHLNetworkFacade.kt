package com.renvevex.lime.hlsdk.misc.stub

import com.renvevex.libballyhooj.client.models.ResourceInfo
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.hlsdk.client.HLNetworkFacade

import java.io.InputStream

import org.jdeferred2.Promise

class StubHLNetworkFacade: HLNetworkFacade {

    /**
     * The throw happens before any Promise exists, so a caller's done or fail callbacks never run.
     * The error reaches the caller as a synchronous exception, even when the arguments are null.
     */
    override fun sendSessionMessage(sessionToken: String?,
                                    body: String?): Promise<SessionMessage, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun getResourceForChat(sessionToken: String?,
                                    resourceId: String?): Promise<ResourceInfo, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun deleteSessionChat(sessionId: String?): Promise<Boolean, Throwable, Void> {
        TODO("Not yet implemented")
    }

    override fun uploadSessionResource(sessionToken: String?,
                                       mimeType: String?,
                                       inputStream: InputStream?):
            Promise<String, Throwable, Void> {
        TODO("Not yet implemented")
    }

}
