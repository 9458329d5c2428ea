package com.talsatra.common.enums;

/**
 * Quick feedback actions; the constant names are the texts sent in the chat.
 */
public enum PredefinedMessagesActions {
    ok, doNotUnderstand, explainAgain, openVideo, wait, waiting, call
}
