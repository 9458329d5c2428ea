/*
 * Field-less marker event carrying no data beyond its type.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

public class VideoConnectedEvent {
}
