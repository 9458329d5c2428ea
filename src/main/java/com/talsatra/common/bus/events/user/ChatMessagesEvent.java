/*
 * Bus event for the chat screen, in which an integer code selects the action. Only the
 * two-argument constructor attaches an ActionViewPayload of chat messages and images. Events built
 * from a code alone carry no payload.
 */
package com.talsatra.common.bus.events.user;

import android.graphics.Bitmap;

import com.talsatra.common.quickBlox.messages.AbsChatMessage;

import java.util.List;

public class ChatMessagesEvent {

    /**
     * Values 0 to 5 for the event field. They must stay distinct, because subscribers compare
     * getEvent against these constants.
     */
    public static final int
            EVENT_UNREAD_MESSAGES_CONSUMED = 0,
            EVENT_INVALIDATE_ACTION_VIEW = 1,
            EVENT_TOGGLE_CHAT_DRAWER = 2,
            EVENT_TOGGLE_PROCEDURE_DRAWER = 3,
            EVENT_TOGGLE_ASSET_DRAWER = 4,
            EVENT_OPEN_ASSET_DRAWER = 5;

    private int event;
    private ActionViewPayload actionViewPayload;

    /**
     * Leaves actionViewPayload null, so getActionViewPayload returns null for events built this
     * way.
     */
    public ChatMessagesEvent(int event) {
        this.event = event;
    }

    public ChatMessagesEvent(int event, ActionViewPayload actionViewPayload) {
        this.event = event;
        this.actionViewPayload = actionViewPayload;
    }

    public int getEvent() { return event; }

    public ActionViewPayload getActionViewPayload() {return actionViewPayload; }


    /**
     * Groups a message list with two bitmaps. The list and bitmaps are kept by reference, and none
     * of them is checked for null.
     */
    public static class ActionViewPayload {
        private List<AbsChatMessage> messageList;
        private Bitmap selectedImageMarkerImage;
        private Bitmap selectedImageAnnotationImage;

        public ActionViewPayload(List<AbsChatMessage> messageList, Bitmap selectedImageMarkerImage, Bitmap selectedImageAnnotationImage) {
            this.messageList = messageList;
            this.selectedImageMarkerImage = selectedImageMarkerImage;
            this.selectedImageAnnotationImage = selectedImageAnnotationImage;
        }

        public List<AbsChatMessage> getMessageList() {
            return messageList;
        }

        public Bitmap getSelectedImageMarkerImage() {
            return selectedImageMarkerImage;
        }

        public Bitmap getSelectedImageAnnotationImage() {
            return selectedImageAnnotationImage;
        }
    }
}
