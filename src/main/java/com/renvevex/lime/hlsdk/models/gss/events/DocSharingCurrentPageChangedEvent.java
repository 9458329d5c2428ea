package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Emitted when the current shared document page has changed.</p>
 */
public class DocSharingCurrentPageChangedEvent {}
