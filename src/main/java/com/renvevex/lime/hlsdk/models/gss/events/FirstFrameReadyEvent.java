package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Notification that the first frame is ready.</p>
 */
public class FirstFrameReadyEvent {}
