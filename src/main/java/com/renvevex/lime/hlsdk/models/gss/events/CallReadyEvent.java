/*
 * Empty marker event; its type alone signals the call is ready.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

public class CallReadyEvent {}
