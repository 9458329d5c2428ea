package com.renvevex.lime.hlsdk.models.gss.events;

/**
 * <p>Signals that the reception room has been cleared.</p>
 */
public class ReceptionRoomClearedEvent {


}
