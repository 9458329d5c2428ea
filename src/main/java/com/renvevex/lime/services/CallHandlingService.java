/*
 * Contract for reacting to the five stages of a video session: creation, a video request arriving,
 * and that request being accepted, declined or canceled. Each callback receives a Context and the
 * matching session event. Only handleSessionVideoRequested returns a value, a Notification that
 * implementations may leave null when they show none.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.content.Context;

import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;

public interface CallHandlingService {

    void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event);

    Notification handleSessionVideoRequested(
            Context context,
            OnSessionVideoRequestedBallyhooEvent event
    );

    void handleSessionVideoRequestAccepted(
            Context context,
            OnSessionVideoRequestAcceptedBallyhooEvent event
    );

    void handleSessionVideoRequestDeclined(
            Context context,
            OnSessionVideoRequestDeclinedBallyhooEvent event
    );

    void handleSessionVideoRequestCanceled(
            Context context,
            OnSessionVideoRequestCanceledBallyhooEvent event
    );
}
