/*
 * Base implementation of the call-handling callbacks that only logs which class handled each
 * event, leaving real behaviour to subclasses. getClass() resolves to the runtime subclass, so the
 * log names the concrete handler even when a subclass calls super. Used on its own it acts as a
 * no-op handler, and handleSessionVideoRequested then yields no notification.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.Nullable;

import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;

import timber.log.Timber;

class CallHandlingServiceAdapter implements CallHandlingService {

    @Override
    public void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event) {
        // Every callback here logs at debug level through Timber, with the handling class's simple
        // name as the only argument, and does nothing else.
        Timber.d("andr-2090 handleSessionCreated: %s", getClass().getSimpleName());
    }

    @Override
    @Nullable
    public Notification handleSessionVideoRequested(
            Context context,
            OnSessionVideoRequestedBallyhooEvent event
    ) {
        Timber.d("andr-2090 handleSessionVideoRequested: %s", getClass().getSimpleName());

        // subclasses that display a call notification return it
        return null;
    }

    @Override
    public void handleSessionVideoRequestAccepted(
            Context context,
            OnSessionVideoRequestAcceptedBallyhooEvent event
    ) {
        Timber.d("andr-2090 handleSessionVideoRequestAccepted: %s", getClass().getSimpleName());
    }

    @Override
    public void handleSessionVideoRequestDeclined(
            Context context,
            OnSessionVideoRequestDeclinedBallyhooEvent event
    ) {
        Timber.d("handleSessionVideoRequestDeclined: %s", getClass().getSimpleName());
    }

    @Override
    public void handleSessionVideoRequestCanceled(
            Context context,
            OnSessionVideoRequestCanceledBallyhooEvent event
    ) {
        Timber.d("andr-2090 handleSessionVideoRequestCanceled: %s", getClass().getSimpleName());
    }
}
