/*
 * Decorator that runs another CallHandlingService and then announces each stage on the default
 * EventBus using the app's own event types. Each method calls the delegate inside try and posts in
 * finally, so subscribers hear about the stage even when the delegate throws; the exception still
 * propagates after the post. For video requests, the delegate's notification is returned
 * unchanged, and the event is posted after the delegate has produced it.
 */
package com.renvevex.lime.services;

import android.app.Notification;
import android.content.Context;

import androidx.annotation.Nullable;

import com.renvevex.lime.R;
import com.renvevex.lime.events.SessionCreatedEvent;
import com.renvevex.lime.events.VideoRequestAcceptedEvent;
import com.renvevex.lime.events.VideoRequestCanceledEvent;
import com.renvevex.lime.events.VideoRequestDeclinedEvent;
import com.renvevex.lime.events.VideoRequestedEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionCreatedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent;
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent;

import org.greenrobot.eventbus.EventBus;

class EventFiringCallHandlingService extends CallHandlingServiceAdapter {
    /**
     * The handler that does the real work; it is set once at construction.
     */
    private final CallHandlingService delegate;

    EventFiringCallHandlingService(final CallHandlingService delegate) {
        this.delegate = delegate;
    }

    @Override
    public void handleSessionCreated(Context context, OnSessionCreatedBallyhooEvent event) {
        try {
            delegate.handleSessionCreated(context, event);
        } finally {
            // The created event carries only the session's error, which may be null.
            EventBus.getDefault().post(
                    new SessionCreatedEvent(event.getError())
            );
        }
    }

    @Override
    @Nullable
    public Notification handleSessionVideoRequested(
            Context context,
            OnSessionVideoRequestedBallyhooEvent event
    ) {
        try {
            // The return value is computed before the finally block runs, so the posted event
            // always follows the delegate's work.
            return delegate.handleSessionVideoRequested(context, event);
        } finally {
            // Without an error, missing entry info gives an empty contact name; with an error, it
            // gives null. In both branches the contact id becomes its string form (42 becomes
            // "42"), or null when entry info is missing.
            if(event.getError() == null){
                String contactDisplayName = "";
                if (event.getGaldrVideoEntryInfo() != null) {
                    contactDisplayName = event.getGaldrVideoEntryInfo().getContactDisplayName();
                }
                EventBus.getDefault().post(
                        new VideoRequestedEvent(event.getError(), contactDisplayName, event.getGaldrVideoEntryInfo() != null ? String.valueOf(event.getGaldrVideoEntryInfo().getContactId()) : null)
                );
            } else {
                EventBus.getDefault().post(
                        new VideoRequestedEvent(event.getError(), event.getGaldrVideoEntryInfo() != null ? event.getGaldrVideoEntryInfo().getContactDisplayName() : null, event.getGaldrVideoEntryInfo() != null ? String.valueOf(event.getGaldrVideoEntryInfo().getContactId()) : null)
                );
            }
        }
    }

    @Override
    public void handleSessionVideoRequestAccepted(
            Context context,
            OnSessionVideoRequestAcceptedBallyhooEvent event
    ) {
        try {
            delegate.handleSessionVideoRequestAccepted(context, event);
        } finally {
            // The entry info is forwarded as is, so it may be null.
            EventBus.getDefault().post(
                    new VideoRequestAcceptedEvent(event.getGaldrVideoEntryInfo())
            );
        }
    }

    @Override
    public void handleSessionVideoRequestDeclined(
            Context context,
            OnSessionVideoRequestDeclinedBallyhooEvent event
    ) {
        try {
            delegate.handleSessionVideoRequestDeclined(context, event);
        } finally {
            // Falls back to the localized anonymous_user string when the event has no entry info;
            // when entry info exists, its display name is used as returned.
            String contactName = event.getGaldrVideoEntryInfo() != null
                    ? event.getGaldrVideoEntryInfo().getContactDisplayName()
                    : context.getString(R.string.anonymous_user);
            EventBus.getDefault().post(
                    new VideoRequestDeclinedEvent(event.getReason(), event.getMessage(), contactName)
            );
        }
    }

    @Override
    public void handleSessionVideoRequestCanceled(
            Context context,
            OnSessionVideoRequestCanceledBallyhooEvent event
    ) {
        try {
            delegate.handleSessionVideoRequestCanceled(context, event);
        } finally {
            // The whole SDK event is wrapped rather than copying selected fields.
            EventBus.getDefault().post(
                    new VideoRequestCanceledEvent(event)
            );
        }
    }
}
