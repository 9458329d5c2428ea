/*
 * Declares the callbacks a host implements to receive connection events, Galdr data changes,
 * session and video-request events, diagnostic requests and workbox updates. Most events name
 * their target with a Serializable userId and return a boolean. The connection callbacks return
 * nothing, while getAvailableUserIds and two of the diagnostic calls return data to the library.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.SessionMessage;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public interface GaldrClientDelegate {

    // Connection Delegate Events
    void onGaldrClientConnecting();
    void onGaldrClientConnected();
    void onGaldrClientProtocolError(String message);

    /**
     * Returns Serializable ids, the same type the per-user callbacks below take as userId.
     */
    List<Serializable> getAvailableUserIds();

    // Galdr Delegate Events
    boolean clientGlobalRefresh();
    boolean clientAccountChanged(Account account);
    boolean clientEnterpriseRefresh(Serializable userId);
    boolean clientEnterpriseContactRefresh(Serializable userId, Integer enterprise);
    boolean clientUserRefresh(Serializable userId);
    boolean clientContactAdded(Serializable userId, BriefContact contact);
    boolean clientContactChanged(Serializable userId, BriefContact contact);
    /**
     * Added and changed deliver a full BriefContact, while removal passes only the contact id.
     */
    boolean clientContactRemoved(Serializable userId, Serializable contactId);
    boolean clientContactRefresh(Serializable userid);
    boolean clientContactRequestAdded(Serializable userId, ContactRequest request);
    boolean clientContactRequestRemoved(Serializable userId, Serializable requestId);
    boolean clientContactRequestRefresh(Serializable userId);
    boolean clientEnterpriseChanged(Serializable userId, Enterprise enterprise);
    boolean clientGroupChanged(Serializable userId, Group group);
    boolean clientSessionUpdated(Serializable userId, GaldrSession session);
    boolean clientSessionCreated(Serializable userId, GaldrSession session);
    /**
     * Removal gives only the String session id, whereas create and update pass the whole
     * GaldrSession.
     */
    boolean clientSessionRemoved(Serializable userId, String sessionId);
    boolean clientSessionMessageReceived(Serializable userId, SessionMessage message);
    /**
     * All four video-request callbacks start with userId and sessionId. Only the request carries a
     * BriefContact, the decline adds an int reason and a message, and the accept replaces the
     * communicator fields with a token.
     */
    boolean clientSessionVideoRequested(Serializable userId, String sessionId, String communicatorType, String communicatorId, BriefContact contact);
    boolean clientSessionVideoRequestCanceled(Serializable userId, String sessionId, String communicatorType, String communicatorId);
    boolean clientSessionVideoRequestDeclined(Serializable userId, String sessionId, String communicatorType, String communicatorId, int reason, String message);
    boolean clientSessionVideoRequestAccepted(Serializable userId, String sessionId, String token);
    /**
     * Argument order differs here: sessionId comes before userId, unlike every other callback that
     * takes both. Positional calls must not swap them.
     */
    boolean clientSessionMessageFlagUpdated(String sessionId, Serializable userId, String messageId, Serializable flag);
    /**
     * The batch form takes an int flag and no message id, while the single-message form takes a
     * Serializable flag.
     */
    boolean clientSessionBatchMessageFlagUpdated(Serializable userId, String sessionId, int flag);
    boolean clientSessionChatDeleted(Serializable userId, String sessionId, Serializable chatId);
    /**
     * The diagnostic callbacks differ in direction: logs arrive as a String argument, while the
     * summary map and the screenshot bytes are returned by the host.
     */
    boolean clientDiagnosticGetLogs(String logFileData);
    HashMap<String, Object> clientDiagnosticGetSummary();
    byte[] clientDiagnosticScreenshot();

    boolean remoteWorkboxUpdated(Serializable userId, Serializable workboxId, String eventType);
    boolean remoteWorkboxMessageUpdated(Serializable userId, Serializable workboxId, Serializable messageId, String eventType, HashMap<String, Object> message, Serializable timestamp);
}
